/*
 * Holds a session frame buffer as one int per pixel, row after row, and carries out the
 * FrameBuffer drawing calls on it: solid fills, lines, 1-bit glyph masks, stretched bitmaps,
 * ternary raster operations against a pattern built by the GraphicsContext, and saving and
 * restoring areas as bytes. Every pixel it writes is ORed with OPAQUE, except those copied from an
 * Android bitmap. The grid painter exists only for a single-buffered buffer given a canvas; flush,
 * newPixels, setRefreshRate and close pass on to it and do nothing without it. The flags, dirty
 * region and flip id are only stored here for other code to read and set.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import app.geometry.Rect2;

import com.pelvaro.graphics.Region;
import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;

import java.io.PrintStream;
import java.util.Arrays;

/**
 * The deep-colour session frame buffer: one opaque ARGB int per pixel, drawn into with the
 * raster operations of the graphics context (the pen, brush and text colours it holds). On its
 * own it paints itself to the canvas through a grid painter; inside a flip chain (double
 * buffered) the chain paints and this buffer carries the chain's flags and flip id.
 */
final class DirectFrameBuffer implements FrameBuffer
{
    /**
     * ORed into written pixels so that the alpha byte stays full whatever a raster op returns;
     * without it, code 0x55 (~d) on an opaque pixel would clear its alpha byte.
     */
    private static final int OPAQUE = 0xFF000000;
    /**
     * The code whose result is the pattern alone; 0xCC (ROP3_SRC) is the one whose result is the
     * source alone, which copyPixels uses for a plain copy.
     */
    private static final int ROP3_PEN = 0xF0;
    private static final int ROP3_SRC = 0xCC;

    private final int width;
    private final int height;
    /**
     * Row-major, pixel (x, y) at y * width + x, so the line skip equals the width; getBasePixels
     * and asBitmap hand out this same array.
     */
    private final int[] pixels;
    private final GraphicsContext context;
    private final int flipId;
    private final ColorModel colorModel = new ColorModel();
    /**
     * Used by sourcePixel for indexed bitmaps that carry no int palette; it is separate from
     * colorModel, whose getRGB returns the pixel unchanged.
     */
    private final int[] palette = new int[256];
    private GridPainter painter;
    /**
     * Volatile, so a value set on one thread is seen by another thread reading it.
     */
    private volatile boolean contentDrawnToScreen;
    private volatile boolean mustRenderToScreen;
    private Region dirtyRegion;

    DirectFrameBuffer(int width, int height, GraphicsContext context, MobileSessionCanvas canvas, boolean doubleBuffered, int flipId)
    {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
        this.context = context;
        this.flipId = flipId;
        // Starts as opaque black, so a fresh buffer is already fully opaque.
        Arrays.fill(this.pixels, OPAQUE);
        // A double-buffered buffer gets no painter, because its flip chain does the painting.
        if (!doubleBuffered && canvas != null)
        {
            this.painter = GridPainter.create(this, this.colorModel, width, height, canvas, context.getAllowGridPainterTwo());
        }
    }

    /**
     * The ternary raster operation code applied bit by bit to pattern, source and destination,
     * each code bit being the result for one combination (P = 0xF0, S = 0xCC, D = 0xAA).
     */
    static int rop3(int code, int p, int s, int d)
    {
        // Callers pass a byte, which sign-extends: (byte) 0xCC is -52, and masking turns it back
        // into 0xCC so it hits its case.
        switch (code & 0xFF)
        {
            // These cases give the same bits as the general loop below, without its eight steps.
            case 0x00: return 0;
            case 0xFF: return -1;
            case ROP3_PEN: return p;
            case ROP3_SRC: return s;
            case 0xAA: return d;
            case 0x33: return ~s;
            case 0x55: return ~d;
            case 0x0F: return ~p;
            case 0x5A: return p ^ d;
            case 0xA5: return ~(p ^ d);
            case 0x66: return s ^ d;
            case 0x88: return s & d;
            case 0xEE: return s | d;
            case 0xC0: return p & s;
            default:
                // Each set bit i of the code adds the bits where p, s and d match bits 2, 1 and 0
                // of i; for 0x22 bits 1 and 5 give ~p & ~s & d | p & ~s & d, which is ~s & d.
                int r = 0;
                for (int i = 0; i < 8; i++)
                {
                    if (((code >> i) & 1) != 0)
                    {
                        r |= ((i & 4) != 0 ? p : ~p) & ((i & 2) != 0 ? s : ~s) & ((i & 1) != 0 ? d : ~d);
                    }
                }
                return r;
        }
    }

