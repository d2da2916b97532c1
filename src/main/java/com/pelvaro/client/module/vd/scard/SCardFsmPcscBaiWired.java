/*
 * Bridges a host smart card redirection channel to a local PC/SC service. Host commands arrive as
 * FSM events and move through four states. In the Active state each request is forwarded to
 * PcscLite and answered with a reply written to the driver's virtual stream. start() binds the
 * service, and the bound callback moves the machine out of its first state and replays any bind
 * request that came early. A ReaderMonitorThread, started when a reader attaches, polls readers on
 * its own context and feeds card-present updates back through processEvent. Extended transmit and
 * control requests are held in fields until their auxiliary chunks complete them.
 */
package com.pelvaro.client.module.vd.scard;

import app.analytics.AnalyticsTracker;

import android.content.Context;
import android.os.ConditionVariable;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsc.type.VendorDescription;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscLite;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;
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
import com.pelvaro.hdx.client.ActivityHolder;
import com.pelvaro.util.LogFacade;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class SCardFsmPcscBaiWired extends FsmActiveFsm implements PcscStatusCallback, PcscReaderCallback
{
    /**
     * Log tag used by every log line here, including those written from the monitor thread.
     */
    private final String TAG = "SCardFsmPcscBaiWired";
    /**
     * Null until bindPcscService runs. Every Active transition and the monitor thread call through
     * it, so they rely on the binding done in start().
     */
    protected PcscLite _pcsc = null;
    private SCardVirtualDriver _virtualDriver;
    /**
     * Static 2 KiB buffer shared by all instances and by the transmit, control and get-attribute
     * handlers. Each handler wraps it in a fresh BYTE_ARRAY per call.
     */
    private static byte[] _recvBuffer = new byte[2 * 1024];
    /**
     * Created unstarted at construction, so stopMonitor and setTimeout work before any reader
     * attaches. readerAttached replaces it with a new thread object each time.
     */
    private ReaderMonitorThread _readerMonitorThread = new ReaderMonitorThread();
    /**
     * Holds a bind request (event id 0) that arrived before the service was bound.
     * PcscUninitialized_OnPcscBound replays it from another thread, which is why it is volatile.
     */
    protected volatile FsmEvent _earlyCmdBindRequestEvent = null;
    /**
     * Reader states update received before the bind commit. Uncommitted_OnCmdBindCommit reads it
     * to send an initial readers status to the host.
     */
    private volatile FsmEvent _earlyCmdReaderStatesUpdateEvent = null;
    /**
     * Opened when an early reader states update is stored. The bind commit waits on it, and stop()
     * and onPcscUnbound close it again.
     */
    protected ConditionVariable _earlyCmdReaderStatesUpdateEventReady = new ConditionVariable();
    /**
     * Set when a transmit request arrives with flag bit 2. Auxiliary chunks (event 241) append to
     * it until a chunk without that bit dispatches it and clears this field.
     */
    private SCardCmdTransmitRequest _pendingExtendedCmdTransmitRequest = null;
    /**
     * Control counterpart of the pending transmit request, filled by event 29 with flag bit 2 and
     * completed by event 242 chunks.
     */
    private SCardCmdControlRequest _pendingExtendedCmdControlRequest = null;

    /**
     * These indices must match the order in which initializeStates adds the states; every
     * transition returns one of them as the next state.
     */
    public static final int STATE_INDEX_PCSC_UNINITIALIZED = 0;
    public static final int STATE_INDEX_VC_UNINITIALIZED = 1;
    public static final int STATE_INDEX_UNCOMMITTED = 2;
    public static final int STATE_INDEX_ACTIVE = 3;

    /**
     * Internal events raised by the service callbacks, negative unlike the command ids registered
     * in initializeStates. No state adds a transition for EVENT_ID_PCSC_UNBOUND, so it reaches
     * DefaultTransition and leaves the state unchanged.
     */
    public static final int EVENT_ID_PCSC_BOUND = -268435447;
    public static final int EVENT_ID_PCSC_UNBOUND = -268435446;

    /**
     * The driver supplies the Context and the VirtualStream that every reply is sent on; the name
     * goes to the base state machine.
     */
    public SCardFsmPcscBaiWired(SCardVirtualDriver virtualDriver)
    {
        super("SCardFsmPcscBaiWired");
        _virtualDriver = virtualDriver;
    }

    /**
     * Both callbacks are registered before bindPcscService is called, so the later onPcscBound and
     * readerAttached notifications reach this object.
     */
    protected void bindPcscService() {
        LogFacade.logVerbose(TAG,"bindPcscService(): Called");
        _pcsc = new PcscLite(ActivityHolder.getInstance().getActivity(), true);
        _pcsc.register((PcscReaderCallback)this, ActivityHolder.getInstance().getActivity());
        _pcsc.register((PcscStatusCallback)this, ActivityHolder.getInstance().getActivity());
        _pcsc.bindPcscService();
    }

    /**
     * Undoes bindPcscService. The null guard covers a stop() that runs when binding never happened
     * or threw inside start().
     */
    private void unBindPcscService() {
        LogFacade.logVerbose(TAG, "unBindPcscService pcsc service called");

        if (_pcsc != null) {
            _pcsc.unbindPcscService();
            _pcsc.unregister((PcscReaderCallback) this);
            _pcsc.unregister((PcscStatusCallback) this);
            LogFacade.logVerbose(TAG, "_pcsc service is unbound now and callback also unregistered");
        } else {
            LogFacade.logVerbose(TAG, "_pcsc PcscLite object was null so could not unbind service");
        }
    }


    /**
     * Delegates to the virtual driver; not used elsewhere in this class.
     */
    protected Context getContext()
    {
        return _virtualDriver.getContext();
    }

    /**
     * Every reply in the transitions below is written to this stream.
     */
    protected VirtualStream getVirtualStream()
    {
        return _virtualDriver.getVirtualStream();
    }

    /**
     * Builds four states whose transition tables map event ids to handlers; the index a handler
     * returns becomes the next state. Unregistered ids fall to DefaultTransition in every state,
     * so they are ignored without a reply.
     */
    @Override
    protected void initializeStates()
    {
        {   // Index = 0
            FsmState smState = new FsmState(this, STATE_INDEX_PCSC_UNINITIALIZED, "PcscUninitialized");
            smState.addTransition(EVENT_ID_PCSC_BOUND, new PcscUninitialized_OnPcscBound());
            // A bind request arriving before the service is bound is only stored, not answered,
            // and the state does not change.
            smState.addTransition(0, new PcscUninitialized_OnCmdBindRequest());
            smState.setDefaultTransition(new DefaultTransition());
            addState(smState);
        }

        {   // Index = 1
            FsmState smState = new FsmState(this, STATE_INDEX_VC_UNINITIALIZED, "VcUninitialized");
            smState.addTransition(0, new VcUninitialized_OnCmdBindRequest());
            // Reader updates seen before the bind are cached so the commit can relay them.
            smState.addTransition(512, new VcUninitialized_OnCmdReaderStatesUpdate());
            smState.setDefaultTransition(new DefaultTransition());
            addState(smState);
        }

        {   // Index = 2
            FsmState smState = new FsmState(this, STATE_INDEX_UNCOMMITTED, "Uncommitted");
            // Only the bind commit (id 1) leaves Uncommitted; other commands, apart from the
            // cached reader update, are ignored here.
            smState.addTransition(1, new Uncommitted_OnCmdBindCommit());
            smState.addTransition(512, new Uncommitted_OnCmdReaderStatesUpdate());
            smState.setDefaultTransition(new DefaultTransition());
            addState(smState);
        }

        {   // Index = 3
            FsmState smState = new FsmState(this, STATE_INDEX_ACTIVE, "Active");
            // A repeated bind while Active is answered with the same capability response. That
            // handler returns STATE_INDEX_UNCOMMITTED, so requests are served again only after a
            // new commit.
            smState.addTransition(0, new VcUninitialized_OnCmdBindRequest()); //reuse bind response
            smState.addTransition(3, new Active_OnCmdResourceManagerQueryRunning());
            smState.addTransition(4, new Active_OnCmdResourceManagerQueryRunningCancel());
            smState.addTransition(5, new Active_OnCmdEstablishContextRequest());
            smState.addTransition(6, new Active_OnCmdReleaseContextRequest());
            smState.addTransition(32, new Active_OnCmdIsValidContextRequest());
            smState.addTransition(19, new Active_OnCmdListReadersRequest());
            smState.addTransition(21, new Active_OnCmdConnectRequest());
            smState.addTransition(23, new Active_OnCmdDisconnectRequest());
            smState.addTransition(22, new Active_OnCmdReconnectRequest());
            smState.addTransition(24, new Active_OnCmdStatusRequest());
            smState.addTransition(25, new Active_OnCmdBeginTransactionRequest());
            smState.addTransition(26, new Active_OnCmdEndTransactionRequest());
            smState.addTransition(28, new Active_OnCmdTransmitRequest());
            // Ids 241 and 242 carry the auxiliary chunks that complete extended transmit and
            // control requests.
            smState.addTransition(241, new Active_OnCmdInternalAuxiliaryTransmitRequest());
            smState.addTransition(29, new Active_OnCmdControlRequest());
            smState.addTransition(242, new Active_OnCmdInternalAuxiliaryControlRequest());
            smState.addTransition(30, new Active_OnCmdGetReaderCapabilitiesRequest());
            smState.addTransition(31, new Active_OnCmdSetReaderCapabilitiesRequest());
            smState.addTransition(18, new Active_OnCmdListReaderGroupsRequest());
            smState.addTransition(512, new Active_OnCmdReaderStatesUpdate());
            smState.setDefaultTransition(new DefaultTransition());
            addState(smState);
        }

        // The machine starts waiting for the PC/SC service binding.
        setStateIndex(STATE_INDEX_PCSC_UNINITIALIZED);
    }

    /**
     * Turns the service callback into an FSM event. Any exception is swallowed so the callback
     * always returns.
     */
    @Override
    public void onPcscBound(JniPcscLite pcscLite) {
        try
        {
            FsmEvent evt = new PcscBoundEvent();
            processEvent(evt);
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public void onPcscRefused(JniPcscLite pcscLite, String msg, int requestCode) {
        LogFacade.logVerbose(TAG,"onPcscRefused called");
    }

    /**
     * Processes the unbound event, then stops the monitor, which blocks until its thread ends. It
     * then closes the condition so a later commit waits for a fresh update.
     */
    @Override
    public void onPcscUnbound() {
        try {
            FsmEvent evt = new PcscUnboundEvent();
            processEvent(evt);
            _readerMonitorThread.stopMonitor();
            _earlyCmdReaderStatesUpdateEventReady.close();
        } catch (Exception e) {
        }
    }

    /**
     * A Java Thread can be started only once, so a running monitor is stopped (cancelled and
     * joined) and a new one is created. The vendor's manufacturer string is stored in SCardTapInfo
     * first.
     */
    @Override
    public void readerAttached(InterfaceDescription id, VendorDescription vd) {
        if(_readerMonitorThread!=null && _readerMonitorThread.isAlive()){
            LogFacade.logVerbose(TAG,"readerAttached: reader monitor thread is already running " +
                    "so stopping old thread and starting new one");
            _readerMonitorThread.stopMonitor();
        }
        LogFacade.logVerbose(TAG,"readerAttached: starting new reader monitor thread");
        SCardTapInfo.getInstance().setCardName(vd.manufacturer);
        _readerMonitorThread = new ReaderMonitorThread();
        _readerMonitorThread.start();
    }

    /**
     * Only stops the monitor; the finished thread object stays, so later stopMonitor calls join a
     * dead thread and return at once.
     */
    @Override
    public void readerDetached(InterfaceDescription id) {
        LogFacade.logVerbose(TAG,"readerDetached: Called");
        _readerMonitorThread.stopMonitor();
    }

    @Override
    public void remoteServiceDoesNotSupportThisInterface() {
        LogFacade.logVerbose(TAG,"remoteServiceDoesNotSupportThisInterface: Called");
    }

    /**
     * Carries only its id; the bound transition needs no payload.
     */
    protected class PcscBoundEvent implements FsmEvent
    {
        @Override
        public int getId() {
            return EVENT_ID_PCSC_BOUND;
        }
    }

    protected class PcscUnboundEvent implements FsmEvent
    {
        @Override
        public int getId() {
            return EVENT_ID_PCSC_UNBOUND;
        }
    }


    /**
     * Collects auxiliary transmit chunks into the pending extended transmit request and sends it
     * once the last chunk arrives. A chunk that comes with no pending request is dropped. It
     * always stays Active.
     */
    protected class Active_OnCmdInternalAuxiliaryTransmitRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception {
            SCardCmdAuxiliaryTransmitRequest cmdObj = (SCardCmdAuxiliaryTransmitRequest)FsmEventToSCardCmd.getCmd(evt);

            // Flag bit 2 set means more chunks follow, so this one is only appended.
            if ((cmdObj.getHeader().getFlagsBitMask() & 2) != 0x00) {
                if (_pendingExtendedCmdTransmitRequest != null) {
                    _pendingExtendedCmdTransmitRequest.appendAuxiliaryCmdRawData(cmdObj.getRawData());
                }
            } else {
                if (_pendingExtendedCmdTransmitRequest != null) {

                    // Append Auxiliary command raw data with transmit command raw data.
                    _pendingExtendedCmdTransmitRequest.appendAuxiliaryCmdRawData(cmdObj.getRawData());

                    // Send extended command
                    // Updates flag to false so re-processing Active_OnCmdTransmitRequest should receive this command
                    final Active_OnCmdTransmitRequest transition = new Active_OnCmdTransmitRequest();
                    // Clears bit 2 so the transmit handler takes its send path instead of storing
                    // the request again. For example, flags 0x03 become 0x01.
                    byte flagBitMask = _pendingExtendedCmdTransmitRequest.getHeader().getFlagsBitMask();
                    flagBitMask &= ~2;
                    _pendingExtendedCmdTransmitRequest.getHeader().forceOverrideFlagsBitMask(flagBitMask);

                    // Calls the transition directly on this thread rather than through
                    // processEvent, so the transmit and its reply happen inside this transition.
                    transition.execute(new SCardFsmEvent(_pendingExtendedCmdTransmitRequest));

                    // Need to resetting
                    _pendingExtendedCmdTransmitRequest = null;
                }
            }

            return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Same chunking scheme as the transmit version, for control requests. Chunks with bit 2 are
     * appended, and the final chunk triggers dispatch through Active_OnCmdControlRequest with the
     * bit cleared.
     */
    protected class Active_OnCmdInternalAuxiliaryControlRequest implements FsmTransition {
        @Override
        public int execute(FsmEvent evt) throws Exception {
            SCardCmdAuxiliaryControlRequest cmdObj = (SCardCmdAuxiliaryControlRequest) FsmEventToSCardCmd.getCmd(evt);

            // Bit 2 set means more control chunks follow.
            if ((cmdObj.getHeader().getFlagsBitMask() & 2) != 0) {

                if (_pendingExtendedCmdControlRequest != null) {
                    // Append Auxiliary command raw data with Control command raw data.
                    _pendingExtendedCmdControlRequest.appendAuxiliaryCmdRawData(cmdObj.getRawData());
                }
            }else {
                if (_pendingExtendedCmdControlRequest != null) {
                    // Append Auxiliary command raw data with Control command raw data.
                    _pendingExtendedCmdControlRequest.appendAuxiliaryCmdRawData(cmdObj.getRawData());

                    // Send extended command
                    // Updates flag to false so re-processing Active_OnCmdControlRequest should receive this command
                    final Active_OnCmdControlRequest transition = new Active_OnCmdControlRequest();
                    // For example, flags 0x02 become 0x00, so Active_OnCmdControlRequest performs
                    // SCardControl instead of storing the request.
                    byte flagBitMask = _pendingExtendedCmdControlRequest.getHeader().getFlagsBitMask();
                    flagBitMask &= ~2;
                    _pendingExtendedCmdControlRequest.getHeader().forceOverrideFlagsBitMask(flagBitMask);

                    transition.execute(new SCardFsmEvent(_pendingExtendedCmdControlRequest));

                    // Need to resetting
                    _pendingExtendedCmdControlRequest = null;
                }
            }

            return SCardFsmPcscBaiWired.STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Installed in every state for ids without a transition; returning the current index makes
     * such events no-ops.
     */
    protected class DefaultTransition implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws IOException {
            return getCurrentStateIndex();
        }
    }

    /**
     * Keeps only the latest early bind request. No response is sent until the service is bound.
     */
    protected class PcscUninitialized_OnCmdBindRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws IOException
        {
            _earlyCmdBindRequestEvent = evt;
            return STATE_INDEX_PCSC_UNINITIALIZED;
        }
    }

    /**
     * Always moves to VcUninitialized, and replays a stored bind request if there is one.
     */
    protected class PcscUninitialized_OnPcscBound implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws IOException {
            if (_earlyCmdBindRequestEvent != null) {
                // Replay the bind request that arrived before the service was bound
                final Thread pcscUninitialized_onCmdBindRequest = new Thread( new Runnable() {
                    @Override
                    public void run() {
                        try{
                            processEvent(_earlyCmdBindRequestEvent);
                            _earlyCmdBindRequestEvent = null;
                        } catch(Exception e){

                        }
                    }
                });

                pcscUninitialized_onCmdBindRequest.start();
            }

            return STATE_INDEX_VC_UNINITIALIZED;
        }
    }

    /**
     * Answers a bind with capabilities: one supported reader, string encoding mask 2 and extended
     * command mask 3. The extended command mask matches the chunked transmit and control paths.
     * The machine then waits for the commit.
     */
    protected class VcUninitialized_OnCmdBindRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws IOException
        {
            SCardCmdBindResponse smCmdBindResponse = new SCardCmdBindResponse();

            SCardCapNativeOsSCardSupport nativeOsSCardSupport = new SCardCapNativeOsSCardSupport();
            short supportedReadersCount = 1;
            nativeOsSCardSupport.setSupportedReadersCount(supportedReadersCount);

            SCardCapStringEncoding stringEncoding = new SCardCapStringEncoding();
            byte encodingBitMask = 2;
            stringEncoding.setEncodingTypeBitMask(encodingBitMask);

            SCardCapExtendedCommandSupport extendedCommandSupport = new SCardCapExtendedCommandSupport();
            int commandBitMask = 3;
            extendedCommandSupport.setCommandBitMask(commandBitMask);

            smCmdBindResponse.setCapNativeOsSCardSupport(nativeOsSCardSupport);
            smCmdBindResponse.setCapStringEncoding(stringEncoding);
            smCmdBindResponse.setCapExtendedCommandSupport(extendedCommandSupport);

            smCmdBindResponse.send(getVirtualStream());
            return STATE_INDEX_UNCOMMITTED;
        }
    }

    /**
     * Overwrites any earlier cached update, so only the latest is relayed, and opens the condition
     * the commit waits on.
     */
    protected class VcUninitialized_OnCmdReaderStatesUpdate implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws IOException
        {
            _earlyCmdReaderStatesUpdateEvent = evt;
            _earlyCmdReaderStatesUpdateEventReady.open();
            return STATE_INDEX_VC_UNINITIALIZED;
        }
    }

    /**
     * Waits for an early reader update, relays it as a readers status, records an analytics event
     * and enters Active.
     */
    protected class Uncommitted_OnCmdBindCommit implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws IOException
        {
            // Returns at once if the condition is already open; otherwise it waits up to 10000 ms.
            // If no update arrives in that time, the commit still proceeds without sending a
            // status.
            _earlyCmdReaderStatesUpdateEventReady.block(10000);   // Wait up to 10 seconds

            if (_earlyCmdReaderStatesUpdateEvent != null) {
                SCardCmdReaderStatesUpdate earlyCmdReaderStatesUpdate = (SCardCmdReaderStatesUpdate)FsmEventToSCardCmd.getCmd(_earlyCmdReaderStatesUpdateEvent);
                SCardCmdReadersStatus smCmdReadersStatus = new SCardCmdReadersStatus(earlyCmdReaderStatesUpdate.getReaderStates());
                smCmdReadersStatus.send(getVirtualStream());
            }
            AnalyticsTracker.getInstance().trackEvent("Auth_Type", "SCARD", "Smartcard_Redirection");

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Unlike VcUninitialized, only the first update is kept here; later ones are ignored until the
     * commit.
     */
    protected class Uncommitted_OnCmdReaderStatesUpdate implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws IOException
        {
            if (_earlyCmdReaderStatesUpdateEvent == null) {
                _earlyCmdReaderStatesUpdateEvent = evt;
                _earlyCmdReaderStatesUpdateEventReady.open();
            }

            return STATE_INDEX_UNCOMMITTED;
        }
    }

    /**
     * Always reports the resource manager as running, without asking PC/SC.
     */
    protected class Active_OnCmdResourceManagerQueryRunning implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception
        {
            SCardCmdResourceManagerRunning reply = new SCardCmdResourceManagerRunning();
            reply.send(getVirtualStream());
            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Nothing is pending to cancel, so no reply is sent.
     */
    protected class Active_OnCmdResourceManagerQueryRunningCancel implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception
        {
            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Opens a PC/SC context for the host and returns both the result and the handle. The handle is
     * taken from phContext even when the call fails.
     */
    protected class Active_OnCmdEstablishContextRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception
        {
            final int SCARD_SCOPE_SYSTEM = 0x00000002;   // Scope is system in wide

            LPDWORD phContext = new LPDWORD();
            int result = _pcsc.SCardEstablishContext(SCARD_SCOPE_SYSTEM, phContext);

            SCardCmdEstablishContextReply reply = new SCardCmdEstablishContextReply(result, phContext.dwValue);
            reply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Releases the host's context handle and forwards the native result code.
     */
    protected class Active_OnCmdReleaseContextRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception
        {
            SCardCmdReleaseContextRequest request = (SCardCmdReleaseContextRequest)FsmEventToSCardCmd.getCmd(evt);

            int result = _pcsc.SCardReleaseContext(request.getRMContextHandle());

            SCardCmdReleaseContextReply reply = new SCardCmdReleaseContextReply(result);
            reply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Forwards the validity check and returns the native result unchanged.
     */
    protected class Active_OnCmdIsValidContextRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception
        {
            SCardCmdIsValidContextRequest request = (SCardCmdIsValidContextRequest)FsmEventToSCardCmd.getCmd(evt);

            int result = _pcsc.SCardIsValidContext(request.getRMContextHandle());

            SCardCmdIsValidContextReply reply = new SCardCmdIsValidContextReply(result);
            reply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Lists the local readers and reports to the host at most one reader name: the first reader
     * from index 1 onward whose event state has bit 0x20. If none matches, or the listing fails,
     * an empty name array is sent with the result code.
     */
    protected class Active_OnCmdListReadersRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception
        {
            SCardCmdListReadersRequest request = (SCardCmdListReadersRequest)FsmEventToSCardCmd.getCmd(evt);
            BYTE_ARRAY mszReaders = new BYTE_ARRAY();
            SCARD_READERSTATE[] readerStates = null;
            int result = _pcsc.SCardListReaders(request.getRMContextHandle(), mszReaders, null);
          String[] mszReadersArr = new String[0];
            boolean lowLevelResponsePending = false;
            SCardCmdListReadersReply reply = null;

            // The multi-string is split at each zero byte before the last one. For bytes
            // "A\0B\0\0" (length 5), the zeros at 1 and 3 give two names, "A" and "B".
            if (result == 0) { // Success
                ArrayList<Integer> nullChars = new ArrayList<Integer>();
                for(int i=0;i<mszReaders.bytes.length-1;i++){
                    if(mszReaders.bytes[i]==0){
                        nullChars.add(i);
                    }
                }
                int readerCount = nullChars.size();
                readerStates = new SCARD_READERSTATE[readerCount];
                int start = 0;
                for(int i=0;i<readerCount;i++){
                   readerStates[i]= new SCARD_READERSTATE();
                   readerStates[i].dwCurrentState = 0;
                   int end = nullChars.get(i);
                   int length = end-start;
                   readerStates[i].szReader = new String(mszReaders.bytes, start,length);
                   start = end+1;
                }
                // A -1 timeout call fills the current event states. Copying reader 1's event state
                // into its current state makes the next call wait for a change on it, for up to
                // 5000 ms.
                _pcsc.SCardGetStatusChange(request.getRMContextHandle(),-1,readerStates);
                readerStates[1].dwCurrentState = readerStates[1].dwEventState;
                result = _pcsc.SCardGetStatusChange(request.getRMContextHandle(),
                        5000,readerStates);
                // Starts at index 1, so reader 0 is never reported; the result of the second
                // status call goes into the reply.
                for(int i=1;i<readerCount;i++){
                    if((readerStates[i].dwEventState&0x20)!=0){
                        mszReadersArr = new String[]{new String(readerStates[i].szReader)};
                        break;
                    }
                }
                lowLevelResponsePending = false;
                reply = new SCardCmdListReadersReply(result, mszReadersArr, lowLevelResponsePending);
            }
            else {
                reply = new SCardCmdListReadersReply(result, mszReadersArr, lowLevelResponsePending);
            }

            reply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Forwards the connect and returns the card handle and active protocol from the native output
     * parameters.
     */
    protected class Active_OnCmdConnectRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception
        {
            SCardCmdConnectRequest request = (SCardCmdConnectRequest)FsmEventToSCardCmd.getCmd(evt);

            LPDWORD phCard = new LPDWORD();
            LPDWORD pdwActiveProtocol = new LPDWORD();
            int result = _pcsc.SCardConnect(request.getRMContextHandle(), request.getReaderName(), request.getShareModeFlag(), request.getPreferredProtocolsBitMask(), phCard, pdwActiveProtocol);

            SCardCmdConnectReply reply = new SCardCmdConnectReply(result, phCard.dwValue, pdwActiveProtocol.dwValue);
            reply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Forwards the disconnect with the host's disposition flag.
     */
    protected class Active_OnCmdDisconnectRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception
        {
            SCardCmdDisconnectRequest request = (SCardCmdDisconnectRequest)FsmEventToSCardCmd.getCmd(evt);
            int result = _pcsc.SCardDisconnect(request.getSCContextHandle(), request.getDispositionFlag());

            SCardCmdDisconnectReply reply = new SCardCmdDisconnectReply(result);
            reply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Returns the new active protocol with the native result.
     */
    protected class Active_OnCmdReconnectRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception
        {
            SCardCmdReconnectRequest request = (SCardCmdReconnectRequest)FsmEventToSCardCmd.getCmd(evt);

            LPDWORD pdwActiveProtocol = new LPDWORD();
            int result = _pcsc.SCardReconnect(request.getSCContextHandle(), request.getShareModeFlag(), request.getProtocolsBitMask(), request.getInitializationFlag(), pdwActiveProtocol);

            SCardCmdReconnectReply reply = new SCardCmdReconnectReply(result, pdwActiveProtocol.dwValue);
            reply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Queries the card status and reports the single reader name, the mapped card state, the
     * protocol and the ATR.
     */
    protected class Active_OnCmdStatusRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception
        {
            SCardCmdStatusRequest request = (SCardCmdStatusRequest)FsmEventToSCardCmd.getCmd(evt);

            BYTE_ARRAY mszReaderNames = new BYTE_ARRAY();
            LPDWORD pcchReaderLen = new LPDWORD();
            LPDWORD pdwState = new LPDWORD();
            LPDWORD pdwProtocol = new LPDWORD();
            BYTE_ARRAY pbAtr = new BYTE_ARRAY();
            LPDWORD pcbAtrLen = new LPDWORD();
            int result = _pcsc.SCardStatus(request.getSCContextHandle(), mszReaderNames, pcchReaderLen,
                    pdwState, pdwProtocol, pbAtr, pcbAtrLen);

            String[] readerNames = new String[0];
            if (result == 0) {
                // Drops the final byte of the reader name buffer. On failure an empty name array
                // is sent instead.
                readerNames = new String[]{new String(mszReaderNames.bytes, 0, mszReaderNames.bytes.length - 1)};
            }

            // Map the native state bits to the card state reported to the host
            int cardState = 0;
            // Bits are tested from highest to lowest, so the first match wins. For 0x34, bit 0x20
            // gives 6; for 0x14, bit 0x10 gives 4; for 0, the state stays 0.
            if ((pdwState.dwValue & 0x40) != 0 || (pdwState.dwValue & 0x20) != 0) {
                cardState = 6;
            }

            else if ((pdwState.dwValue & 0x10) != 0) {
                cardState = 4;
            }

            else if ((pdwState.dwValue & 8) != 0) {
                cardState = 3;
            }

            else if ((pdwState.dwValue & 4) != 0) {
                cardState = 2;
            }

            else if ((pdwState.dwValue & 2) != 0) {
                cardState = 1;
            }

            SCardCmdStatusReply reply = new SCardCmdStatusReply(result, cardState, pdwProtocol.dwValue, readerNames, pbAtr.bytes, false);
            reply.send(getVirtualStream());
            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Forwards the transaction start on the card handle.
     */
    protected class Active_OnCmdBeginTransactionRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception
        {
            SCardCmdBeginTransactionRequest request = (SCardCmdBeginTransactionRequest)FsmEventToSCardCmd.getCmd(evt);

            int result = _pcsc.SCardBeginTransaction(request.getSCContextHandle());

            SCardCmdBeginTransactionReply reply = new SCardCmdBeginTransactionReply(result);
            reply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Forwards the transaction end with the host's disposition flag.
     */
    protected class Active_OnCmdEndTransactionRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception
        {
            SCardCmdEndTransactionRequest request = (SCardCmdEndTransactionRequest)FsmEventToSCardCmd.getCmd(evt);

            int result = _pcsc.SCardEndTransaction(request.getSCContextHandle(), request.getDispositionFlag());

            SCardCmdEndTransactionReply reply = new SCardCmdEndTransactionReply(result);
            reply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Sends an APDU through SCardTransmit and replies with the response bytes. The reply echoes
     * the request's send PCI.
     */
    protected class Active_OnCmdTransmitRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception
        {
            SCardCmdTransmitRequest request = (SCardCmdTransmitRequest)FsmEventToSCardCmd.getCmd(evt);
            // Flag bit 2 marks the first part of an extended request. It is stored without a
            // reply, and the reply comes when the final auxiliary chunk re-runs this handler with
            // the bit cleared.
            if ((request.getHeader().getFlagsBitMask() & 2) != 0)
            {
                _pendingExtendedCmdTransmitRequest = request;
            }
            else
            {
                byte[] sendBuffer = request.getSendBuffer();
                BYTE_ARRAY recvBuffer = new BYTE_ARRAY(_recvBuffer);

                int result = _pcsc.SCardTransmit(request.getSCContextHandle(), sendBuffer, recvBuffer);

                SCardCmdTransmitReply reply = new SCardCmdTransmitReply(result, request.getIoSendPci(), recvBuffer.bytes);
                reply.send(getVirtualStream());
            }

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Sends a control code with the request's input through SCardControl and replies with the
     * output bytes.
     */
    protected class Active_OnCmdControlRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception
        {
            SCardCmdControlRequest request = (SCardCmdControlRequest)FsmEventToSCardCmd.getCmd(evt);
            // An extended control request is parked until its auxiliary chunks complete it;
            // nothing is sent yet.
            if ((request.getHeader().getFlagsBitMask() & 2) != 0)
            {
                _pendingExtendedCmdControlRequest = request;
            }
            else
            {
                BYTE_ARRAY inBuffer = new BYTE_ARRAY(request.getInBuffer());
                BYTE_ARRAY recvBuffer = new BYTE_ARRAY(_recvBuffer);

               int result = _pcsc.SCardControl(request.getSCContextHandle(), request.getControlCode(), inBuffer, recvBuffer);

                SCardCmdControlReply reply = new SCardCmdControlReply(result, recvBuffer.bytes);
                reply.send(getVirtualStream());
            }

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Reads a reader attribute into the shared receive buffer and returns its bytes.
     */
    protected class Active_OnCmdGetReaderCapabilitiesRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception
        {
            SCardCmdGetReaderCapabilitiesRequest request = (SCardCmdGetReaderCapabilitiesRequest)FsmEventToSCardCmd.getCmd(evt);

            BYTE_ARRAY pbAttr = new BYTE_ARRAY(_recvBuffer);
            int result = _pcsc.SCardGetAttrib(request.getSCContextHandle(), request.getAttributeId(), pbAttr);

            // Translate this native error code into the one reported to the host
            if (result == -2146435041)
            {
                result = -2146435038;
            }

            SCardCmdGetReaderCapabilitiesReply reply = new SCardCmdGetReaderCapabilitiesReply(result, pbAttr.bytes, false);
            reply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Forwards the attribute write and returns only the result code.
     */
    protected class Active_OnCmdSetReaderCapabilitiesRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception
        {
            SCardCmdSetReaderCapabilitiesRequest request = (SCardCmdSetReaderCapabilitiesRequest)FsmEventToSCardCmd.getCmd(evt);

            int result = _pcsc.SCardSetAttrib(request.getSCContextHandle(), request.getAttributeId(), request.getAttributeValue());

            SCardCmdSetReaderCapabilitiesReply reply = new SCardCmdSetReaderCapabilitiesReply(result);
            reply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Answers from constants without calling PC/SC: result 0 and two fixed group names.
     */
    protected class Active_OnCmdListReaderGroupsRequest implements FsmTransition
    {
        @Override
        public int execute(FsmEvent evt) throws Exception
        {
            String[] readerGroups = new String[]{"SCard$DefaultReaders", "SCard$AllReaders"};

            SCardCmdListReaderGroupsReply reply = new SCardCmdListReaderGroupsReply(0, readerGroups, false);
            reply.send(getVirtualStream());

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Relays a reader states update to the host as a readers status, then raises the monitor's
     * wait timeout. The update may come from the host or from the monitor thread's own
     * processEvent.
     */
    protected class Active_OnCmdReaderStatesUpdate implements FsmTransition{
        @Override
        public int execute(FsmEvent evt) throws Exception {
            SCardCmdReaderStatesUpdate cmdObj = (SCardCmdReaderStatesUpdate) FsmEventToSCardCmd.getCmd(evt);
            SCardCmdReadersStatus replay = new SCardCmdReadersStatus(cmdObj.getReaderStates());
            replay.send(getVirtualStream());

            ReaderMonitorThread thread = _readerMonitorThread;
            // 30000 is at the top of setTimeout's range, so it is kept unchanged. It applies to
            // whatever monitor thread object is current.
            thread.setTimeout(30000);

            return STATE_INDEX_ACTIVE;
        }
    }

    /**
     * Starts the base machine first so its states exist before the bound callback can fire. A
     * binding failure is only logged, so start itself does not throw.
     */
    @Override
    public void start()
    {
        super.start();
        try {
            bindPcscService();
        }catch (Exception e){
            LogFacade.logError(TAG,"Exception while binding to the service "+e);
        }
    }

    /**
     * Stops the monitor while _pcsc is still bound, because stopMonitor may call SCardCancel. It
     * then closes the condition, unbinds and stops the base machine.
     */
    @Override
    public void stop() {
        _readerMonitorThread.stopMonitor();
        _earlyCmdReaderStatesUpdateEventReady.close();
        unBindPcscService();
        super.stop();
    }

    /**
     * Watches the local readers on its own PC/SC context. When a card is seen, it pushes a reader
     * states update into the state machine.
     */
    protected class ReaderMonitorThread extends Thread{
        /**
         * Wait used by SCardGetStatusChange, kept within 5000 to 30000 by setTimeout. It is
         * volatile because the FSM thread changes it.
         */
        volatile int timeoutMs = 5000;
        /**
         * Checked by both run and the inner loop; set by stopMonitor and on cancellation.
         */
        volatile boolean stopRequested = false;
        /**
         * stopMonitor cancels only when this is true and the handle is nonzero.
         */
        volatile boolean contextEstablished = false;
        /**
         * Handle from SCardEstablishContext, reset to 0 after each release.
         */
        int contextHandle = 0;
        SCARD_READERSTATE[] readerStates = null;

        /**
         * Each pass lists readers, rebuilds their states and waits for a change. It reports the
         * first reader from index 1 with a card. SCardExceptions thrown here are handled by run.
         */
        void readerMonitorLoop2() throws  SCardException{
            int result ;
            while (!stopRequested ) {
                LogFacade.logInfo(TAG, "readerMonitorLoop() In while loop");
                {
                    BYTE_ARRAY mszReaders = new BYTE_ARRAY();
                    result = _pcsc.SCardListReaders(contextHandle, mszReaders, null);
                    LogFacade.logInfo(TAG, "readerMonitorLoop()  list readers result " + result);
                    if (result != 0) {
                        LogFacade.logInfo(TAG, "readerMonitorLoop() Scard result is not success");
                        // Per the log, this code means no readers are available, so the loop
                        // sleeps 5 s. Any other failure throws and makes run release the context.
                        if (result == -2146435026) {
                            LogFacade.logInfo(TAG, "readerMonitorLoop() SCARD_E_NO_READERS_AVAILABLE so sleeping before retrying");
                            try {
                                Thread.sleep(5000, 0);
                            } catch (java.lang.InterruptedException ie) {
                                LogFacade.logError(TAG, "readerMonitorLoop() ReaderMonitorThread.readerMonitorLoop  " + ie);
                            }
                        }else
                        {
                            LogFacade.logInfo(TAG, "readerMonitorLoop() exception while fetching list of readers");
                            throw new SCardException(result);
                        }
                    }

                    String cardName = null;

                    {
                        ArrayList<Integer> nullChars = new ArrayList<>();
                        LogFacade.logInfo(TAG, "readerMonitorLoop() assuming only one reader");
                        int start = 0;

                        cardName = new String(mszReaders.bytes, 0, mszReaders.bytes.length - 2);

                        for (int i = 0; i < mszReaders.bytes.length - 1; i++) {
                            if (mszReaders.bytes[i] == 0) {
                                nullChars.add(i);
                            }
                        }
                        int readerCount = nullChars.size();
                        LogFacade.logInfo(TAG, "readerMonitorLoop() Reader count:" + readerCount);
                        // Same zero-byte splitting as the list readers handler; the states array
                        // is rebuilt on every pass.
                        readerStates = new SCARD_READERSTATE[readerCount];
                        for (int i = 0; i < readerCount; i++) {
                            readerStates[i] = new SCARD_READERSTATE();
                            readerStates[i].dwCurrentState = 0;
                            int end = nullChars.get(i);
                            int length = end - start;
                            readerStates[i].szReader = new String(mszReaders.bytes, start, length);
                            start = end + 1;
                        }
                        // Primes the current states with a -1 timeout call, then copies reader 1's
                        // event state so the next wait reports only changes on it.
                        _pcsc.SCardGetStatusChange(contextHandle, -1, readerStates);
                        readerStates[1].dwCurrentState = readerStates[1].dwEventState;
                    }

                    // Blocks for up to timeoutMs, or until stopMonitor calls SCardCancel.
                    result = _pcsc.SCardGetStatusChange(contextHandle, timeoutMs, readerStates);
                    LogFacade.logInfo(TAG, "readerMonitorLoop() SCardGetStatusChange result" + result);

                    if (result != 0) {
                        LogFacade.logInfo(TAG, "readerMonitorLoop() SCardGetStatusChange result was not success");
                        // Per the log this is cancellation. The stop flag is set before throwing,
                        // so run releases the context, sleeps 5 s and then exits its loop.
                        if (result == -2146435070) {
                            LogFacade.logInfo(TAG, "readerMonitorLoop() SCardGetStatusChange result was cancelled");
                            stopRequested = true;
                            readerStates = null;
                            throw new SCardException(result);
                        } else if (result != -2146435062) {
                            LogFacade.logInfo(TAG, "readerMonitorLoop() SCardGetStatusChange result was unkown so throwing exception");
                            readerStates = null;
                            throw new SCardException(result);
                        } else {
                            LogFacade.logInfo(TAG, "readerMonitorLoop() SCardGetStatusChange result timeout");
                        }
                    }

                    for (int i = 1; i < readerStates.length; i++) {
                        LogFacade.logInfo(TAG, "readerMonitorLoop() checking card status in reader# " + i);
                        // Either bit 0x20 or 0x10 counts as a card present here; the list readers
                        // handler checks only 0x20. The update carries the current state, reader
                        // name and ATR.
                        if ((readerStates[i].dwEventState & 0x20) != 0 || (readerStates[i].dwEventState & 0x10) != 0) {
                            LogFacade.logInfo(TAG, "readerMonitorLoop() card is present in reader# " + i);
                            Vector<SCardReaderState> vRs = new Vector<SCardReaderState>();
                            vRs.add(new SCardReaderState(readerStates[i].dwCurrentState,
                                    readerStates[i].szReader, readerStates[i].rgbAtr));
                            SCardCmdReaderStatesUpdate cmd = new SCardCmdReaderStatesUpdate(vRs);
                            try {
                                SCardFsmEvent evt = new SCardFsmEvent(cmd);
                                processEvent(evt);  // send reader update evt
                                // Sleeps timeoutMs × 100 ms after reporting, for example 500000 ms
                                // at 5000 or 3000000 ms at 30000. Exceptions from processing or
                                // sleeping are logged and the loop continues.
                                Thread.sleep(timeoutMs * 100L);
                            } catch (Exception e) {
                                LogFacade.logError(TAG, "Exception processing smartcard event" + e);
                            }
                            break;
                        } else {
                            LogFacade.logInfo(TAG, "***************** readerMonitorLoop() card is not present in reader *****************" + readerStates.length);
                        }
                    }

                }
                LogFacade.logInfo(TAG, "readerMonitorLoop() Looping again");
            }
        }
        /**
         * Clamps into the range 5000 to 30000. For example, 2000 becomes 5000, 45000 becomes 30000
         * and 12000 stays 12000.
         */
        void setTimeout(int timeout) {
            if (timeout < 5000) {
                timeoutMs = 5000;
            } else if (timeout > 30000) {
                timeoutMs = 30000;
            } else {
                timeoutMs = timeout;
            }
        }

        /**
         * Cancels first so a blocking status wait returns, then sets the flag and joins until run
         * ends. It must not be called from the monitor thread itself, since a thread joining
         * itself waits forever. Join on a never-started thread returns at once.
         */
        void stopMonitor() {
            try {
                if (contextEstablished && contextHandle != 0 && _pcsc != null)
                    _pcsc.SCardCancel(contextHandle);
                stopRequested = true;
                join();
            } catch (java.lang.InterruptedException ie) {
            }
        }

        /**
         * Repeats establish, monitor and release until a stop is requested. After an
         * SCardException it releases any context and waits 5 s before retrying; any other
         * exception ends the thread.
         */
        @Override
        public void run(){
            LogFacade.logInfo(TAG,"Reader Monitor Thread: Run called");
            stopRequested = false;
            while (!stopRequested) {
                try {
                    int result;
                    {   // SCardEstablishContext
                        LPDWORD phContext = new LPDWORD();
                        // Uses scope 0 here, unlike the system scope that the host's establish
                        // context request uses.
                        result = _pcsc.SCardEstablishContext(0, phContext);
                        if (result != 0) {
                            LogFacade.logInfo(TAG,"Reader Monitor Thread:Establishing context failed******************");
                            throw new SCardException(result);
                        }
                        LogFacade.logInfo(TAG,"Reader Monitor Thread: Establishing context success");
                        contextHandle = phContext.dwValue;
                        contextEstablished = true;
                    }
                    readerMonitorLoop2();
                    // On loop exit release the context
                    _pcsc.SCardReleaseContext(contextHandle);
                    contextHandle = 0;

                } catch (SCardException e) {
                    LogFacade.logError(TAG,"Reader Monitor Thread: Exception while establishing context  "+ e);
                    if (contextEstablished){
                        contextEstablished = false;
                        LogFacade.logError(TAG,"Reader Monitor Thread: releasing context  "+ e);
                        _pcsc.SCardReleaseContext(contextHandle);
                        contextHandle = 0;
                    }
                    try {
                        LogFacade.logError(TAG,"Reader Monitor Thread: Sleep 5 seconds before retrying for establishing context (to avoid infinite loop)");
                        Thread.sleep(5000, 0);
                    } catch (java.lang.InterruptedException ie) {
                        LogFacade.logError(TAG,"Exception while waiting for retry  "+ e);
                    }
                } catch (Exception e) {
                    LogFacade.logError(TAG,"ReaderMonitorThread.run  "+ e);
                    stopRequested = true;
                }
            }
            LogFacade.logInfo(TAG,"Reader Monitor Thread: Stopping thread bcz _bStopRequested: true now and we should not monitor reader");
        }

    }
}
