package com.pelvaro.client.module.vd.thinwire.bitmap;

import android.os.Build;

/**
 * A stock of released bitmaps, keyed by their size, that new bitmaps of the same or a smaller size
 * reuse instead of allocating pixels again.
 */
public abstract class BitmapCache {

    /**
     * @param partitionPower sizes are divided by 2 to this power before they are used as keys, so
     *                       close sizes share one slot.
     */
    public static BitmapCache newInstance(int partitionPower) {
        // The ceiling lookup of TreeMap came after Froyo; on Froyo the other store is used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            return new BitmapCacheImpl_TreeMapPostFroyo(partitionPower);
        }
        return new BitmapCacheImpl_TreeMapFroyo(partitionPower);
    }

    /** @return a stocked bitmap resized to the request, or null when none is big enough. */
    public abstract Bitmap grab(int width, int height, int type);

    public abstract void release(Bitmap bitmap, int sizeOccupied);
}
