/*
 * Hands out display slot numbers from one shared table of eight flags. Slot 0 is marked taken from
 * the start, so on a fresh table allocate returns 1, then 2, and so on up to 7, then -1 when all
 * are taken. recycle frees a slot, and the next allocate takes the lowest free one again.
 */
package io.agora.meta.renderer.unity;

import java.util.ArrayList;

public class DisplayIndexManager {
    private static final int MAX_DISPLAY_COUNT = 8;
    private static DisplayIndexManager sInstance = new DisplayIndexManager();
    public static DisplayIndexManager getInstance(){
        return sInstance;
    }

    private final ArrayList<Boolean> mDisplayIndexList = new ArrayList<>();

    private DisplayIndexManager(){
        for (int i = 0; i < MAX_DISPLAY_COUNT; i++){
            mDisplayIndexList.add(false);
        }
        mDisplayIndexList.set(0, true);
    }

    private int findNextIndex(boolean value){
        for (int i = 0; i < mDisplayIndexList.size(); i++){
            if (mDisplayIndexList.get(i) == value){
                return i;
            }
        }
        return -1;
    }

    public synchronized int allocate(){
        int nextIndex = findNextIndex(false);
        // no free index left
        if (nextIndex == -1){
            return -1;
        }
        mDisplayIndexList.set(nextIndex, true);
        // Reachable only after recycle(0) has freed slot 0; the slot is marked taken again before
        // the exception is thrown.
        if (nextIndex == 0){
            throw new IllegalArgumentException("Display allocate index 0");
        }
        return nextIndex;
    }

    public synchronized void recycle(int index){
        // Values outside 0 to 7 are ignored, including the -1 that a view holds while it has no
        // slot.
        if (index >= 0 && index < MAX_DISPLAY_COUNT)
        mDisplayIndexList.set(index, false);
    }
}
