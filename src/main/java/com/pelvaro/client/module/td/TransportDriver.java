package com.pelvaro.client.module.td;

import app.receiver.SessionCallback;

import app.resources.ResourceIds;

import launch.LaunchController;

import finish.FinishRequestState;

import app.analytics2.CasEventHandler;

import com.pelvaro.cck.jsse.ssl.CCKFeature;
import com.pelvaro.cck.jsse.ssl.CitrixSSLContext;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.DataProvider;
import com.pelvaro.client.module.ModuleParameters;
import com.pelvaro.client.module.RunnableICAModule;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.EngineStrings;
import com.pelvaro.hdx.client.SessionExitHandler;
import com.pelvaro.hdx.client.capability.QosCapability;
import com.pelvaro.hdx.client.gui.CGPReconnectNotifier;
import com.pelvaro.hdx.client.io.net.ip.ProxySettings;
import com.pelvaro.hdx.client.session.SessionStack;
import com.pelvaro.hdx.client.session.SessionSettings;
import com.pelvaro.hdx.client.session.SessionStateEvent;
import com.pelvaro.hdx.client.session.SessionStateListener;
import com.pelvaro.hdx.client.util.LogThrottled;
import com.pelvaro.util.LogFacade;
import com.google.android.gms.common.util.VisibleForTesting;

import java.io.EOFException;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.ResourceBundle;

/**
 * This is the abstract class to implement the Transport Driver interface.
 *
 * It contains the core logic to establish a connection, as well as the logic to determine if the connection
 * was dropped, and, therefore, can be re-established using the automatic reconnect.
 */
public abstract class TransportDriver extends RunnableICAModule implements DataProvider, WriteStream {

    private static final int STATE_UNCONNECTED = 0;
    private static final int STATE_WAITING_FOR_ICADETECT = 1;
    private static final int STATE_WAITING_FOR_NON_ICADETECT = 2;
    private static final int STATE_CONNECTED = 3;
    private static final int STATE_DISCONNECTED = 4;
    private static final byte[] ICA_DETECT_STRING = {(byte)0x7F, (byte)0x7F, (byte)0x49, (byte)0x43, (byte)0x41, (byte)0x00};
    private static final String TAG = "TransportDriver";

    /*
     * Milestones to update the progress monitor when establishing TCP connection
     */
    private enum ProgressMilestone {
        CONNECTING(10),
        CONNECTED(50);

