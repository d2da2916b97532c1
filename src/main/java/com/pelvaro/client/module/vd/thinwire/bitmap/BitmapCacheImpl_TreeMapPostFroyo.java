/*
 * Keeps released bitmaps in a TreeMap keyed by occupied size shifted right by partitionPower. grab
 * returns the smallest stored bitmap whose key is at least the needed size, resized to the
 * request, or null when none fits. Each key holds one bitmap, so a second release with an equal
 * key replaces the first.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.module.vd.thinwire.two.BitmapDecoder;

import java.util.Map;
import java.util.TreeMap;

public class BitmapCacheImpl_TreeMapPostFroyo extends BitmapCache {
    private int partitionPower;
    private TreeMap<Integer, Bitmap> stock;

    public BitmapCacheImpl_TreeMapPostFroyo(int pPower) {
        partitionPower = pPower;
        stock = new TreeMap<>();
    }

    @Override
    public Bitmap grab(int width, int height, int type) {
        int neededBytes;
        // For type 4, a 640x480 bitmap with partitionPower 10 needs key 307200 >> 10 = 300.
        if (type == 4) {
            neededBytes = (width * height) >> partitionPower;
        } else {
            neededBytes = BitmapDecoder.Tw2BitmapSpaceNeeded(type, width, height);
        }

        Map.Entry<Integer, Bitmap> lookup = stock.ceilingEntry(neededBytes);
        Bitmap mine;

        if (lookup != null) {
            int reservedKey = lookup.getKey();

            mine = lookup.getValue();
            stock.remove(reservedKey);
            mine.resize(width, height);
        } else {
            mine = null;
        }

        return mine;
    }

    @Override
    public void release(Bitmap bitmap, int sizeOccupied) {
        stock.put(sizeOccupied >> partitionPower, bitmap);
    }

}
