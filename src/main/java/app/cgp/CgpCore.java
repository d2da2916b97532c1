/*
 * Runs the client side of a framed session protocol over a byte stream that the listener carries.
 * connect() sends a signature and a capability packet. receive() rebuilds incoming bytes into
 * length-prefixed packets, and dispatchCommand routes each one by its command byte. The bind
 * response binds the services and moves coreState from 1 (connecting) or 4 (resuming) to 2
 * (connected). Services open virtual channels through the ChannelOpener registered for them, and
 * outgoing traffic goes through sendPacket or sendRealtimeData. With reliability on, sent packets
 * are kept until the peer acknowledges them and are resent after suspend() and resume(), while a
 * finish request/response exchange ends the session in state 5.
 */
package app.cgp;

import android.content.Context;
import android.util.Base64;

import app.analytics.AnalyticsTracker;

import capabilities.CorrelationIdCapability;
import capabilities.LeaseTokenCapability;
import capabilities.ShieldCapability;

import net.alvotec.IntHashtable;
import net.alvotec.WireFormat;

import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.common.uihdx.util.DebugLog;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.gui.UiServiceConnector;
import com.pelvaro.hdx.client.shield.ShieldHelper;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.sdk.cgp.CGPBuffer;
import com.pelvaro.sdk.cgp.CGPCapability;
import com.pelvaro.sdk.cgp.capabilities.BindCapability;
import com.pelvaro.sdk.cgp.capabilities.KeepAliveCapability;
import com.pelvaro.sdk.cgp.capabilities.MultiStreamICACapablity;
import com.pelvaro.sdk.cgp.capabilities.ReliabilityCapability;
import com.pelvaro.sdk.cgp.capabilities.ReliabilityParameterCapability;
import com.pelvaro.sdk.cgp.capabilities.SecurityTicketCapability;
import com.pelvaro.util.LogFacade;

import finish.FinishRequestState;

import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.json.JSONException;

public final class CgpCore {
    /**
     * Command byte of the packet receive is rebuilding; it is -1 while the initial signature is
     * read.
     */
    private int packetCommand;
    private final CoreEventListener listener;
    private final ChannelCallback transport;

    /**
     * Session state: 0 before connect, 1 waiting for the first bind response, 2 connected, 3
     * suspended, 4 waiting for the bind response to a resume, 5 closed after the finish exchange.
     * Public methods check it first, and sendPacket and sendRealtimeData write to the listener
     * only in state 2.
     */
    int coreState = 0;
    /**
     * Set by close() when this side starts the finish exchange; it decides whether an incoming
     * finish request is an answer or a new request.
     */
    private boolean closeInitiated = false;
    /**
     * Set once the peer's finish request has been seen, so a later finish response can complete
     * the close.
     */
    private boolean finishReceived = false;
    /**
     * Set when the peer's finish response arrives; processFinishRequest closes the session only if
     * this is already true.
     */
    private boolean closeRequested = false;

    /**
     * Copy of the constructor's array; its order is the order of names in the bind capability and
     * of findService lookups.
     */
    private ServiceBase[] services;
    /**
     * Maps the service ids the peer assigned in its bind capability to services, so later
     * bind-response entries for those ids reach the right service.
     */
    private final IntHashtable serviceRegistry = new IntHashtable();
    /**
     * Open channels by channel id, looked up for every incoming open response, close and data
     * packet.
     */
    private final IntHashtable channelMap = new IntHashtable();
    private VirtualChannel realtimeChannel = null;
    private VirtualChannel openingChannel;
    private volatile int nextChannelId = 0;

    private boolean reliable   = false;
    /**
     * Reliable outgoing packets in send order, oldest first, each with its acknowledgement count
     * zeroed. acknowledgePackets drops from the front, and processBindResponse2 resends what is
     * left after a resume.
     */
    private LinkedList unackedPackets = new LinkedList();
    private int unackedBytes = 0;
    private int windowSize = 64 * 1024;
    /**
     * Reconnect ticket and version from the peer's reliability capability; resume puts them back
     * into its reliability capability.
     */
    private byte[] reconnectTicket = null;
    /**
     * The capabilities connect sent, kept only when reliable, as the template resume rebuilds
     * from.
     */
    private CGPCapability[] resumeCapabilities = null;
    private int reconnectId;
    /**
     * Counts reliable packets received from the peer: each reliability header with bit 0 set and
     * each realtime packet. Its excess over ackedCount is the acknowledgement still owed to the
     * peer.
     */
    private int sentCount = 0;
    /**
     * Value of sentCount last reported to the peer, either by consumeAckCount or by resume.
     */
    private int ackedCount = 0;
    /**
     * Message number of the oldest packet still in unackedPackets; it starts at 1 and grows by
     * each acknowledged count.
     */
    private int retainedFrom = 1;
    private int ticketType;
    private byte[] ticketData;
    private boolean hasTicket = false;
    /**
     * Set when the peer's reliability capability in the first bind has an empty reconnect ticket.
     * Any later command other than a finish request clears it, so it survives only if a finish
     * request comes next.
     */
    boolean reconnectNeeded = false;
    private boolean restart;

    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * -1 means neither connect nor resume has run, and receive refuses data.
     */
    private int parseState = -1;
    /**
     * Holds the body of the packet being rebuilt; its array is grown to fit and reused across
     * packets.
     */
    private final ByteReader parseBuffer = new ByteReader();
    /**
     * Bytes still expected for the current packet: first the signature length, then the decoded
     * length minus the command byte.
     */
    private int packetLength;
    /**
     * Services in the order the peer's bind capability names them; notifyClosed and
     * notifySuspended loop over it, so a bind capability must have been processed first.
     */
    private ServiceBase[] bindServices;

    /**
     * Clones the array so later changes to the caller's array don't alter the service list. Each
     * service gets a ChannelOpener bound to it, through which it later opens channels.
     */
    public CgpCore(CoreEventListener listener, ServiceBase[] services, ChannelCallback transport) {
        this.listener = listener;
        this.transport = transport;
        this.services = (ServiceBase[])services.clone();
        for (int i = 0; i < this.services.length; i++) {
            ServiceBase svc = this.services[i];
            svc.register(new ChannelOpener(svc));
        }
    }

