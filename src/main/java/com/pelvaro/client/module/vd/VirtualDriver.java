package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.RunnableICAModule;
import com.pelvaro.client.module.wd.VirtualStream;
import app.session.input.InputChain;
import com.pelvaro.hdx.client.session.SessionContext;
import com.pelvaro.hdx.client.session.SessionSettings;
import com.pelvaro.hdx.client.session.SessionStack;
import com.pelvaro.hdx.client.session.SessionStateListener;
import com.pelvaro.hdx.client.util.PatchableOutputStream;
import com.pelvaro.util.LogFacade;

import java.io.EOFException;

/**
 * The base class for all virtual driver implementations. Subclasses must
 * throw an <code>EOFException</code> from
 * {@link #processCommand() processCommand()} when it is time to shutdown the
 * thread.
 */

public abstract class VirtualDriver extends RunnableICAModule {
    /** The virtual driver is essential */
    protected static final int VDFLAGS_ESSENTIAL = 0x00000001;
    public static final int VD_FLOW_NONE = 0;
    public static final int VD_FLOW_ACK = 1;
    public static final int VD_FLOW_DELAY = 2;
    public static final int VD_FLOW_CDM = 3;
    protected SessionContext display;
    private SessionSettings sessionInfo;
    protected SessionStack stack;
    protected VirtualStream vStream;
    private final String TAG = "VirtualDriver";
    private boolean terminationFatal = false;
    private boolean curActivityStatus = true;
    private final VirtualDriverParameters vdParams;

    /**
     * Parent constructor.
     * 
     * @param params
     *            The additional parameters.
     */
    protected VirtualDriver(VirtualDriverParameters params) {
        // The thread name includes the display name.
        super(params, "Virtual Driver - "
                + params.displayName);
        vdParams = params;
    }

    public void addDependent(VirtualDriver vd) {
        // by default VD doesn't have dependent VD
    }

    public void addInitResponseData(PatchableOutputStream fos) {
        // default is to do nothing.
    }

    public void addSessionStateListener(SessionStateListener listener) {
    }

    /**
     * Used by threads of subclasses of VirtualDriver to clean up any
     * virtual-driver-specific resources. The default behavior is to remove any
     * remaining unreliable data from the virtual stream.
     * 
     * Subclasses should clean up their own resources first, <b>then</b> call
     * <code>super.driverShutdown()</code> in case of any dependencies inside
     * the base class cleanup.
     */
    protected void driverShutdown() {
        // The queue size is read before clearing so the number of dropped packets can be logged.
        int clearedPackets = VirtualStream.getUnreliableDataQueueSize();
        VirtualStream.clearUnreliableDataQueue();
        if (clearedPackets > 0) {
            LogFacade.logInfo(TAG, "Cleared " + clearedPackets
                    + " remaining packets from unreliable data queue during base driver shutdown");
        }
    }

    /**
     * The starting point for any work that the VD needs to do. The base defn. of
     * this method does nothing.
     */
    protected void driverStart() {
    }

    /**
     * The amount of bandwidth needed for the virtual stream. Always 0.
     */
    public final int getBandwidthQuota() {
        return 0;
    }

    /**
     * The channel ID mask.
     * 
     * @return A mask indicating which virtual channel is managed by the
     *         <code>VirtualStream</code> object associated with this
     *         driver. If the stream isn't initialized, 0 is returned.
     */
    public final int getChannelMask() {
        // One bit per channel: channel 3 gives a mask of 8.
        return vStream != null ? (1 << vStream.getChannel()) : 0;
    }

    public String[] getDependents() {
        return new String[0];
    }

    public SessionSettings getSessionInfo() {
        return sessionInfo;
    }

    public SessionStack getStack() {
        return stack;
    }

    public final VirtualStream getStream() {
        return vStream;
    }

    public final String getStreamName() {
        return vdParams.streamName;
    }

    protected boolean isCurrentActivityInFocus() {
        return curActivityStatus;
    }

    /**
     * Called repeatedly from the <code>run()</code> method in an
     * infinite loop. This method allows subclasses to perform the required work
     * for the virtual channel intercepted by the <code>VirtualStream</code>
     * object.
     * 
     * @throws EOFException
     *             Throwing this indicates that all work is complete and the
     *             infinite loop in <code>run()</code> should terminate.
     * @throws Exception
     *             This would indicate a serious driver
     *             problem.
     */
    protected abstract void processCommand() throws Exception;

    public void registerHIDDispatcher(InputChain hc) {
        // by default don't register the cc hook dispatchers.
    }

    @Override
    public final void run() {
        driverStart();

        // Loops until processCommand throws. EOFException is a normal end; any other Exception or
        // Error ends writing with a driver exception, and that exception is fatal if the driver is
        // flagged essential.
        try {
            while (true) {
                processCommand();
            }
        } catch (EOFException e) {
            vStream.endWriting();
        } catch (Exception e) {
            terminationFatal = true;
            if ((vdParams.vdFlags & VDFLAGS_ESSENTIAL) == 0)
                vStream.endWriting(new VirtualDriverException(e, this));
            else
                vStream.endWriting(new FatalVirtualDriverException(e, this));
        } catch (Error e) {
            terminationFatal = true;
            if ((vdParams.vdFlags & VDFLAGS_ESSENTIAL) == 0)
                vStream.endWriting(new VirtualDriverException(e, this));
            else
                vStream.endWriting(new FatalVirtualDriverException(e, this));
            // Errors are rethrown after the stream has been closed; ordinary exceptions are not.
            throw e;
        } finally {
            driverShutdown();
            // Runs after every exit path, so the stream reference is always cleared and the driver
            // cannot write afterwards.
            vStream = null;
        }
    }

    public void setCurrentActivityFocusState(boolean newActivityStatus) {
        curActivityStatus = newActivityStatus;
    }

    public void setDisplay(SessionContext display) {
        this.display = display;
    }

    public void setSessionInfo(SessionSettings sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    /**
     * The stream must be obtained here before run(), because run() uses vStream without a null
     * check.
     */
    public void setStack(SessionStack stack) {
        this.stack = stack;
        vStream = stack.getVirtualStream(vdParams.streamName, vdParams.streamSize,
                vdParams.streamFramed);
        if (vStream == null)
            throw new IllegalStateException(
                    "Stack couldn't create a VD for: " + getModuleName());
    }

    /**
     * Sets the stream for the virtual driver.
     * 
     * @param vStream
     *            The virtual stream for this virtual driver.
     */
    void setvStream(VirtualStream vStream) {
        this.vStream = vStream;
    }

    protected final boolean terminatedFatally() {
        return terminationFatal;
    }
}
