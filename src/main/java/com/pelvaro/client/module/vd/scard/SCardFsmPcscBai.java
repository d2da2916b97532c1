/*
 * Bridges smart card commands from a virtual channel to a Bluetooth card reader reached through a
 * PC/SC lite service, using a finite state machine. Startup runs in order: bind the Bluetooth
 * reader, connect it, bind the PC/SC service, answer the server's bind request, wait for its
 * commit, then serve card commands in the Active state. Bluetooth and PC/SC callbacks are wrapped
 * as FsmEvents and passed to processEvent. Server commands arrive as events whose numeric ids
 * select the transitions registered in initializeStates, and each transition returns the index of
 * the next state. Bind and reader-state events that arrive too early are parked in volatile fields
 * and replayed or waited on later. A ReaderMonitorThread with its own PC/SC context polls the
 * readers and feeds state updates back into the machine.
 */
package com.pelvaro.client.module.vd.scard;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsclite.client.BtReader;
import com.galrinex.android.pcsclite.client.BtStatusCallback;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscLite;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;
import com.pelvaro.client.module.vd.scard.caps.SCardCapExtendedCommandSupport;
import com.pelvaro.client.module.vd.scard.caps.SCardCapNativeOsSCardSupport;
import com.pelvaro.client.module.vd.scard.caps.SCardCapStringEncoding;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdAuxiliaryControlRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdAuxiliaryTransmitRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBeginTransactionReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBeginTransactionRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBindResponse;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdConnectReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdConnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdControlReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdControlRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdDisconnectReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdDisconnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEndTransactionReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEndTransactionRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEstablishContextReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdGetReaderCapabilitiesReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdGetReaderCapabilitiesRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdIsValidContextReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdIsValidContextRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReaderGroupsReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReadersReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReadersRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReaderStatesUpdate;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReadersStatus;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReconnectReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReconnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReleaseContextReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReleaseContextRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdResourceManagerRunning;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdSetReaderCapabilitiesReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdSetReaderCapabilitiesRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdStatusReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdStatusRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdTransmitReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdTransmitRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardReaderState;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.util.LogFacade;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.Vector;

/**
 * Registers itself as the callback for both the Bluetooth reader and the PC/SC service, so every
 * status change comes back through processEvent. The current state index then decides which
 * transition handles it.
 */
public class SCardFsmPcscBai extends FsmActiveFsm implements PcscStatusCallback, BtStatusCallback
{

    /**
     * Used as the log tag for the bind result in start.
     */
    private final String TAG = "SCardFsmPcscBai";

    /**
     * Supplies the Android Context, which start and bindPcscService cast to Activity, and the
     * VirtualStream that every reply to the server is written to.
     */
    private SCardVirtualDriver _virtualDriver;

    /**
     * Stays null until start creates it. The status-bound transition and connectBtReader
     * dereference it, so start has to run before any Bluetooth event is handled.
     */
    private BtReader _btReader = null;
    /**
     * Assigned in bindPcscService. Every Active command handler and the monitor thread call it,
     * which relies on the machine reaching those paths only after the PC/SC bind was triggered.
     */
    private PcscLite _pcsc = null;
    /**
     * Created with the instance. It is started in onPcscBound and stopped through stopMonitor in
     * stop and onPcscUnbound.
     */
    private ReaderMonitorThread _readerMonitorThread = new ReaderMonitorThread();

    /**
     * Static, so every instance wraps this same 2048-byte array when receiving transmit, control
     * and attribute data.
     */
    private static byte[] _recvBuffer = new byte[2048];
    /**
     * Holds the most recent bind command that arrived before PC/SC was bound.
     * PcscUninitialized_OnPcscBound replays it on another thread and then clears it, which is why
     * the field is volatile.
     */
    private volatile FsmEvent _earlyCmdBindRequestEvent = null;
    /**
     * Holds a reader-state update that arrived before the Active state. The bind-commit transition
     * reads it to send the server its first readers status.
     */
    private volatile FsmEvent _earlyCmdReaderStatesUpdateEvent = null;
    /**
     * Opened once an early reader-state update has been cached. It is closed in start, stop and
     * onPcscUnbound, so a later bind commit waits for a fresh update instead of passing straight
     * through.
     */
    private ConditionVariable _earlyCmdReaderStatesUpdateEventReady = new ConditionVariable();

    /**
     * Holds a transmit request whose header carries flag 2 until an auxiliary transmit without
     * that flag completes it; the control field below works the same way for control requests.
     */
    private SCardCmdTransmitRequest _pendingExtendedCmdTransmitRequest = null;
    private SCardCmdControlRequest  _pendingExtendedCmdControlRequest  = null;

    /**
     * Stores only the driver. The Bluetooth reader and the PC/SC client are created later, in
     * start and bindPcscService.
     */
    public SCardFsmPcscBai(SCardVirtualDriver scardVirtualDriver)
    {
        super("SCardFsmPcscBai");
        _virtualDriver = scardVirtualDriver;
    }

    /**
     * State indexes are the values transitions return. Startup walks from 0 to 6, with a detour
     * through 2 while the Bluetooth reader is not connected.
     */
    private static final int STATE_INDEX_BT_READER_UNBOUND      = 0;
    private static final int STATE_INDEX_BT_READER_BOUND        = 1;
    private static final int STATE_INDEX_BT_READER_DISCONNECTED = 2;
    private static final int STATE_INDEX_PCSC_UNINITIALIZED     = 3;
    private static final int STATE_INDEX_VC_UNINITIALIZED       = 4;
    private static final int STATE_INDEX_UNCOMMITTED            = 5;
    private static final int STATE_INDEX_ACTIVE                 = 6;