        private final int value;
        ProgressMilestone(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    private static final int READ_TIMEOUT = 20;
    protected static final int TD_AF_INET = 2;

    public boolean isBufferResizeEnabled = false;

    private int state = STATE_UNCONNECTED;
    private volatile boolean stopped = false;
    protected boolean reliable = false; // Flag for UDP reliablity check
    protected AutoReconnector autoReconnector = null;
    private boolean allowReconnect;
    public Boolean isMtuDiscoveryEnabledInCapByServer = false;

    private volatile DataConsumer consumer;
    private volatile boolean writeClosed = false;
    private volatile Throwable reasonToStop;
    protected SessionSettings sessionInfo;
    protected ProxySettings connectionConfig;
    protected SessionStack icaStack;
    protected CGPReconnectNotifier m_notifier;
    private SessionCallback progress;

    protected SessionStateListener stateListener;

    protected int sslOverhead;


    private int icaDetectByteCount = 0;  /* the number of header bytes received or written so far */
    private byte[] icaDetectHeader = new byte[6];

    /**
     * @param parameters
     * @param moduleName
     */
    protected TransportDriver(ModuleParameters parameters, String moduleName) {
        super(parameters,moduleName);
        SessionExitHandler.register(this);
    }

    /**
     * The default write sends on the reliable path. Any send failure closes writing for good and
     * stops receiving, so later writes are dropped without notice.
     */
    @Override
    public final synchronized void writeBytes(byte[] data, int offset, int length)
    {
        // if an error or disconnect occurs writeClosed is set to true - do nothing in that case
        if (!writeClosed) {
            try {
                sendData(data, offset, length, QosCapability.QosType.IcaTransportReliable);
            } catch (IOException e) {
                LogFacade.logErrorFeature(TAG, "Network", "TransportDriver.writeBytes encountered an IOException while sending data: " + LogFacade.describeThrowable(e));
                endWriting(e);
            }
        }
    }

    @Override
    public final synchronized void writeBytes(byte[] data, int offset, int length, QosCapability.QosType reliability) {
        if (writeClosed) return;

        String reliabilityText = getReliabilityDescription(reliability);
        LogThrottled.INSTANCE.logDebug("TDWriteBytes", TAG, "writeBytes " + reliabilityText + ", len: " + length, 100_000L);
        try {
            sendData(data, offset, length, reliability);
        } catch (IOException e) {
            LogFacade.logVerbose("Network", "TransportDriver.writeBytes -> IO exception: " + e.getLocalizedMessage());
            endWriting(e);
        }
    }

    final private void changeState(int newState) {
        state = newState;
    }

    private void dismissProgress() {
        if (this.progress == null) {
            return;
        }

        this.progress.onClosed();
        this.progress = null;
    }

    private String getReliabilityDescription(QosCapability.QosType reliability) {
        if (reliability == QosCapability.QosType.IcaTransportUnreliable) {
            return "unreliable";
        }
        return "reliable";
    }

    /**
     * Compares only the first min(length, 6) bytes, so a shorter buffer counts as a match if its
     * prefix agrees. A length of zero always returns true.
     */
    private static boolean isICADetectString(byte[] data , int length) {
        int l = Math.min(length, ICA_DETECT_STRING.length);
        for (int i = 0; i < l; i++) {
            if (data[i] != ICA_DETECT_STRING[i])
                return false;
        }
        return true;
    }

    /**
     * Event code 5 is used when a reconnect follows and code 0 when it does not; nothing is sent
     * if no listener is registered.
     */
    private void notifyDisconnected(boolean reconnect, final Throwable cause) {
        if (this.stateListener == null) {
            return;
        }

        final SessionStateEvent event;
        if (reconnect) {
            event = new SessionStateEvent(this, 5, cause);
        } else {
            event = new SessionStateEvent(this, 0, cause);
        }
        this.stateListener.onSessionStateChanged(event);
    }

    private void onConnectionFailure() {

        LaunchController.INSTANCE.setForegroundText(ResourceIds.rec_failed);
        CasEventHandler.getInstance().sendSessionManagerLaunch("Error", "SessionManager.Launch.ConnectionFailed",
                "Engine terminated before connecting.");
        LogFacade.logErrorFeature(TAG, "SessionManager.Launch.ConnectionFailed",
                "Engine terminated before connecting.");
    }

    private void onConnectionSuccess() {
        CasEventHandler.getInstance().sendSessionManagerLaunch("End", "SessionManager.Connect.Success",
                "Engine connected successfully.");
        LogFacade.logInfoFeature(TAG, "SessionManager.Connect.Success",
                "Engine connected successfully.");
        LogFacade.logVerbose("Network","Transport Driver 50% Connected");
        final ResourceBundle bundle = EngineStrings.getBundle();
        updateProgress(ProgressMilestone.CONNECTED.getValue(), bundle.getString("ENG_PROGRESS_CONTACTED_WAITING"));
        changeState(STATE_WAITING_FOR_ICADETECT);
        LogFacade.logVerbose("Network", "Transport Driver.run() state changed");

        // Begin phase measure of time spent from ICA detect over and waiting for session login
        LogFacade.beginPhase("WaitForSessionLogin");
    }

    /**
     * Only one listener may be registered; a second registration throws.
     */
    public void addSessionStateListener(SessionStateListener listener) {
        if (this.stateListener != null) {
            throw new IllegalStateException();
        }
        this.stateListener = listener;
    }

    /**
     * Runs after every run, whether it succeeded or failed. It needs the session stack to be set,
     * because it reads its context.
     */
    protected void cleanup(boolean reconnect, final Throwable cause) {
        LaunchController.INSTANCE.setForegroundText(ResourceIds.rec_failed);
        dismissProgress();
        notifyDisconnected(reconnect, cause);
        SessionExitHandler.unregister(this, 0, this.icaStack.getContext());
    }

    protected abstract void close() throws IOException;

    /** Identifies if the TransportDriver implementation is capable of auto reconnect. Is normally established by the
     * AutoReconnector instance, which is provided through {@link #registerAutoReconnector(AutoReconnector)}
     *
     */
    protected void configureReconnection() {
        // Decided once before connecting. Later it is also set true when session data begins to
        // arrive.
        allowReconnect = (autoReconnector != null && autoReconnector.getReconnecting());
    }

    /**
     * Enables the legacy protocols if the TLS upgrade is disabled.
     * <p>
     * It is needed in order to avoid connection problems while using the CCK library with DTLS 1.0 and disabled legacy
     * protocols.
     * <p>
     * For more information see {@link CCKFeature#FEATURE_LEGACY_PROTOCOLS}
     *
     * @see com.pelvaro.hdx.client.ClientUtil#isTlsUpgradeEnabled
     */
    protected void configureTLS() {
        if (!ClientUtil.isTlsUpgradeEnabled()) {
            CitrixSSLContext.featureConfig(CCKFeature.FEATURE_LEGACY_PROTOCOLS, 1);
            LogFacade.logInfoFeature(TAG, "Network", "TLS upgrade is disabled. Enabling DTLS 1.0 support for compatibility with the CCK library.");
        }
    }

    protected abstract void connect() throws IOException;

    @Override
    public final void setDataConsumer(DataConsumer consumer) {
        this.consumer = consumer;
    }

    /**
     * Runs the handshake state machine on incoming bytes. The loop keeps going until every byte of
     * this chunk is used, because one chunk can finish the detect header and also carry session
     * data that must reach the consumer. A state other than the waiting or connected states
     * throws, so data arriving before the handshake starts or after disconnect is rejected.
     */
    protected final void dataArrived(byte[] data, int offset, int length, QosCapability.QosType reliability)
            throws Exception
    {
        while (length > 0) {
            switch(state) {
                case STATE_WAITING_FOR_NON_ICADETECT:
                    // Since we are not sure how much exactly we need to wait to figure out if the
                    // ica detect string is present or not, we choose to do a simple comparison
                    // with the length of the ica detect string since we know that is what it will
                    // be contained in.

                case STATE_WAITING_FOR_ICADETECT: {
                    // compute the size to compare with the ICA_DETECT string
                    // append to icaDetectHeader
                    int needed = Math.min(icaDetectHeader.length - icaDetectByteCount, length);
                    System.arraycopy(data, offset, icaDetectHeader, icaDetectByteCount, needed);
                    icaDetectByteCount += needed;
                    offset += needed;
                    length -= needed;

                    // Wait for 6 bytes of ICA Detect String
                    if (state == STATE_WAITING_FOR_ICADETECT) {
                        // Checks only the prefix received so far, so a wrong first byte fails at
                        // once instead of waiting for all six.
                        if (!isICADetectString(icaDetectHeader, icaDetectByteCount)) {
                            throw new ProtocolException("Server did not send ICA detect string");
                        }

                        // The client echoes the detect string only once all six bytes match. The
                        // counter is reset so the header buffer can then test whether the server
                        // repeats the string.
                        if (icaDetectByteCount == icaDetectHeader.length) {
                            FinishRequestState.setRequested(false);
//                          Sync Engine with wait "60%"
                            updateProgress(60, EngineStrings.getBundle().getString("ENG_PROGRESS_CONTACTED"));
                            writeBytes(ICA_DETECT_STRING, 0, ICA_DETECT_STRING.length);
                            LogFacade.logVerbose("Network", "TransportDriver data arrived: writing ica bytes over");
                            changeState(STATE_WAITING_FOR_NON_ICADETECT);
                            icaDetectByteCount = 0;
                        }
                        break;


                        // If we received something else, it's not ICADETECT_STRING.
                        // Consume the header bytes, and consume the rest of the data
                    } else if (!isICADetectString(icaDetectHeader, icaDetectByteCount)) {
                        //  Sync Engine with wait "70%"
                        updateProgress(70, EngineStrings.getBundle().getString("ENG_PROGRESS_CONTACTED"));
                        // Reconnect becomes allowed only after real session data has flowed, and
                        // only when a reconnector was registered.
                        if (autoReconnector != null) {
                            allowReconnect = true;
                        }

                        changeState(STATE_CONNECTED);
                        consumer.consumeData(icaDetectHeader, 0, icaDetectByteCount, reliability);
                        LogFacade.logVerbose("Network", "TransportDriver data arrived: consume data over STATE_WAITING_FOR_NON_ICADETECT");
                        break;

                        // Another complete ICA detect string arrived: answer it and keep waiting
                    } else if (icaDetectByteCount == icaDetectHeader.length) {
                        icaDetectByteCount = 0;
                        writeBytes(ICA_DETECT_STRING, 0, ICA_DETECT_STRING.length);
                        LogFacade.logVerbose("Network", "TransportDriver data arrived: writeBytes else over");

                    }
                    break;
                }

                case STATE_CONNECTED: {
                    consumer.consumeData(data, offset, length, reliability);
                    length = 0;
                    break;
                }
                default:
                    throw new IllegalStateException("Data arrived when not expected");
            }
        }
    }

    /**
     * Sets the stopped flag first, so an EOF caused by this close is treated as a normal stop and
     * not as a dropped connection. The consumer is told outside the lock, so it cannot deadlock if
     * it calls back into writeBytes.
     */
    protected void endConsuming(int errorCode, Throwable cause) {
        setStopped();
        DataConsumer endConsumer;
        synchronized(this) {
            endConsumer = consumer;
            try {
                LogFacade.logInfoFeature(TAG, "Network", "TransportDriver.endConsuming() called. Reason for termination: " + (cause != null ? cause.getMessage() : "Normal termination"));
                close();
            } catch (IOException e) {
                if (endConsumer != null) {
                    endConsumer.warn(e);
                }
            }
        }
        if (endConsumer != null) {
            endConsumer.endConsuming(errorCode, cause);
        }
    }

    /**
     * Errors from close are ignored, because the writing side is already being shut down.
     */
    @Override
    public synchronized void endWriting(Throwable cause)
    {
        writeClosed = true;
        stopReceiving(cause);
        try {
            LogFacade.logVerbose("Network", "TransportDriver.endWriting()");
            close();
        } catch (IOException e) {

        }
    }

    /**
     * Progress and launch events are sent around connect. On failure, the failure is reported and
     * the exception is thrown again for run to handle.
     */
    protected void establishConnection() throws IOException {
        final ResourceBundle bundle = EngineStrings.getBundle();
        LaunchController.INSTANCE.setForegroundText(ResourceIds.cxmEstablishing);
        updateProgress(ProgressMilestone.CONNECTING.getValue(), bundle.getString("ENG_PROGRESS_CONNECTING"));
        CasEventHandler.getInstance().sendSessionManagerLaunch("Start", "SessionManager.Connect.Start", "Engine connecting.");
        LogFacade.logInfoFeature(TAG, "SessionManager.Connect.Start", "Engine connecting.");
        try {
            connect();
            onConnectionSuccess();
        } catch (IOException e) {
            onConnectionFailure();
            throw e;
        }
    }

    public abstract String getAddress();

    public AutoReconnector getAutoReconnector() {
        return autoReconnector;
    }

    public abstract byte[] getClientAddress();

    public abstract int getClientAddressFamily();

    public ProxySettings getConnectionConfig() {
        return connectionConfig;
    }

    public abstract int getOutBufLength();

    public int getSSLOverhead() {
        return sslOverhead; }

    public abstract int getSSLStrength();

    /**
     * An EOF the client did not ask for is turned into an IOException, which lets the error
     * handler treat it as a dropped connection and possibly reconnect. An EOF after stopping is
     * thrown again unchanged.
     */
    protected void handleEOFException(final EOFException eof) throws IOException {
        LogFacade.logErrorFeature(TAG, "Network", "EOFException occurred in TransportDriver.run(): Server may have dropped the connection. Error: " + LogFacade.describeThrowable(eof));
        if (!stopped) {
            LogFacade.logVerbose("Network", "Transport Driver.run() EOF exception: Not stopped");
            throw new IOException("Server dropped connection");
        } else
            throw eof;
    }

    /**
     * Keeps reading until the thread is interrupted, which stopReceiving does when it is called on
     * a live thread.
     */
    protected void handleIncomingData() throws Exception {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                pumpData();
            } catch (EOFException eof) {
                handleEOFException(eof);
            }
        }
    }