    /**
     * Accepts only ticket type 0 and only in state 0, and clones the bytes.
     * buildRequestCapabilities sends them when the launch is not a lease launch; resume sends the
     * pair, which handleTicket may have replaced by then.
     */
    public synchronized void setSecurityTicket(int ticketType, byte[] ticketData) {
        if (coreState != 0) throw new IllegalStateException("You can only set a security ticket before the CGPCore has been connected");
        if (ticketType != 0) throw new IllegalArgumentException("Unknown security ticket type");
        this.hasTicket = true;
        this.ticketType = ticketType;
        this.ticketData = (byte[])ticketData.clone();
    }

    /**
     * Must run before connect: it makes buildRequestCapabilities add a reliability capability and
     * makes sendPacket keep reliable packets.
     */
    public synchronized void enableReliability() {
        if (coreState != 0) throw new IllegalStateException("You can only enable reliability before the CGPCore has been connected");
        reliable = true;
    }

    /**
     * Only sets state 3. Reliable packets sent afterwards are not written, but they are still kept
     * for the resend after resume.
     */
    public synchronized void suspend() {
        if (coreState != 2) throw new IllegalStateException("The CGPCore is not connected");
        if (!reliable) throw new IllegalStateException("The CGP session is not reliable, cannot suspend");
        setCoreState(3);
    }

    /**
     * State 1 is set before anything is sent so the bind response is accepted. parseState becomes
     * 0 last, so receive first expects the peer's signature.
     */
    public synchronized void connect() {
        if (coreState != 0) throw new IllegalStateException("The CGPCore has already been connected");
        setCoreState(1);
        CGPCapability[] headers = collectCapabilities();
        // resume reuses this list and replaces only its reliability and ticket entries.
        if (reliable) {
            resumeCapabilities = headers;
        }
        byte[] bytes = buildCapabilityPacket(headers);
        byte[] packet = new byte[ProtocolHeader.magic.length + bytes.length];
        System.arraycopy(ProtocolHeader.magic, 0, packet, 0, ProtocolHeader.magic.length);
        System.arraycopy(bytes, 0, packet, ProtocolHeader.magic.length, bytes.length);
        sendRaw(packet, 0, packet.length);
        parseState = 0;
    }

    /**
     * Replays the connect handshake in state 4, so the bind response goes to processResumeResponse
     * instead of dispatchIncoming. State 3 is reachable only through suspend, which requires
     * reliability, so resumeCapabilities has been set.
     */
    public synchronized void resume() {
        LogFacade.logError("Network", "CGPCore.Resume() is called");
        if (this.coreState != 3) {
            throw new IllegalStateException("The CGPCore is not suspended");
        }
        setCoreState(4);
        parseState = 0;
        CGPCapability[] caps = (CGPCapability[]) resumeCapabilities.clone();
        for (int i = 0; i < caps.length; i++) {
            CGPCapability cap = caps[i];
            if (cap instanceof ReliabilityCapability) {
                // The reliability entry now holds the stored reconnect ticket and the next message
                // number expected from the peer (sentCount + 1, so 8 after seven received). It
                // also holds the open requests of the current channels so the peer can restore
                // them.
                caps[i] = new ReliabilityCapability(reconnectId, reconnectTicket, sentCount + 1, getChannelRetainedStates());
            } else if (cap instanceof SecurityTicketCapability) {
                caps[i] = new SecurityTicketCapability(ticketType, ticketData);
            }
        }
        byte[] bytes = buildCapabilityPacket(caps);
        byte[] packet = new byte[ProtocolHeader.magic.length + bytes.length];
        System.arraycopy(ProtocolHeader.magic, 0, packet, 0, ProtocolHeader.magic.length);
        System.arraycopy(bytes, 0, packet, ProtocolHeader.magic.length, bytes.length);
        sendRaw(packet, 0, packet.length);
        // The resume request already reports how much was received, so nothing is owed and
        // consumeAckCount starts again from zero.
        ackedCount = sentCount;
    }

    /**
     * Tells bound services and the listener that output has stopped, then sends a finish request
     * with sub command 1 for restart or 0 for close. The session reaches state 5 only once both
     * the peer's finish response and its finish request have been handled.
     */
    public synchronized void close(boolean restart) {
        LogFacade.logVerbose("Network", "called cgpCore.close with restart =" + restart);
        if (coreState != 2) throw new IllegalStateException("The CGPCore has not been connected");
        notifySuspended();
        this.restart = restart;
        this.closeInitiated = true;
        sendFinishRequest(restart ? 1 : 0);
    }

    /**
     * Moves the counter past values found as keys in channelMap, then shifts it left one bit and
     * puts hasPendingFlag into bit 0; a counter of 3 gives id 6.
     */
    private synchronized int allocateChannelId() {
        while(channelMap.get(nextChannelId) != null) nextChannelId++;
        int channelId = nextChannelId++;
        return (channelId << 1) | (hasPendingFlag() ? 1 : 0);
    }

    // The pending bit of a channel id is never set.
    private boolean hasPendingFlag() {
        return false;
    }

    /**
     * Request capabilities come first, then each service's channel descriptors in service order; a
     * service returning null adds nothing.
     */
    private CGPCapability[] collectCapabilities() {
        Vector capabilities = new Vector();
        CGPCapability[] capabilities2 = buildRequestCapabilities();
        for(int i = 0; i < capabilities2.length; i++) {
            CGPCapability capability2 = capabilities2[i];
            capabilities.add(capability2);
        }
        for(int i = 0; i < services.length; i++) {
            ServiceBase service = services[i];
            CGPCapability[] caps = service.getChannelDescriptors();
            if(caps != null) {
                for(int j = 0; j < caps.length; j++) {
                    CGPCapability capability = caps[j];
                    capabilities.add(capability);
                }
            }
        }
        return (CGPCapability[])capabilities.toArray(new CGPCapability[capabilities.size()]);
    }

    private static void clearLaunchState() {
        ClientUtil.setLaunchMode(0);
    }

