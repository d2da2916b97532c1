package com.pelvaro.client.pnagent.icon;

import android.graphics.Bitmap;

import com.pelvaro.client.pnagent.codec.Base32Codec;
import com.pelvaro.client.pnagent.codec.Base64Codec;

/**
 * Turns icon data from the XenApp service into 32x32 or size-by-size ARGB bitmaps.
 */
public class IconDecoder
{
    public static final int DEFAULT_LEGACY_ICON_SIZE = 32;
    public static final int DEFAULT_NEW_ICON_SIZE = 48;
    public static final int DEFAULT_LEGACY_ICON_PIXEL_COUNT = DEFAULT_LEGACY_ICON_SIZE * DEFAULT_LEGACY_ICON_SIZE;

    public static final int LEGACY_ICON_BPP = 4;
    public static final int NEW_ICON_BPP = 32;

    /**
     * Length of the Base32 text of a legacy icon; anything else is rejected before decoding.
     */
    public static final int LEGACY_ICON_BUFFER_SIZE = 1280;
    public static final int NEW_ICON_BUFFER_SIZE = 12800;

    /*
     * 16 colour VGA palette
     */
    private static final int[] s_palette = new int[] {
        0xff000000,
        0xff800000,
        0xff008000,
        0xff808000,
        0xff000080,
        0xff800080,
        0xff008080,
        0xff808080,
        0xffc0c0c0,
        0xffff0000,
        0xff00ff00,
        0xffffff00,
        0xff0000ff,
        0xffff00ff,
        0xff00ffff,
        0xffffffff
        };
    /**
     * Returns a Bitmap object, that is de-serialized from the given legacy icon data.
     *
     * @param legDbIcon
     *                 BLOB data from database or XenApp xml web service.
     * @return
     *                 Bitmap that can directly be used in ListView or column
     */
    public static Bitmap generateBitmapFromLegacyData(String legDbIcon)
            throws IllegalArgumentException
    {
        if(legDbIcon.length() != LEGACY_ICON_BUFFER_SIZE)
            throw new IllegalArgumentException();

        int pixels[] = new int[DEFAULT_LEGACY_ICON_PIXEL_COUNT]; // maps with vga paletted tables

        byte bitmapData[] = new byte[DEFAULT_LEGACY_ICON_PIXEL_COUNT];
        int palette[] = new int[16]; // 16 vga palette
        byte debase32Ico[];
        int xiOrder = 128; // colour data starts after the 128 byte transparency mask
        debase32Ico = Base32Codec.decode(legDbIcon.getBytes());
        // Decoded data must hold the 128 byte mask plus 512 bytes of colour, two 4-bit pixels per
        // byte (1024 / 2 = 512), so every index below stays in range.
        if(debase32Ico == null || debase32Ico.length < xiOrder + (DEFAULT_LEGACY_ICON_PIXEL_COUNT >> 1))
            throw new IllegalArgumentException();
        for(int i = 0; i < DEFAULT_LEGACY_ICON_PIXEL_COUNT; i++)
        {
            // Mask bit for pixel i: byte i/8, most significant bit first. For i = 10 that is byte
            // 1, mask 0x20.
            int pixeli = i >> 3;
            int bitPos = (1 << (7-(i%8)));

            // following operation checks for a bit on a byte
            if((bitPos & debase32Ico[pixeli]) != 0)
            {
                //255 in byte is -1, 0xFF
                bitmapData[i] = -1;
            }
            else
            {
                //if bit in pixel is not on, take actual 4bit VGA data
                pixeli = (i>>1) + xiOrder;

                // Colour byte for pixel i sits at 128 + i/2; an even i takes the high nibble and
                // an odd i the low one.
                int data = debase32Ico[pixeli];

                if((i&1) == 0)
                    data >>= 4;

                data &= 0xF;

                bitmapData[i] = (byte)data;
                // Only colours actually used are filled in, so unused palette slots stay 0 and one
                // of them can serve as the transparent index.
                palette[data] = s_palette[data]; // pick real color from pnagent-vga table
            }
        }

        // First unused palette slot becomes the transparent index; if all 16 are used, position
        // ends at 16, matches no code, and masked pixels (still 0xFF, negative as a byte) fall to
        // the transparent branch below.
        int position = 0;
        // compute transparent color index
        while(position<16 && palette[position] != 0)
            position++;

        // fill the transparent bits with transparent index.
        for(int i=0; i<DEFAULT_LEGACY_ICON_PIXEL_COUNT; i++)
        {
            if((int)(bitmapData[i] & 0xFF) == 0xFF) //if bit is set as transparent
                bitmapData[i] = (byte)position;
        }
        // convert our array of vga paletted data to ARGB data.

        byte code;
        for (int y = 0; y < DEFAULT_LEGACY_ICON_SIZE; y++) {
            for (int x = 0; x < DEFAULT_LEGACY_ICON_SIZE; x++) {
                int i = (y * DEFAULT_LEGACY_ICON_SIZE) + x;
                code = bitmapData[i];
                // Masked pixels still holding -1 are below 16 as signed bytes but would index the
                // palette out of range; this only holds because position was under 16 and replaced
                // them.
                if(code < 16) // if code lies in vga pallete span
                {
                    pixels[i] = palette[code];
                    if(code == position) // if transparent
                    {
                        // Transparent pixels become ARGB 0, fully transparent black.
                        code = 0; // transparent index
                        pixels[i] = code;
                    }
                    else
                        pixels[i] = palette[code];
                }
                else
                {
                    code = 0;
                    pixels[i] = code;
                }
            }
        }
        return Bitmap.createBitmap(pixels,
                DEFAULT_LEGACY_ICON_SIZE,
                DEFAULT_LEGACY_ICON_SIZE,
                Bitmap.Config.ARGB_8888);
    }

    /**
     * The icon is square; only size is used for both dimensions.
     */
    public static Bitmap generateBitmap(String base64Data, int size, int height)
            throws IllegalArgumentException
    {
        byte data[] = Base64Codec.decode(base64Data.toCharArray());

        // The long cast keeps size*size*4 from overflowing int for large sizes.
        if (size <= 0 || data == null || (long) size * size * 4 > data.length)
            throw new IllegalArgumentException();

        final int icoSize = size * size;
        int pixels[] = new int [icoSize];



        // Skips any header; with 9216 bytes and size 48, offset is 0.
        int offset = (data.length - icoSize * 4);

		/*
         * Notice the & 0xFF masks, this is to make sure the bytes are interpreted unsigned.
		 */
        int ARGB;
        for (int px = 0 ; px < icoSize ; px++)
        {
            ARGB =  (data[offset + (px << 2) + 0] & 0xFF) // blue
                    |  ((data[offset + (px << 2) + 1] << 8)  & 0xFF00) // green
                    |  ((data[offset + (px << 2) + 2] << 16) & 0xFF0000) // red
                    |  (data[offset + (px << 2) + 3] << 24); // alpha

            pixels[px] = ARGB;
        }

        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