    private static boolean usesPattern(int code)
    {
        // The high nibble holds the results where the pattern bit is 1, the low nibble those where
        // it is 0; when they are equal the pattern does not matter, as for 0xCC, so no pattern is
        // built.
        return (((code >> 4) ^ code) & 0x0F) != 0;
    }

    private int[] pattern()
    {
        // Built again at every call; callers fetch it once per operation.
        return this.context.buildDeepPattern(this.width);
    }

    private int patternAt(int[] pattern, int x, int y)
    {
        // The pattern spans a full buffer width per row and repeats every rows lines; with width
        // 100 and patternLength 800 it has 8 rows, so y 13 uses row 5.
        int rows = Math.max(1, this.context.patternLength / this.width);
        return pattern[(y % rows) * this.width + x];
    }

    /** Clips x, y, w, h to the buffer; null when nothing is left. */
    private int[] clip(int x, int y, int w, int h)
    {
        // Right and bottom are exclusive and are worked out in long so that x + w near
        // Integer.MAX_VALUE does not wrap; x -5, w 20 on a width of 10 gives left 0, right 10.
        int left = Math.max(0, x);
        int top = Math.max(0, y);
        int right = (int) Math.min((long) x + w, this.width);
        int bottom = (int) Math.min((long) y + h, this.height);
        return (right <= left || bottom <= top) ? null : new int[] {left, top, right, bottom};
    }

    @Override
    public boolean GetContentDrawnToScreen()
    {
        return this.contentDrawnToScreen;
    }

    @Override
    public void SetContentDrawnToScreen(boolean contentDrawnToScreen)
    {
        this.contentDrawnToScreen = contentDrawnToScreen;
    }

    @Override
    public boolean GetMustRenderToScreen()
    {
        return this.mustRenderToScreen;
    }

    @Override
    public void SetMustRenderToScreen(boolean mustRenderToScreen)
    {
        this.mustRenderToScreen = mustRenderToScreen;
    }

    @Override
    public Region GetDirtyRegion()
    {
        return this.dirtyRegion;
    }

    @Override
    public void SetDirtyRects(Region regionToSet)
    {
        this.dirtyRegion = regionToSet;
    }

    @Override
    public int GetFlipId()
    {
        return this.flipId;
    }

    @Override
    public ColorModel getTranslationColorModel()
    {
        return this.colorModel;
    }

    @Override
    public int[] getBasePixels()
    {
        return this.pixels;
    }

    @Override
    public int getWidth()
    {
        return this.width;
    }

    @Override
    public int getHeight()
    {
        return this.height;
    }

    @Override
    public int getLineSkip()
    {
        return this.width;
    }

    @Override
    public boolean isDeep()
    {
        return true;
    }

    @Override
    public void setPaletteEntry(int index, int rgbValue)
    {
        // Any index maps into the 256 entries; 0x1FF lands on 255.
        this.palette[index & 0xFF] = rgbValue;
    }

    @Override
    public int getPaletteEntry(int index)
    {
        return this.palette[index & 0xFF];
    }

    @Override
    public void copyPixels(android.graphics.Bitmap image, int x, int y, int width, int height)
    {
        // The request is first cut to what the image holds past (x, y), then clipped to the
        // buffer; the same coordinates address both image and buffer, and the image's alpha is
        // copied as it is.
        int[] c = clip(x, y, Math.min(width, image.getWidth() - x), Math.min(height, image.getHeight() - y));
        if (c != null)
        {
            image.getPixels(this.pixels, c[1] * this.width + c[0], this.width, c[0], c[1], c[2] - c[0], c[3] - c[1]);
        }
    }

    @Override
    public void copyPixels(int xSrc, int ySrc, int width, int height, int xDest, int yDest)
    {
        // An overlapping move is safe here because the three-operand rop3pixels reads the whole
        // source before writing.
        rop3pixels((byte) ROP3_SRC, xDest, yDest, width, height, xSrc, ySrc);
    }

