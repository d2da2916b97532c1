package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.module.vd.thinwire.two.BitmapDecoder;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A TreeMap is used to store bitmaps mapped to the space they take up in the cache.
 * This is needed so <code>grab</code> can find a bitmap that is large enough to use.
 * TreeMap's tailMap is used to look for the next higher key.
 */
public class BitmapCacheImpl_TreeMapFroyo extends BitmapCache {

	private int partitionPower;

	private TreeMap<Integer, Bitmap> stock;

	public BitmapCacheImpl_TreeMapFroyo(int partitionPower) {
		this.partitionPower = partitionPower;
		stock = new TreeMap<Integer, Bitmap>();
	}

	@Override
	public Bitmap grab(int width, int height, int encodeType) {
		int index;
		if (encodeType == 4) {
			index = width * height >> partitionPower;
		} else {
			index = BitmapDecoder.Tw2BitmapSpaceNeeded(encodeType, width, height);
		}
		Bitmap bitmap = null;
		SortedMap<Integer, Bitmap> tailMap = stock.tailMap(index);
		if (!tailMap.isEmpty()) {
			Integer firstKey = tailMap.firstKey();
			bitmap = tailMap.get(firstKey);
			stock.remove(firstKey);
			bitmap.resize(width, height);
		}
		return bitmap;
	}

	@Override
	public void release(Bitmap bitmap, int size) {
		int index = size >> partitionPower;
		stock.put(index, bitmap);
	}

}
