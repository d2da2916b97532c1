package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.module.ReadStream;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.wd.ModeChangeListener;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;
import com.pelvaro.hdx.client.icaprofile.Profile;

import java.io.IOException;

public abstract class TwAnyDriver implements ModeChangeListener {

    /**
     * the canvas 'projector' - may be used to 'swap' out the screen
     */
    protected MobileSessionCanvas canvas;
    /**
     * context is shared over a number of 'engines' for optimal integrity
     */
    protected GraphicsContext context;
    /**
     * our master routine
     */
    protected ThinwireVirtualDriver virtualDriver;
    /**
     * our input stream into the WD
     */
    private ReadStream gVStream;
    /**
     * the winstation associated with this pipe
     */
    protected WinstationDriver gWD;

    protected TwAnyDriver(GraphicsContext _context) {
        context = _context;
    }

    public void addExternalDataSource(ThinwireDataSource twExternalDataSource){

    }
    public void alterDisplaySize(int w, int h, boolean likeNetwork, boolean sessionShadowing) {
        // The frame buffer is rebuilt first; the virtual driver is told of the new size only
        // afterwards.
        context.makeFrameBuffer(w, h, canvas, likeNetwork, sessionShadowing);
        virtualDriver.sessionSizeChanged(w, h);
    }

    /**
     * perform a *polite* close: release all resources. will not un-expose your
     * canvas.
     * 
     * @see #setCanvas
     */
    public void close() {
        context.close();
        // After close the context is null, so every later call that draws through it fails; close
        // is not meant to be reversed.
        context = null;

        gVStream = null; // simulate break the stream binding unwillingly
    }

    public void initialize(ThinwireVirtualDriver _virtualDriver, Profile p) {
        virtualDriver = _virtualDriver;

    }

    /**
     * {@link ModeChangeListener} callback on any state change
     * 
     * @param flags - variety of state flags
     *            informing about changes that occurred
     */
    @Override
    public final void modeChange(int flags) {
        // Only bit 1 of the flags is acted on: it resets keyboard state on the WD, if one is set.
        if ((flags & 1) != 0) {
            if (gWD != null) {
                gWD.initializeKeyboardState();
            }
        }
    }

    /**
     * hint whether to clear the screen - some drivers may talk directly to the
     * canvas.
     * 
     * Useful for pop-ups breaking through an asynchronous read.
     */
    public void open() {

    }

    /**
     * the big switch controlling the decoding/drawing world
     */
    public abstract void processNextCmd(byte cmdId) throws IOException;

    public void setCanvas(MobileSessionCanvas _canvas) {
        canvas = _canvas;
    }

    protected void setCanvasColorMode(int colorMode) {
        if (canvas != null) {
            canvas.setColorMode(colorMode);
        }
    }

    // TW2
    public abstract boolean setDiskCacheEnabled(String cachePath, int cacheSize, int cacheMinBitmap);

    /**
     * (re)bind the timbre of the stream incoming data on
     */
    public abstract void setInputStream(final ReadStream vStream);

    protected void setReadStream(ReadStream _vStream) {
        gVStream = _vStream;
    }

    public void setVirtualDriver(ThinwireVirtualDriver driver) {
        this.virtualDriver = driver;
    }

    public boolean setWinstationDriver(WinstationDriver newWd) {
        // The WD is stored even on failure, but the mode change listener is only registered when a
        // read stream is already bound.
        gWD = newWd;
        if (gVStream != null) {
            newWd.addModeChangeListener(this);
            return true;
        }
        return false; // given up, could not register itself for state changes
    }

}
