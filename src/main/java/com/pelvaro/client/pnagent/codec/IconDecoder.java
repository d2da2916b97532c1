package com.pelvaro.client.pnagent.codec;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Methods for decoding the various formats of icons that may be returned by the PNA
 */
public class IconDecoder {
    /** Length of the encoded bitmap */
    public static final int NEW_ICON_BUFFER_SIZE = 12800;
    /** Default width and height of the decoded icon */
    public static final int DEFAULT_NEW_ICON_SIZE = 48;
    public static final int NEW_ICON_BPP = 32;   
    public static final int LEGACY_ICON_BUFFER_SIZE = 1280;
    public static final int DEFAULT_LEGACY_ICON_SIZE = 32;
    public static final int DEFAULT_LEGACY_ICON_PIXEL_COUNT = 1024;
    public static final int LEGACY_ICON_BPP = 4;
    
    private static final int PALETTE[] = {
        0xff000000, 0xff800000, 0xff008000, 0xff808000,
        0xff000080, 0xff800080, 0xff008080, 0xff808080,
        0xffc0c0c0, 0xffff0000, 0xff00ff00, 0xffffff00,
        0xff0000ff, 0xffff00ff, 0xff00ffff, 0xffffffff
        };
    
    /**
     * Decode a base32 encoded image containing a transparency mask and
     * 4bpp palette bitmap data into a Bitmap.
     * Structure of the decoded data (0 indexed)
     *     bytes 0 - 127
     *         1 bit per pixel describing which pixels are transparent
     *     bytes 128 - 639
     *         palette color indices, 2 pixels per byte,
     *         high nibble first
     * @param encodedIcon the encoded icon data
     * @return a Bitmap generated from the encodedIcon data, or null if encodedIcon has an invalid length
     */
    public static Bitmap generateBitmapFromLegacyData(String encodedIcon) throws IllegalArgumentException
    {
        Bitmap bitmap = null;
        if (encodedIcon.length() == LEGACY_ICON_BUFFER_SIZE)
        {
            int bitmapData[] = new int[DEFAULT_LEGACY_ICON_PIXEL_COUNT];
            byte paletteIndices[] = new byte[DEFAULT_LEGACY_ICON_PIXEL_COUNT];
            int paletteInUse[] = new int[PALETTE.length];
            int transparentColorIndex;
            int bitIndex;
            int pos32;
            int colorIndex;
            byte base32decoded[] = Base32Codec.decode(encodedIcon.getBytes());
            if (base32decoded == null || base32decoded.length < 128 + (DEFAULT_LEGACY_ICON_PIXEL_COUNT >> 1)) {
                throw new IllegalArgumentException("Decoded legacy icon data is too short");
            }
            
            for (int posAnd = 0; posAnd < DEFAULT_LEGACY_ICON_PIXEL_COUNT; posAnd++) {
                bitIndex = posAnd >> 3;
                int bit = 0x80 >> (posAnd & 7);
                if ((base32decoded[bitIndex] & bit) != 0) {
                    // pixel is transparent
                    paletteIndices[posAnd] = (byte) 255;
                    continue;
                }
                
                pos32 = 128 + (posAnd >> 1);
                colorIndex = base32decoded[pos32] >> ((posAnd & 1) != 0 ? 0 : 4) & 0x0f;
                paletteIndices[posAnd] = (byte) colorIndex;
                paletteInUse[colorIndex] = PALETTE[colorIndex];
            }
            
            // Now we find which color should be 'transparent'
            for (transparentColorIndex = 0; transparentColorIndex < paletteInUse.length; transparentColorIndex++) {
                // try to find unused color to substitute for transparent one
                if (paletteInUse[transparentColorIndex] == 0) {
                    break;
                }
            }
            for (int i = 0; i < paletteIndices.length; i++)
            {
                if ((paletteIndices[i] & 0xff) == 0xff)
                    paletteIndices[i] = (byte)transparentColorIndex;
            }
            
            for (int row = 0; row < DEFAULT_LEGACY_ICON_SIZE; row++) {
                for (int column = 0; column < DEFAULT_LEGACY_ICON_SIZE; column++) {
                    pos32 = (row * DEFAULT_LEGACY_ICON_SIZE) + column;
                    colorIndex = paletteIndices[pos32];
                    if (colorIndex < paletteInUse.length) {
                        bitmapData[pos32] = paletteInUse[colorIndex];
                        if (colorIndex == transparentColorIndex)
                        {
                            // fully transparent pixel
                            bitmapData[pos32] = 0x00000000; 
                        }
                        else
                        {
                            bitmapData[pos32] = paletteInUse[colorIndex];
                        }
                    } else {
                        // use transparent pixel
                        bitmapData[pos32] = 0x00000000;
                    }
                }
            }
            
            bitmap = Bitmap.createBitmap(bitmapData, DEFAULT_LEGACY_ICON_SIZE, DEFAULT_LEGACY_ICON_SIZE, Bitmap.Config.ARGB_8888);
        }
        else
        {
            // Log an error and return a null bitmap if we have invalid data
            Log.e("generateBitmapFromLegacyData", "Received encoded bitmap with invalid length " + encodedIcon.length() + " characters");
        }
        
        return bitmap;
    }

    /**
     * Decode a base64 encoded 32bpp image into a Bitmap.
     * The pixel data is taken from the end of the decoded buffer,
     * 4 bytes per pixel.
     * @param encodedIcon the encoded icon data
     * @param desiredDimension width and/or height desired (assume square)
     * @param imageColors buffer receiving the decoded pixel colors
     * @return a Bitmap generated from the encodedIcon data
     */
    public static Bitmap generateBitmapFrom32bppData(String encodedIcon, int desiredDimension, int[] imageColors) throws IllegalArgumentException
    {
        byte[] rawPNBuffer = Base64Codec.decode(encodedIcon.toCharArray());
        int startIndex;
        
        int pos32;
        long pixelCount = (long) desiredDimension * desiredDimension;
        if (desiredDimension <= 0 || rawPNBuffer == null
                || pixelCount * (NEW_ICON_BPP / 8) > rawPNBuffer.length
                || imageColors == null || imageColors.length < pixelCount) {
            throw new IllegalArgumentException("Icon data does not match dimension " + desiredDimension);
        }
        startIndex = rawPNBuffer.length - (desiredDimension * desiredDimension * (NEW_ICON_BPP / 8));
        
        for (int posAnd = 0; posAnd < desiredDimension * desiredDimension; posAnd++) {
            pos32 = startIndex + (posAnd << 2);
            // bytes are stored as blue, green, red, alpha
            imageColors[posAnd] = (0xFF & rawPNBuffer[pos32]) | (0xFF00 & (rawPNBuffer[pos32 + 1] << 8)) | (0xFF0000 & (rawPNBuffer[pos32 + 2] << 16)) | (rawPNBuffer[pos32 + 3] << 24);
        }
        return Bitmap.createBitmap(imageColors, desiredDimension, desiredDimension, Bitmap.Config.ARGB_8888);
    }
}
