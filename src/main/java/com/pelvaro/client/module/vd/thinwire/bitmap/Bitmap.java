package com.pelvaro.client.module.vd.thinwire.bitmap;

import app.geometry.Rect2;

import com.pelvaro.client.module.vd.thinwire.two.BitmapDecoder;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoReadStream;

import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

/**
 * bitmap base class.
 * 
 */

public abstract class Bitmap {

    /** BPP custom */
    static public final int CLIP_CTRL_FLAG = 2; // 0x02;

    /** custom */
    static public final int INDEXED = 2;

    /**
     * 'hidden' protocol flag: 0l controlled automatically by thinwire protocol.
     */
    static public final int OSS_CTRL_FLAG = 4; // 0x04;
    /**
     * protocol flag: 0 uncolored mask
     */
    static public final int PALETTE_CTRL_FLAG = 1; // 0x01;

    /**
     * a variant of indexed bitmap dedicated for palette type systems
     */
    static public final int SPEEDBROWSE_CODEC = 0x10000; // 1 << 16;

    /**
     * custom
     */
    static public final int UNPALETTED = 0; // RGB but non-ideal. a waste of 2
                                            // bytes is what we see here

    private int width;
    private int height;
    private int lineSkip; // width of those buffers used as fillers

    /**
     * was: #define RGB_PALETTED 1 @related #PALETTE_CTRL_FLAG
     */
    static public final int RGB_PALETTED = 1; // again , 0 based method
    /**
     * palette type extension. reduced number of colors. reduced color space.
     */
    static public final int INDEX_PALETTED = 3; // this variation was redundant,
                                                // protocol (along with
    // close relatives expects 1)

    static private final int STOCK_PER_CLIENT = 2;

    private int type = -1;
    boolean outlineDrawn = false;

    Bitmap(int w, int h) {
        width = w;
        lineSkip = w;
        height = h;
    }

    public void setPalette(byte[] palette) {

    }
    public void setPalette(int[] palette) {

    }

    // Here we set up method names common to Indexed bitmaps,
    // and RGB bitmaps.
    // This may cause some stupidity/inefficiency because of semantic
    // methods with vague meanings.

    /**
     * draw a line horizontal line across a bitmap
     * 
     * @param rgbThickness 'rgb' for all bitmaps.
     *            0xrrggbb - returns true (only used on shallow right now)
     * @param ypos painting position crossing the Y axis.
     * @param left start of the painting area
     * @param right right end of the painting area
     */
    boolean drawHorizontalLine(int rgbThickness, int ypos, int left, int right) {
        return false;
    }

    /**
     * draw a shallow bitmap outline
     * 
     * @param indexColor being 'white' for indexed/shallow/RGB bitmap format
     * @param thickness number of pixels drawn inwards from each edge
     */
    public void drawOutline(int indexColor, int thickness) {
        // A second call does nothing, even with a different colour or thickness, until
        // outlineDrawn is cleared.
        if (outlineDrawn) { // may be called twice for a braided bitmap, but we
                            // can assume the same color & thickness values.
            return;
        }
        // Each pass draws one ring, inset by i; thickness 2 on a 10x10 bitmap paints rows 0, 1, 8,
        // 9 and columns 0, 1, 8, 9.
        for (int i = 0; i < thickness; i++) {
            drawHorizontalLine(indexColor, i, 0, width - 1);
            drawHorizontalLine(indexColor, height - 1 - i, 0, width - 1);
            drawVerticalLine(indexColor, i, 0, height - 1);
            drawVerticalLine(indexColor, width - 1 - i, 0, height - 1);
        }
        outlineDrawn = true;
    }

    /**
     * draw a vertical line (called only on demand / when painting a mouse
     * outline) - currently works only on shallow.
     * may still have to do it on RGB, since these are more often used by some 8bit indexed applications and RGB-based
     * destkops show up too.
     * 
     * @param rgbThickness being 'white' for indexed/shallow bitmap format
     * @param xpos painting position crossing the X axis
     */
    boolean drawVerticalLine(int rgbThickness, int xpos, int top, int bottom) {
        return false;
    }

    /**
     * create an image in cwd from this indexed bitmap.
     */
    public boolean dump(String fname) {
        return false;
    }

    public int getHeight() {
        return height;
    }

    public int getLineSkip() {
        return lineSkip;
    }

    public abstract Bitmap getPixels(Rect2 subRect);

    /**
     * fetch the bpp configured throughout initialization.
     * 
     * @return 0 for RGB, index based value otherwise
     */
    public int getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    /**
     * is it true color or not?
     * 
     * @return true for RGB (rgb/444), index-based otherwise
     */
    public final boolean isDeep() {
        // Only UNPALETTED (0) counts as deep; a new bitmap has type -1, so it is not deep until
        // setType is called.
        return type == UNPALETTED;
    }