    public boolean isReliable() {
        return reliable;
    }

    /**
     * Return true if SSL is enabled
     */
    public abstract boolean isSSLSecured();

    /**
     * This routine with return whether we can still open another subchannel/virtual channel for this connection.
     */
    public abstract boolean openSubChannel();

    protected abstract void pumpData() throws Exception;

    public void registerAutoReconnector(AutoReconnector m_reconnector) {
        autoReconnector = m_reconnector;
    }

    /**
     * Entry point of the driver thread. It needs a consumer to be set, works out whether reconnect
     * is possible, and then connects and reads. A failure ends consuming and may ask for
     * reconnect. cleanup always runs, with whatever error was recorded.
     */
    @Override
    public final void run() {
        Throwable possibleError = null;
        boolean reconnect = false;
        validateInitialization();
        configureReconnection();
        configureTLS();
        try {
            try {
                establishConnection();
                handleIncomingData();
            } catch (Throwable cause) {
                possibleError = cause; // reassigning, as the instance may have to release the error for later consumption in finally block
                // If the logging itself throws, the recorded error is cleared before that new
                // exception leaves, so cleanup does not report the wrong cause.
                try {
                    LogFacade.logErrorFeature(TAG, "Network", "TransportDriver.run() encountered an exception during execution: " + LogFacade.describeThrowable(possibleError));
                } catch (Throwable e) {
                    possibleError = null;
                    throw e;
                }
                final ConnectionErrorHandler errorHandler = new
                        ConnectionErrorHandler(possibleError, stopped, reasonToStop, allowReconnect, this::shouldReconnect);
                final Throwable consumeReason = errorHandler.getCause();
                reconnect = errorHandler.shouldReconnect(possibleError);
                endConsuming(errorHandler.getErrorCode(), consumeReason);
                // Checked exceptions are wrapped, because run cannot declare them.
                if (errorHandler.shouldRethrow()) {
                    if (possibleError instanceof RuntimeException) {
                        throw (RuntimeException)possibleError;
                    }
                    if (possibleError instanceof Error) {
                        throw (Error)possibleError;
                    }
                    throw new RuntimeException("Unexpected checked exception to rethrow", possibleError);
                }
            }
        } finally {
            cleanup(reconnect, possibleError);
        }
    }