    /**
     * Reliability comes first when enabled, then a bind capability whose name and version arrays
     * share the service order. A lease launch adds the shield key, the correlation id and an
     * optional lease token; otherwise the security ticket and correlation id are added when
     * present.
     */
    private CGPCapability[] buildRequestCapabilities() {

        Vector capabilities = new Vector();
        if(reliable) {
            capabilities.add(new ReliabilityCapability());
        }
        String[] names = new String[services.length];
        int[] versions = new int[services.length];
        for (int i = 0; i < services.length; i++) {
            names[i] = services[i].getServiceName();
            versions[i] = services[i].getServiceVersion();
        }
		capabilities.add(new BindCapability(names, versions));

        if (ShieldHelper.getInstance().isLeaseLaunch())
        {
            capabilities.add(new ShieldCapability(ShieldHelper.getInstance().getEndpointPublicKey()));
            capabilities.add(new CorrelationIdCapability(ShieldHelper.getInstance().getTransactionId()));
            LogFacade.logInfo("CGPCore", "CorrelationIdCapability with transactionId via lease launch: " + ShieldHelper.getInstance().getTransactionId());
            final String gatewayConnectionTicket = ShieldHelper.getInstance().getGatewayConnectionTicket();
            if (!ClientUtil.isNullOrEmpty(gatewayConnectionTicket)) {
                // Base64 flag 0 is Base64.DEFAULT; when isNullOrEmpty reports the ticket string
                // empty, no lease token capability is added.
                capabilities.add(new LeaseTokenCapability(Base64.decode(gatewayConnectionTicket, 0)));
            }
        }
        else {
            if (hasTicket) {
                capabilities.add(new SecurityTicketCapability(ticketType, ticketData));
            }
            String txnId = SessionInfo2.getInstance().getTransactionId();
            if (!ClientUtil.isNullOrEmpty(txnId))
            {
                capabilities.add(new CorrelationIdCapability(txnId));
                LogFacade.logInfo("CGPCore", "CorrelationIdCapability with transactionId via ICA launch: " + txnId);
            }
        }

        return (CGPCapability[])capabilities.toArray(new CGPCapability[capabilities.size()]);
    }

    /**
     * Linear search by exact name, returning null when nothing matches; processBindCapability
     * turns that into a ProtocolException.
     */
    private ServiceBase findService(String name) {
        for(int i = 0; i < services.length; i++) {
            if(services[i].getServiceName().equals(name)) {
                return services[i];
            }
        }
        return null;
    }

    /**
     * Layout: two reserved bytes, an entry count, then per entry a length, a 16-bit service id, a
     * 16-bit channel or capability id, two reserved bytes and a payload of length - 6 bytes
     * (length 10 leaves 4). Service id 0 carries core capabilities. coreState picks the
     * first-connect or the resume handler, and any other state throws.
     */
    private void processBindResponse2(ByteReader data) throws ProtocolException, JSONException {
        data.checkReservedByte();
        data.checkReservedByte();
        int services = data.readCompactLength();
        for(int i = 0; i < services; i++) {
            int length = data.readCompactLength();
            int serviceId = data.readUInt16();
            int channelId = data.readUInt16();
            data.checkReservedByte();
            data.checkReservedByte();
            ByteReader payload = data.slice(length - 6);
            int capability = serviceId;
            int capability2 = channelId;
            switch(coreState) {
            case 1:
                dispatchIncoming(capability, capability2, payload);
                break;
            case 4:
                processResumeResponse(capability, capability2, payload);
                break;
            default:
                throw new IllegalStateException("Bind response when not in appropriate state");
            }
        }
        // prevCoreState is read before setCoreState(2) so the listener learns whether this was the
        // first bind or a resume. The resend uses sendRaw because the kept packets are already
        // framed; packets the peer reported as received were dropped earlier by
        // processReliabilityAck.
        int prevCoreState = coreState;
        if(prevCoreState == 4) {
            // resend everything the other side has not acknowledged yet
            byte[][] headers = (byte[][])unackedPackets.toArray(new byte[unackedPackets.size()][]);
            for(int i = 0; i < headers.length; i++) {
                byte[] header = headers[i];
                sendRaw(header, 0, header.length);
            }
        }
        setCoreState(2);
        if(prevCoreState == 1) {
            LogFacade.logVerbose("Network", "processBindResponse() -> Calling sesnAccepted" );
            listener.sessionAccepted();
        } else {
            LogFacade.logVerbose("Network", "processBindResponse() -> Calling sesnResumed()");
            listener.sessionResumed();
        }
    }

    /**
     * The peer is not expected to send a bind request; one ends parsing with a ProtocolException
     * thrown out of receive.
     */
    private void rejectBindRequest(ByteReader data) throws ProtocolException {
        throw new ProtocolException("CGP_BIND_REQUEST not supported");
    }

    /**
     * An open request from the peer throws out of receive as an UnsupportedOperationException.
     */
    private void rejectChannelOpenRequest(ByteReader data) {
        throw new UnsupportedOperationException("CGP_CHANNEL_OPEN_REQUEST not supported");
    }

    /**
     * Keepalive bodies are ignored. The packet still counts, because its reliability header,
     * parsed beforehand, can carry an acknowledgement.
     */
    private void processKeepalive(ByteReader data) {

    }

    /**
     * Reads the channel id, status, error, two reserved bytes and a length that is thrown away,
     * then gives the handler the reader at the remaining bytes. A non-zero status destroys the
     * channel after the handler has seen the result; an unknown channel id throws.
     */
    private void processChannelOpenResponse(ByteReader data) throws ProtocolException {
        int channelId = data.readCompactLength();
        int status = data.readUInt16();
        int error = data.readUInt16();
        data.checkReservedByte();
        data.checkReservedByte();
        data.readCompactLength();
        VirtualChannel channel = getChannel(channelId);
        openingChannel = channel;
        if(channel != null) {
            channel.handler.onServiceData(channel, data, status, error);
            if(status != 0) {
                openingChannel.destroy();
            }
        } else {
            throw new ProtocolException("Unknown channel");
        }
    }

    /**
     * Fields follow the same order sendChannelClose writes: channel id, two reserved bytes, 16-bit
     * reason, 16-bit error.
     */
    private void processChannelClose(ByteReader data) throws ProtocolException {
        int channelId = data.readCompactLength();
        data.checkReservedByte();
        data.checkReservedByte();
        int reason = data.readUInt16();
        int error = data.readUInt16();
        VirtualChannel channel = getChannel(channelId);
        if(channel != null) {
            channel.onClosed(reason, error);
        } else {
            throw new ProtocolException("Unknown channel");
        }
    }

    /**
     * A flags byte comes first, and its bit 0 is passed to the channel along with the data.
     */
    private void processChannelData(ByteReader data) throws ProtocolException {
        int flags = data.readUInt8();
        int channelId = data.readCompactLength();
        VirtualChannel channel = getChannel(channelId);
        if(channel != null) {
            channel.onData(data, (flags & 1) == 1);
        } else {
            throw new ProtocolException("Unknown channel");
        }
    }