    /**
     * Applies the pen (the active colour, with the line raster operation) to the pixels from
     * offset start up to end, stepping by delta.
     */
    @Override
    public void drawLineInternal(int start, int end, int delta)
    {
        int pen = this.context.activeColor;
        int code = this.context.lineRopCode;
        // Offsets are flat indexes, so delta 1 walks a row, width walks a column and width plus or
        // minus 1 a diagonal; offsets below zero are passed over without ending the walk.
        for (int o = start; o < end && o < this.pixels.length; o += delta)
        {
            if (o >= 0)
            {
                // Lines have no source operand, so 0 stands in for it.
                this.pixels[o] = OPAQUE | rop3(code, pen, 0, this.pixels[o]);
            }
        }
    }

    @Override
    public void dumpStats(PrintStream out)
    {
        out.println("DirectFrameBuffer " + this.width + "x" + this.height + " flip " + this.flipId);
    }

    @Override
    public void fill(int x, int y, int width, int height)
    {
        int[] c = clip(x, y, width, height);
        if (c == null)
        {
            return;
        }
        // A fill writes the active colour directly; the raster op code of the context plays no
        // part.
        int color = OPAQUE | this.context.activeColor;
        for (int row = c[1]; row < c[3]; row++)
        {
            Arrays.fill(this.pixels, row * this.width + c[0], row * this.width + c[2], color);
        }
    }

    @Override
    public void flush()
    {
        if (this.painter != null)
        {
            this.painter.repaintIfDirty();
        }
    }

    @Override
    public Bitmap getPixels(Rect2 area)
    {
        DirectBitmap bitmap = DirectBitmap.make(area.getWidth(), area.getHeight(), 4);
        int[] c = clip(area.getLeft(), area.getTop(), area.getWidth(), area.getHeight());
        if (c != null)
        {
            for (int row = c[1]; row < c[3]; row++)
            {
                // The destination offset is taken from the area's own origin, so a clipped area
                // keeps its place: with an area left of -3, buffer column 0 lands at bitmap column
                // 3.
                System.arraycopy(this.pixels, row * this.width + c[0], bitmap.pixels,
                        (row - area.getTop()) * area.getWidth() + (c[0] - area.getLeft()), c[2] - c[0]);
            }
        }
        return bitmap;
    }

    /**
     * Draws the 1-bit glyph mask (rows padded to whole bytes, high bit first) in the active colour;
     * clear bits leave the destination as it is.
     */
    @Override
    public void glyphBltTransparent(int x, int y, int width, int height, byte[] pixels, int pixelsOffset)
    {
        glyphBlt(x, y, width, height, pixels, pixelsOffset, 0, 0, this.width, this.height);
    }

    @Override
    public void glyphBltTransparent(int x, int y, int width, int height, byte[] pixels, int pixelsOffset, Rect2 clipRect)
    {
        glyphBlt(x, y, width, height, pixels, pixelsOffset, clipRect.getLeft(), clipRect.getTop(),
                clipRect.getLeft() + clipRect.getWidth(), clipRect.getTop() + clipRect.getHeight());
    }

    private void glyphBlt(int x, int y, int width, int height, byte[] mask, int offset, int clipLeft, int clipTop, int clipRight, int clipBottom)
    {
        int color = OPAQUE | this.context.activeColor;
        // Mask rows are whole bytes: width 10 needs 2 bytes per row.
        int rowBytes = (width + 7) >> 3;
        int left = Math.max(Math.max(x, clipLeft), 0);
        int top = Math.max(Math.max(y, clipTop), 0);
        int right = Math.min(Math.min(x + width, clipRight), this.width);
        int bottom = Math.min(Math.min(y + height, clipBottom), this.height);
        for (int py = top; py < bottom; py++)
        {
            int rowStart = offset + (py - y) * rowBytes;
            for (int px = left; px < right; px++)
            {
                int bit = px - x;
                int i = rowStart + (bit >> 3);
                // Mask bytes past the end of the array count as clear bits.
                if (i < mask.length && (mask[i] & (0x80 >> (bit & 7))) != 0)
                {
                    this.pixels[py * this.width + px] = color;
                }
            }
        }
    }

    @Override
    public void newPixels(int x, int y, int width, int height)
    {
        if (this.painter != null)
        {
            // Marks the area for the painter to repaint on its next pass.
            this.painter.invalidate(x, y, width, height);
        }
    }