    /**
     * Implementation-specific part of sending data out to the core
     * <b>NOTE:</b> must not have any synchronization machinery.
     * Use {@link #writeBytes writeBytes} instead.
     */
    @VisibleForTesting
    protected abstract void sendData(byte[] data, int offset, int length, QosCapability.QosType reliability) throws IOException;

    public void setCgpReconnectNotifier(CGPReconnectNotifier notifier) {
        m_notifier = notifier;
    }

    public void setIcaStack(SessionStack stack) {
        icaStack = stack;
    }

    public abstract void setMTU();

    /**
     * Must be called before the thread starts, because the progress field is not guarded against
     * the running thread.
     */
    public void setProgressMonitor(SessionCallback progress) {
        if (this.isAlive()) {
            throw new IllegalThreadStateException("Attempting to set progress monitor on running TransportDriver");
        }
        this.progress = progress;
    }

    public abstract void setSessionInfo(SessionSettings settings);

    /**
     * Sets the stop state of the module
     */
    protected void setStopped() {
        stopped = true;
    }

    /**
     * A TD implementation may choose to opt for reconnection attempts.
     * The method will be called, when an unexpected error occurs during the exchange and allowReconnect flag is set.
     * The implementation may check the error type/class/state and find whether it is suitable to try reconnection of it is not.
     *
     * @param error an unexpected error that is considered to have caused the communication to be broken.
     * @return 'true' if the layer can perform a reconnection attempt; 'false' otherwise.
     */
    protected abstract boolean shouldReconnect(Throwable error);

