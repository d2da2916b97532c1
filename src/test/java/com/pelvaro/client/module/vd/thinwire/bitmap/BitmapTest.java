package com.pelvaro.client.module.vd.thinwire.bitmap;

import static org.junit.Assert.assertArrayEquals;

import com.pelvaro.client.module.vd.thinwire.two.CacheStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A thinwire bitmap in the 2D run-length codec decodes into pixels, as the thinwire driver reads it
 * from its cache stream.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapTest {

    @Test
    public void runLengthBitmapDecodesIntoPixels() throws Exception {
        CacheStream stream = new CacheStream();
        // one raw red pixel run left to fill the first line, then the other three lines run up from it
        byte[] wire = {0x5A, 0x00, 0x00, (byte) 0xFF, (byte) 0x8B};
        stream.reset(wire, 0, wire.length);

        DirectBitmap bitmap = (DirectBitmap) Bitmap.make(stream, 0x15, 4, 4);

        int[] red = new int[16];
        Arrays.fill(red, 0xFFFF0000);
        assertArrayEquals(red, Arrays.copyOfRange(bitmap.getPixels(), 0, 16));
    }
}
