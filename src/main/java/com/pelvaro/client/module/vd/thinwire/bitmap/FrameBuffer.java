package com.pelvaro.client.module.vd.thinwire.bitmap;

import app.geometry.Rect2;

import com.pelvaro.graphics.Region;

import java.io.PrintStream;

/**
 * FrameBuffer is an interface to an underlying implementation of a framebuffer
 * that ThinwireModule can use to draw on to render an incoming ThinWire command
 * stream.
 */
public interface FrameBuffer extends IReadFrameBuffer
{
    /**
     * This is the set of ROP3 raster operation codes that the framebuffers support.
     */
    byte PEN_ROP = (byte)0xF0;
    /**
     * 0x00 always gives black and 0xFF always gives white, whatever the inputs.
     */
    byte BLACK_ROP = (byte)0x00;
    /**
     * 0x0C equals the source ANDed with the inverted pen in this bit layout.
     */
    byte SRC_ROP2 = (byte)0x0C;
    byte SRC_ROP = (byte)0xCC;
    /**
     * 0xA5 is the complement of 0x5A, which XORs the pen with the destination.
     */
    byte NOTXORPEN_ROP = (byte)0xA5;
    byte XORPEN_ROP = (byte)0x5A;
    byte WHITE_ROP = (byte)0xFF;
    /**
     * 0x55 is the inverse of the destination, ignoring pen and source.
     */
    byte INVERT_ROP = (byte)0x55;


    /**
     * Take a copy of the pixels in the supplied image, and draw it onto this framebuffer
     * at the location specified.
     *
     * @param image the image to render here.
     * @param x column to start from in this framebuffer.
     * @param y row to start from in this framebuffer.
     * @param width number of (horizontal) pixels of image to render.
     * @param height number of (vertical) pixels of image to render.
     */
    void copyPixels(android.graphics.Bitmap image, int x, int y, int width, int height);

    /**
     * Copy the pixels in the area specified to the framebuffer
     *
     * @param xSrc column to start pixels from in source buffer.
     * @param ySrc row to start pixels from in source buffer.
     * @param width number of (horizontal) pixels to copy.
     * @param height number of (vertical) pixels to copy.
     * @param xDest column to start pixels from in this framebuffer.
     * @param yDest row to start pixels from in this framebuffer.
     */
    void copyPixels(int xSrc, int ySrc, int width, int height, int xDest, int yDest);

    /**
     * Draw a line.
     *
     * @param x column for the start of the line.
     * @param y row for the start of the line.
     * @param length number of pixels to draw.
     */
    void drawLineInternal(int x, int y, int length);

    /**
     * Optionally print out stats about the framebuffer.
     *
     * @param out a stream to print the stats to
     */
    void dumpStats(PrintStream out);

    /**
     * Fill an area of this framebuffer.
     *
     * @param x column to start from in this framebuffer.
     * @param y row to start from in this framebuffer.
     * @param width number of (horizontal) pixels to fill.
     * @param height number of (vertical) pixels to fill.
     */
    void fill(int x, int y, int width, int height);

    /**
     * Flush any cached graphics ready to display.
     */
    void flush();

    /**
     * Number of array entries between the starts of successive rows, which can be larger than the
     * width.
     */
    int getLineSkip();

    /**
     * Retrieve an RGB value from this framebuffer's palette by index.
     *
     * @param index index to lookup in the palette.
     * @return the int-encoded RGB value for the pixel.
     */
    int getPaletteEntry(int index);

    /**
     * Get a copy of the pixels in the specified area of this framebuffer
     *
     * @param area the area to copy.
     * @return an image containing the pixels of the specified area. Might not be affected by subsequent changes
     * to this frame buffer.
     */
    Bitmap getPixels(Rect2 area);

    /**
     * Draw glyph data transparently onto this framebuffer.
     *
     * @param x column to start from in this framebuffer.
     * @param y row to start from in this framebuffer.
     * @param width width of the area to draw.
     * @param height height of the area to draw.
     * @param pixels the glyph data.
     * @param pixelsOffset the start of the glyph data in pixels.
     */
    void glyphBltTransparent(
            int x,
            int y,
            int width,
            int height,
            byte[] pixels,
            int pixelsOffset);

    /**
     * Draw glyph data transparently onto this framebuffer.
     *
     * @param x column to start from in this framebuffer.
     * @param y row to start from in this framebuffer.
     * @param width width of the area to draw.
     * @param height height of the area to draw.
     * @param pixels the glyph data.
     * @param pixelsOffset the start of the glyph data in pixels.
     * @param clipRect the clipping rectangle.
     */
    void glyphBltTransparent(
            int x,
            int y,
            int width,
            int height,
            byte[] pixels,
            int pixelsOffset,
            Rect2 clipRect);

    /**
     * @return true if this framebuffer supports multiple colours.
     */
    boolean isDeep();
    /**
     * Per-buffer flags used by a flip chain: the drawn flag is cleared when composition starts and
     * set when drawing ends; must-render stops the buffer being dropped when it is the first
     * waiting.
     */
    boolean GetContentDrawnToScreen();
    boolean GetMustRenderToScreen();
    void SetContentDrawnToScreen(final boolean contentDrawnToScreen);
    void SetMustRenderToScreen(final boolean mustRenderToScreen);
    void SetDirtyRects(final Region regionToSet);
    int GetFlipId();
    ColorModel getTranslationColorModel();

    /**
     * Mark an area as changed so that it gets repainted.
     *
     * @param x the left-most column in the area.
     * @param y the top-most row in the area
     * @param width the number of horizontal pixels in the area
     * @param height the number of vertical pixels in the area
     */
    void newPixels(int x, int y, int width, int height);

    /**
     * Writes back an area into the framebuffer using the alpha array from the given offset,
     * typically data produced by savePixels.
     */
    void restorePixels(
            int x,
            int y,
            int width,
            int height,
            byte[] alpha,
            int alphaOffset);

    /**
     * Reads an area into the alpha array from the given offset and returns an int result for the
     * caller.
     */
    int savePixels(
            int x,
            int y,
            int width,
            int height,
            byte[] alpha,
            int alphaOffset);

    /**
     * Sets a palette entry.
     *
     * @param index the entry ordinal.
     * @param rgbValue the int-encoded RGB value for the pixel.
     */
    void setPaletteEntry(
            int index,
            int rgbValue);

    /**
     * Set how often the screen is refreshed.
     *
     * @param refreshRate the refresh rate.
     */
    void setRefreshRate(int refreshRate);

    /**
     * Scales the source rectangle of the bitmap into the destination rectangle, limited to the
     * clip rectangle.
     */
    void stretchBits(
            Bitmap bitmap,
            Rect2 sourceRect,
            Rect2 destRect,
            Rect2 clipRect);

    void rop3pixels(
            byte rop3,
            int x,
            int y,
            int width,
            int height,
            int xSrc,
            int ySrc);

    void rop3pixels(
            byte rop3,
            int x,
            int y,
            int width,
            int height,
            Bitmap values,
            int xSrc,
            int ySrc);

    void rop3pixels(
            byte rop3,
            int x,
            int y,
            int width,
            int height);

    /**
     * Whole-framebuffer view for display; a flip chain answers it from its current draw buffer.
     */
    Bitmap asBitmap();

    /**
     * Releases the framebuffer; no other method is expected to be called afterwards.
     */
    void close();
}