    /**
     * This routine will allow layers on top of the Transport Driver to stop receiving to the connection.
     * However, this will only stop the receiving of data, without actually terminating the connection.
     *
     */
    public void stopReceiving(Throwable cause) {
        // Only the first call records a reason, so the earliest cause is the one kept.
        if (stopped) return;
        setStopped(); // has no side effect when called a second time, let alone more frequently
        reasonToStop = cause;
        if (isAlive()) {
            this.interrupt();
        }
    }

    /**
     * Updates the progress as well as text on monitor
     * @param progress value from 0 to 100
     * @param text new text to show on the monitor
     */
    protected void updateProgress(int progress, String text) {
        if (this.progress == null) {
            return;
        }

        this.progress.onCode(progress, text);
    }

    /**
     * Updates the text label on progress monitor
     * @param text - text to be shown on progress monitor
     */
    protected void updateProgressLabel(String text) {
        if (this.progress == null) {
            return;
        }

        this.progress.onMessage(text);
    }

    protected void validateInitialization() {
        if (consumer == null) {
            throw new IllegalStateException("Attempting to connect in uninitialized state");
        }
    }


    protected synchronized void warn(Throwable t) {
        if (consumer != null) {
            consumer.warn(t);
        }
    }

    /**
     * Utility functional interface helping to evaluate an exception instance and decide if the condition is worth a reconnect.
     */
    public interface ReconnectStrategy {

        /**
         * @param cause an exception condition, which happened during run on transport driver.
         *
         * @return true if the reconnect should be requested; false otherwise.
         */
        boolean shouldReconnect(IOException cause);
    }
}
