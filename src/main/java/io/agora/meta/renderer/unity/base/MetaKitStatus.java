/*
 * Integer result codes returned to native callers, where 0 means success and each failure has its
 * own negative value. The private constructor throws, so the class is never instantiated.
 */
package io.agora.meta.renderer.unity.base;

public class MetaKitStatus {
    public static final int OK = 0;
    public static final int FAILED = -1;
    public static final int NOT_INITIALIZED = -2;
    public static final int INVALID_LICENSE = -3;
    public static final int GET_LICENSE_FAILED = -4;
    public static final int INVALID_PARAM = -5;
    public static final int NOT_SUPPORTED = -6;
    public static final int RESOURCE_LOAD_TIMEOUT = -7;
    public static final int INVALID_STATE = -8;

    private MetaKitStatus(){
        throw new IllegalStateException("MetaKitStatus class");
    }
}