    /**
     * Writes the area's pixels into the array as 4 bytes each (little-endian ARGB); returns the
     * number of bytes written.
     */
    @Override
    public int savePixels(int x, int y, int width, int height, byte[] alpha, int alphaOffset)
    {
        int[] c = clip(x, y, width, height);
        if (c == null)
        {
            return 0;
        }
        int o = alphaOffset;
        for (int row = c[1]; row < c[3]; row++)
        {
            // The inner test stops writing once the array has no room for four more bytes, so a
            // short array gets only the leading pixels.
            for (int col = c[0]; col < c[2] && o + 4 <= alpha.length; col++, o += 4)
            {
                int v = this.pixels[row * this.width + col];
                // Lowest byte first: blue, green, red, then alpha; a 2 by 2 area gives 16 bytes.
                alpha[o] = (byte) v;
                alpha[o + 1] = (byte) (v >> 8);
                alpha[o + 2] = (byte) (v >> 16);
                alpha[o + 3] = (byte) (v >> 24);
            }
        }
        return o - alphaOffset;
    }

    @Override
    public void restorePixels(int x, int y, int width, int height, byte[] alpha, int alphaOffset)
    {
        int[] c = clip(x, y, width, height);
        if (c == null)
        {
            return;
        }
        int o = alphaOffset;
        for (int row = c[1]; row < c[3]; row++)
        {
            for (int col = c[0]; col < c[2] && o + 4 <= alpha.length; col++, o += 4)
            {
                // The stored alpha byte at o + 3 is ignored; the pixel is forced opaque instead.
                this.pixels[row * this.width + col] = OPAQUE | (alpha[o] & 0xFF) | (alpha[o + 1] & 0xFF) << 8 | (alpha[o + 2] & 0xFF) << 16;
            }
        }
    }

    @Override
    public void setRefreshRate(int refreshRate)
    {
        if (this.painter != null)
        {
            this.painter.setRefreshRate(refreshRate);
        }
    }

    /**
     * Scales sourceRect of the bitmap onto destRect (nearest pixel), drawing only inside clipRect.
     */
    @Override
    public void stretchBits(Bitmap bitmap, Rect2 sourceRect, Rect2 destRect, Rect2 clipRect)
    {
        int dw = destRect.getWidth();
        int dh = destRect.getHeight();
        // An empty destination returns early, which also keeps the divisions below from dividing
        // by zero.
        if (dw <= 0 || dh <= 0)
        {
            return;
        }
        int left = Math.max(Math.max(destRect.getLeft(), clipRect.getLeft()), 0);
        int top = Math.max(Math.max(destRect.getTop(), clipRect.getTop()), 0);
        int right = Math.min(Math.min(destRect.getLeft() + dw, clipRect.getLeft() + clipRect.getWidth()), this.width);
        int bottom = Math.min(Math.min(destRect.getTop() + dh, clipRect.getTop() + clipRect.getHeight()), this.height);
        for (int y = top; y < bottom; y++)
        {
            // Nearest source row, in long to avoid overflow: a 4-row source on 8 destination rows
            // maps offset 5 to 5 * 4 / 8 = 2.
            int sy = sourceRect.getTop() + (int) ((long) (y - destRect.getTop()) * sourceRect.getHeight() / dh);
            for (int x = left; x < right; x++)
            {
                int sx = sourceRect.getLeft() + (int) ((long) (x - destRect.getLeft()) * sourceRect.getWidth() / dw);
                // Points outside the source bitmap come back as 0 from sourcePixel and are drawn
                // opaque black.
                this.pixels[y * this.width + x] = OPAQUE | sourcePixel(bitmap, sx, sy);
            }
        }
    }

