package com.pelvaro.client.module.vd.thinwire.bitmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pelvaro.client.module.vd.thinwire.two.CacheStream;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import javax.imageio.ImageIO;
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

    /** A JPEG-coded bitmap (codec 3) decodes through the native JPEG decoder into opaque pixels of its colour. */
    @Test
    public void jpegBitmapDecodesIntoPixels() throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            image.setRGB(i % 8, i / 8, 0x2040C0);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        CacheStream stream = new CacheStream();
        stream.reset(jpeg.toByteArray(), 0, jpeg.size());

        DirectBitmap bitmap = (DirectBitmap) Bitmap.make(stream, 0x35, 8, 8);

        int pixel = bitmap.getPixels()[63];
        assertEquals(0xFF, pixel >>> 24);
        assertEquals(0x20, pixel >> 16 & 0xFF, 3);
        assertEquals(0x40, pixel >> 8 & 0xFF, 3);
        assertEquals(0xC0, pixel & 0xFF, 3);
    }
}