    /**
     * Realtime packets have no channel id and no reliability header, so with reliability on, each
     * one counts here as one received reliable packet.
     */
    private void processRealtimeData(ByteReader data) throws ProtocolException {
        VirtualChannel channel = getRealtimeChannel();
        if(channel != null) {
            if(reliable) {
                sentCount++;
            }
            channel.onData(data, false);
        } else {
            throw new ProtocolException("No realtime channel available");
        }
    }

    /**
     * Command 11 puts the count of our packets the peer acknowledges in front of the realtime
     * payload, as sendRealtimeData writes it.
     */
    private void processAckedRealtimeData(ByteReader data) throws ProtocolException {
        acknowledgePackets(data.readCompactLength());
        processRealtimeData(data);
    }

    void processFinishRequest(ByteReader data) throws ProtocolException {
        LogFacade.logVerbose("Network", "processFinishRequest called");
        // The sub command is the first byte. The error byte is optional: if reading it fails,
        // errorCode stays 0.
        int subCommand = data.readUInt8();
        int errorCode=0;
        try {
            errorCode = data.readUInt8();
        } catch (Exception ignored)
        {
        }
        Context context = SessionManager.getInstance().getContext();

        // Error code 19 with the feature flag on posts a UI message whose action clears launch
        // mode, and records an analytics event; the finish handling below runs either way.
        if(errorCode == 19 && ClientUtil.isFeatureFlagEnabled(context)) {
                LogFacade.logVerbose("Network", "CGPBuffer read failure: CGP_ERR_STA_LOOKUP_FAILED in CGP Finish Request");
                UiServiceConnector.Companion.getOrCreateInstance(SessionManager.getInstance().getContext()).postMessage(
                        new UiServiceConnector.MessageToBeSent((byte) 1, () -> { clearLaunchState(); }
                    ));
                AnalyticsTracker.getInstance().trackEvent("ServiceContinuity", "LeaseFallbackSTAFailure");
        }
        // If close() started the exchange, this is the peer's answer: when its finish response was
        // already handled, the session closes now with restart taken from this sub command, and a
        // finish response is sent in both cases. Otherwise the peer started it: outputs are
        // notified, a response is sent, then a matching request, whose response
        // processFinishResponse2 uses to close.
        if(subCommand == 0 || subCommand == 1) {
            finishReceived = true;
            // True only when reconnectNeeded survived from the bind response, that is, when this
            // finish request came right after it, and the error is not 19.
            if (errorCode != 19 && reconnectNeeded) {
                FinishRequestState.setRequested(true);
                FinishRequestState.complete();
                LogFacade.logVerbose("Network", "SecondHopBlockTCPFallbackHandler is marked");
            }
            if(closeInitiated) {
                LogFacade.logVerbose("Network", "Finish initiated true");
                if(closeRequested) {
                    this.restart = subCommand == 1;
                    setCoreState(5);
                    notifyClosed();
                }
                sendFinishResponse(subCommand);
                return;
            } else {
                notifySuspended();
                sendFinishResponse(subCommand);
                sendFinishRequest(subCommand);
            }
        } else {
            throw new ProtocolException("Only CLOSE and RESTART finish sub commands are supported");
        }
    }

    /**
     * Reads the sub command and a reserved byte. The close completes here when the peer started
     * the exchange or its finish request already arrived; otherwise closeRequested lets
     * processFinishRequest complete it.
     */
    private void processFinishResponse2(ByteReader data) throws ProtocolException  {
        LogFacade.logVerbose("Network", "processFinishResponse()");
        int subCommand = data.readUInt8();
        data.checkReservedByte();
        LogFacade.logVerbose("Network", "subCommand = " + DebugLog.getDebugString(ProtocolHeader.class, "CGP_FINISH_TYPE_", subCommand));

        if(subCommand == 0 || subCommand == 1) {
            closeRequested = true;
            if(!closeInitiated || finishReceived) {
                setCoreState(5);
                notifyClosed();
            }
        } else {
            throw new ProtocolException("Only CLOSE and RESTART finish sub commands are supported");
        }
    }

    /**
     * Works on a copy, so the caller's buffer position is left as it was. The signature and
     * realtime commands (-1, 10, 11) have no extension header, the bind request and response have
     * one byte that must be zero, and all others start with flag bytes. It returns the copy, moved
     * past what was read from it.
     */
    private ByteReader parseHeaderExtensions(int command, ByteReader data) throws ProtocolException {
        data = new ByteReader(data);
        if(command != -1 && command != 10 && command != 11) {
            if(command == 1 || command == 2) {
                if(data.readUInt8() == 0) {
                    return data;
                } else {
                    throw new ProtocolException("CGP_BIND_REQUEST/RESPONSE must not have header extensions");
                }
            } else {
                // There is room for 32 flag bytes. Bit i of flag byte n names extension 7n + i, so
                // the flag byte 8 (bit 3) that sendPacket writes names extension 3, the
                // reliability header.
                int[] ids = new int[7 * 32];
                int flagByteNo = 0;
                int idCount = 0;
                int flagByte;
                // each flag byte carries 7 extension bits, the high bit marks a following flag byte
                do {
                    flagByte = data.readUInt8();
                    for(int i = 0; i < 7; i++) {
                        if((flagByte & (1 << i)) != 0) {
                            ids[idCount++] = flagByteNo + i;
                        }
                    }
                    flagByteNo += 7;
                } while((flagByte & 128) == 128 && flagByteNo < ids.length);
                if(flagByteNo > ids.length) {
                    throw new ProtocolException("Too many header extension flag bytes");
                } else {
                    // Extensions are handled in ascending id order. Extension 0 carries a length
                    // and limits later extension reads to that many bytes, 1 and 2 throw, and 3 is
                    // the reliability header, allowed only when reliability is on.
                    ByteReader headerReader = data;
                    for(int i = 0; i < idCount; i++) {
                        int extId = ids[i];
                        switch(extId) {
                        case 0:
                            int len = headerReader.readCompactLength();
                            headerReader = headerReader.slice(len);
                            break;
                        case 1:
                            throw new UnsupportedOperationException("Channel monitoring is not supported");
                        case 2:
                            throw new UnsupportedOperationException("Compression is not supported");
                        case 3:
                            if(reliable) {
                                processReliabilityHeader(headerReader);
                            } else {
                                throw new ProtocolException("Reliabilty header received but reliability not enabled");
                            }
                            break;
                        default:
                            throw new ProtocolException("Unknown header extension");
                        }
                    }
                    return data;
                }
            }
        } else {
            return data;
        }
    }

