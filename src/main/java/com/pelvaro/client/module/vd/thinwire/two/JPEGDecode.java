/*
 * Decodes compressed image bytes into a DirectBitmap. The Android platform first decodes the data
 * into its own bitmap. Its packed ARGB pixels are then copied into a new DirectBitmap, and the
 * platform bitmap is recycled. The byte-array and CacheStream overloads wrap their input as an
 * InputStream and call the stream overload, turning an OutOfMemoryError into an IOException.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import android.graphics.drawable.BitmapDrawable;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.DirectBitmap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JPEGDecode {

    static Bitmap decodeImage(InputStream in) {
        android.graphics.Bitmap platBitmap;
        BitmapDrawable bitmapDrawable;

        bitmapDrawable = new BitmapDrawable(in);

        platBitmap = bitmapDrawable.getBitmap();
        int width = platBitmap.getWidth();
        int height = platBitmap.getHeight();

        int pixels[] = new int[width * height];

        // Rows are read with stride width, so pixel (x, y) lands at index y*width+x; for example,
        // a 3x2 image fills 6 ints.
        platBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        DirectBitmap img = DirectBitmap.make(width, height, 4);
        System.arraycopy(pixels, 0, img.getPixels(), 0, pixels.length);
        // Recycling has to come after the copy, because it releases the platform bitmap's pixel
        // memory.
        platBitmap.recycle();

        return img;
    }

    static Bitmap decodeImage(CacheStream in) throws IOException {
        try {
            CacheInputStream ci = new CacheInputStream(in);
            return decodeImage(ci);
        } catch (OutOfMemoryError ce) {
            throw new IOException("Out of memory in JPEG decoding");
        }

    }

    static Bitmap decodeImage(byte data[]) throws IOException {
        try {
            InputStream in = new ByteArrayInputStream(data);
            return decodeImage(in);
        } catch (OutOfMemoryError ce) {
            throw new IOException("Out of memory in JPEG decoding");
        }

    }

}