    /** A pixel of a direct or indexed bitmap as an RGB colour. */
    private int sourcePixel(Bitmap bitmap, int x, int y)
    {
        if (x < 0 || y < 0 || x >= bitmap.getWidth() || y >= bitmap.getHeight())
        {
            // The 0 returned here turns into opaque black once callers OR in OPAQUE.
            return 0;
        }
        int at = y * bitmap.getLineSkip() + x;
        if (bitmap instanceof DirectBitmap)
        {
            DirectBitmap direct = (DirectBitmap) bitmap;
            // Only a direct bitmap adds pixelOffset; an indexed one is read from index 0 of its
            // array.
            return direct.pixels[direct.pixelOffset + at];
        }
        IndexBitmap indexed = (IndexBitmap) bitmap;
        int index = indexed.pixels[at] & 0xFF;
        byte[] bytePalette = indexed.getBytePalette();
        if (bytePalette != null)
        {
            // The byte palette remaps the index first; the result then goes through the int
            // palette, or this buffer's palette when the bitmap has none.
            index = bytePalette[index] & 0xFF;
        }
        int[] intPalette = indexed.getIntPalette();
        return intPalette != null ? intPalette[index] : this.palette[index];
    }

    /** Screen to screen: the source area is read before any pixel is written, so overlaps are safe. */
    @Override
    public void rop3pixels(byte rop3, int x, int y, int width, int height, int xSrc, int ySrc)
    {
        int[] c = clip(x, y, width, height);
        int[] s = clip(xSrc, ySrc, width, height);
        if (c == null || s == null)
        {
            return;
        }
        // Destination and source are clipped separately, and the smaller width and height of the
        // two are used.
        int w = Math.min(c[2] - c[0], s[2] - s[0]);
        int h = Math.min(c[3] - c[1], s[3] - s[1]);
        int[] copy = new int[w * h];
        // The source block is copied out first, so a destination that overlaps it, as in
        // scrolling, still reads the old values.
        for (int row = 0; row < h; row++)
        {
            System.arraycopy(this.pixels, (s[1] + row) * this.width + s[0], copy, row * w, w);
        }
        int[] pattern = usesPattern(rop3) ? pattern() : null;
        for (int row = 0; row < h; row++)
        {
            int py = c[1] + row;
            for (int col = 0; col < w; col++)
            {
                int px = c[0] + col;
                int d = py * this.width + px;
                int p = pattern != null ? patternAt(pattern, px, py) : 0;
                this.pixels[d] = OPAQUE | rop3(rop3, p, copy[row * w + col], this.pixels[d]);
            }
        }
    }

    @Override
    public void rop3pixels(byte rop3, int x, int y, int width, int height, Bitmap values, int xSrc, int ySrc)
    {
        int[] c = clip(x, y, width, height);
        if (c == null)
        {
            return;
        }
        int[] pattern = usesPattern(rop3) ? pattern() : null;
        for (int py = c[1]; py < c[3]; py++)
        {
            int sy = ySrc + (py - y);
            if (sy < 0 || sy >= values.getHeight())
            {
                // Rows and columns that fall outside the source bitmap leave the destination as it
                // was.
                continue;
            }
            for (int px = c[0]; px < c[2]; px++)
            {
                int sx = xSrc + (px - x);
                if (sx < 0 || sx >= values.getWidth())
                {
                    continue;
                }
                int d = py * this.width + px;
                int p = pattern != null ? patternAt(pattern, px, py) : 0;
                this.pixels[d] = OPAQUE | rop3(rop3, p, sourcePixel(values, sx, sy), this.pixels[d]);
            }
        }
    }

    /** Pattern and destination only: the brush of the graphics context. */
    @Override
    public void rop3pixels(byte rop3, int x, int y, int width, int height)
    {
        int[] c = clip(x, y, width, height);
        if (c == null)
        {
            return;
        }
        int[] pattern = usesPattern(rop3) ? pattern() : null;
        for (int py = c[1]; py < c[3]; py++)
        {
            for (int px = c[0]; px < c[2]; px++)
            {
                int d = py * this.width + px;
                int p = pattern != null ? patternAt(pattern, px, py) : 0;
                // Only the pattern and the destination take part, so 0 stands in for the source.
                this.pixels[d] = OPAQUE | rop3(rop3, p, 0, this.pixels[d]);
            }
        }
    }

    /** The whole buffer as a direct bitmap sharing its pixels. */
    @Override
    public Bitmap asBitmap()
    {
        DirectBitmap bitmap = new DirectBitmap(this.width, this.height, 4);
        // The array is shared, so a write through the bitmap changes this buffer and the other way
        // round.
        bitmap.pixels = this.pixels;
        return bitmap;
    }

    @Override
    public void close()
    {
        if (this.painter != null)
        {
            this.painter.release();
            // Cleared so that a second close does nothing.
            this.painter = null;
        }
    }
}