    /**
     * Builds the seven states and their event-to-transition tables. Every state gets
     * DefaultTransition, so an event id a state does not register leaves the machine where it is.
     * No state registers BT_STATUS_UNBOUND or PCSC_UNBOUND, so those events never change the
     * state. The machine starts in BtReaderUnbound.
     */
    @Override
    protected void initializeStates()
    {
        FsmState btReaderUnboundState = new FsmState(this, STATE_INDEX_BT_READER_UNBOUND, "BtReaderUnbound");
        btReaderUnboundState.addTransition(EVENT_ID_BT_STATUS_BOUND, new BtReaderUnbound_OnBtStatusBound());
        // Id 0 is taken in each startup state before VcUninitialized and only caches the event.
        // The bind response goes out from VcUninitialized, where id 0 reaches the real handler.
        btReaderUnboundState.addTransition(0, new BtReaderUnbound_OnCmdBindRequest());
        btReaderUnboundState.setDefaultTransition(new DefaultTransition());
        addState(btReaderUnboundState);

        FsmState btReaderBoundState = new FsmState(this, STATE_INDEX_BT_READER_BOUND, "BtReaderBound");
        btReaderBoundState.addTransition(EVENT_ID_BT_READER_DISCONNECTED, new BtReaderBound_OnBtReaderDisconnected());
        btReaderBoundState.addTransition(EVENT_ID_BT_READER_CONNECTED, new BtReaderBound_OnBtReaderConnected());
        btReaderBoundState.addTransition(0, new BtReaderBound_OnCmdBindRequest());
        btReaderBoundState.setDefaultTransition(new DefaultTransition());
        addState(btReaderBoundState);

        FsmState btReaderDisconnectedState = new FsmState(this, STATE_INDEX_BT_READER_DISCONNECTED, "BtReaderDisconnected");
        // A reader that connects while disconnected goes straight to the PC/SC bind, just as it
        // does from BtReaderBound.
        btReaderDisconnectedState.addTransition(EVENT_ID_BT_READER_CONNECTED, new BtReaderDisconnected_OnBtReaderConnected());
        btReaderDisconnectedState.addTransition(EVENT_ID_BT_READER_CONNECTION_PROGRESS, new BtReaderDisconnected_OnBtReaderConnectionProgress());
        btReaderDisconnectedState.addTransition(EVENT_ID_BT_READER_FAILED_TO_CONNECT, new BtReaderDisconnected_OnBtReaderFailedToConnect());
        btReaderDisconnectedState.addTransition(0, new BtReaderDisconnected_OnCmdBindRequest());
        btReaderDisconnectedState.setDefaultTransition(new DefaultTransition());
        addState(btReaderDisconnectedState);

        FsmState pcscUninitializedState = new FsmState(this, STATE_INDEX_PCSC_UNINITIALIZED, "PcscUninitialized");
        pcscUninitializedState.addTransition(EVENT_ID_PCSC_BOUND, new PcscUninitialized_OnPcscBound());
        pcscUninitializedState.addTransition(0, new PcscUninitialized_OnCmdBindRequest());
        pcscUninitializedState.setDefaultTransition(new DefaultTransition());
        addState(pcscUninitializedState);

        FsmState vcUninitializedState = new FsmState(this, STATE_INDEX_VC_UNINITIALIZED, "VcUninitialized");
        vcUninitializedState.addTransition(0, new VcUninitialized_OnCmdBindRequest());
        // Reader-state updates that arrive before the commit are cached both here and in
        // Uncommitted, so the commit step can report the readers as soon as it runs.
        vcUninitializedState.addTransition(512, new VcUninitialized_OnCmdReaderStatesUpdate());
        vcUninitializedState.setDefaultTransition(new DefaultTransition());
        addState(vcUninitializedState);

        FsmState uncommittedState = new FsmState(this, STATE_INDEX_UNCOMMITTED, "Uncommitted");
        // Id 1 is registered only in Uncommitted. It ends the handshake and moves the machine to
        // Active.
        uncommittedState.addTransition(1, new Uncommitted_OnCmdBindCommit());
        uncommittedState.addTransition(512, new Uncommitted_OnCmdReaderStatesUpdate());
        uncommittedState.setDefaultTransition(new DefaultTransition());
        addState(uncommittedState);

        FsmState activeState = new FsmState(this, STATE_INDEX_ACTIVE, "Active");
        // Once Active, Bluetooth events never leave Active. A lost or failed connection only
        // starts a new connect attempt, so server sessions keep their state across reconnects.
        activeState.addTransition(EVENT_ID_BT_READER_DISCONNECTED, new Active_OnBtReaderDisconnected());
        activeState.addTransition(EVENT_ID_BT_READER_FAILED_TO_CONNECT, new Active_OnBtReaderFailedToConnect());
        activeState.addTransition(EVENT_ID_BT_READER_CONNECTED, new Active_OnBtReaderConnected());
        activeState.addTransition(EVENT_ID_BT_READER_CONNECTION_PROGRESS, new Active_OnBtReaderConnectionProgress());
        // Each server command id is routed to the handler named for that command. Ids 241 and 242
        // carry the continuation data for chunked transmit and control requests.
        activeState.addTransition(3, new Active_OnCmdResourceManagerQueryRunning());
        activeState.addTransition(4, new Active_OnCmdResourceManagerQueryRunningCancel());
        activeState.addTransition(5, new Active_OnCmdEstablishContextRequest());
        activeState.addTransition(6, new Active_OnCmdReleaseContextRequest());
        activeState.addTransition(32, new Active_OnCmdIsValidContextRequest());
        activeState.addTransition(19, new Active_OnCmdListReadersRequest());
        activeState.addTransition(21, new Active_OnCmdConnectRequest());
        activeState.addTransition(23, new Active_OnCmdDisconnectRequest());
        activeState.addTransition(22, new Active_OnCmdReconnectRequest());
        activeState.addTransition(24, new Active_OnCmdStatusRequest());
        activeState.addTransition(25, new Active_OnCmdBeginTransactionRequest());
        activeState.addTransition(26, new Active_OnCmdEndTransactionRequest());
        activeState.addTransition(28, new Active_OnCmdTransmitRequest());
        activeState.addTransition(241, new Active_OnCmdInternalAuxiliaryTransmitRequest());
        activeState.addTransition(29, new Active_OnCmdControlRequest());
        activeState.addTransition(242, new Active_OnCmdInternalAuxiliaryControlRequest());
        activeState.addTransition(30, new Active_OnCmdGetReaderCapabilitiesRequest());
        activeState.addTransition(31, new Active_OnCmdSetReaderCapabilitiesRequest());
        activeState.addTransition(18, new Active_OnCmdListReaderGroupsRequest());
        activeState.addTransition(512, new Active_OnCmdReaderStatesUpdate());
        activeState.setDefaultTransition(new DefaultTransition());
        addState(activeState);

        setStateIndex(STATE_INDEX_BT_READER_UNBOUND);
    }

    /**
     * These ids lie in the 0xf0000000 range, far from the small command ids registered above (0,
     * 1, 3 to 32, 241, 242, 512), so internal events and server commands share one id space
     * without clashing.
     */
    private static final int EVENT_ID_BT_STATUS_BOUND             = 0xf0000003;
    private static final int EVENT_ID_BT_STATUS_UNBOUND           = 0xf0000004;
    private static final int EVENT_ID_BT_READER_CONNECTED         = 0xf0000005;
    private static final int EVENT_ID_BT_READER_CONNECTION_PROGRESS = 0xf0000006;
    private static final int EVENT_ID_BT_READER_DISCONNECTED      = 0xf0000007;
    private static final int EVENT_ID_BT_READER_FAILED_TO_CONNECT = 0xf0000008;
    private static final int EVENT_ID_PCSC_BOUND                  = 0xf0000009;
    private static final int EVENT_ID_PCSC_UNBOUND                = 0xf000000a;

    /**
     * Each event class carries nothing but its id; the callbacks below create a fresh instance for
     * every notification.
     */
    protected class BtStatusBoundEvent
        implements FsmEvent
    {

        @Override
        public int getId() {
            return EVENT_ID_BT_STATUS_BOUND;
        }
    }

    protected class BtStatusUnboundEvent
            implements FsmEvent
    {

        @Override
        public int getId() {
            return EVENT_ID_BT_STATUS_UNBOUND;
        }
    }

    protected class BtReaderConnectedEvent
        implements FsmEvent
    {

        @Override
        public int getId() {
            return EVENT_ID_BT_READER_CONNECTED;
        }
    }

    protected class BtReaderConnectionProgressEvent
        implements FsmEvent
    {

        @Override
        public int getId() {
            return EVENT_ID_BT_READER_CONNECTION_PROGRESS;
        }
    }

    protected class BtReaderDisconnectedEvent
        implements FsmEvent
    {

        @Override
        public int getId() {
            return EVENT_ID_BT_READER_DISCONNECTED;
        }
    }

    protected class BtReaderFailedToConnectEvent
        implements FsmEvent
    {

        @Override
        public int getId() {
            return EVENT_ID_BT_READER_FAILED_TO_CONNECT;
        }
    }

    protected class PcscBoundEvent
            implements FsmEvent 
    {
        @Override
        public int getId() {
            return EVENT_ID_PCSC_BOUND;
        }
    }

    protected class PcscUnboundEvent
            implements FsmEvent
    {
        @Override
        public int getId() {
            return EVENT_ID_PCSC_UNBOUND;
        }
    }

