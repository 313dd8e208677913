/*
 * Groups string keys in RequestKey and ResponseKey, and integer codes in AvatarStatus. Each
 * holder's private constructor throws IllegalStateException, so none can be instantiated. The
 * fields are compile-time constants and are read through the class name, for example
 * RendererConstant.RequestKey.KEY_LOAD_SCENE.
 */
package io.agora.meta.renderer.unity.base;

public class RendererConstant {

    /**
     * Keys are compared as plain strings, so two constants with the same text cannot be told
     * apart.
     */
    public class RequestKey {
        public static final String KEY_CHECK_UPDATE ="checkUpdate";
        public static final String KEY_LOAD_SCENE ="loadScene";
        public static final String KEY_SET_BG ="setBg";
        public static final String KEY_DEBUG_CAM ="debugCam";
        public static final String KEY_SET_CAM ="setCam";
        public static final String KEY_SET_AVATAR ="setAvatar";
        public static final String KEY_DELETE_AVATAR ="deleteAvatar";
        public static final String KEY_MIRROR_AVATAR ="mirrorAvatar";
        public static final String KEY_SHOW_FACE_PT ="showFacePt";
        public static final String KEY_SET_BS_VALUE ="setBsValue";
        public static final String KEY_PLAY_ANIMATION ="playAnimation";
        public static final String KEY_UPDATE_FACE_DETECTION_INFO ="facialExpression";
        public static final String KEY_CHANGE_DRESS ="changeDress";
        public static final String KEY_RELEASE ="release_live";
        public static final String KEY_CAMERA_TEXTURE="camTexture";
        public static final String KEY_HOTFIX_INFO="hotfixInfo";
        public static final String KEY_FIRST_FRAME_COMING="firstRender";
        public static final String KEY_REQUEST_TEXTURE="requestTexture";
        public static final String KEY_NEED_READ_TEXTURE="need_read_texture";
        /**
         * KEY_ADD_SCENE_VIEW below holds the same "addSceneView" text, so both names refer to one
         * key.
         */
        public static final String KEY_ADD_RENDER_VIEW="addSceneView";
        public static final String KEY_REMOVE_RENDER_VIEW="removeSceneView";
        public static final String KEY_ENABLE_SCENE_VIDEO_TEXTURE="enableSceneVideo";
        public static final String KEY_RECEIVE_USER_STATE="recvUserState";
        public static final String KEY_GET_VIDEO_FRAME_RESULT="getVideoFrameResult";
        public static final String KEY_ADD_SCENE_VIEW = "addSceneView";
        public static final String KEY_SWITCH_AVATAR_MODE = "switchAvatarMode";
        public static final String KEY_SET_FRONT_GROUND_VIDEO = "setFGVideo";

        private RequestKey(){
            throw new IllegalStateException("RequestKey class");
        }

    }

    /**
     * Some replies reuse the request's name with a prefix or suffix, for example "cb_setAvatar"
     * for "setAvatar" and "loadSceneResp" for "loadScene".
     */
    public class ResponseKey {
        public static final String KEY_UNITY_LOAD_DONE ="unityLoadFinish";
        public static final String KEY_CHECK_UPDATE_DONE ="cb_checkUpdate";
        public static final String KEY_LOAD_SCENE_DONE ="loadSceneResp";
        public static final String KEY_UNLOAD_SCENE_DONE ="unloadSceneResp";
        public static final String KEY_SET_AVATAR_DONE ="cb_setAvatar";
        public static final String KEY_FACT_POINT_DONE ="cb_facePt";
        public static final String KEY_SET_FRONT_GROUND_VIDEO_RESPONSE =    "SetFGVideoResp";
        public static final String KEY_UNITY_INIT_FINISHED ="initializeFinish";
        public static final String KEY_UNITY_UNINIT_FINISHED ="uninitializeFinish";
        public static final String KEY_GET_VIDEO_FRAME="getVideoFrame";
        public static final String KEY_SEND_USER_STATE="sendUserState";
        public static final String KEY_RELEASE_VIDEO_FRAME="releaseVideoFrame";

        private ResponseKey(){
            throw new IllegalStateException("ResponseKey class");
        }
    }

    /**
     * These values differ from MetaKitStatus for the same names. INVALID_PARAM is -4 here but -5
     * there, and -3 means NOT_INITED here but INVALID_LICENSE there, so a code must be read with
     * the class it came from.
     */
    public class AvatarStatus {
        public static final int OK = 0;
        public static final int ERROR = -1;
        public static final int TIMEOUT = -2;
        public static final int NOT_INITED = -3;
        public static final int INVALID_PARAM = -4;
        public static final int AUTH_FAILED = -5;

        private AvatarStatus(){
            throw new IllegalStateException("AvatarStatus class");
        }
    }

}