    /**
     * Bit 0 marks a counted reliable packet, and bit 1 adds a compact count of our packets the
     * peer now acknowledges. sendPacket writes 1 or 3 here, so a 3 followed by a count of 4 drops
     * our four oldest kept packets.
     */
    private void processReliabilityHeader(ByteReader data) throws ProtocolException {
        int flags = data.readUInt8();
        if((flags & 1) != 0) sentCount++;
        if((flags & 2) != 0) {
            acknowledgePackets(data.readCompactLength());
        }
    }

    /**
     * Compares each remaining byte with the signature byte at the same index. This works on a
     * partial prefix as well as the full signature, so a mismatch is rejected as soon as it
     * arrives.
     */
    private void verifySignature(ByteReader data) throws ProtocolException {
        for(int index = 0; data.getRemaining() > 0; index++) {
            if((byte)data.readUInt8() != ProtocolHeader.magic[index]) {
                throw new ProtocolException("Unrecognised CGP signature");
            }
        }
     }

    /**
     * Stores the ticket for later resumes; only during the first bind does an empty ticket set
     * reconnectNeeded.
     */
    void handleReliabilityCapability(ReliabilityCapability capability) {
        this.reconnectId = capability.reconnectTicketVersion;
        this.reconnectTicket = capability.reconnectTicket;
        LogFacade.logVerbose("Network", "CGPCore.handleReliabilityCapability() Got reconnectTicket");
        if (coreState == 1) {
            reconnectNeeded = reconnectTicket.length == 0;
        }
    }

    private void handleMonitorCapability(KeepAliveCapability capability) {

    }

    private void handleCompressionCapability(MultiStreamICACapablity capability) {

    }

    /**
     * Keeps the latest ticket for resume and passes its bytes to the transport callback.
     */
    private void handleTicket(SecurityTicketCapability capability) {
        this.ticketType = capability.ticketType;
        this.ticketData = capability.ticketData;
        this.transport.onMessage(this.ticketData);
    }

    /**
     * Hands the peer's reliability timeout to the transport callback.
     */
    private void deliverPayload(ReliabilityParameterCapability capability) {
        this.transport.onStatus(capability.getReliabilityTimeout());
    }

    /**
     * Binds each named service with the version and id the peer assigned and registers it under
     * that id. An unknown name throws, and services handled before it stay bound.
     */
    private void processBindCapability(BindCapability capability) throws ProtocolException {
        bindServices = new ServiceBase[capability.noServices];
        for(int i = 0; i < bindServices.length; i++) {
            this.bindServices[i] = findService(capability.names[i]);
            if (bindServices[i] != null) {
                bindServices[i].bind(capability.versions[i], capability.ids[i]);
                serviceRegistry.put(capability.ids[i], bindServices[i]);
            } else {
                throw new ProtocolException("Unrecognised service name '" + capability.names[i] + "' in BindCapability");
            }
        }
    }

    /**
     * nextMessageNumber is the first of our messages the peer still needs, and everything before
     * it is dropped. With retainedFrom 3 and nextMessageNumber 7, four packets go and retainedFrom
     * becomes 7; a number below retainedFrom cannot be served and throws.
     */
    private void processReliabilityAck(ReliabilityCapability capability) throws ProtocolException {
        this.reconnectId = capability.reconnectTicketVersion;
        this.reconnectTicket = capability.reconnectTicket;
        if(capability.nextMessageNumber < retainedFrom) {
            throw new ProtocolException("The other side of the connection asked for a message (" + capability.nextMessageNumber + ") that this side of the connection no longer has (the oldest message retained by this side of the connection is " + retainedFrom + ").");
        } else {
            acknowledgePackets(capability.nextMessageNumber - retainedFrom);
        }
    }

    /**
     * Removes the delta oldest kept packets and subtracts their sizes from unackedBytes. A
     * negative delta, or more acknowledgements than kept packets, throws. The deltas come from
     * reliability headers, command 11 packets and resume.
     */
    private synchronized void acknowledgePackets(int delta) throws ProtocolException {
        if(delta < 0) {
            throw new ProtocolException("Cannot unack packets: delta = " + delta);
        } else {
            retainedFrom += delta;
            for(int i = 0; i < delta; i++) {
                try {
                byte[] packet = (byte[])unackedPackets.removeFirst();
                unackedBytes -= packet.length;
                } catch (NoSuchElementException ex)
                {
                    throw new ProtocolException("More ACKs have been received than packets sent: delta = " + delta);
                }

            }
        }
    }

    /**
     * During resume, only core capabilities 5 (reliability) and 6 (ticket) are acted on; other
     * entries, service ones included, are ignored.
     */
    private void processResumeResponse(int capabilityOrServiceId, int channelIdOrCapability, ByteReader data) throws ProtocolException {
        switch(capabilityOrServiceId) {
        case 0:
            switch(channelIdOrCapability) {
            case 5:
                processReliabilityAck(new ReliabilityCapability(toBuffer(data)));
                break;
            case 6:
                handleTicket(new SecurityTicketCapability(toBuffer(data)));
                break;
            }
            break;
        default:
            break;
        }

    }

    /**
     * Passes the backing array together with the reader's position and remaining count.
     */
    private static CGPBuffer toBuffer(ByteReader data) {
        return new CGPBuffer(data.getData(), data.getPosition(), data.getRemaining());
    }

    /**
     * Service id 0 carries core capability ids: 1 bind, 5 reliability, 6 ticket, 7 keepalive, 8
     * multistream, 9 reliability parameters; 2, 3 and unknown ids are ignored. Any other service
     * id must already be registered by a bind capability earlier in the same response, or a
     * ProtocolException is thrown.
     */
    private void dispatchIncoming(int capabilityOrServiceId, int channelIdOrCapability, ByteReader data) throws ProtocolException {
        switch(capabilityOrServiceId) {
        case 0:
            switch(channelIdOrCapability) {
            case 1:
                processBindCapability(new BindCapability(toBuffer(data)));
                break;
            case 5:
                handleReliabilityCapability(new ReliabilityCapability(toBuffer(data)));
                break;
            case 6:
                handleTicket(new SecurityTicketCapability(toBuffer(data)));
                break;
            case 7:
                handleMonitorCapability(new KeepAliveCapability(toBuffer(data)));
                break;
            case 8:
                handleCompressionCapability(new MultiStreamICACapablity(toBuffer(data)));
                break;
            case 9:
                deliverPayload(new ReliabilityParameterCapability(toBuffer(data)));
                break;
            case 2:
            case 3:
            default:
                break;
            }
            break;
        default:
            ServiceBase service = (ServiceBase)serviceRegistry.get(capabilityOrServiceId);
            if(service != null) {
                service.onUnknownMessage(channelIdOrCapability, data);
            } else {
                throw new ProtocolException("Capability for unregistered service delivered");
            }
            break;
        }
    }