    /**
     * Returns the current index, so an unregistered event is dropped without changing state or
     * sending a reply.
     */
    protected class DefaultTransition
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws IOException
        {
            return getCurrentStateIndex();
        }
    }

    //BtReaderUnbound state
    //
    //pre-condition:    _btReader == null     &&
    //                  _pcsc == null         &&
    //                  _readerMonitorThread has not been started or has been stopped
    //
    //post-condition:   _btReader != null     &&
    //                  _pcsc == null         &&
    //                  _readerMonitorThread has not been started or has been stopped
    //
    //legal events:     EVENT_ID_BT_STATUS_BOUND

    protected class BtReaderUnbound_OnBtStatusBound
        implements FsmTransition
    {
        /**
         * Reads the reader's current connection state on a new thread and feeds it back through
         * the matching callback, so the result goes through processEvent rather than running
         * inside this transition. States 6 and 14 are reported as connected, 0 and 8 as
         * disconnected, and any other value as progress with an empty name. BtReaderBound
         * registers connected and disconnected but not progress, so a progress report there leaves
         * the state unchanged. If connectionState throws, no event is raised.
         */
        @Override
        public int execute(FsmEvent event)
                throws IOException {

            //Report the reader's current connection state through the matching callback
            new Thread(() -> {
                try {
                    int connectionState = _btReader.connectionState();
                    switch (connectionState) {
                        case 6:
                        case 14:
                            onBluetoothReaderConnected(_btReader.toString());
                            break;
                        case 0:
                        case 8:
                            onBluetoothReaderDisconnected(_btReader.toString());
                            break;
                        default:
                            onBluetoothReaderConnectionProgressTo("", connectionState);
                            break;
                    }
                } catch (Exception ignored) {
                }
            }).start();

            return STATE_INDEX_BT_READER_BOUND;
        }
    }

    //Condition: a SCardCmd.Bind request has been dispatched to this state
    //
    //pre-condition:    none
    //
    //post-condition:   no change to the previous state
    //
    //Action:           generate a cached event for future processing
    protected class BtReaderUnbound_OnCmdBindRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws IOException
        {
            // Keeps the state unchanged. A second bind before PC/SC is ready overwrites the first,
            // so only the latest one is replayed.
            _earlyCmdBindRequestEvent = event;
            return STATE_INDEX_BT_READER_UNBOUND;
        }
    }

    //BtReaderBound state
    //
    //pre-conditions:   _btReader != null   &&
    //
    //post-conditions:  _btReader != null   &&
    //                  _pcsc == null       &&
    //                  _readerMonitorThread has not been started or has been stopped
    //
    //Legal events:     EVENT_ID_BT_READER_CONNECTED,
    //                  EVENT_ID_BT_READER_DISCONNECTED


    //Action:           attempt to bind PCSC service
    //New State:        STATE_INDEX_PCSC_UNINITIALIZED
    protected class BtReaderBound_OnBtReaderConnected
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws IOException
        {
            // The PC/SC bind result comes back through onPcscBound as PCSC_BOUND, which the
            // PcscUninitialized state returned here handles.
            triggerBindPcsc(SCardFsmPcscBai.this);
            return STATE_INDEX_PCSC_UNINITIALIZED;
        }
    }

    //Action:           attempt to connect the Bluetooth LE reader
    //New State:        DISCONNECTED
    protected class BtReaderBound_OnBtReaderDisconnected
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws IOException
        {
            // connectBtReader connects on its own thread and returns at once. The outcome arrives
            // as connected, progress or failed callbacks, which the BtReaderDisconnected state
            // handles.
            triggerConnectBtReader(SCardFsmPcscBai.this);
            return STATE_INDEX_BT_READER_DISCONNECTED;
        }
    }

    //Condition: a SCardCmd.Bind request has been dispatched in this state
    //
    //pre-condition:    none
    //
    //post-condition:   no change to the previous state
    //
    //Action:           generate a cached event for future processing
    protected class BtReaderBound_OnCmdBindRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws IOException
        {
            _earlyCmdBindRequestEvent = event;
            return STATE_INDEX_BT_READER_BOUND;
        }
    }

    //BtReaderDisconnected state
    //
    //pre-conditions:   _btReader != null
    //
    //post-conditions:   _btReader != null   &&
    //                  _pcsc == null       &&
    //                  _readerMonitorThread has not been started or has been stopped
    //
    //Legal events:     EVENT_ID_BT_READER_CONNECTED
    //                  EVENT_ID_BT_READER_CONNECTION_PROGRESS
    //                  EVENT_ID_BT_READER_FAILED_TO_CONNECT

    //Action:           attempt to bind PCSC service
    //New State:        STATE_INDEX_PCSC_UNINITIALIZED
    protected class BtReaderDisconnected_OnBtReaderConnected
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws IOException
        {
            triggerBindPcsc(SCardFsmPcscBai.this);
            return STATE_INDEX_PCSC_UNINITIALIZED;
        }
    }

    //Action:           None. Remains in the current state
    protected class BtReaderDisconnected_OnBtReaderConnectionProgress
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws IOException
        {
            // Progress reports are informational; the machine keeps waiting for connected or
            // failed.
            return STATE_INDEX_BT_READER_DISCONNECTED;
        }
    }


    //Action:           attempt to connect to Bluetooth LE reader again after a short pause
    protected class BtReaderDisconnected_OnBtReaderFailedToConnect
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws IOException
        {
            // The one-second sleep runs inside the transition, before the retry is launched.
            // Repeated failures therefore retry about once a second, plus the time each connect
            // attempt takes.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            triggerConnectBtReader(SCardFsmPcscBai.this);
            return STATE_INDEX_BT_READER_DISCONNECTED;
        }
    }

    //Condition: a SCardCmd.Bind request has been dispatched in this state
    //
    //pre-condition:    none
    //
    //post-condition:   no change to the previous state
    //
    //Action:           generate a cached event for future processing
    protected class BtReaderDisconnected_OnCmdBindRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws IOException
        {
            _earlyCmdBindRequestEvent = event;
            return STATE_INDEX_BT_READER_DISCONNECTED;
        }
    }

    //PCSCUninitialized state
    //
    //pre-conditions:   _btReader != null   &&
    //                  _pcsc == null       &&
    //                  _readerMonitorThread has not been started or has been stopped
    //
    //post-conditions:  _btReader != null   &&
    //                  _pcsc != null       &&
    //                  _readerMonitorThread === started
    //
    //Legal events:     EVENT_ID_PCSC_BOUND

    //Action:           if an early SCardCmd.Bind request has been received, generate CmdBind event for deferred processing
    protected class PcscUninitialized_OnPcscBound
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws IOException
        {

            // Replays the cached bind on a separate thread instead of inside this transition.
            // VcUninitialized, returned below, is the state with the bind-response handler for it.
            // The field is cleared only after processEvent returns normally. With no cached bind,
            // the machine waits in VcUninitialized for a new one.
            if (_earlyCmdBindRequestEvent != null) {
                new Thread(() -> {
                    try {
                        processEvent(_earlyCmdBindRequestEvent);
                        _earlyCmdBindRequestEvent = null;
                    } catch (Exception ignored) {
                    }
                }).start();
            }

            return STATE_INDEX_VC_UNINITIALIZED;
        }
    }

    //Condition: a SCardCmd.Bind request has been dispatched in this state
    //
    //pre-condition:    none
    //
    //post-condition:   no change to the previous state
    //
    //Action:           generate a cached event for future processing
    protected class PcscUninitialized_OnCmdBindRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws IOException
        {
            _earlyCmdBindRequestEvent = event;
            return STATE_INDEX_PCSC_UNINITIALIZED;
        }
    }

    //VcUninitialized state
    //
    //pre-conditions:   none
    //
    //post-conditions:  none
    //
    //Legal events:     SCardCmd.Id.BIND
    //                  SCardCmd.Id.READER_STATES_UPDATE

    //Action: Generate the SCardCmdBindResponse and send it to the server
    //New State: STATE_INDEX_UNCOMMITTED
    protected class VcUninitialized_OnCmdBindRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws IOException
        {
            // Advertises one supported reader, string-encoding mask 2 and extended-command mask 3
            // (the two lowest bits set).
            SCardCmdBindResponse bindResponse = new SCardCmdBindResponse();

            SCardCapNativeOsSCardSupport _fakeNativeOsSCardSupport = new SCardCapNativeOsSCardSupport();
            _fakeNativeOsSCardSupport.setSupportedReadersCount((short) 1);

            SCardCapStringEncoding _fakeCapStringEncoding = new SCardCapStringEncoding();
            _fakeCapStringEncoding.setEncodingTypeBitMask((byte) 2);

            SCardCapExtendedCommandSupport _fakeCapExtendedCommandSupport = new SCardCapExtendedCommandSupport();
            _fakeCapExtendedCommandSupport.setCommandBitMask(3);

            bindResponse.setCapNativeOsSCardSupport(_fakeNativeOsSCardSupport);
            bindResponse.setCapStringEncoding(_fakeCapStringEncoding);
            bindResponse.setCapExtendedCommandSupport(_fakeCapExtendedCommandSupport);

            // The response is sent before switching to Uncommitted, where the server's commit (id
            // 1) is accepted.
            bindResponse.send(getVirtualStream());

            return STATE_INDEX_UNCOMMITTED;
        }
    }

    //Condition: an SCardCmdReaderStatesUpdate command was dispatched to this state
    //
    //pre-conditions:   "_earlyCmdReaderStatesUpdateEvent" has been set to null
    //
    //Post-conditions:  none
    //
    //Action:           save the event
    //                  Signal that a SCardCmdReaderStatesUpdate command was dispatched
    //                  in this state
    //New State:        STATE_INDEX_VC_UNINITIALIZED
    protected class VcUninitialized_OnCmdReaderStatesUpdate
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws IOException
        {
            // Each update in this state overwrites the cached one. Opening the condition lets a
            // later bind commit proceed without waiting.
            _earlyCmdReaderStatesUpdateEvent = event;
            _earlyCmdReaderStatesUpdateEventReady.open();
            return STATE_INDEX_VC_UNINITIALIZED;
        }
    }

    //Uncommitted state
    //
    //pre-conditions:   _readerMonitorThread has started
    //
    //post-conditions:  none
    //
    //Legal events:     SCardCmd.ID.BIND_COMMIT
    //                  SCardCmd.READER_STATES.UPDATE

    //Condition:        Wait for any early SCardCmd.READER_STATES.UPDATE commands
    //                  to be processed before sending the inventory of available readers
    //                  to the server
    //Action:           Generate a SCardCmdReadersStatus command and send it back to the server
    //New State:        Active
    protected class Uncommitted_OnCmdBindCommit
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws IOException
        {
            // Waits up to 10000 ms, returning at once if an update was already cached. If none
            // arrives in time, no readers status is sent but the machine still moves to Active.
            // The Android ConditionVariable stays open after block returns until something closes
            // it.
            _earlyCmdReaderStatesUpdateEventReady.block(10000);
            if (_earlyCmdReaderStatesUpdateEvent != null) {
                SCardCmdReaderStatesUpdate earlyReaderStatesUpdateCmd =
                        (SCardCmdReaderStatesUpdate) FsmEventToSCardCmd.getCmd(_earlyCmdReaderStatesUpdateEvent);
                // Reports the reader states carried by the cached update as the server's initial
                // readers inventory.
                SCardCmdReadersStatus readersStatus = new SCardCmdReadersStatus(earlyReaderStatesUpdateCmd.getReaderStates());
                readersStatus.send(getVirtualStream());
            }
            return STATE_INDEX_ACTIVE;
        }
    }

    //Condition: an SCardCmdReaderStatesUpdate command was dispatched to this state
    //
    //pre-conditions:   none
    //
    //Post-conditions:  none
    //
    //Action:           save the event if it is the first event of its kind
    //                  Signal that a SCardCmdReaderStatesUpdate command was dispatched
    //                  in this state
    //New State:        STATE_INDEX_UNCOMMITTED
    protected class Uncommitted_OnCmdReaderStatesUpdate
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws IOException
        {

            // Unlike VcUninitialized, only the first update is kept, so the commit reports the
            // earliest state seen.
            if (_earlyCmdReaderStatesUpdateEvent == null) {
               _earlyCmdReaderStatesUpdateEvent = event;
               _earlyCmdReaderStatesUpdateEventReady.open();
           }

            return STATE_INDEX_UNCOMMITTED;
        }
    }

    //Active state
    //
    //pre-conditions:   Client has committed to using the virtual smart card reader resources
    //
    //post-conditions:  none
    //
    //Legal events:     EVENT_ID_BT_READER_DISCONNECTED,
    //                  EVENT_ID_BT_READER_FAILED_TO_CONNECT
    //                  EVENT_ID_BT_READER_CONNECTED
    //                  EVENT_ID_BT_READER_CONNECTION_PROGRESS
    //

    //Action:           attempt to reconnect the BT Reader
    protected class Active_OnBtReaderDisconnected
            implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
                throws IOException
        {
            // Starts a reconnect but stays Active, so the server keeps its contexts and commands
            // keep reaching the PC/SC handlers.
            triggerConnectBtReader(SCardFsmPcscBai.this);
            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           attempt to connect to Bluetooth LE reader again after a short pause
    protected class Active_OnBtReaderFailedToConnect
            implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
                throws IOException
        {
            // Same one-second pause before retrying as in the disconnected state.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            triggerConnectBtReader(SCardFsmPcscBai.this);
            return STATE_INDEX_ACTIVE;
        }
    }
        
    //Action:           no operation
    protected class Active_OnBtReaderConnected
            implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
                throws IOException
        {
            // The connection has been restored while Active, so there is nothing to change.
            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           no operation
    protected class Active_OnBtReaderConnectionProgress
            implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
                throws IOException
        {
            return STATE_INDEX_ACTIVE;
        }
    }


    //Active state
    //
    //pre-conditions:   Client has committed to using the virtual smart card reader resources
    //
    //post-conditions:  none
    //
    //Legal events:     SCardCmd.RESOURCE_MANAGER_QUERY_RUNNING
    //                  SCardCmd.RESOURCE_MANAGER_QUERY_RUNNING_CANCEL
    //                  SCardCmd.ESTABLISH_CONTEXT_REQUEST
    //                  SCardCmd.RELEASE_CONTEXT_REQUEST
    //                  SCardCmd.IS_VALID_CONTEXT_REQUEST
    //                  SCardCmd.LIST_READERS_REQUEST
    //                  SCardCmd.CONNECT_REQUEST
    //                  SCardCmd.DISCONNECT_REQUEST
    //                  SCardCmd.RECONNECT_REQUEST
    //                  SCardCmd.STATUS_REQUEST
    //                  SCardCmd.BEGIN_TRANSACTION_REQUEST
    //                  SCardCmd.END_TRANSACTION_REQUEST
    //                  SCardCmd.TRANSMIT_REQUEST
    //                  SCardCmd.INTERNAL_AUX_TRANSMIT_REQUEST
    //                  SCardCmd.CONTROL_REQUEST
    //                  SCardCmd.INTERNAL_AUX_CONTROL_REQUEST
    //                  SCardCmd.GET_READER_CAPABILITIES_REQUEST
    //                  SCardCmd.SET_READER_CAPABILITIES_REQUEST
    //                  SCardCmd.LIST_READER_GROUPS_REQUEST
    //                  SCardCmd.READER_STATES_UPDATE

    //Action:           Report to the server that the resource manager is running.
    protected class Active_OnCmdResourceManagerQueryRunning
            implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
                throws Exception
        {
            // Answers immediately with a running report; no PC/SC call is made.
            SCardCmdResourceManagerRunning resourceManagerRunningCmd = new SCardCmdResourceManagerRunning();
            resourceManagerRunningCmd.send(getVirtualStream());
            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           No operation.
    protected class Active_OnCmdResourceManagerQueryRunningCancel
            implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
                throws Exception
        {
            // Nothing to cancel, because the running query was answered at once. No reply is sent.
            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           Establish a new context
    protected class Active_OnCmdEstablishContextRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws Exception
        {
            // Opens a context with scope 2. The PC/SC return code and the handle left in the
            // LPDWORD are forwarded unchanged, even when the call fails.
            LPDWORD rMContextHandle = new LPDWORD();
            int returnCode = _pcsc.SCardEstablishContext(2, rMContextHandle);
            SCardCmdEstablishContextReply contextReply = new SCardCmdEstablishContextReply(returnCode, rMContextHandle.dwValue);

            contextReply.send(getVirtualStream());
            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           Release the designated context
    protected class Active_OnCmdReleaseContextRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws Exception
        {
            // The handle comes from the server's request. The reply carries only the PC/SC return
            // code.
            SCardCmdReleaseContextRequest cmdReleaseContext = (SCardCmdReleaseContextRequest) FsmEventToSCardCmd.getCmd(event);

            int returnCode = _pcsc.SCardReleaseContext(cmdReleaseContext.getRMContextHandle());

            SCardCmdReleaseContextReply releaseContextReply = new SCardCmdReleaseContextReply(returnCode);

            releaseContextReply.send(getVirtualStream());
            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           check the validity of the specified context handle
    protected class Active_OnCmdIsValidContextRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws Exception
        {
            SCardCmdIsValidContextRequest cmdIsValidContext = (SCardCmdIsValidContextRequest) FsmEventToSCardCmd.getCmd(event);

            // The context check is delegated to PC/SC; the server receives its return code
            // unchanged.
            int returnCode = _pcsc.SCardIsValidContext(cmdIsValidContext.getRMContextHandle());

            SCardCmdIsValidContextReply isValidContextReply = new SCardCmdIsValidContextReply(returnCode);

            isValidContextReply.send(getVirtualStream());
            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           list the available smart card readers
    protected class Active_OnCmdListReadersRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws Exception
        {
            // PC/SC fills the BYTE_ARRAY with a MULTI_SZ list of reader names: each name ends in a
            // null and the list ends in one more null.
            SCardCmdListReadersRequest cmdListReaders = (SCardCmdListReadersRequest) FsmEventToSCardCmd.getCmd(event);
            BYTE_ARRAY multiSZListReaders = new BYTE_ARRAY();
            int returnCode = _pcsc.SCardListReaders(cmdListReaders.getRMContextHandle(), multiSZListReaders, null);
            // Stays empty unless a reader with bit 0x20 set is found. A failed listing therefore
            // replies with an empty list and the listing's error code.
            String[] multiSZReaders = new String[0];
            SCardCmdListReadersReply listReadersReply;           

            if (returnCode == 0) {

                    //How many MULTI_SZ hosted by "multiSZListReaders"
                    ArrayList<Integer> multiSZTerminatingNullArray = new ArrayList<>();
                    // The loop stops one byte short, so the list's final null is never counted.
                    // For the bytes A,0,B,C,0,0 it finds nulls at indexes 1 and 4, which gives two
                    // readers.
                    for (int i = 0; i < multiSZListReaders.bytes.length - 1; ++i) {
                        if (multiSZListReaders.bytes[i] == 0) {
                            multiSZTerminatingNullArray.add(i);
                        }
                    }
                    SCARD_READERSTATE[] readerStates = new SCARD_READERSTATE[multiSZTerminatingNullArray.size()];
                    int indexOfPrevTerminatingNull = 0;

                    for (int i = 0; i < readerStates.length; ++i) {
                        readerStates[i] = new SCARD_READERSTATE();
                        readerStates[i].dwCurrentState = 0;
                        // Each name runs from just after the previous null to the next one. In
                        // that example: offset 0, length 1 gives "A", and the start moves to 2;
                        // then length 4 - 2 = 2 gives "BC".
                        int index = multiSZTerminatingNullArray.get(i) - indexOfPrevTerminatingNull;
                        readerStates[i].szReader = new String(multiSZListReaders.bytes, indexOfPrevTerminatingNull, index);
                        indexOfPrevTerminatingNull = indexOfPrevTerminatingNull + index + 1;    //Skip the null
                    }

                    //Timeout -1: wait without limit for the current states
                    _pcsc.SCardGetStatusChange(cmdListReaders.getRMContextHandle(), -1, readerStates);

                    //Return the smart cards inserted in the selected readers
                    readerStates[0].dwCurrentState = readerStates[0].dwEventState;
                    // Only reader 0 gets its current state refreshed before this wait of up to
                    // 5000 ms; the others keep 0. The return code of this call replaces the
                    // listing's code in the reply.
                    returnCode = _pcsc.SCardGetStatusChange(cmdListReaders.getRMContextHandle(), 5000, readerStates);
                    // Scans the readers in list order and returns only the first one whose event
                    // state has bit 0x20 set. If none matches, the reply has an empty list with
                    // the second wait's return code.
                    for (Object readerState : readerStates) {
                        SCARD_READERSTATE reader = (SCARD_READERSTATE) readerState;
                        if ((reader.dwEventState & 0x20) != 0) { //[todo] Should we return MULTI_SZ of readers that have smart cards inserted?
                            multiSZReaders = new String[1];
                            multiSZReaders[0] = new String(reader.szReader);
                            break;
                        }
                    }
                    listReadersReply = new SCardCmdListReadersReply(returnCode,
                                                                                multiSZReaders,
                                                                                false);
                
            } else {
                listReadersReply = new SCardCmdListReadersReply(returnCode,
                                                                            multiSZReaders,
                                                                            false);
            }

            listReadersReply.send(getVirtualStream());
            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           connect to the specified reader.
    protected class Active_OnCmdConnectRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws Exception
        {
            // Forwards the reader name, share mode and preferred protocols. The reply returns the
            // new card handle and the protocol PC/SC actually chose, read from the two LPDWORDs.
            SCardCmdConnectRequest cmdConnectRequest = (SCardCmdConnectRequest) FsmEventToSCardCmd.getCmd(event);
            LPDWORD scContextHandle = new LPDWORD();
            LPDWORD activeProtocolsBitMask = new LPDWORD();
            int returnCode = _pcsc.SCardConnect(cmdConnectRequest.getRMContextHandle(),
                    cmdConnectRequest.getReaderName(),
                    cmdConnectRequest.getShareModeFlag(),
                    cmdConnectRequest.getPreferredProtocolsBitMask(),
                    scContextHandle, //lpSCContextHandle
                    activeProtocolsBitMask);

            SCardCmdConnectReply connectReply = new SCardCmdConnectReply(returnCode,
                    scContextHandle.dwValue,
                    activeProtocolsBitMask.dwValue);

            connectReply.send(getVirtualStream());
            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           Disconnect the specified reader.
    protected class Active_OnCmdDisconnectRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws Exception
        {
            // The disposition flag from the request decides what PC/SC does with the card when the
            // handle closes; the reply carries only the return code.
            SCardCmdDisconnectRequest cmdDisconnectRequest = (SCardCmdDisconnectRequest) FsmEventToSCardCmd.getCmd(event);
            int returnCode = _pcsc.SCardDisconnect(cmdDisconnectRequest.getSCContextHandle(),
                    cmdDisconnectRequest.getDispositionFlag());
            SCardCmdDisconnectReply disconnectReply = new SCardCmdDisconnectReply(returnCode);
            disconnectReply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           Re-establish the handle to the specified reader.
    protected class Active_OnCmdReconnectRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws Exception
        {
            // Reconnects on the existing card handle; the reply returns the protocol now active.
            SCardCmdReconnectRequest cmdReconnectRequest = (SCardCmdReconnectRequest) FsmEventToSCardCmd.getCmd(event);
            LPDWORD activeProtocolsBitMask = new LPDWORD();
            int returnCode = _pcsc.SCardReconnect(cmdReconnectRequest.getSCContextHandle(),
                    cmdReconnectRequest.getShareModeFlag(),
                    cmdReconnectRequest.getProtocolsBitMask(),
                    cmdReconnectRequest.getInitializationFlag(),
                    activeProtocolsBitMask);
            SCardCmdReconnectReply reconnectReply = new SCardCmdReconnectReply(returnCode, activeProtocolsBitMask.dwValue);
            reconnectReply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           Get the current status of the specified reader.
    protected class Active_OnCmdStatusRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws Exception
        {
            // PC/SC fills the reader name, state bits, protocol and ATR. The state bits are
            // reduced to one value below before replying.
            SCardCmdStatusRequest cmdStatusRequest = (SCardCmdStatusRequest) FsmEventToSCardCmd.getCmd(event);
            BYTE_ARRAY szReaderNameMultiSZ = new BYTE_ARRAY();
            LPDWORD dwReaderLen = new LPDWORD();
            LPDWORD dwState = new LPDWORD();
            LPDWORD dwProtocol = new LPDWORD();
            BYTE_ARRAY pAtrBuffer = new BYTE_ARRAY();
            LPDWORD dwAtrLen = new LPDWORD();
            int returnCode = _pcsc.SCardStatus(cmdStatusRequest.getSCContextHandle(),
                    szReaderNameMultiSZ,
                    dwReaderLen,
                    dwState,
                    dwProtocol,
                    pAtrBuffer,
                    dwAtrLen);

            String[] multiSZReaders = new String[0];
            if (returnCode == 0) {
                //Assume that there is only one reader inserted. Return this reader in the MULTI_SZ
                multiSZReaders = new String[1];
                // Drops the last byte, the terminating null, and returns the rest as a single
                // reader name.
                String szReader = new String(szReaderNameMultiSZ.bytes, 0, szReaderNameMultiSZ.bytes.length - 1);
                multiSZReaders[0] = szReader;
            }

            //Map the state bit mask to a single reader state value, highest set bit first
            int bt2vcReaderState =0;
            // Checks bits from high to low, and the first hit wins. For example, state 0x34 has
            // 0x20 set and maps to 6, and 0x0C maps to 3 through bit 8. With none of bits 0x02 to
            // 0x40 set the value stays 0. The mapping runs even when SCardStatus failed.
            if ((dwState.dwValue & 0x40) != 0 || (dwState.dwValue & 0x20) != 0) {
                bt2vcReaderState = 6;
            } else if ((dwState.dwValue & 0x10) != 0) {
                bt2vcReaderState = 4;
            } else if ((dwState.dwValue & 8) != 0) {
                bt2vcReaderState = 3;
            } else if ((dwState.dwValue & 4) != 0) {
                bt2vcReaderState = 2;
            } else if ((dwState.dwValue & 2) != 0) {
                bt2vcReaderState = 1;
            }

            // The ATR bytes and the protocol are passed through as PC/SC returned them.
            SCardCmdStatusReply statusReply = new SCardCmdStatusReply(returnCode,
                    bt2vcReaderState,
                    dwProtocol.dwValue,
                    multiSZReaders,
                    pAtrBuffer.bytes,
                    false);
            statusReply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           begin a transaction for the specified reader
    protected class Active_OnCmdBeginTransactionRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws Exception
        {
            SCardCmdBeginTransactionRequest cmdBeginTransactionRequest =
                    (SCardCmdBeginTransactionRequest) FsmEventToSCardCmd.getCmd(event);
            // Locks the card for this handle through PC/SC; only the return code goes back to the
            // server.
            int returnCode = _pcsc.SCardBeginTransaction(cmdBeginTransactionRequest.getSCContextHandle());
            SCardCmdBeginTransactionReply beginTransactionReply = new SCardCmdBeginTransactionReply(returnCode);
            beginTransactionReply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           end the actual transaction for the specified reader
    protected class Active_OnCmdEndTransactionRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws Exception
        {
            SCardCmdEndTransactionRequest cmdEndTransactionRequest =
                    (SCardCmdEndTransactionRequest) FsmEventToSCardCmd.getCmd(event);
            // The request's disposition flag is passed along when the transaction ends.
            int returnCode = _pcsc.SCardEndTransaction(cmdEndTransactionRequest.getSCContextHandle(),
                    cmdEndTransactionRequest.getDispositionFlag());
            SCardCmdEndTransactionReply endTransactionReply = new SCardCmdEndTransactionReply(returnCode);
            endTransactionReply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           Send an APDU to the smart card and receive the response
    protected class Active_OnCmdTransmitRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws Exception
        {
            // A request with flag 2 set is parked with no reply. Auxiliary transmit requests (id
            // 241) append to it, and the last one runs this handler again with the flag cleared.
            // Without flag 2, the send buffer goes straight to SCardTransmit.
            SCardCmdTransmitRequest cmdTransmitRequest = (SCardCmdTransmitRequest) FsmEventToSCardCmd.getCmd(event);
            //Flag 2: more data follows in auxiliary commands
            if ((cmdTransmitRequest.getHeader().getFlagsBitMask() & 2) != 0) {
                _pendingExtendedCmdTransmitRequest = cmdTransmitRequest;
            } else {

                byte[] sendBuffer = cmdTransmitRequest.getSendBuffer();
                // Wraps the shared static buffer, so response data lands in the same 2048 bytes
                // for every transmit.
                BYTE_ARRAY recvBuffer = new BYTE_ARRAY(_recvBuffer);

                int returnCode = _pcsc.SCardTransmit(cmdTransmitRequest.getSCContextHandle(),
                        sendBuffer,
                        recvBuffer);
                // The reply echoes the request's send PCI along with the PC/SC return code and the
                // received bytes.
                SCardCmdTransmitReply transmitReply = new SCardCmdTransmitReply(returnCode,
                        cmdTransmitRequest.getIoSendPci(),
                        recvBuffer.bytes);
                transmitReply.send(getVirtualStream());
            }

            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           append the provided data to the existing SCardCmdTransmitRequest data
    protected class Active_OnCmdInternalAuxiliaryTransmitRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws Exception
        {
            SCardCmdAuxiliaryTransmitRequest cmdInternalAuxTransmitRequest =
                    (SCardCmdAuxiliaryTransmitRequest) FsmEventToSCardCmd.getCmd(event);

            // An auxiliary chunk with flag 2 set only appends data and sends nothing. A chunk
            // without it is the last piece, which completes and transmits the parked request. With
            // no parked request, the chunk is ignored and no reply is sent.
            if ((cmdInternalAuxTransmitRequest.getHeader().getFlagsBitMask() & 2) != 0) {
                if (_pendingExtendedCmdTransmitRequest != null) {
                    _pendingExtendedCmdTransmitRequest.appendAuxiliaryCmdRawData(cmdInternalAuxTransmitRequest.getRawData());
                }
            } else {
                if (_pendingExtendedCmdTransmitRequest != null) {
                    _pendingExtendedCmdTransmitRequest.appendAuxiliaryCmdRawData(cmdInternalAuxTransmitRequest.getRawData());
                    Active_OnCmdTransmitRequest transmitRequest = new Active_OnCmdTransmitRequest();
                    //Clear the "more data follows" flag so that the completed request is transmitted
                    byte flagsBitMask = (byte) (_pendingExtendedCmdTransmitRequest.getHeader().getFlagsBitMask() & ~2);
                    // Clearing bit 2 makes the re-run handler take its direct-transmit branch. For
                    // example, flags 0x03 & ~2 give 0x01. The handler is called directly, not
                    // through processEvent, so the reply goes out within this transition before
                    // the pending field is cleared.
                    _pendingExtendedCmdTransmitRequest.getHeader().forceOverrideFlagsBitMask(flagsBitMask);
                    transmitRequest.execute(new SCardFsmEvent(_pendingExtendedCmdTransmitRequest));
                    _pendingExtendedCmdTransmitRequest = null;
                }
            }

            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           Send a control command to the reader
    protected class Active_OnCmdControlRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws Exception
        {
            // Flag 2 parks the request exactly as in the transmit handler; the auxiliary control
            // command (id 242) completes it.
            SCardCmdControlRequest cmdControlRequest = (SCardCmdControlRequest) FsmEventToSCardCmd.getCmd(event);
            if ((cmdControlRequest.getHeader().getFlagsBitMask() & 2) != 0) {
                _pendingExtendedCmdControlRequest = cmdControlRequest;
            } else {

                BYTE_ARRAY inBuffer = new BYTE_ARRAY(cmdControlRequest.getInBuffer());
                BYTE_ARRAY recvBuffer = new BYTE_ARRAY(_recvBuffer);

                // The control code and the input bytes come from the request. The output lands in
                // the shared receive buffer and is returned with the code.
                int returnCode = _pcsc.SCardControl(cmdControlRequest.getSCContextHandle(),
                        cmdControlRequest.getControlCode(),
                        inBuffer,
                        recvBuffer);
                SCardCmdControlReply controlReply = new SCardCmdControlReply(returnCode, recvBuffer.bytes);
                controlReply.send(getVirtualStream());

            }
            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           append the provided data to the existing SCardCmdControlRequest data
    protected class Active_OnCmdInternalAuxiliaryControlRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws Exception
        {
            SCardCmdAuxiliaryControlRequest cmdInternalAuxControlRequest =
                    (SCardCmdAuxiliaryControlRequest) FsmEventToSCardCmd.getCmd(event);

            // Mirrors the auxiliary transmit logic: append while flag 2 is set, then on the last
            // chunk clear the flag and run the control handler directly. A chunk with nothing
            // parked is dropped without a reply.
            if ((cmdInternalAuxControlRequest.getHeader().getFlagsBitMask() & 2) != 0) {
                if (_pendingExtendedCmdControlRequest != null) {
                    _pendingExtendedCmdControlRequest.appendAuxiliaryCmdRawData(cmdInternalAuxControlRequest.getRawData());
                }
            } else {
                if (_pendingExtendedCmdControlRequest != null) {
                    _pendingExtendedCmdControlRequest.appendAuxiliaryCmdRawData(cmdInternalAuxControlRequest.getRawData());
                    Active_OnCmdControlRequest controlRequest = new Active_OnCmdControlRequest();
                    //Clear the "more data follows" flag so that the completed request is sent
                    byte flagsBitMask = (byte) (_pendingExtendedCmdControlRequest.getHeader().getFlagsBitMask() & ~2);
                    // Same bit-2 clear as for transmit, so the re-run control handler calls
                    // SCardControl instead of parking the request again.
                    _pendingExtendedCmdControlRequest.getHeader().forceOverrideFlagsBitMask(flagsBitMask);
                    controlRequest.execute(new SCardFsmEvent(_pendingExtendedCmdControlRequest));
                    _pendingExtendedCmdControlRequest = null;
                }
            }

            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           Get the designated reader attribute
    protected class Active_OnCmdGetReaderCapabilitiesRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws Exception
        {
            SCardCmdGetReaderCapabilitiesRequest cmdGetReaderCapabilitiesRequest =
                    (SCardCmdGetReaderCapabilitiesRequest) FsmEventToSCardCmd.getCmd(event);

            BYTE_ARRAY pbAttr = new BYTE_ARRAY(_recvBuffer);   //Use the shared receive buffer for the attribute value

            // The attribute id is passed as the server sent it; the value lands in the shared
            // receive buffer.
            int returnCode = _pcsc.SCardGetAttrib(cmdGetReaderCapabilitiesRequest.getSCContextHandle(),
                    cmdGetReaderCapabilitiesRequest.getAttributeId(),
                    pbAttr);

            //Translate this error code into the one reported to the server
            if (returnCode == -2146435041) {
                returnCode = -2146435038;
            }

            // The attribute bytes are sent even when the PC/SC call failed, next to the possibly
            // translated return code.
            SCardCmdGetReaderCapabilitiesReply getReaderCapabilitiesReply =
                    new SCardCmdGetReaderCapabilitiesReply(returnCode,
                            pbAttr.bytes,
                            false);
            getReaderCapabilitiesReply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           Set the designated reader attribute
    protected class Active_OnCmdSetReaderCapabilitiesRequest
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws Exception
        {
            SCardCmdSetReaderCapabilitiesRequest cmdSetReaderCapabilitiesRequest =
                    (SCardCmdSetReaderCapabilitiesRequest) FsmEventToSCardCmd.getCmd(event);

            // Passes the attribute id and value through unchanged and replies with the return code
            // alone.
            int returnCode = _pcsc.SCardSetAttrib(cmdSetReaderCapabilitiesRequest.getSCContextHandle(),
                    cmdSetReaderCapabilitiesRequest.getAttributeId(),
                    cmdSetReaderCapabilitiesRequest.getAttributeValue());

            SCardCmdSetReaderCapabilitiesReply setReaderCapabilitiesReply = new SCardCmdSetReaderCapabilitiesReply(returnCode);
            setReaderCapabilitiesReply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    //Action:           List the available reader groups
    protected class Active_OnCmdListReaderGroupsRequest
        implements FsmTransition
    {

        @Override
	    public int execute( FsmEvent event ) throws Exception
        {
            // Answers with two fixed group names and return code 0 without calling PC/SC.
            String[] mszGroups = new String[2];
            mszGroups[0] = "SCard$DefaultReaders";
            mszGroups[1] = "SCard$AllReaders";
            SCardCmdListReaderGroupsReply listReaderGroupsReply = new SCardCmdListReaderGroupsReply(0 /*returnCode*/,
                    mszGroups,
                    false);
            listReaderGroupsReply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    //Condition:        an update of smart card reader states has been received from the PC/SC service
    //Action:           Forward the reader states to the host
    //                  set the PCSC service polling period to 30 seconds
    protected class Active_OnCmdReaderStatesUpdate
        implements FsmTransition
    {

        @Override
        public int execute(FsmEvent event)
            throws Exception
        {

            SCardCmdReaderStatesUpdate readerStatesUpdateCmd = (SCardCmdReaderStatesUpdate) FsmEventToSCardCmd.getCmd(event);
            // Wraps the monitor's reader states in a readers-status command for the server.
            SCardCmdReadersStatus readerStatuses = new SCardCmdReadersStatus(readerStatesUpdateCmd.getReaderStates());
            readerStatuses.send(getVirtualStream());

            // Asks for 30000 ms, the upper clamp, so after the first update in Active the
            // monitor's timed waits last 30 seconds instead of 5.
            _readerMonitorThread.setPollInterval(30000);
            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Runs outside the state machine with its own PC/SC context. The run loop establishes the
     * context and calls monitorReaders until it throws or a stop is requested, then releases the
     * context and, after an SCardException, waits 5 s before trying again. Updates go back to the
     * machine through processEvent.
     */
    protected class ReaderMonitorThread
            extends Thread
    {

        /**
         * Timeout of the timed status wait in each polling pass. It starts at 5000 and
         * setPollInterval keeps it between 5000 and 30000.
         */
        volatile int pollIntervalMs = 5000;
        /**
         * Checked by both loops. stopMonitor sets it, as do the cancel error code and any
         * unexpected exception in run; run resets it to false when the thread starts.
         */
        volatile boolean stopRequested = false;
        /**
         * Tells stopMonitor whether there is a context whose blocking wait can be cancelled. It is
         * volatile because stopMonitor runs on another thread.
         */
        volatile boolean contextEstablished = false;
        /**
         * Handle of the monitor's own context; 0 means none is held.
         */
        int contextHandle = 0;
        /**
         * Rebuilt from the reader list on every pass and set to null on the error paths.
         */
        SCARD_READERSTATE[] readerStates = null;

        /**
         * Each pass lists the readers, builds a state entry per name, reads their current states,
         * then waits up to pollIntervalMs for a change. It ends a pass by pushing at most one
         * reader-state update into the machine. Errors are raised as SCardException so run can
         * release and re-create the context.
         */
        void monitorReaders() throws SCardException
        {
            while (!stopRequested) {

                BYTE_ARRAY multiSZListReaders = new BYTE_ARRAY();
                int returnCode = _pcsc.SCardListReaders(contextHandle, multiSZListReaders, null);

                if (returnCode == 0) {

                    //How many MULTI_SZ hosted by "multiSZListReaders"
                    String multiSZListReadersStr = new String(multiSZListReaders.bytes, 0, multiSZListReaders.bytes.length - 2);
                    ArrayList<Integer> multiSZTerminatingNullArray = new ArrayList<Integer>();
                    // Same MULTI_SZ split as the list-readers handler: nulls are counted up to the
                    // next-to-last byte, and each name spans from the previous null to the next.
                    for (int i = 0; i < multiSZListReaders.bytes.length - 1; ++i) {
                        if (multiSZListReaders.bytes[i] == 0) {
                            multiSZTerminatingNullArray.add(i);
                        }
                    }
                    readerStates = new SCARD_READERSTATE[multiSZTerminatingNullArray.size()];
                    int indexOfPrevTerminatingNull = 0;

                    for (int i = 0; i < readerStates.length; ++i) {
                        readerStates[i] = new SCARD_READERSTATE();
                        readerStates[i].dwCurrentState = 0;
                        int index = multiSZTerminatingNullArray.get(i) - indexOfPrevTerminatingNull;
                        readerStates[i].szReader = new String(multiSZListReaders.bytes, indexOfPrevTerminatingNull, index);
                        indexOfPrevTerminatingNull = indexOfPrevTerminatingNull + index + 1;    //Skip the null
                    }

                    // Timeout -1 waits without limit for the initial states. This return code is
                    // overwritten by the next call, so only the timed wait decides the branch
                    // below.
                    returnCode = _pcsc.SCardGetStatusChange(contextHandle, -1, readerStates);

                    // Only reader 0's known state is updated, so the timed wait measures changes
                    // of reader 0 against what was just seen.
                    readerStates[0].dwCurrentState = readerStates[0].dwEventState;
                    returnCode = _pcsc.SCardGetStatusChange(contextHandle, pollIntervalMs, readerStates);

                    //0: success, -2146435062: timeout
                    if (returnCode == 0 || returnCode == -2146435062) {
                       for (SCARD_READERSTATE readerState : readerStates) {
                           // The first reader with bit 0x20 or 0x10 in its event state triggers
                           // the update, and the loop breaks, so one pass sends at most one
                           // reader. The state sent is dwCurrentState: for reader 0 that is the
                           // value copied before the wait, for the others it is 0.
                           if ((readerState.dwEventState & 0x20) != 0 || (readerState.dwEventState & 0x10) != 0) {
                                //Dispatch an update of various states of the reader to the server
                                Vector<SCardReaderState> readerStatesVector = new Vector<SCardReaderState>();
                                readerStatesVector.add(new SCardReaderState(readerState.dwCurrentState,
                                        readerState.szReader,
                                        readerState.rgbAtr));
                                SCardCmdReaderStatesUpdate readerStatesUpdate = new SCardCmdReaderStatesUpdate(readerStatesVector);
                                try {
                                    // Exceptions from processEvent are dropped, so a failed
                                    // dispatch does not end monitoring.
                                    processEvent(new SCardFsmEvent(readerStatesUpdate));
                                } catch (Exception ignored) {
                                }
                                break;
                            }
                        }
                    } else if (returnCode == -2146435070) { //A call to SCardCancel was made while blocking
                        // Stops both loops. The exception takes run to its catch block, which
                        // releases the context and sleeps 5 s before the outer loop sees the stop
                        // flag.
                        stopRequested = true;
                        readerStates = null;
                        throw new SCardException(returnCode);
                    } else {
                        // Any other status-wait error is raised as well, so run releases the
                        // context, sleeps 5 s and establishes a new one.
                        readerStates = null;
                        throw new SCardException(returnCode);
                    }                    
                } else if (returnCode == -2146435026) { //No readers available yet
                    // With no readers yet, the pass sleeps 5 s and lists again on the same
                    // context.
                    try {
                        Thread.sleep(5000, 0);
                    } catch (InterruptedException ignored) {
                    }
                } else {
                    // Other listing errors also go to run for context release and retry.
                    throw new SCardException(returnCode);
                }
            }
        }

        /**
         * Clamps to the 5000..30000 ms range. For example, 1000 becomes 5000, 60000 becomes 30000
         * and 12000 is kept. The new value applies to the next timed wait.
         */
        void setPollInterval(int ms)
        {
            if (ms < 5000) {
                pollIntervalMs = 5000;
            } else if (ms > 30000) {
                pollIntervalMs = 30000;
            } else {
                pollIntervalMs = ms;
            }
        }

        /**
         * Cancels the blocking status wait if a context is held, so the thread wakes with the
         * cancel code, then sets the flag and joins. The join can take up to the 5 s sleep that
         * follows the cancel. On a thread that never started, join returns at once.
         */
        void stopMonitor()
        {
            try {
                if (contextEstablished && contextHandle != 0 && _pcsc != null) {
                    _pcsc.SCardCancel(contextHandle);
                }
                stopRequested = true;
                join();
            } catch (InterruptedException ignored) {
            }
        }

        /**
         * Uses context scope 0, separate from the server's contexts. monitorReaders returns
         * normally only once stopRequested is set, and the context is released after that. An
         * SCardException releases the context if one is held, then sleeps 5 s. Any other exception
         * ends the thread.
         */
        @Override
        public void run()
        {
            stopRequested = false;
            while (!stopRequested) {
                try {
                    LPDWORD hSCardContext = new LPDWORD();
                    int returnCode = _pcsc.SCardEstablishContext(0, hSCardContext);
                    if (returnCode != 0) {
                        throw new SCardException(returnCode);
                    }

                    contextHandle = hSCardContext.dwValue;
                    contextEstablished = true;
                    monitorReaders();
                    _pcsc.SCardReleaseContext(contextHandle);
                    contextHandle = 0;
                } catch (SCardException e) {
                    if (contextEstablished) {
                        contextEstablished = false;
                        _pcsc.SCardReleaseContext(contextHandle);
                        contextHandle = 0;
                    }
                    try {
                        Thread.sleep(5000, 0);
                    } catch (InterruptedException ignored) {
                    }
                } catch (Exception e) {
                    stopRequested = true;
                }
            }
        }
    }

    /**
     * Routes the transitions' reconnect requests to the private connectBtReader.
     */
    static void triggerConnectBtReader(SCardFsmPcscBai scardFsmPcscBai) {
        scardFsmPcscBai.connectBtReader();
    }

    /**
     * Routes the transitions' PC/SC bind requests to the private bindPcscService.
     */
    static void triggerBindPcsc(SCardFsmPcscBai scardFsmPcscBai) {
        scardFsmPcscBai.bindPcscService();
    }

    static VirtualStream getVirtualStreamOf(SCardFsmPcscBai scardFsmPcscBai) {
        return scardFsmPcscBai.getVirtualStream();
    }

    static SCardCmdTransmitRequest getPendingExtendedCmdTransmitRequest(SCardFsmPcscBai scardFsmPcscBai) {
        return scardFsmPcscBai._pendingExtendedCmdTransmitRequest;
    }

    static void setPendingExtendedCmdTransmitRequest(SCardFsmPcscBai scardFsmPcscBai, SCardCmdTransmitRequest pendingExtendedCmdTransmitRequest) {
        scardFsmPcscBai._pendingExtendedCmdTransmitRequest = pendingExtendedCmdTransmitRequest;
    }

    static byte[] getRecvBuffer() {
        return _recvBuffer;
    }

    static SCardCmdControlRequest getPendingExtendedCmdControlRequest(SCardFsmPcscBai scardFsmPcscBai) {
        return scardFsmPcscBai._pendingExtendedCmdControlRequest;
    }

    static void setPendingExtendedCmdControlRequest(SCardFsmPcscBai scardFsmPcscBai, SCardCmdControlRequest pendingExtendedCmdControlRequest) {
        scardFsmPcscBai._pendingExtendedCmdControlRequest = pendingExtendedCmdControlRequest;
    }

    static void setEarlyCmdReaderStatesUpdateEvent(SCardFsmPcscBai scardFsmPcscBai, FsmEvent earlyCmdReaderStatesUpdateEvent) {
        scardFsmPcscBai._earlyCmdReaderStatesUpdateEvent = earlyCmdReaderStatesUpdateEvent;
    }

    static PcscLite getPcsc(SCardFsmPcscBai scardFsmPcscBai) {
        return scardFsmPcscBai._pcsc;
    }

    static FsmEvent getEarlyCmdReaderStatesUpdateEvent(SCardFsmPcscBai scardFsmPcscBai) {
        return scardFsmPcscBai._earlyCmdReaderStatesUpdateEvent;
    }

    static ReaderMonitorThread getReaderMonitorThread(SCardFsmPcscBai scardFsmPcscBai) {
        return scardFsmPcscBai._readerMonitorThread;
    }

    static ConditionVariable getEarlyCmdReaderStatesUpdateEventReady(SCardFsmPcscBai scardFsmPcscBai) {
        return scardFsmPcscBai._earlyCmdReaderStatesUpdateEventReady;
    }

    static void setEarlyCmdBindRequestEvent(SCardFsmPcscBai scardFsmPcscBai, FsmEvent earlyCmdBindRequestEvent) {
        scardFsmPcscBai._earlyCmdBindRequestEvent = earlyCmdBindRequestEvent;
    }

    static FsmEvent getEarlyCmdBindRequestEvent(SCardFsmPcscBai scardFsmPcscBai) {
        return scardFsmPcscBai._earlyCmdBindRequestEvent;
    }

    static BtReader getBtReader(SCardFsmPcscBai scardFsmPcscBai) {
        return scardFsmPcscBai._btReader;
    }

    /**
     * The driver's context; start and bindPcscService cast it to Activity.
     */
    private Context getContext() {
        return _virtualDriver.getContext();
    }

    /**
     * Every reply and status command in this class is sent on the stream returned here.
     */
    private VirtualStream getVirtualStream()
    {
        return _virtualDriver.getVirtualStream();
    }

    /**
     * Starts the base machine first, so events raised while setting up find it running. Closing
     * the condition clears any open state left from an earlier start. The bind status comes back
     * through onBtStatusBound, which moves BtReaderUnbound to BtReaderBound. Any exception during
     * setup is swallowed.
     */
    @Override
    public void start()
    {
        super.start();
        try {
            Activity activity = (Activity) getContext();
            // Enabling Bluetooth runs on the UI thread. The Android enable call returns before the
            // adapter is on, so the reader setup below does not wait for it.
            activity.runOnUiThread(() -> {
                try {
                BluetoothAdapter bluetoothAdapter = null;

                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null && bluetoothAdapter.getState() !=  BluetoothAdapter.STATE_ON) {
                    bluetoothAdapter.enable();
                }
                } catch(Exception ignored){
                }
            });
            _earlyCmdReaderStatesUpdateEventReady.close();
            _btReader = new BtReader(getContext());
            // Registers this object for reader callbacks before binding, so the bound notification
            // has a receiver.
            _btReader.register(SCardFsmPcscBai.this, activity);
            LogFacade.logInfo(TAG, "SCardFsmPcscBai.start: BtReader.bindBtReader result: " +  _btReader.bindBtReader());
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the monitor before the base machine, so the monitor stops pushing events through
     * processEvent before the machine stops.
     */
    @Override
    public void stop()
    {
        _readerMonitorThread.stopMonitor();
        _earlyCmdReaderStatesUpdateEventReady.close();
        super.stop();
    }

    /**
     * This and the following Bluetooth and PC/SC callbacks ignore their arguments, wrap the
     * notification as an event for processEvent, and drop any exception it throws.
     */
    @Override
    public void onBluetoothReaderDisconnected(String s)
    {
        try {
            processEvent(new SCardFsmPcscBai.BtReaderDisconnectedEvent());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBluetoothReaderFailedToConnectTo(String s, int i)
    {
        try {
            processEvent(new SCardFsmPcscBai.BtReaderFailedToConnectEvent());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBluetoothReaderConnected(String s)
    {
        try {
            processEvent(new SCardFsmPcscBai.BtReaderConnectedEvent());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBluetoothReaderConnectionProgressTo(String s, int i)
    {
        try {
            processEvent(new SCardFsmPcscBai.BtReaderConnectionProgressEvent());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBtStatusUnbound() {
        try {
            processEvent(new SCardFsmPcscBai.BtStatusUnboundEvent());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBtStatusBound(BtReader btReader) {
        try {
            processEvent(new SCardFsmPcscBai.BtStatusBoundEvent());
        } catch (Exception ignored) {
        }
    }

    /**
     * The bound event is submitted before the monitor starts, so the monitor's reader-state
     * updates follow it.
     */
    @Override
    public void onPcscBound(JniPcscLite jniPcscLite) {
        try {
            processEvent(new SCardFsmPcscBai.PcscBoundEvent());
            _readerMonitorThread.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Raises no event, and only PCSC_BOUND leaves PcscUninitialized, so a refusal leaves the
     * machine waiting there.
     */
    @Override
    public void onPcscRefused(JniPcscLite jniPcscLite, String s, int i) {

    }

    /**
     * No state registers the unbound event, so it leaves the state unchanged. The monitor is then
     * stopped and the condition closed so a later commit waits again.
     */
    @Override
    public void onPcscUnbound() {
        try {
            processEvent(new SCardFsmPcscBai.PcscUnboundEvent());
            _readerMonitorThread.stopMonitor();
            _earlyCmdReaderStatesUpdateEventReady.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Each call creates a new PcscLite and replaces the previous reference. Its result arrives
     * through onPcscBound, onPcscRefused or onPcscUnbound.
     */
    private void bindPcscService() {

        _pcsc = new PcscLite(getContext(), true);
        _pcsc.register(SCardFsmPcscBai.this,  (Activity)getContext());
        _pcsc.bindPcscService();
    }

    /**
     * Finds the Bluetooth address that connectBtReader passes to the reader.
     */
    class GalriNexBtReader
    {
        /**
         * Scans the bonded devices in the order the adapter returns them and returns an empty
         * string when none matches. That empty string is still passed to connect.
         */
        String findBaiReaderAddress() {
            String baiReaderAddress = "";
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                String name = device.getName();
                // Only the first paired device whose name is "bai2ndGen" or starts with "galriNex
                // Reader" is chosen.
                if (name != null && (name.equals("bai2ndGen") || name.startsWith("galriNex Reader"))) {
                    String address = device.getAddress();
                    baiReaderAddress = address;
                    break;
                }
            }
            return baiReaderAddress;
        }
    }

    /**
     * Looks up the address on the calling thread, then connects on a new thread so the transition
     * returns without waiting. Exceptions from connect are dropped; success or failure is reported
     * only through the reader callbacks.
     */
    private void connectBtReader() {
        String baiReaderAddress = new GalriNexBtReader().findBaiReaderAddress();
        new Thread(() -> {
            try {
                _btReader.connect(baiReaderAddress);
            } catch (Exception ignored) {
            }

        }).start();
    }
}