    public abstract void release();

    /**
     * release a bitmap to the next higher level pool
     * 
     * it would be nice if, as long as the sizes differed in significant bits,
     * this could be constant, but it is not. if the sizes are different the
     * pools will likely not be shared, if they do, the byte arrays will not be
     * re-sized and presumably no harm will be done... but there seems to be some
     * thing scary about defying typing like this
     */
    @Deprecated
    protected void release(int bytes, int roundingFactor, Vector pools, int minStock) {

        // Pools are bucketed by size: with roundingFactor 10, 5000 bytes goes to pool 4.
        int poolIndex = bytes >> roundingFactor;
        synchronized (pools) {
            if (poolIndex >= pools.size()) {
                // The vector grows to reach the index; the new slots stay null until a stack is
                // made on demand.
                pools.setSize(poolIndex + 1);
            }
            Stack pool = (Stack) pools.elementAt(poolIndex);
            if (pool == null) {
                pools.setElementAt(pool = new Stack(), poolIndex);
            }
            // Each pool holds at most minStock times 2 bitmaps; extra releases are dropped and not
            // pooled.
            if (pool.size() < minStock * STOCK_PER_CLIENT) {
                pool.push(this);
            }
        }
    }

    /**
     * protected routine to grab a bitmap from the specified pool. shared among
     * bitmap types (nong object type specific) to ensure safety / maximize
     * re-use.
     */
    @Deprecated
    protected static Bitmap grab(int width, int height, int poolScale, Vector pools) {
        int bytes = width * height;
        // Same bucketing as release; width times height can overflow int for very large sizes.
        int poolIndex = (bytes) >> poolScale;
        Bitmap mine;

        synchronized (pools) {

            if (poolIndex >= pools.size()) {
                pools.setSize(poolIndex + 1);
            }

            Stack myPool = (Stack) pools.elementAt(poolIndex);
            mine = null;

            boolean emptyPool = myPool == null || myPool.empty();

            int limit = pools.size();
            // When the exact bucket is empty, larger buckets are searched upward; a bitmap is
            // never taken from a smaller one.
            for (int i = poolIndex + 1; emptyPool && i < limit; i++) {
                myPool = (Stack) pools.elementAt(i);
                emptyPool = myPool == null || myPool.empty();
            }

            if (!emptyPool) {
                mine = (Bitmap) myPool.pop();
                // A reused bitmap is resized to the request but keeps its old storage, which may
                // be larger than needed.
                mine.resize(width, height);
            }
        }
        // Null means no pooled bitmap fits; the caller must allocate.
        return mine;
    }

    /**
     * decode a bitmap from the stream; the low 4 bits of format select the
     * pixel type, the remaining bits are passed on to the decoder
     */
    public static Bitmap make(TwTwoReadStream stream, int format, int width, int height) throws IOException {
        // The format is split into a pixel type and codec flags: 0x35 gives pixel type 5 and flags
        // 3.
        int codecFlags = format >>> 4;
        int pixelType = format & 0xf;
        if (BitmapDecoder.hasBytePixels(pixelType)) {
            return IndexBitmap.decode(width, height, stream, pixelType, codecFlags);
        }
        return DirectBitmap.decodeFromStream(width, height, stream, pixelType, codecFlags);
    }


    /**
     * drop m/any cached bitmaps for clients
     */
    @Deprecated
    protected static void reduceStock(Vector pools, int minStock) {

        // Trims each pool down to the same cap release uses, minStock times 2.
        int limit = minStock * STOCK_PER_CLIENT;
        synchronized (pools) {
            for (int i = 0; i < pools.size(); i++) {
                Stack pool = (Stack) pools.elementAt(i);
                if (pool != null) {
                    while (pool.size() > limit) {
                        pool.pop();
                    }
                }
            }
        }
    }

    void resize(int w, int h) {
        width = w;
        // Resizing resets the line pitch to the width, dropping any earlier setLineSkip value.
        lineSkip = w;
        height = h;
    } // used by out own pooling system

    /**
     * fine-tune the line pitch of the bitmap
     * 
     * @param to		becomes the property back
     * 
     */
    void setLineSkip(int to) {
        lineSkip = to;
    }

    void setType(int t) {
        type = t;
    }

    @Override
    public String toString() {
        String format;
        switch (type) {
        case RGB_PALETTED:
            format = " (deep palette)";
            break;
        case INDEX_PALETTED:
            format = " (shallow palette)";
            break;
        case INDEXED:
            format = " (indexed)";
            break;
        case UNPALETTED:
            format = " (direct)";
            break;
        default:
            format = " (unknown type)";
            break;
        }
        return "Bitmap[" + width + 'x' + height + ']' + format;
    }
}