    public synchronized boolean isConnected() {
        return coreState == 2;
    }

    /**
     * Runs right after setCoreState(5) on both finish paths; it needs bindServices from a
     * processed bind capability.
     */
    private void notifyClosed() {
        LogFacade.logVerbose("Network", "notifyConnectionClosed is called");
        for(int i = 0; i < bindServices.length; i++) {
            bindServices[i].onConnected();
        }

        listener.onChannelIdle();
    }

    /**
     * Runs before a finish request is sent or answered; it also needs bindServices to be set.
     */
    void notifySuspended() {
		for(int i = 0; i < bindServices.length; i++) {
            bindServices[i].onDisconnected();
        }
        listener.onOutputClosed();
    }

    /**
     * An acknowledgement is due once more than five received reliable packets are unreported while
     * connected: sentCount 9 and ackedCount 3 give 6, which sends a ping.
     */
    private boolean shouldAck() {
        return reliable && coreState == 2 && sentCount - ackedCount > 5;
    }

    /**
     * An empty keepalive sent reliably, so sendPacket puts the owed acknowledgement count in its
     * reliability header.
     */
    private void sendPing() {
        sendCommand(5, EMPTY_BYTES, true);
    }

    private synchronized void sendRaw(byte[] packet, int offset, int length) {
        listener.sendBytes(packet, offset, length);
    }

    private VirtualChannel getRealtimeChannel() {
        return realtimeChannel;
    }

    private VirtualChannel getChannel(int id) {
        return (VirtualChannel)channelMap.get(id);
    }

    /**
     * Collects the stored open request of every channel in channelMap, in enumeration order, for
     * the resume reliability capability; ChannelOpener stores them only in reliable sessions.
     */
    private byte[][] getChannelRetainedStates() {
        Vector channels = new Vector();
        for(Enumeration channelEnum = channelMap.elements(); channelEnum.hasMoreElements();) {
            VirtualChannel channel = (VirtualChannel) channelEnum.nextElement();
            channels.add(channel.getOpenRequest());
        }

        return (byte[][])channels.toArray(new byte[channels.size()][]);
    }

    /**
     * Entering state 2 clears the finish-request mark that processFinishRequest may have set.
     */
    void setCoreState(int state) {
        LogFacade.logVerbose("Network", "changeCoreState:" + state);
        coreState = state;
        if (state == 2)
        {
            FinishRequestState.setRequested(false);
        }
    }

    /**
     * Frees the id and, if this was the realtime channel, lets allocateChannel open a new one.
     */
    synchronized void removeChannel(VirtualChannel channel) {
        channelMap.remove(channel.channelId);
        if(realtimeChannel == channel) {
            realtimeChannel = null;
        }
    }

    /**
     * The command 9 body is the channel id as a varint, then the bytes. A partial range is copied
     * into its own array because sendPacket copies whole arrays.
     */
    synchronized void sendChannelData(VirtualChannel channel, byte[] data, int offset, int length) {
        LogFacade.logVerbose("Network", "CGPCore. SendData()");
        byte[] header = new byte[WireFormat.varIntSize(channel.channelId)];
        WireFormat.writeVarInt(header, 0, channel.channelId);
        if(offset != 0 || length != data.length) {
            byte[] newData = new byte[length];
            System.arraycopy(data, offset, newData, 0, length);
            data = newData;
        }
      LogFacade.logVerbose("Network", "send packet CGP_DATA");
      sendPacket(9, new byte[][] {
                header, data
            }, true);
    }

    /**
     * Finish request and response go without the reliability extension, so they are never kept or
     * resent and are written only in state 2.
     */
    void sendFinishRequest(int subCommand) {
        LogFacade.logVerbose("Network", "send packet CGP_FINISH_REQUEST");
        sendCommand(3, new byte[] {
             (byte)subCommand, 0
        }, false);
    }

    void sendFinishResponse(int subCommand) {
        LogFacade.logVerbose("Network", "send packet CGP_FINISH_RESPONSE");
        sendCommand(4, new byte[] {
                (byte)subCommand, 0
        }, false);
        LogFacade.logVerbose("Network", "Finished send packet CGP_FINISH_RESPONSE");
    }

    /**
     * Frame: length varint, command 10 (no count) or 11 (with count), optional ack count varint,
     * payload; the length counts the command byte and the count. With a one-byte count, 20 payload
     * bytes give a length of 22.
     */
    synchronized void sendRealtimeData(byte[] data, int offset, int length) {
        int ackBytes = consumeAckCount();
        int lengthS = length + 1 + (ackBytes == 0 ? 0 : WireFormat.varIntSize(ackBytes));
        int packetSize = WireFormat.lengthPrefixedIntSize(lengthS);
        byte[] packet = new byte[packetSize];
        int offset2 = WireFormat.writeVarInt(packet, 0, lengthS);
        int ofsExt;
        if(ackBytes == 0) {
            packet[offset2++] = 10;
            ofsExt = -1;
        } else {
            packet[offset2++] = 11;
            ofsExt = offset2;
            offset2 = WireFormat.writeVarInt(packet, ofsExt, ackBytes);
        }
        System.arraycopy(data, offset, packet, offset2, length);
        // When not connected the packet is not written, but it is still kept when reliable.
        if(coreState == 2) {
            sendRaw(packet, 0, packetSize);
        }
        // the retained copy carries no acknowledgement count
        if(ofsExt != -1) {
            // The count is overwritten with a zero of the same width (0x80 0x00 when it took two
            // bytes), so the frame length stays right while a resend acknowledges nothing old.
            if (WireFormat.varIntSize(ackBytes) > 1) {
                packet[ofsExt] = (byte) 0x80;
                packet[ofsExt + 1] = 0;
            } else {
                packet[ofsExt] = 0;
            }
        }
        recordUnacked(packet);
    }

    /**
     * Only reliable sessions keep packets; unackedBytes tracks the total kept.
     */
    private synchronized void recordUnacked(byte[] packet) {
        if(!reliable) {
            return;
        } else {
            unackedPackets.add(packet);
            unackedBytes += packet.length;
            return;
        }
    }

    private byte[] sendCommand(int command, byte[] data, boolean flags) {
        return sendPacket(command, new byte[][] {
            data
        }, flags);
    }

