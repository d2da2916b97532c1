/*
 * Presents a ring of underlying framebuffers as one FrameBuffer, so that one thread can compose
 * the next frame while another shows an earlier one. Each slot carries a state.
 * BeginLvbComposition moves a slot from UNUSED or FREE to COMPOSING, and EndLvbComposition moves
 * it to DRAWING. It stays DRAWING while BeginDrawToScreen hands it out, and returns to FREE in
 * EndDrawToScreen or when BeginDrawToScreen drops it. Every state change happens under a lock on
 * the slot object, using wait and notify to block a composer on a slot that is not yet FREE and a
 * drawer on a slot still COMPOSING. Drawing calls go to the composition slot, palette and size
 * queries go to slot zero, and display reads go to the draw slot, while changed areas are passed
 * to an optional GridPainter.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import app.geometry.Rect2;

import com.pelvaro.graphics.Region;
import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;
import com.pelvaro.hdx.client.LogHelper;

import java.io.PrintStream;

// This class implements a chain of FrameBuffers.

public final class FlipChainFrameBuffer implements FrameBuffer
{
    /**
     * Life cycle of one slot: UNUSED until first composed on, COMPOSING while written, DRAWING
     * once composed and also while on screen, FREE after being shown or dropped and ready to be
     * composed on again.
     */
    private enum FrameBufferState
    {
        UNUSED,
        COMPOSING,
        DRAWING,
        FREE
    }

    /**
     * Pairs a buffer with its slot state; the object itself is the monitor that guards that state
     * and that the Begin and End methods wait and notify on.
     */
    private static class FrameBufferWithState
    {
        FrameBuffer buffer;
        FrameBufferState bufferState;

        FrameBufferWithState(final FrameBuffer fb)
        {
            this.buffer = fb;
            // New slots start UNUSED, so BeginLvbComposition takes them without waiting and the
            // composition getters return null for them.
            this.bufferState = FrameBufferState.UNUSED;
        }
    }

    // Constructor.
    FlipChainFrameBuffer(
            final int width,
            final int height,
            final GraphicsContext context,
            final MobileSessionCanvas canvas)
    {
        LogHelper.debug(32L, "FlipChainFrameBuffer.FlipChainFrameBuffer() - top.  width: " + width + ", height; " + height);

        // Without a canvas no painter is made, so newPixels does nothing and the painter steps in
        // setRefreshRate, flush and close are skipped; width and height serve only the painter, as
        // the real buffers arrive later through AddUnderlyingFrameBuffer.
        if (canvas != null)
        {
            this.m_gPainter = GridPainter.create(this, new ColorModel(), width, height, canvas,
                    context.getAllowGridPainterTwo());
        }
    }

    /**
     * Returns the slot most recently chosen by BeginDrawToScreen; before any such call the index
     * is zero.
     */
    private FrameBuffer GetCurrentFrameBufferForDrawing()
    {
        return this.m_aUnderlyingFrameBuffers[this.m_iCurrentDrawBuffer].buffer;
    }

    /**
     * Slot zero answers palette, size, line skip, depth and colour model queries for the whole
     * chain, so palette entries are written only to it.
     */
    private FrameBuffer GetCurrentFrameBufferForReference()
    {
        return this.m_aUnderlyingFrameBuffers[0].buffer;
    }

    @Override
    public boolean GetContentDrawnToScreen()
    {
        // The chain keeps no content or render flags of its own; they live on each underlying
        // buffer, where BeginDrawToScreen and BeginLvbComposition read and set them, so callers
        // must use the buffer a Begin method returned. AssertionError is an Error, so a catch of
        // Exception does not stop it.
        LogHelper.error(32L, "FlipChainFrameBuffer.GetContentDrawnToScreen() - should never be called!");
        throw new AssertionError("FlipChainFrameBuffer.GetContentDrawnToScreen() - should never be called!");
    }

    @Override
    public boolean GetMustRenderToScreen()
    {
        LogHelper.error(32L, "FlipChainFrameBuffer.GetMustRenderToScreen() - should never be called!");
        throw new AssertionError("FlipChainFrameBuffer.GetMustRenderToScreen() - should never be called!");
    }

    @Override
    public void SetContentDrawnToScreen(final boolean contentDrawnToScreen)
    {
        LogHelper.error(32L, "FlipChainFrameBuffer.SetContentDrawnToScreen() - should never be called!");
        throw new AssertionError("FlipChainFrameBuffer.SetContentDrawnToScreen() - should never be called!");
    }

    @Override
    public void SetMustRenderToScreen(final boolean mustRenderToScreen)
    {
        LogHelper.error(32L, "FlipChainFrameBuffer.SetMustRenderToScreen() - should never be called!");
        throw new AssertionError("FlipChainFrameBuffer.SetMustRenderToScreen() - should never be called!");
    }

    @Override
    public Region GetDirtyRegion()
    {
        // Unlike the flag methods this throws RuntimeException, which a catch of Exception does
        // stop.
        LogHelper.error(32L, "FlipChainFrameBuffer.GetDirtyRegion() - should never be called!");
        throw new RuntimeException("FlipChainFrameBuffer.GetDirtyRegion() - should never be called!");
    }

    @Override
    public void SetDirtyRects(final Region regionToSet)
    {
        LogHelper.error(32L, "FlipChainFrameBuffer.SetDirtyRects() - should never be called!");
        throw new RuntimeException("FlipChainFrameBuffer.SetDirtyRects() - should never be called!");
    }

    @Override
    public int GetFlipId()
    {
        LogHelper.error(32L, "FlipChainFrameBuffer.GetFlipId() - should never be called!");
        throw new AssertionError("FlipChainFrameBuffer.GetFlipId() - should never be called!");
    }

    // Trace out information about the flip chain.
    // Can be toggled between verbose-level and info-level logging as necessary.
    private void TraceFlipChain(final int logLevel)
    {
        // Returning before any string is built keeps this cheap when the level is off; it runs at
        // the top and bottom of each Begin and End method.
        if(!LogHelper.shouldLog(logLevel, 32L))
        {
            return;
        }

        LogHelper.log2(logLevel, 32L, "Flip chain state: ");
        // The array stays null until the first call to AddUnderlyingFrameBuffer.
        if (this.m_aUnderlyingFrameBuffers == null)
        {
            LogHelper.log2(logLevel, 32L, "  (null)");
            return;
        }

        for (int i = 0; i < this.m_aUnderlyingFrameBuffers.length; ++i)
        {
            if (this.m_aUnderlyingFrameBuffers[i] == null)
            {
                LogHelper.log2(logLevel, 32L, "  " + i + ": (null)");
            }
            else
            {
                LogHelper.log2(logLevel, 32L, "  " + i + ": " + this.m_aUnderlyingFrameBuffers[i].bufferState.toString());
            }
        }
    }

    // Add the next underlying framebuffer in.
    public void AddUnderlyingFrameBuffer(final FrameBuffer newFrameBuffer)
    {
        LogHelper.debug(32L, "FlipChainFrameBuffer.AddUnderlyingFrameBuffer() - top.");

        // The array grows by exactly one per call, so slot indices follow the order in which
        // buffers were added.
        if (this.m_aUnderlyingFrameBuffers == null)
        {
            this.m_aUnderlyingFrameBuffers = new FrameBufferWithState[1];
            this.m_aUnderlyingFrameBuffers[0] = new FrameBufferWithState(newFrameBuffer);
        }
        else
        {
            FrameBufferWithState[] newFrameBufferArray = new FrameBufferWithState[this.m_aUnderlyingFrameBuffers.length + 1];
            System.arraycopy(this.m_aUnderlyingFrameBuffers, 0, newFrameBufferArray, 0, this.m_aUnderlyingFrameBuffers.length);
            newFrameBufferArray[this.m_aUnderlyingFrameBuffers.length] = new FrameBufferWithState(newFrameBuffer);
            this.m_aUnderlyingFrameBuffers = newFrameBufferArray;
        }

        // The count, not the array length, is the modulus for every index in the Begin, End and
        // composition getter methods; nothing here locks against them, so adding a buffer while
        // they run changes that modulus under them.
        this.m_iNumUnderlyingFrameBuffers = this.m_aUnderlyingFrameBuffers.length;

        LogHelper.debug(32L, "FlipChainFrameBuffer.AddUnderlyingFrameBuffer() - bottom.  Number of underlying buffers: " +
                this.m_iNumUnderlyingFrameBuffers);
    }

    // Pick the framebuffer to draw to the screen next. If frames may not be dropped, or the first
    // buffer waiting to be drawn must be rendered, that buffer is taken. Otherwise the latest waiting
    // buffer is taken and the ones before it are freed. The chosen buffer is marked as 'DRAWING'.
    public FrameBuffer BeginDrawToScreen(final boolean bDropNoFrames)
    {
        LogHelper.debug(32L, "BeginDrawToScreen() - top.  bDropNoFrames: " + bDropNoFrames);
        TraceFlipChain(2);


        // The scan covers N positions after the current draw slot, ending on the current slot
        // itself, and positions are reduced modulo N only when used. With N=3 and current draw
        // slot 0, positions 1, 2 and 3 map to slots 1, 2 and 0.
        int idxBufferToDraw = this.m_iCurrentDrawBuffer + 1;
        int idxLatestUndrawn = -1;
        int firstDropFrameIndex = -1;
        int lastDropFrameIndex = -1;
        final int finalFrameBufferIndex = this.m_iCurrentDrawBuffer + this.m_iNumUnderlyingFrameBuffers;

        // find the buffer to work with
        while (true)
        {
            // If no slot was DRAWING this is -1, and the current draw slot is kept.
            if (idxBufferToDraw > finalFrameBufferIndex)
            {
                // use the latest buffer waiting to be drawn, or -1 if there is none
                idxBufferToDraw = idxLatestUndrawn;
                break;
            }
            // Only DRAWING slots are candidates, meaning composition on them has ended and they
            // have not been freed.
            if (this.m_aUnderlyingFrameBuffers[idxBufferToDraw % this.m_iNumUnderlyingFrameBuffers].bufferState == FrameBufferState.DRAWING)
            {
                if (idxLatestUndrawn == -1)
                {
                    // Only the oldest waiting frame is tested: if bDropNoFrames or its must-render
                    // flag is set, it is drawn at once and nothing is dropped.
                    if (bDropNoFrames ||
                        this.m_aUnderlyingFrameBuffers[idxBufferToDraw % this.m_iNumUnderlyingFrameBuffers].buffer.GetMustRenderToScreen())
                    {
                        LogHelper.verbose(32L, "BeginDrawToScreen() - drawing first undrawn buffer");
                        break;
                    }
                }
                else
                {
                    // a newer buffer is waiting, so the previous one gets dropped
                    if (firstDropFrameIndex == -1)
                    {
                        firstDropFrameIndex = idxLatestUndrawn;
                    }

                    // Example: slots 1 and 2 both DRAWING, nothing forced. Position 1 sets latest
                    // to 1; position 2 records 1 as first and last drop and moves latest to 2.
                    // Slot 2 is then drawn and slot 1 freed.
                    lastDropFrameIndex  = idxLatestUndrawn;
                }
                idxLatestUndrawn = idxBufferToDraw;
            }
            ++idxBufferToDraw;
        }

        // Set all the sequential previous buffers to be dropped
        if (firstDropFrameIndex != -1)
        {
            // Every slot from the first to the last dropped position is set FREE, and notify wakes
            // a composer that may be blocked on it in BeginLvbComposition.
            for (int i = firstDropFrameIndex; i <= lastDropFrameIndex; ++i)
            {
                synchronized (this.m_aUnderlyingFrameBuffers[i % this.m_iNumUnderlyingFrameBuffers])
                {
                    LogHelper.info(34L, "BeginDrawToScreen() - dropping buffer " + (i % this.m_iNumUnderlyingFrameBuffers));
                    this.m_aUnderlyingFrameBuffers[i % this.m_iNumUnderlyingFrameBuffers].bufferState = FrameBufferState.FREE;
                    this.m_aUnderlyingFrameBuffers[i % this.m_iNumUnderlyingFrameBuffers].notify();
                }
            }
        }
        // On -1 m_iCurrentDrawBuffer is left as it was, so the previously drawn slot is returned
        // again.
        if (idxBufferToDraw != -1)
        {
            this.m_iCurrentDrawBuffer = idxBufferToDraw % this.m_iNumUnderlyingFrameBuffers;
        }
        final int bufferIndexForDrawing = this.m_iCurrentDrawBuffer;

        LogHelper.debug(32L, "BeginDrawToScreen() - buffer index to draw: " + bufferIndexForDrawing);

        synchronized (this.m_aUnderlyingFrameBuffers[bufferIndexForDrawing])
        {
            // A kept slot may have been taken by the composer after EndDrawToScreen freed it. The
            // loop then waits until EndLvbComposition marks it DRAWING; interrupts are ignored, so
            // it blocks until that happens.
            if (this.m_aUnderlyingFrameBuffers[bufferIndexForDrawing].bufferState == FrameBufferState.COMPOSING)
            {
                LogHelper.info(32L, "BeginDrawToScreen() - waiting for buffer " + bufferIndexForDrawing);
                while (this.m_aUnderlyingFrameBuffers[bufferIndexForDrawing].bufferState == FrameBufferState.COMPOSING)
                {
                    try
                    {
                        this.m_aUnderlyingFrameBuffers[bufferIndexForDrawing].wait();
                    }
                    catch (final InterruptedException e)
                    {
                        // keep waiting
                    }
                }
                LogHelper.info(32L, "BeginDrawToScreen() - finished waiting for buffer " + bufferIndexForDrawing);
            }
            // EndDrawToScreen frees whichever slot m_iCurrentDrawBuffer names, so each
            // BeginDrawToScreen needs its EndDrawToScreen before the composer can reuse that slot.
            this.m_aUnderlyingFrameBuffers[bufferIndexForDrawing].bufferState = FrameBufferState.DRAWING;
        }

        LogHelper.verbose(32L, "BeginDrawToScreen() - bottom");
        TraceFlipChain(2);

        return this.m_aUnderlyingFrameBuffers[bufferIndexForDrawing].buffer;
    }

    // Get the next framebuffer to compose onto.
    // If the next framebuffer is not free, wait. If it is free set it to
    // be composed onto next.
    public FrameBuffer BeginLvbComposition()
    {
        // The index advances before the lock is taken or any wait begins; with no buffers added
        // the modulo divides by zero. With N=3, starting from the initial 0, slots are taken as 1,
        // 2, 0, 1 and so on.
        this.m_iCurrentCompositionBuffer = (this.m_iCurrentCompositionBuffer + 1) % this.m_iNumUnderlyingFrameBuffers;

        LogHelper.debug(32L, "BeginLvbComposition() - top.  New composition buffer index: " +
                this.m_iCurrentCompositionBuffer);
        TraceFlipChain(2);

        synchronized (this.m_aUnderlyingFrameBuffers[this.m_iCurrentCompositionBuffer])
        {
            final FrameBufferState nextBufferState = this.m_aUnderlyingFrameBuffers[this.m_iCurrentCompositionBuffer].bufferState;

            // An UNUSED or FREE slot is taken at once. Any other state waits, and the loop ends
            // only on FREE, which EndDrawToScreen or a drop in BeginDrawToScreen sets.
            if (nextBufferState != FrameBufferState.FREE && nextBufferState != FrameBufferState.UNUSED)
            {
                LogHelper.info(32L, "BeginLvbComposition() - waiting for buffer " + this.m_iCurrentCompositionBuffer);

                while (this.m_aUnderlyingFrameBuffers[this.m_iCurrentCompositionBuffer].bufferState != FrameBufferState.FREE)
                {
                    try
                    {
                        this.m_aUnderlyingFrameBuffers[this.m_iCurrentCompositionBuffer].wait();
                    }
                    catch (final InterruptedException e)
                    {
                        // keep waiting
                    }
                }
                LogHelper.debug(32L, "BeginLvbComposition() - finished waiting for buffer " + this.m_iCurrentCompositionBuffer);
            }
            this.m_aUnderlyingFrameBuffers[this.m_iCurrentCompositionBuffer].bufferState = FrameBufferState.COMPOSING;
        }

        // Marks the new contents as not yet shown; EndDrawToScreen sets the flag back once the
        // frame has been drawn.
        this.m_aUnderlyingFrameBuffers[this.m_iCurrentCompositionBuffer].buffer.SetContentDrawnToScreen(false);

        LogHelper.verbose(32L, "BeginLvbComposition() - bottom");
        TraceFlipChain(2);

        return this.m_aUnderlyingFrameBuffers[this.m_iCurrentCompositionBuffer].buffer;
    }

    // The draw to the current framebuffer is complete. Set the current framebuffer to
    // be free so that it can be later composed onto.
    public void EndDrawToScreen()
    {
        LogHelper.debug(32L, "EndDrawToScreen() - top.  Current draw buffer index: " + this.m_iCurrentDrawBuffer);
        TraceFlipChain(2);

        // Freeing the draw slot and notifying lets a composer blocked on it in BeginLvbComposition
        // continue.
        synchronized (this.m_aUnderlyingFrameBuffers[this.m_iCurrentDrawBuffer])
        {
            this.m_aUnderlyingFrameBuffers[this.m_iCurrentDrawBuffer].bufferState = FrameBufferState.FREE;
            this.m_aUnderlyingFrameBuffers[this.m_iCurrentDrawBuffer].notify();
        }

        // Records on the underlying buffer that its content has reached the screen.
        this.m_aUnderlyingFrameBuffers[this.m_iCurrentDrawBuffer].buffer.SetContentDrawnToScreen(true);

        LogHelper.verbose(32L, "EndDrawToScreen() - bottom");
        TraceFlipChain(2);
    }

    // The composition onto the current framebuffer is complete. Set the current framebuffer to
    // be drawing so that it can be later drawn from.
    public void EndLvbComposition()
    {
        LogHelper.debug(32L, "EndLvbComposition() - top.  Current composition buffer index: " +
                this.m_iCurrentCompositionBuffer);
        TraceFlipChain(2);

        synchronized (this.m_aUnderlyingFrameBuffers[this.m_iCurrentCompositionBuffer])
        {
            // DRAWING makes the frame a candidate for the next BeginDrawToScreen scan, and notify
            // wakes a drawer waiting on this slot.
            this.m_aUnderlyingFrameBuffers[this.m_iCurrentCompositionBuffer].bufferState = FrameBufferState.DRAWING;
            this.m_aUnderlyingFrameBuffers[this.m_iCurrentCompositionBuffer].notify();
        }

        LogHelper.verbose(32L, "EndLvbComposition() - bottom");
        TraceFlipChain(2);
    }

    // No statistics are kept.
    @Override
    public void dumpStats(final PrintStream out) {}

    public FrameBuffer GetCurrentFrameBufferForComposition()
    {
        // Return null if the frame buffer is not been pushed to yet.
        final FrameBufferWithState currentSrc = this.m_aUnderlyingFrameBuffers[this.m_iCurrentCompositionBuffer];
        // The pass-through drawing methods below call into this result directly, so
        // BeginLvbComposition must have run on the current slot first.
        return (currentSrc.bufferState == FrameBufferState.UNUSED) ? null : currentSrc.buffer;
    }

    // Return null if the previous frame buffer is not been pushed to yet.
    public FrameBuffer GetPreviousFrameBufferForComposition()
    {
        // Adding N before the modulo keeps the index non-negative: with N=3 and current slot 0
        // this reads slot 2.
        final FrameBufferWithState previousBufSrc =
                this.m_aUnderlyingFrameBuffers[(this.m_iCurrentCompositionBuffer + this.m_iNumUnderlyingFrameBuffers - 1) % this.m_iNumUnderlyingFrameBuffers];

        return(previousBufSrc.bufferState == FrameBufferState.UNUSED) ? null : previousBufSrc.buffer;
    }

    // Various implementations of the FrameBuffer interface. Each one simply passes the call
    // through to the appropriate underlying framebuffer.
    @Override
    public Bitmap getPixels(final Rect2 area)
    {
        return this.GetCurrentFrameBufferForComposition().getPixels(area);
    }

    @Override
    public void setPaletteEntry(final int index, final int rgbValue)
    {
        this.GetCurrentFrameBufferForReference().setPaletteEntry(index, rgbValue);
    }

    @Override
    public int getPaletteEntry(final int index)
    {
        return this.GetCurrentFrameBufferForReference().getPaletteEntry(index);
    }

    @Override
    public void fill(final int x, final int y, final int width, final int height)
    {
        this.GetCurrentFrameBufferForComposition().fill(x, y, width, height);
        // The fill always goes to the composition slot, but only a fill whose top-left corner lies
        // within slot zero's bounds, edges included, is reported to the painter.
        if(y >= 0 && y <=  this.getHeight() && x >= 0 && x <= this.getWidth()) // only report areas starting inside the framebuffer
        {
            this.newPixels(x, y, width, height);
        }
    }

    @Override
    public void rop3pixels(final byte rop3, final int x, final int y, final int width, final int height,
            final Bitmap values, final int xSrc, final int ySrc)
    {
        this.GetCurrentFrameBufferForComposition().rop3pixels(rop3, x, y, width, height, values, xSrc, ySrc);
    }

    @Override
    public void rop3pixels(final byte rop3, final int x, final int y, final int width, final int height)
    {
        this.GetCurrentFrameBufferForComposition().rop3pixels(rop3, x, y, width, height);
    }

    @Override
    public void rop3pixels(final byte rop3, final int x, final int y, final int width, final int height, final int xSrc, final int ySrc)
    {
        this.GetCurrentFrameBufferForComposition().rop3pixels(rop3, x, y, width, height, xSrc, ySrc);
    }

    @Override
    public void copyPixels(final int xSrc, final int ySrc, final int width, final int height, final int xDest,
            final int yDest)
    {
        this.GetCurrentFrameBufferForComposition().copyPixels(xSrc, ySrc, width, height, xDest, yDest);
        this.newPixels(xSrc, ySrc, width, height);
    }

    @Override
    public void restorePixels(final int x, final int y, final int width, final int height,
            final byte[] alpha, final int alphaOffset)
    {
        this.GetCurrentFrameBufferForComposition().restorePixels(x, y, width, height, alpha, alphaOffset);
        this.newPixels(x, y, width, height);
    }

    @Override
    public int savePixels(final int x, final int y, final int width, final int height,
            final byte[] alpha, final int alphaOffset)
    {
        return this.GetCurrentFrameBufferForComposition().savePixels(x, y, width, height, alpha, alphaOffset);
    }

    @Override
    public Bitmap asBitmap()
    {
        // Reads the slot chosen by BeginDrawToScreen rather than the one being composed, so the
        // image comes from the frame handed out for display.
        return this.GetCurrentFrameBufferForDrawing().asBitmap();
    }

    @Override
    public void glyphBltTransparent(final int x, final int y, final int width, final int height,
            final byte[] alpha, final int alphaOffset)
    {
        this.GetCurrentFrameBufferForComposition().glyphBltTransparent(x, y, width, height, alpha, alphaOffset);
    }

    @Override
    public void glyphBltTransparent(final int x, final int y, final int width, final int height,
            final byte[] alpha, final int alphaOffset, final Rect2 rect)
    {
        this.GetCurrentFrameBufferForComposition().glyphBltTransparent(x, y, width, height, alpha, alphaOffset, rect);
    }

    @Override
    public void drawLineInternal(final int x, final int y, final int length)
    {
        this.GetCurrentFrameBufferForComposition().drawLineInternal(x, y, length);
    }

    @Override
    public int getHeight()
    {
        return this.GetCurrentFrameBufferForReference().getHeight();
    }

    @Override
    public int getLineSkip()
    {
        return this.GetCurrentFrameBufferForReference().getLineSkip();
    }

    @Override
    public int getWidth()
    {
        return this.GetCurrentFrameBufferForReference().getWidth();
    }

    @Override
    public final boolean isDeep()
    {
        return this.GetCurrentFrameBufferForReference().isDeep();
    }

    @Override
    public int[] getBasePixels()
    {
        // Like asBitmap, this reads the draw slot, not the composition slot.
        return this.GetCurrentFrameBufferForDrawing().getBasePixels();
    }

    @Override
    public ColorModel getTranslationColorModel()
    {
        return this.GetCurrentFrameBufferForReference().getTranslationColorModel();
    }

    @Override
    public void stretchBits(final Bitmap pixels, final Rect2 fromRect, final Rect2 toRect, final Rect2 clipRect)
    {
        this.GetCurrentFrameBufferForComposition().stretchBits(pixels, fromRect, toRect, clipRect);
    }

    @Override
    public void setRefreshRate(final int rate)
    {
        // Every underlying buffer and the painter, when present, get the same rate.
        for (int i = 0; i < this.m_aUnderlyingFrameBuffers.length; ++i)
        {
            this.m_aUnderlyingFrameBuffers[i].buffer.setRefreshRate(rate);
        }

        if(this.m_gPainter != null)
        {
            this.m_gPainter.setRefreshRate(rate);
        }
    }

    @Override
    public void flush()
    {
        // Each buffer is flushed before the painter repaints any area invalidated through
        // newPixels.
        for (int i = 0; i < this.m_aUnderlyingFrameBuffers.length; ++i)
        {
            this.m_aUnderlyingFrameBuffers[i].buffer.flush();
        }

        if(this.m_gPainter != null)
        {
            this.m_gPainter.repaintIfDirty();
        }
    }

    @Override
    public void close()
    {
       for (int i = 0; i < this.m_aUnderlyingFrameBuffers.length; ++i)
        {
            this.m_aUnderlyingFrameBuffers[i].buffer.close();
        }

        // Underlying buffers are closed before the painter is released.
        if(this.m_gPainter != null)
        {
            this.m_gPainter.release();
        }

        for (int i = 0; i < this.m_aUnderlyingFrameBuffers.length; ++i)
        {
            this.m_aUnderlyingFrameBuffers[i].buffer.close();
        }
    }

    @Override
    public void newPixels(final int x, final int y, final int width, final int height)
    {
        // Does nothing when the chain was built without a canvas.
        if(this.m_gPainter != null) {
            this.m_gPainter.invalidate(x, y, width, height);
        }
    }

    @Override
    public void copyPixels(final android.graphics.Bitmap bitmap, final int x, final int y, final int width, final int height) {
        // After copying into the composition slot, the area written, starting at x and y, is
        // reported to the painter.
        this.GetCurrentFrameBufferForComposition().copyPixels(bitmap, x, y, width, height);
        newPixels(x, y, width, height);
    }

    // The framebuffers.
    private FrameBufferWithState[] m_aUnderlyingFrameBuffers;

    // The index of the current framebuffer being drawn from (within the chain).
    private int m_iCurrentDrawBuffer;

    // The index of the current framebuffer being composed onto (within the chain).
    private int m_iCurrentCompositionBuffer;

    // The number of underlying framebuffers (within the chain).
    private int m_iNumUnderlyingFrameBuffers;

    // The GridPainter used for drawing the image to a canvas
    private GridPainter m_gPainter;
}
