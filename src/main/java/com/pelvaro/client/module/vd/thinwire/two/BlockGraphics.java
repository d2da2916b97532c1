package com.pelvaro.client.module.vd.thinwire.two;

import app.geometry.Rect2;

import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.graphics.Region;
import com.pelvaro.hdx.client.LogHelper;

import java.io.IOException;

public class BlockGraphics
{
    /**
     * One rectangle reused by every command; each command overwrites it by reading from the stream
     * before using it.
     */
    private Rect2 block;
    
    public BlockGraphics() {
        this.block = new Rect2();
    }
    
    /**
     * Fills the rectangle with the current solid color, clipped by the context.
     */
    public void cmdClippedSolidFill(final GraphicsContext gc, final TwTwoReadStream rStream) throws IOException {
        rStream.readRectangle(this.block);
        gc.useSolidColor();
        gc.blockFillClipped(this.block);
    }
    
    /**
     * Unclipped solid fill. When a Region is given, the filled area is also added to it as left,
     * top, right and bottom, where right = left + width (left 10, width 5 gives right 15).
     */
    public void cmdSolidFill(final GraphicsContext gc, final TwTwoReadStream rStream, final Region added) throws IOException {
        rStream.readRectangle(this.block);
        gc.useSolidColor();
        gc.blockFillUnclipped(this.block);
        if (added != null) {
            added.Add(this.block.getLeft(), this.block.getTop(), this.block.getLeft() + this.block.getWidth(), this.block.getTop() + this.block.getHeight());
            // The log string is built only when this level and category are enabled.
            if (LogHelper.shouldLog(3, 8L)) {
                LogHelper.debug(8L, "cmdSolidFill(): Adding rect " + this.block.getLeft() + "," + this.block.getTop() + "-" + (this.block.getLeft() + this.block.getWidth()) + "," + (this.block.getTop() + this.block.getHeight()) + "[" + this.block.getWidth() + "x" + this.block.getHeight() + "]");
            }
        }
    }
    
    /**
     * Reads the next solid color from the stream, sized to the context's color mode: one byte for
     * modes 1 to 3, a 16-bit RGB value for mode 4 and a 24-bit RGB value for mode 5. Any other
     * mode reads nothing and leaves the color unchanged.
     */
    public void newSolidColor(final GraphicsContext gc, final TwTwoReadStream rStream) throws IOException {
        final int bitmapFormat = gc.getColorMode();
        switch (bitmapFormat) {
            case 1:
            case 2:
            case 3: {
                final byte bits = rStream.readByte();
                gc.setSolidColor(bits);
                break;
            }
            case 4: {
                final int bits2 = rStream.readRGB16();
                gc.setSolidColor(bits2);
                break;
            }
            case 5: {
                final int bits3 = rStream.readRGB();
                gc.setSolidColor(bits3);
                break;
            }
        }
    }
}