    /**
     * Frame: length varint, command, flags byte, then, for reliable sessions asking for
     * reliability, a reliability header byte (1, or 3 plus an ack count varint), then the parts
     * joined. The length excludes its own varint: 10 data bytes with nothing owed give 13
     * (command, flag 8, header 1, data).
     */
    private synchronized byte[] sendPacket(int command, byte[][] data, boolean reliability) {
        int size = 0;
        for(int i = 0; i < data.length; i++) {
            size += data[i].length;
        }

        int length = size + 2;
        int ackCount;
        byte flags;
        boolean withExtension;
        if(reliability && reliable) {
            ackCount = consumeAckCount();
            length = (ackCount > 0 ? WireFormat.varIntSize(ackCount) : 0) + (size + 3);
            flags = (byte) 8;
            withExtension = true;
        } else {
            ackCount = 0;
            flags = 0;
            withExtension = false;
        }
        byte[] packet = new byte[WireFormat.lengthPrefixedIntSize(length)];
        int index = WireFormat.writeVarInt(packet, 0, length);
        packet[index++] = (byte)command;
        packet[index++] = flags;
        int ofsExt = -1;
        if(withExtension) {
            if(ackCount > 0) {
                packet[index++] = 3;
                ofsExt = index;
                index = WireFormat.writeVarInt(packet, ofsExt, ackCount);
            } else {
                packet[index++] = 1;
            }
        }
        for(int i = 0; i < data.length; i++) {
            System.arraycopy(data[i], 0, packet, index, data[i].length);
            index += data[i].length;
        }

        if(coreState == 2) {
            sendRaw(packet, 0, packet.length);
        }
        // Only packets sent with the reliability extension are kept; others are lost if they are
        // not written now.
        if(withExtension) {
            // the retained copy carries no acknowledgement count
            if(ofsExt != -1) {
                // Same zeroing of the same width as in sendRealtimeData.
                if (WireFormat.varIntSize(ackCount) > 1)
                {
                    packet[ofsExt] = (byte) 0x80;
                    packet[ofsExt + 1] = 0;
                } else {
                    packet[ofsExt] = 0;
                }
            }
            recordUnacked(packet);
        }
        return packet;
    }

    /**
     * Only one channel of type 2, the realtime channel, may exist. It sits in channelMap like
     * other channels and also receives commands 10 and 11.
     */
    private VirtualChannel allocateChannel(ServiceBase service, boolean ordered, int channelType) {
        boolean realtime = channelType == 2;
        if(realtime && this.realtimeChannel != null) {
            throw new IllegalStateException("A realtime channel has already been opened");
        }
        int channelId = allocateChannelId();
        VirtualChannel channel = new VirtualChannel(this, service, channelId, ordered, realtime);
        channelMap.put(channel.channelId, channel);
        if(realtime) {
            this.realtimeChannel = channel;
        }
        return channel;
    }

    /**
     * Layout: length varint, byte 1 (the bind request command), a zero extension byte as
     * parseHeaderExtensions requires, two reserved zero bytes, a capability count varint, then
     * each capability's bytes. size counts all of these except the length prefix.
     */
    private byte[] buildCapabilityPacket(CGPCapability[] capabilities) {
        byte[][] capBytes = new byte[capabilities.length][];
        int overhead = 0;
        for(int i = 0; i < capabilities.length; i++) {
            capBytes[i] = capabilities[i].getBytes();
            overhead += capBytes[i].length;
        }
        int size = WireFormat.varIntSize(capabilities.length) + 4 + overhead;
        byte[] csb = new byte[WireFormat.lengthPrefixedIntSize(size)];
        int i = WireFormat.writeVarInt(csb, 0, size);
        csb[i] = 1;
        csb[i + 1] = 0;
        csb[i + 2] = 0;
        csb[i + 3] = 0;
        i = WireFormat.writeVarInt(csb, i + 4, capabilities.length);
        for(int j = 0; j < capabilities.length; j++) {
            byte[] cb = capBytes[j];
            System.arraycopy(cb, 0, csb, i, cb.length);
            i += capBytes[j].length;
        }
        return csb;
    }

    /**
     * Header: 16-bit service id, channel id varint, ordered flag, channel type, two reserved
     * bytes, request length varint; the 6 covers the 16-bit id and the four single bytes. It is
     * sent reliably as command 6, and the framed packet is returned so it can be kept.
     */
    private byte[] buildChannelOpenPacket(int serviceId, int channelId, int ordered, int channelType, byte[] data) {
        byte[][] fields = new byte[2][];
        byte[] header = new byte[WireFormat.varIntSize(channelId) + 6 + WireFormat.varIntSize(data.length)];
        int i = 0;
        i = WireFormat.writeInt16(header, i, serviceId);
        i = WireFormat.writeVarInt(header, i, channelId);
        header[i++] = (byte)ordered;
        header[i++] = (byte)channelType;
        header[i++] = 0;
        header[i++] = 0;
        fields[0] = header;
		int len = data.length;
        fields[1] = data;
        WireFormat.writeVarInt(header, i, len);
        LogFacade.logVerbose("Network", "send packet CGP_CHANNEL_OPEN_REQUEST");
        return sendPacket(6, fields, true);
    }

    /**
     * The 6 covers the two reserved bytes and the two 16-bit fields, in the order
     * processChannelClose reads them.
     */
    void sendChannelClose(int channelId, int reason, int error) {
        byte[] packet = new byte[6 + WireFormat.varIntSize(channelId)];
        int i = 0;
        i = WireFormat.writeVarInt(packet, i, channelId);
        packet[i++] = 0;
        packet[i++] = 0;
        i = WireFormat.writeInt16(packet, i, reason);
        i = WireFormat.writeInt16(packet, i, error);
        LogFacade.logVerbose("Network", "send packet CGP_CHANNEL_CLOSE");
        sendCommand(8, packet, true);
    }

    /**
     * Returns the received reliable packets not yet reported and marks them reported, so the
     * caller must send the result in the packet it is building. With sentCount 12 and ackedCount 9
     * it returns 3 and sets ackedCount to 12.
     */
    private int consumeAckCount() {
        int delta = sentCount - ackedCount;
        if (delta > 0) {
            ackedCount = sentCount;
            return delta;
        } else {
            return 0;
        }
     }

    /**
     * Accepts chunks of any size in states 1, 2 and 4. A packet can span many calls and one call
     * can hold many packets, since the loop runs until the chunk is used up and the parse state
     * carries over.
     */
    public synchronized void receive(byte[] data, int offset, int length) throws ProtocolException, JSONException {
        if (coreState != 1 && coreState != 4 && coreState != 2)
            throw new ProtocolException("Can't receive data, not connected/connecting");
        while (length > 0) {
            // 0: expect signature, 1: first length byte, 2: second length byte, 3: command byte, 4: packet body
            switch(parseState) {
            case -1:
                throw new IllegalStateException("Not ready for data");
            // Sets up the signature's bytes as a pseudo-packet with command -1, using no input.
            case 0:
                parseBuffer.setPosition(0);
                parseBuffer.setRemaining(0);
                packetLength = ProtocolHeader.magic.length;
                packetCommand = -1;
                parseState = 4;
                break;
            // The length is a one- or two-byte varint counting the command and body: 0x05 gives 5
            // (one command byte, four body bytes), and 0x85 0x01 gives 5 | 1 << 7 = 133. The cases
            // fall through when more input is there and break to wait for the next chunk
            // otherwise.
            case 1: {
                byte byte1 = data[offset];
                packetLength = byte1;
                offset ++;
                length --;
                if ((byte1 & 0x80) == 0) {
                    parseState = 3;
                    break;
                }
                packetLength = byte1 & 0x7f;
                parseState = 2;
                if (length == 0)
                    break;
            }
            case 2:
                packetLength = (data[offset] & 0xff) << 7 | packetLength;
                length --;
                parseState = 3;
                offset ++;
                if (length == 0)
                    break;
            case 3:
				// The length included the command byte, so what is left is the body length.
				packetLength --;
				packetCommand = data[offset] & 0xff;
				offset ++;
				length --;
                parseState = 4;
                parseBuffer.setPosition(0);
                parseBuffer.setRemaining(0);
                // A zero-length body falls through to case 4 at once, so it is dispatched without
                // waiting for more input.
                if (length == 0 && packetLength != 0)
                    break;
			// Copies at most what the current packet still needs; the rest of the chunk is left
			// for the next packet.
			case 4:
                if (packetLength > 0) {
                    if (parseBuffer.getData().length < packetLength) {
                        parseBuffer.setData(new byte[packetLength]);
                    }

                    int toCopy = packetLength - parseBuffer.getRemaining();
                    if (toCopy > length)
                        toCopy = length;

                    if (toCopy > 0) {
                        System.arraycopy(data, offset, parseBuffer.getData(), parseBuffer.getRemaining(), toCopy);
                        parseBuffer.setRemaining(parseBuffer.getRemaining() + toCopy);
                        offset += toCopy;
                        length -= toCopy;
                    }
                }

                // A complete packet is dispatched and the parser moves on to the next length
                // prefix. A partial signature is checked anyway so a wrong peer is rejected early.
                if (parseBuffer.getRemaining() == packetLength) {
                    dispatchCommand(packetCommand, parseBuffer);
                    parseState = 1;
                } else {
				verifyIfSignature(packetCommand, parseBuffer);
                }

                // Checked after each parse step, so an acknowledgement goes out as soon as more
                // than five are owed.
                if (shouldAck()) {
                    sendPing();
                }
               break;
            default:
                throw new IllegalStateException("Unknown state in packet parsing");
            }
            
        }
       
    }

    /**
     * Checks a copy, so the partly filled buffer keeps its position for the next bytes.
     */
    private void verifyIfSignature(int commandId, ByteReader buffer) throws ProtocolException {
        if (commandId == -1) {
            verifySignature(new ByteReader(buffer));
        }
    }

    /**
     * Extension headers are processed first for every command, so acknowledgements take effect
     * before the body. Before the bind response, only the signature and the bind response itself
     * are allowed.
     */
    private void dispatchCommand(int commandId, ByteReader buffer) throws ProtocolException, JSONException {
        ByteReader header = parseHeaderExtensions(commandId, buffer);
        if((coreState == 1 || coreState == 4) && commandId != 2 && commandId != -1)
            throw new ProtocolException("Command " + commandId + " not expected before BIND_RESPONSE");
        else
            if (reconnectNeeded && commandId != 3) {
                reconnectNeeded = false;
            }
        switch(commandId) {
        case -1:
            LogFacade.logVerbose("Network", "CGP_SIGNATURE_COMMAND");
            verifySignature(header);
            break;
        case 1:
            LogFacade.logVerbose("Network", "CGP_BIND_REQUEST");
            rejectBindRequest(header);
            break;
        case 2:
            LogFacade.logVerbose("Network", "CGP_BIND_RESPONSE");
            processBindResponse2(header);
            break;
        case 3:
            LogFacade.logVerbose("Network", "CGP_FINISH_REQUEST");
            processFinishRequest(header);
            break;
        case 4:
            LogFacade.logVerbose("Network", "CGP_FINISH_RESPONSE");
            processFinishResponse2(header);
            break;
        case 5:
            processKeepalive(header);
            break;
        case 6:
            LogFacade.logVerbose("Network", "CGP_CHANNEL_OPEN_REQUEST");
            rejectChannelOpenRequest(header);
            break;
        case 7:
            LogFacade.logVerbose("Network", "CGP_CHANNEL_OPEN_RESPONSE");
            processChannelOpenResponse(header);
            break;
        case 8:
            LogFacade.logVerbose("Network", "CGP_CHANNEL_CLOSE");
            processChannelClose(header);
            break;
        case 9:
            processChannelData(header);
            break;
        case 10:
            processRealtimeData(header);
            break;
        case 11:
            processAckedRealtimeData(header);
            break;
        default:
            throw new ProtocolException("Unknown command " + commandId);
        }
    }

    /**
     * Given to each service at construction. It holds the core's lock so the id, the channel map
     * entry and the open request packet are made without another call in between. The service's
     * getBindFlags() fills the service id field, and when reliable, the framed open request is
     * stored on the channel for getChannelRetainedStates.
     */
    class ChannelOpener implements ChannelFactory {

        private final ServiceBase service;

        ChannelOpener(ServiceBase service) {
            this.service = service;
        }

        @Override
        public VirtualChannel createChannel(boolean ordered, int channelType, byte[] request) {
            synchronized(CgpCore.this) {
                VirtualChannel channel = CgpCore.this.allocateChannel(service, ordered, channelType);
                byte[] packet = CgpCore.this.buildChannelOpenPacket(service.getBindFlags(), channel.channelId, ordered ? 1 : 0, channelType, request);
                if(reliable) {
                    channel.setOpenRequest(packet);
                }
                return channel;
            }
        }
    }

}
