package com.pelvaro.sdk.cgp;

import com.pelvaro.sdk.cgp.capabilities.BindCapability;
import com.pelvaro.sdk.cgp.capabilities.EndPointCapability;
import com.pelvaro.sdk.cgp.capabilities.KeepAliveCapability;
import com.pelvaro.sdk.cgp.capabilities.MultiStreamICACapablity;
import com.pelvaro.sdk.cgp.capabilities.ReliabilityCapability;
import com.pelvaro.sdk.cgp.capabilities.ReliabilityParameterCapability;
import com.pelvaro.sdk.cgp.capabilities.SecurityTicketCapability;
import com.pelvaro.sdk.cgp.util.IntHashtable;
import com.pelvaro.sdk.cgp.util.Marshall;

import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The CGPCore coordinates the various CGP services and provides them with a way to transmit data to the other side of the connection.
 * It is also responsible for setting up a session to the other side and deciding which services will be available once the session is
 * established.
 */
public final class CGPCore {

    /** States for the data parser **/

    private static final int STATE_UNREADY = -1; // Not ready for data
    private static final int STATE_SIGNATURE = 0; // Receiving the rest of the CGP header signature
    private static final int STATE_FIRST_LEN_BYTE = 1; // Receiving the first length byte of a command header
    private static final int STATE_SECOND_LEN_BYTE = 2;// Receiving the second length byte of a command header
    private static final int STATE_COMMAND_BYTE = 3; // Receiving the command byte
    private static final int STATE_PAYLOAD = 4;// Receiving the payload for a command

    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /** States for the CGP as a whole **/

    private static final int CORESTATE_UNCONNECTED = 0;
    private static final int CORESTATE_CONNECTING = 1; // The initial bind request has been sent
    private static final int CORESTATE_CONNECTED = 2; // A bind response has been received
    private static final int CORESTATE_SUSPENDED = 3; // The connection has been suspended
    private static final int CORESTATE_RECONNECTING = 4; // A reconnection bind request has been sent
    private static final int CORESTATE_DISCONNECTED = 5;

    /** The CGP services with which we interact (as known to us) **/
    private CGPService[] knownServices;
    /**
     * The CGP services with which the other side has agreed to interact (once we are fully connected)
     */
    private CGPService[] boundServices;

    /** The owner of this CGP session **/
    private final CGPUser user;
    /** The provider of the CGP contract **/
    private final CGPContract cgpContract;

    /** State and data corresponding to the command parser **/

    private int inputState = STATE_UNREADY;
    private int inputPacketLength;
    private int inputCommand;
    private final CGPBuffer inputData = new CGPBuffer();

    /** State corresponding to the state of the connection **/

    private int coreState = CORESTATE_UNCONNECTED;
    private boolean finishInitiator = false;
    private boolean finishIsRestart;
    private boolean finishRequestReceived = false;
    private boolean finishResponseReceived = false;

    /** Maps service IDs to known services as per the BindCapability **/

    private final IntHashtable serviceIds = new IntHashtable();

    /** State corresponding to the channels over this CGP connection **/

    private final IntHashtable channels = new IntHashtable();
    private CGPChannel realtimeChannel = null;
    private volatile int nextChannelId = 0;

    /*----------------------------------------------------------------------------*
     |                                Reliabilty                                  |
     *----------------------------------------------------------------------------*
     | State and data required to support checkpointing/ reliability              |
     *----------------------------------------------------------------------------*/

    /** If this session uses reliability (set before connecting via enableReliability) **/
    private boolean reliable = false;
    private LinkedList unackedPackets = new LinkedList();
    private int unackedPacketsSize = 0;
    private int maxUnackedData = 64 * 1024;
    private int reconnectTicketVersion;
    private byte[] reconnectTicket = null;

    /** The set of capabilities (including the BIND_CAPABILITY) which were sent to the other side at start of session **/
    private CGPCapability[] sentCapabilities = null;

    /** The number of packets received on this core (if reliable i.e. and therefore capable of reconnection) **/
    private int lastReceivedPacket = 0;
    /** The number of packets received at the time the last ACK was sent (if reliable i.e. and therefore capable of reconnection) **/
    private int lastSentAck = 0;

    /** The message number of the oldest sent packet which has not yet been acknowledged (if reliable). **/
    private int nextMessageInSentList = 1;

    /*----------------------------------------------------------------------------*
     |                           Security ticket data                             |
     *----------------------------------------------------------------------------*/

    private boolean securityTicketSet = false; // Is the security ticket set yet, important as the core capabilities differ when it is set
    private int securityTicketType;
    private byte[] securityTicketData;


    /**
     * Constructor.
     * <p>
     * Note: services are registered with the core when it is constructed.
     *
     * @param user
     *            user with/for whom this CGP connection is acting.
     * @param services
     *            the CGP services currently available which will be registered with the CGP connection.
     * @param cgpContract
     *            the contract currently used in the CGP connection.
     */
    public CGPCore(final CGPUser user, final CGPService[] services, final CGPContract cgpContract) {
        this.user = user;
        this.cgpContract = cgpContract;
        // The services array is copied, so later changes to the caller's array do not alter the
        // known services.
        knownServices = (CGPService[]) services.clone();
        for (int i = 0; i < knownServices.length; i++) {
            knownServices[i].register(new ServiceToCore(knownServices[i]));
        }
    }

    /**
     * Assigns the next available channel number of the appropriate numbering (odd/ even)
     */
    private synchronized int assignChannelNumber() {
        // Channel ids already in use are skipped. The counter only grows, so ids are not reused
        // while nextChannelId is below the highest id in use.
        while (channels.get(nextChannelId) != null) {
            nextChannelId++;
        }
        int channelIdToUse = nextChannelId;
        nextChannelId++;
        // The low bit encodes the side, so a client's ids are even and a server's are odd, and the
        // two never collide. For example, counter 3 gives client id 6.
        return (channelIdToUse << 1) | (isServer() ? 1 : 0);
    }


    /**
     * Changes the state of the core.
     */
    private void changeCoreState(final int state) {
        coreState = state;
    }

    /**
     * Creates and registers a channel with the core
     *
     * @param inputBypass
     *            whether this CGPService has been opened in an input bypass mode
     */
    private CGPChannel createAndRegisterChannel(final CGPService service,
            final boolean inputBypass, final int priority) {
        // Priority 2 denotes the realtime channel
        final boolean isRealtimeChannel = priority == 2;
        // Only one realtime channel is allowed, since realtime commands carry no channel id.
        if (isRealtimeChannel && realtimeChannel != null) {
            throw new IllegalStateException("A realtime channel has already been opened");
        }
        int channelId = assignChannelNumber();
        final CGPChannel channel = new CGPChannel(this, service, channelId, inputBypass,
                isRealtimeChannel);
        channels.put(channel.channelId, channel);
        if (isRealtimeChannel) {
            realtimeChannel = channel;
        }
        return channel;
    }

    /**
     * Creates the CGP_BIND_REQUEST packet for a set of capabilities
     */
    private byte[] createBindRequest(final CGPCapability[] capabilities) {
        // Get all the capabilities as bytes so that we know how long they are
        final byte[][] capabilitiesAsBytes = new byte[capabilities.length][];
        int capabilitiesDataLength = 0;
        for (int i = 0; i < capabilitiesAsBytes.length; i++) {
            capabilitiesAsBytes[i] = capabilities[i].getBytes();
            capabilitiesDataLength += capabilitiesAsBytes[i].length;
        }
        // The 4 covers the command byte, the extension byte and two reserved bytes. Bind packets
        // are built here and are never recorded for resend.
        final int packetLength = 4 + Marshall.getVarLenLength(capabilities.length)
                + capabilitiesDataLength;
        final byte[] packet = new byte[Marshall.getVarDataLength(packetLength)];
        int i = 0;
        i = Marshall.writeVarLength(packet, i, packetLength);
        packet[i++] = 1; // CGP_BIND_REQUEST
        packet[i++] = 0; // Header Extensions
        packet[i++] = 0; // Reserved
        packet[i++] = 0; // Reserved
        i = Marshall.writeVarLength(packet, i, capabilities.length);
        for (int j = 0; j < capabilities.length; j++) {
            System.arraycopy(capabilitiesAsBytes[j], 0, packet, i, capabilitiesAsBytes[j].length);
            i += capabilitiesAsBytes[j].length;
        }
        return packet;
    }

    /**
     * Executes a command
     */
    private void executeCommand(final int command, final CGPBuffer commandData)
            throws ProtocolException {
        // Extensions are stripped before the state check, so a reliability header on a rejected
        // command has already been counted.
        CGPBuffer cutDownCommandData = processHeaderExtensions(command, commandData);

        // The core isn't ready for most commands until the bind response produces a set of services...
        if ((coreState == CORESTATE_CONNECTING || coreState == CORESTATE_RECONNECTING)
                && command != 2 && command != -1) {
            throw new ProtocolException("Command " + command + " not expected before BIND_RESPONSE");
        }

        // Actually process the command...
        switch (command) {
        case -1:
            processSignature(cutDownCommandData); // Signature command is pre-processed
            break;
        case 1:
            processBindRequest(cutDownCommandData);
            break;
        case 2:
            processBindResponse(cutDownCommandData);
            break;
        case 5:
            processNop(cutDownCommandData);
            break;
        case 9:
            processData(cutDownCommandData);
            break;
        case 10:
            processDataRealtime(cutDownCommandData);
            break;
        case 11:
            processDataRealtimeWithAck(cutDownCommandData);
            break;
        case 6:
            processChannelOpenRequest(cutDownCommandData);
            break;
        case 7:
            processChannelOpenResponse(cutDownCommandData);
            break;
        case 8:
            processChannelClose(cutDownCommandData);
            break;
        case 3:
            processFinishRequest(cutDownCommandData);
            break;
        case 4:
            processFinishResponse(cutDownCommandData);
            break;
        default:
            throw new ProtocolException("Unknown command " + command);
        }
    }

    /**
     * Gathers a complete set of capabilities (both from the core and its services. Useful because parts of the system need to know exactly
     * what capabilities are in play.
     */
    private CGPCapability[] getAllCapabilities() {
        Vector allCapabilities = new Vector();
        CGPCapability[] coreCapabilities = getCoreCapabilities();
        for (int i = 0; i < coreCapabilities.length; i++) {
            allCapabilities.add(coreCapabilities[i]);
        }

        for (int i = 0; i < knownServices.length; i++) {
            CGPCapability[] serviceCapabilities = knownServices[i].getCapabilities();
            if (serviceCapabilities != null) {
                for (int j = 0; j < serviceCapabilities.length; j++) {
                    allCapabilities.add(serviceCapabilities[j]);
                }
            }
        }

        return (CGPCapability[]) allCapabilities.toArray(new CGPCapability[allCapabilities
                .size()]);
    }

    /**
     * Gets the number of packets which has been received since the last time this method was called. This is used to generate ACKs for
     * reliable connections.
     */
    private int getAndResetAckDelta() {
        int delta = (lastReceivedPacket - lastSentAck);
        // The received count is marked as acked only when there is something new to acknowledge.
        // Otherwise nothing is sent and the count is left alone.
        if (delta > 0) { // Only send an ack when there's a packet to ack
            lastSentAck = lastReceivedPacket;
            return delta;
        } else {
            return 0;
        }
    }

    /**
     * Gets a channel on this connection.
     */
    private CGPChannel getChannel(final int channelId) {
        return (CGPChannel) channels.get(channelId);
    }

    /**
     * Generates all the capabilities which are pertinent to the core:
     * <UL>
     * <LI>ReliabilityCapability - if reliability is enabled
     * <LI>BindCapability - the list of known services
     * <LI>SecurityTicketCapability - if a security ticket has been set, together with its EndPointCapability for ticket type 0
     * </UL>
     */
    private CGPCapability[] getCoreCapabilities() {
        Vector coreCapabilities = new Vector();
        if (reliable) {
            coreCapabilities.add(new ReliabilityCapability());
        }
        coreCapabilities.add(new BindCapability(knownServices));
        if (securityTicketSet) {
            coreCapabilities.add(new SecurityTicketCapability(securityTicketType,
                    securityTicketData));
            if (securityTicketType == 0) {
                coreCapabilities.add(EndPointCapability.securityTicketEndPoint());
            }
        }

        return (CGPCapability[]) coreCapabilities.toArray(new CGPCapability[coreCapabilities
                .size()]);
    }

    /**
     * Gets a known service by name
     */
    private CGPService getKnownServiceByName(final String name) {
        for (int i = 0; i < knownServices.length; i++) {
            if (knownServices[i].getServiceName().equals(name)) {
                return knownServices[i];
            }
        }
        return null;
    }

    /**
     * Determines if a NOP needs to be sent (reliable sessions only). This is the case once more than 5 packets have been received since
     * the last ACK.
     */
    private boolean getNopRequired() {
        // An ACK-carrying NOP is needed once more than 5 received packets remain unacknowledged
        // while connected.
        return reliable && coreState == CORESTATE_CONNECTED
            && (lastReceivedPacket - lastSentAck) > 5;
    }

    /**
     * Gets the realtime channel on this connection. Returns null if no realtime channels has been opened.
     */
    private CGPChannel getRealtimeChannel() {
        return realtimeChannel;
    }

    /**
     * Gets the open requests of the registered channels. This is required for the ReliabilityCapability (during reconnect).
     */
    private byte[][] getSentOpenRequests() {
        Vector openRequests = new Vector();
        Enumeration channelEnum = channels.elements();
        while (channelEnum.hasMoreElements()) {
            final CGPChannel channel = (CGPChannel) channelEnum.nextElement();
            openRequests.add(channel.getOpenRequest());
        }

        return (byte[][]) openRequests.toArray(new byte[openRequests.size()][]);
    }

    /**
     * Handle a BindCapability: binds each named service to its version and id.
     */
    private void handleBindCapability(final BindCapability bindCapability) throws ProtocolException {
        boundServices = new CGPService[bindCapability.noServices];
        for (int i = 0; i < boundServices.length; i++) {
            boundServices[i] = getKnownServiceByName(bindCapability.names[i]);
            if (boundServices[i] == null) {
                throw new ProtocolException("Unrecognised service name '"
                        + bindCapability.names[i] + "' in BindCapability");
            } else {
                boundServices[i].bind(bindCapability.versions[i], bindCapability.ids[i]);
                serviceIds.put(bindCapability.ids[i], boundServices[i]);
            }
        }
    }

    /**
     * Handle reliability capability when we're reconnecting.
     */
    private void handleReconnectReliabilityCapability(
                                                      final ReliabilityCapability reliabilityCapability)
        throws ProtocolException {
        this.reconnectTicketVersion = reliabilityCapability.reconnectTicketVersion;
        this.reconnectTicket = reliabilityCapability.reconnectTicket;
        // Here we see which message the other side expects next.
        int packetsReceivedAcrossReconnection = reliabilityCapability.nextMessageNumber;
        int oldestMessageThisSideHasntSent = nextMessageInSentList;

        // nextMessageNumber is the message the peer expects next. If it is older than the oldest
        // message still retained, that message was already dropped on an ack and cannot be resent.
        // For example, if the peer expects 4 but this side retains from 7, this is an error. If it
        // expects 9 while this side retains from 7, the first 2 retained packets are dropped as
        // acked.
        if (packetsReceivedAcrossReconnection < oldestMessageThisSideHasntSent) {
            // The other side asks for messages which this side has already discarded (because they were acked) - error.
            throw new ProtocolException(
                                        "The other side of the connection asked for a message ("
                                            + reliabilityCapability.nextMessageNumber
                                            + ") that this side of the connection no longer has (the oldest message retained by this side of the connection is "
                                            + nextMessageInSentList + ").");
        }
        // Here we do calculations as to how many of our messages need to be dropped because the other side already has them and drop them.
        int packetsSentThatEndSideHasReceived = packetsReceivedAcrossReconnection
                - oldestMessageThisSideHasntSent;
        // The packets dropped here are the ones the other side already holds. Only the remaining
        // unacked packets are resent when the bind response finishes processing.
        processAckDelta(packetsSentThatEndSideHasReceived);
    }

    /**
     * Handles receipt of a ReliabilityParameterCapability
     */
    private void handleReliabilitParameterCapability(
                                                     ReliabilityParameterCapability reliabilityParameterCapability) {
        cgpContract.setCgpTimeToLive(reliabilityParameterCapability.getReliabilityTimeout());
    }

    /**
     * Handle reliability capability receipt
     */
    private void handleReliabilityCapability(final ReliabilityCapability reliabilityCapability) {
        reconnectTicketVersion = reliabilityCapability.reconnectTicketVersion;
        reconnectTicket = reliabilityCapability.reconnectTicket;
    }

    /**
     * Handles receipt of a security ticket.
     */
    private void handleSecurityTicketCapability(
                                                final SecurityTicketCapability securityTicketCapability) {
        securityTicketType = securityTicketCapability.ticketType;
        securityTicketData = securityTicketCapability.ticketData;
        cgpContract.setSecurityTicketDataForReconnect(securityTicketData);
    }

    /**
     * Indicate to our services that the connection has been closed
     */
    private void notifyConnectionClosed() {
        for (int i = 0; i < boundServices.length; i++) {
            boundServices[i].connectionClosed();
        }
        user.sessionClosed();
    }

    /**
     * Indicate to our services that the connection is closing
     */
    private void notifyConnectionClosing() {
        for (int i = 0; i < boundServices.length; i++) {
            boundServices[i].connectionClosing();
        }
        user.sessionClosing();
    }

    /**
     * Preprocesses a partially received command. Currently only the signature is checked, on a copy of the command data (as the caller
     * reuses the buffer).
     */
    private void preprocessCommand(final int command, final CGPBuffer commandData)
            throws ProtocolException {
        switch (command) {
        case -1:
            processSignature((new CGPBuffer(commandData)));
            break;
        }

    }

    private synchronized void processAckDelta(final int ackDelta) throws ProtocolException {
        // A negative delta would grow nextMessageInSentList without removing packets, so it is
        // rejected.
        if (ackDelta < 0) {
            throw new ProtocolException("Cannot unack packets: delta = " + ackDelta);
        }
        // nextMessageInSentList is advanced before the removal. If the removal throws, the counter
        // already includes the over-ack.
        nextMessageInSentList += ackDelta;
        try
        {
            for (int i = 0; i < ackDelta; i++) {
                byte[] removedPacket = (byte[]) unackedPackets.removeFirst();
                unackedPacketsSize -= removedPacket.length;
            }
        }
        catch (NoSuchElementException nse)
        {
            //We have received more ACKs from the other side than we have sent messages
            throw new ProtocolException("More ACKs have been received than packets sent: delta = " + ackDelta);
        }
    }

    /**
     * Processes a CGP_BIND_REQUEST. This method should only ever be called be when this is a server. Clients should consider receipt of
     * this command to be a protocol error.
     */
    private void processBindRequest(final CGPBuffer commandData) throws ProtocolException {
        throw new ProtocolException("CGP_BIND_REQUEST not supported");
    }

    /**
     * Process a BIND_RESPONSE. The capabilities it carries are applied, unacked packets are resent after a reconnection and the user is
     * informed that the session has been accepted or resumed.
     */
    private void processBindResponse(final CGPBuffer commandData) throws ProtocolException {
        commandData.readReservedByte();
        commandData.readReservedByte();

        // The capabilities are contained in the commandData...
        int capabilityCount = commandData.readVarInt();
        // The state is captured before capabilities are applied, to choose between sessionAccepted
        // and sessionResumed afterwards.
        final int previousState = coreState;

        for (int i = 0; i < capabilityCount; i++) {
            int totalLength = commandData.readVarInt();
            int serviceId = commandData.readUInt16();
            int capId = commandData.readUInt16();
            commandData.readReservedByte();
            commandData.readReservedByte();
            // totalLength includes the 6 bytes of service id, capability id and two reserved bytes
            // just read.
            CGPBuffer capData = commandData.readBuffer(totalLength - 6);
            switch (coreState) {
            case CORESTATE_CONNECTING:
                setCapability(serviceId, capId, capData);
                break;
            case CORESTATE_RECONNECTING:
                setReconnectCapability(serviceId, capId, capData);
                break;
            default:
                throw new IllegalStateException("Bind response when not in appropriate state");
            }
        }

        // Resend unacked packets...
        if (coreState == CORESTATE_RECONNECTING) {
            Iterator i = unackedPackets.iterator();
            while (i.hasNext()) {
                byte[] packet = (byte[]) i.next();
                this.writeData(packet, 0, packet.length);
            }
        }

        // Setup the connection state now we've processed the capabilities....
        changeCoreState(CORESTATE_CONNECTED);

        try {
            if (previousState == CORESTATE_CONNECTING) {
                user.sessionAccepted();
            } else {
                user.sessionResumed();
            }
        } catch (org.json.JSONException | java.net.SocketException e) {
            throw new ProtocolException(e.toString());
        }
    }

    /**
     * Process a channel close command. At least one of the sides has closed the channel and has requested that it be removed.
     */
    private void processChannelClose(final CGPBuffer commandData) throws ProtocolException {
        int channelId = commandData.readVarInt();
        commandData.readReservedByte(); // Header Extensions
        commandData.readReservedByte(); // Reserved
        int reason = commandData.readUInt16();
        int detail = commandData.readUInt16();

        final CGPChannel channel = getChannel(channelId);
        if (channel != null) {
            channel.closeReceived(reason, detail);
        } else {
            throw new ProtocolException("Unknown channel");
        }
    }

    /**
     * Processes a CGP_CHANNEL_OPEN_REQUEST. This method should only ever be called be when this is a server. Clients should consider receipt
     * of this command to be a protocol error.
     */
    private void processChannelOpenRequest(final CGPBuffer commandData) {
        throw new UnsupportedOperationException("CGP_CHANNEL_OPEN_REQUEST not supported");
    }

    /**
     * Process a CGP_CHANNEL_OPEN_RESPONSE by finding the channel and passing on the response to its service.
     */
    private void processChannelOpenResponse(final CGPBuffer commandData) throws ProtocolException {
        int channelId = commandData.readVarInt();
        int result = commandData.readUInt16();
        int detail = commandData.readUInt16();
        commandData.readReservedByte(); // Header Extensions
        commandData.readReservedByte(); // Reserved
        commandData.readVarInt(); // Payload Length

        CGPChannel channel = getChannel(channelId);
        if (channel != null) {
            channel.service.channelOpenResponse(channel, commandData, result, detail);
            // The service sees the response first, and a non-zero result then destroys the
            // channel.
            if (result != 0) {
                channel.destroy();
            }
        } else {
            throw new ProtocolException("Unknown channel");
        }
    }

    /**
     * Processes a CGP_DATA command by passing the command on to the appropriate CGPChannel (which will pass it on to the CGPService which
     * owns the channel).
     */
    private void processData(final CGPBuffer commandData) throws ProtocolException {
        int optionFlags = commandData.readUInt8();
        CGPChannel channel = getChannel(commandData.readVarInt());
        if (channel != null) {
            // Bit 0 of the option flags is passed on to the channel as a flag.
            channel.dataArrived(commandData, (optionFlags & 1) == 1);
        } else {
            throw new ProtocolException("Unknown channel");
        }
    }

    /**
     * Processes a CGP_DATA_REALTIME command by passing it on to the realtime channel (which will in turn pass it on to the CGPService).
     */
    private void processDataRealtime(final CGPBuffer commandData) throws ProtocolException {
        CGPChannel channel = getRealtimeChannel();

        if (channel == null) {
            throw new ProtocolException("No realtime channel available");
        }

        // Realtime commands have no reliability header, so they are counted as received here.
        if (reliable) {
            // Realtime packets always count as received messages...
            lastReceivedPacket++;
        }

        channel.dataArrived(commandData, false);
    }

    /**
     * Processes a CGP_DATA_REALTIME_ACK command by passing it on to the realtime channel and also extracting the reliability information.
     */
    private void processDataRealtimeWithAck(final CGPBuffer commandData) throws ProtocolException {
        int ackDelta = commandData.readVarInt();
        processAckDelta(ackDelta);

        processDataRealtime(commandData);
    }

    /**
     * Processes a FINISH_REQUEST. If this wasn't locally initiated the finish is answered and returned to the other side.
     */
    private void processFinishRequest(final CGPBuffer commandData) throws ProtocolException {
        int finishType = commandData.readUInt8();
        commandData.readReservedByte(); // Reserved
        // 0 is CLOSE, 1 is RESTART
        if (finishType != 0
                && finishType != 1) {
            throw new ProtocolException(
                    "Only CLOSE and RESTART finish sub commands are supported");
        }

        finishRequestReceived = true;
        // If this side began the finish, the session closes only once both a request and a
        // response have been received. The response is still sent either way.
        if (finishInitiator) {
            // We started the finish ourselves...
            if (finishResponseReceived) {
                // Both sides have sent a FinishRequest (and one has acked) so its game over...
                finishIsRestart = (finishType == 1);
                changeCoreState(CORESTATE_DISCONNECTED);
                notifyConnectionClosed();
            }
            sendFinishResponse(finishType);
        } else {
            // The other side is finishing the connection, so we answer it and send
            // our own FinishRequest, then wait for its response.
            notifyConnectionClosing();
            sendFinishResponse(finishType);
            sendFinishRequest(finishType);
        }
    }

    /**
     * Handles a process finish response command.
     */
    private void processFinishResponse(final CGPBuffer commandData) throws ProtocolException {
        int finishType = commandData.readUInt8();
        commandData.readReservedByte(); // Reserved

        if (finishType != 0
                && finishType != 1) {
            throw new ProtocolException(
                    "Only CLOSE and RESTART finish sub commands are supported");
        }

        finishResponseReceived = true;
        // When the peer initiated the finish, its response to our request completes the close.
        // When this side initiated, the peer's request must also have arrived.
        if (!finishInitiator || finishRequestReceived) {
            // Both sides have finished, thus we have closed...
            changeCoreState(CORESTATE_DISCONNECTED);
            notifyConnectionClosed();
        }
    }

    /**
     * Handles all the header extensions associated with a command. All this method does is remove the header extensions and produce a
     * CGPBuffer which contains the command without any header extensions.
     */
    private CGPBuffer processHeaderExtensions(final int command, final CGPBuffer commandData)
            throws ProtocolException {
        CGPBuffer cutDownCommandData = new CGPBuffer(commandData);

        switch (command) {
        case 1:
        case 2:
            // CGP_BIND_REQUEST/RESPONSE carry an empty header extension byte
            if (cutDownCommandData.readUInt8() != 0) {
                throw new ProtocolException("CGP_BIND_REQUEST/RESPONSE must not have header extensions");
            }
            break;
        // Commands which never have header extensions, so we can exit immediately...
        case 10:
        case 11:
        case -1:
            break;
        default:
            // There are at most 32 mask bytes of 7 flags each. Bit 7 of each mask byte means
            // another mask byte follows.
            int[] extensions = new int[32 * 7];
            int extensionCount = 0;
            int extensionID = 0;
            int extensionMask;

            // For all other commands we process the extensions...
            do {
                extensionMask = cutDownCommandData.readUInt8();

                for (int j = 0; j < 7; j++) {
                    if (((1 << j) & extensionMask) != 0) {
                        extensions[extensionCount] = extensionID + j;
                        extensionCount++;
                    }
                }

                extensionID += 7;
            } while (((extensionMask & 0x80) == 0x80) && (extensionID < (32 * 7)));

            // The loop stops once extensionID reaches 224, so this condition cannot hold. A 33rd
            // continuation bit is ignored.
            if (extensionID > (32 * 7)) {
                throw new ProtocolException("Too many header extension flag bytes");
            }

            // Process each flagged header extension in turn.
            CGPBuffer extensionData = cutDownCommandData;
            for (int i = 0; i < extensionCount; i++) {
                switch (extensions[i]) {
                case 1:
                    throw new UnsupportedOperationException("Channel monitoring is not supported");
                case 2:
                    throw new UnsupportedOperationException("Compression is not supported");
                case 3:
                    // Reliability header
                    if (!reliable) {
                        throw new ProtocolException(
                                "Reliabilty header received but reliability not enabled");
                    }
                    processReliabilityHeader(extensionData);
                    break;
                case 0:
                    // Extension 0 is a length-prefixed block. Later extensions read from the
                    // narrowed buffer, but the returned command data does not skip it.
                    int headerLength = extensionData.readVarInt();
                    extensionData = extensionData.readBuffer(headerLength);
                    break;
                default:
                    throw new ProtocolException("Unknown header extension");
                }
            }
        }

        return cutDownCommandData;
    }

    /**
     * Processes a Reliability header by counting the received message and processing any acks it carries.
     */
    private void processReliabilityHeader(final CGPBuffer headerExt) throws ProtocolException {
        int headerFlags = headerExt.readUInt8();

        if ((headerFlags & 1) != 0) {
            // Messages numbers are implicit (when they are not lost)...
            lastReceivedPacket++;
        }

        if ((headerFlags & 2) != 0) {
            int ackDelta = headerExt.readVarInt();
            processAckDelta(ackDelta);
        }
    }

    /** Processes the CGP signature as read from the packet header */
    private void processSignature(CGPBuffer commandData) throws ProtocolException {
        int i = 0;
        while (commandData.getLength() > 0) {
            byte readByte = (byte) commandData.readUInt8();
            // Bytes are checked in order against CGP_HEADER from index 0. A partial buffer is
            // checked again from the start on each call, so repeated checks are consistent.
            if (readByte != CGPConstants.CGP_HEADER[i++]) {
                throw new ProtocolException("Unrecognised CGP signature");
            }
        }
    }

    /**
     * Adds the packet to the outgoing packet queue.
     */
    private synchronized void recordPacket(final byte[] packet) {
        if (!reliable) {
            return;
        }
        unackedPackets.add(packet);
        unackedPacketsSize += packet.length;
    }

    /**
     * Sends a finish request
     */
    private void sendFinishRequest(final int finishType) {
        sendPacket(3, new byte[] { (byte) finishType, 0 }, false);
    }

    /**
     * Sends a FinishResponse
     */
    private void sendFinishResponse(final int finishType) {
        sendPacket(4, new byte[] { (byte) finishType, 0 }, false);
    }

    /**
     * Sends a Nop.
     */
    private void sendNop() {
        sendPacket(5, EMPTY_BYTE_ARRAY, true);
    }

    /**
     * Actually send the open channel request after the channel id etc. have been established
     */
    private byte[] sendOpenChannelRequest(final int serviceId, final int channelId,
                                          final int flags, final int priority,
                                          final byte[] channelData) {
        int headerLength = 2 + Marshall.getVarLenLength(channelId) + 1 + 1 + 2
                + Marshall.getVarLenLength(channelData.length);
        byte[] header = new byte[headerLength];
        int i = 0;
        i = Marshall.writeUint16(header, i, serviceId);
        i = Marshall.writeVarLength(header, i, channelId);
        header[i++] = (byte) flags;
        header[i++] = (byte) priority;
        header[i++] = 0; // Header Extension
        header[i++] = 0; // Reserved
        i = Marshall.writeVarLength(header, i, channelData.length);
        return sendPacket(6,
                          new byte[][] { header, channelData }, true);
    }

    /**
     * Sends a command with a single element body
     */
    private byte[] sendPacket(final int command, final byte[] commandBody,
                              final boolean allowableReliabilityFlags) {
        return sendPacket(command, new byte[][] { commandBody }, allowableReliabilityFlags);
    }

    /**
     * Stores a capability during initial connection and takes action against the capability if necessary.
     */
    private void setCapability(int serviceId, int capId, CGPBuffer capData) throws ProtocolException {
        if (serviceId == 0) {
            switch (capId) {
            case 1:
                handleBindCapability(new BindCapability(capData));
                break;
            case 6:
                handleSecurityTicketCapability(new SecurityTicketCapability(capData));
                break;
            case 7:
                handleKeepAliveCapability(new KeepAliveCapability(capData));
                break;
            case 8:
                handleMSICapability(new MultiStreamICACapablity(capData));
                break;
            case 9:
                handleReliabilitParameterCapability(new ReliabilityParameterCapability(capData));
                break;
            case 5:
                handleReliabilityCapability(new ReliabilityCapability(capData));
                break;
            }
        } else {
            CGPService service = (CGPService) serviceIds.get(serviceId);
            if (service == null) {
                throw new ProtocolException("Capability for unregistered service delivered");
            }
            service.setCapability(capId, capData);
        }
    }

    /**
     * Stores a capability during re-connection by storing the information and taking action.
     */
    private void setReconnectCapability(int serviceId, int capId, CGPBuffer capData)
            throws ProtocolException {
        if (serviceId == 0) {
            switch (capId) {
            case 6:
                handleSecurityTicketCapability(new SecurityTicketCapability(capData));
                break;
            case 5:
                handleReconnectReliabilityCapability(new ReliabilityCapability(capData));
                break;
            }
        }
    }

    private void handleKeepAliveCapability(KeepAliveCapability capability) {

    }

    private void handleMSICapability(MultiStreamICACapablity capability) {

    }

    private boolean isServer() {
        // Only the client side is implemented
        return false;
    }

    private void processNop(CGPBuffer buffer) {
    }

    /**
     * Writes a set of data to the user of this CGP connection.
     */
    private synchronized void writeData(final byte[] data, final int offset, final int length) {
        user.writeData(data, offset, length, 0);
    }

    /**
     * Closes the CGP connection by sending a finish request to the other side.
     */
    public synchronized void close(final boolean restart) {
        if (coreState != CORESTATE_CONNECTED) {
            throw new IllegalStateException("The CGPCore has not been connected");
        }
        notifyConnectionClosing();
        this.finishIsRestart = restart;
        this.finishInitiator = true;
        sendFinishRequest((finishIsRestart ? 1
                : 0));
    }

    /**
     * Starts the CGP session by sending the signature and the initial bind request.
     */
    public synchronized void connect() {
        if (coreState != CORESTATE_UNCONNECTED) {
            throw new IllegalStateException("The CGPCore has already been connected");
        }

        changeCoreState(CORESTATE_CONNECTING);
        CGPCapability[] capabilities = getAllCapabilities();

        if (reliable) {
            this.sentCapabilities = capabilities;
        }

        // Send the initial bind request...
        byte[] bindRequest = createBindRequest(capabilities);
        byte[] fullBindRequest = new byte[CGPConstants.CGP_HEADER.length + bindRequest.length];
        System.arraycopy(CGPConstants.CGP_HEADER, 0, fullBindRequest, 0,
                         CGPConstants.CGP_HEADER.length);
        System.arraycopy(bindRequest, 0, fullBindRequest, CGPConstants.CGP_HEADER.length,
                         bindRequest.length);
        writeData(fullBindRequest, 0, fullBindRequest.length);

        inputState = STATE_SIGNATURE;
    }

    /**
     * Handles the arrival of data from a CGP connection.
     */
    public synchronized void dataArrived(byte[] dataIn, int off, int len) throws ProtocolException {

        int totalLength = len;

        if (coreState != CORESTATE_CONNECTING && coreState != CORESTATE_RECONNECTING
                && coreState != CORESTATE_CONNECTED) {
            throw new ProtocolException("Can't receive data, not connected/connecting");
        }

        for (int offset = off, length = totalLength; length > 0;) {
            switch (inputState) {
            case STATE_UNREADY:
                throw new IllegalStateException("Not ready for data");

            case STATE_SIGNATURE: /* The signature is received as a pseudo-command */
                inputData.setOffset(0);
                inputData.setLength(0);
                // The signature is parsed as a pseudo-command of id -1 whose payload length is the
                // header length. Any header bytes received before this point are not consumed by
                // this state.
                inputPacketLength = CGPConstants.CGP_HEADER.length;
                inputCommand = -1;
                inputState = STATE_PAYLOAD; /* Skip straight to packet reception */
                break;

            case STATE_FIRST_LEN_BYTE:
                inputPacketLength = dataIn[offset++] & 0xFF;
                --length;

                // The high bit of the first length byte marks a two-byte length. Its low 7 bits
                // are the low bits of the length.
                if ((inputPacketLength & 0x80) != 0) {
                    inputPacketLength &= 0x7F;
                    inputState = STATE_SECOND_LEN_BYTE;
                    if (length == 0) {
                        break;
                    }
                } else {
                    inputState = STATE_COMMAND_BYTE;
                    break;
                }
                /* Fall-through */
            case STATE_SECOND_LEN_BYTE:
                // This is the second byte of the two-byte length: its 8 bits hold bits 7 and up of
                // the length. For example, 0x85 0x02 gives 5 | (2 << 7) = 261.
                inputPacketLength |= (dataIn[offset++] & 0xFF) << 7;
                --length;

                inputState = STATE_COMMAND_BYTE;
                if (length == 0) {
                    break;
                }
                /* Fall-through */
            case STATE_COMMAND_BYTE:
                // The length prefix counts the command byte, so it is removed here.
                // inputPacketLength then counts payload bytes only.
                --inputPacketLength;
                inputCommand = dataIn[offset++] & 0xFF;
                --length;

                inputState = STATE_PAYLOAD;
                inputData.setOffset(0);
                inputData.setLength(0);
                // A command with an empty payload falls straight through to execution even when no
                // input bytes remain.
                if (length == 0 && inputPacketLength != 0) {
                    break;
                }
                /* Fall-through */
            case STATE_PAYLOAD: /* Receiving command payload */
                if (inputPacketLength > 0) {
                    if (inputData.getData().length < inputPacketLength) {
                        inputData.setData(new byte[inputPacketLength]);
                    }

                    int copyLength = Math.min(length, inputPacketLength - inputData.getLength());

                    System.arraycopy(dataIn, offset, inputData.getData(), inputData.getLength(),
                                     copyLength);
                    inputData.setLength(inputData.getLength() + copyLength);
                    offset += copyLength;
                    length -= copyLength;
                }

                // If a complete command has now been loaded we need to process it...
                if (inputData.getLength() == inputPacketLength) {
                    executeCommand(inputCommand, inputData);
                    inputState = STATE_FIRST_LEN_BYTE;
                } else {
                    preprocessCommand(inputCommand, inputData);
                }
                break;
            default:
                throw new IllegalStateException("Unknown state in packet parsing");
            }

            // Checks for NOPs are done after every command in order to keep ACKS
            // flowing...
            if (getNopRequired()) {
                sendNop();
            }
        }
    }

    /** Indicates that a channel has been deregistered with the core */
    synchronized void deregisterChannel(final CGPChannel channel) {
        channels.remove(channel.channelId);
        if (channel == realtimeChannel) {
            realtimeChannel = null;
        }
    }

    /**
     * Indicates that this CGP session will use reliabilty. CGP sessions which use reliability are capable of suspension and resumption.
     */
    public synchronized void enableReliability() {
        if (coreState != CORESTATE_UNCONNECTED) {
            throw new IllegalStateException(
                    "You can only enable reliability before the CGPCore has been connected");
        }
        reliable = true;
    }

    /**
     * Gets the set of currently bound services
     */
    public synchronized CGPService[] getBoundServices() {
        if (coreState != CORESTATE_CONNECTED && coreState != CORESTATE_SUSPENDED) {
            throw new IllegalStateException("Services have not been bound yet");
        }
        return (CGPService[]) boundServices.clone();
    }

    public synchronized boolean isConnected() {
        return (coreState == CORESTATE_CONNECTED);
    }

    public synchronized boolean isSuspended() {
        return coreState == CORESTATE_SUSPENDED;
    }

    /**
     * Resumes a CGP session. This may only be called when this CGPCore is suspended. This method sends a new bind request with the
     * existing parameters and security ticket; the session is resumed once the bind response arrives via dataArrived.
     */
    public synchronized void resume() {
        if (coreState != CORESTATE_SUSPENDED) {
            throw new IllegalStateException("The CGPCore is not suspended");
        }

        // Set up the state model so that the signature and bind response can be received...
        changeCoreState(CORESTATE_RECONNECTING);
        this.inputState = STATE_SIGNATURE;

        // Reconnection reuses the capabilities sent at first connect, which are stored only for
        // reliable sessions. The reliability and ticket entries are rebuilt with current state.
        CGPCapability[] capabilities = (CGPCapability[]) sentCapabilities.clone();
        // We need to update the reliability capability with the correct next
        // packets etc.
        for (int i = 0; i < capabilities.length; i++) {
            if (capabilities[i] instanceof ReliabilityCapability) {
                capabilities[i] = new ReliabilityCapability(this.reconnectTicketVersion,
                                                            this.reconnectTicket,
                                                            lastReceivedPacket + 1,
                                                            getSentOpenRequests());
            } else if (capabilities[i] instanceof SecurityTicketCapability) {
                capabilities[i] = new SecurityTicketCapability(securityTicketType,
                                                               securityTicketData);
            }
        }

        // Send the reconnection bind request...
        byte[] bindRequest = createBindRequest(capabilities);
        byte[] fullBindRequest = new byte[CGPConstants.CGP_HEADER.length + bindRequest.length];
        System.arraycopy(CGPConstants.CGP_HEADER, 0, fullBindRequest, 0,
                         CGPConstants.CGP_HEADER.length);
        System.arraycopy(bindRequest, 0, fullBindRequest, CGPConstants.CGP_HEADER.length,
                         bindRequest.length);
        writeData(fullBindRequest, 0, fullBindRequest.length);
        // Sending lastReceivedPacket + 1 in the reconnect capability acknowledges everything
        // received so far, so the ACK counter is advanced to match and is not acknowledged again.
        lastSentAck = lastReceivedPacket;
    }

    /**
     * Closes a channel.
     */
    void sendChannelClose(final int channelId, int reason, int detail) {
        byte[] data = new byte[Marshall.getVarLenLength(channelId) + 1 + 1 + 2 + 2];
        int i = 0;
        i = Marshall.writeVarLength(data, i, channelId);
        data[i++] = 0; // Header Extension
        data[i++] = 0; // Reserved
        i = Marshall.writeUint16(data, i, reason);
        i = Marshall.writeUint16(data, i, detail);

        sendPacket(8, data, true);
    }

    /**
     * Sends data on a channel. This method is expected to sent on a regular channels (normal priority and above).
     */
    synchronized void sendData(final CGPChannel channel, final byte[] data, final int offset,
                               final int length) {
        byte[] channelId = new byte[Marshall.getVarLenLength(channel.channelId)];
        Marshall.writeVarLength(channelId, 0, channel.channelId);

        byte[] payload;
        // The caller's array is used directly when it is exactly the payload. Otherwise the slice
        // is copied.
        if (offset == 0 && length == data.length) {
            payload = data;
        } else {
            payload = new byte[length];
            System.arraycopy(data, offset, payload, 0, length);
        }
        sendPacket(9, new byte[][] { channelId, payload }, true);
    }

    /**
     * This sends data on the realtime channel. The packet is written immediately when connected and is recorded for resending if the
     * session is reliable.
     */
    synchronized void sendRealtimeData(final byte[] data, final int offset, final int length) {
        // Any pending ACK is piggybacked on the realtime packet
        int ackDelta = getAndResetAckDelta();

        // Realtime packets carry no extension byte. The 1 is the command byte, plus the encoded
        // ACK delta when it is non-zero.
        int packetLength = length + 1 + ((ackDelta == 0) ? 0 : Marshall.getVarLenLength(ackDelta));

        byte[] realtimePacket = new byte[Marshall.getVarDataLength(packetLength)];
        int i = 0;
        i = Marshall.writeVarLength(realtimePacket, i, packetLength);
        int lengthIndex = -1;
        // Command 10 is realtime data with no ack. Command 11 adds a varlen ACK delta before the
        // data.
        if (ackDelta == 0) {
            realtimePacket[i++] = 10;
        } else {
            realtimePacket[i++] = 11;
            lengthIndex = i;
            i = Marshall.writeVarLength(realtimePacket, i, ackDelta);
        }

        System.arraycopy(data, offset, realtimePacket, i, length);

        if (coreState == CORESTATE_CONNECTED) {
            writeData(realtimePacket, 0, realtimePacket.length);
        }

        // The stored copy carries a zero ACK delta so that a resent packet
        // acknowledges nothing...
        if (lengthIndex != -1) {
            // The stored copy gets a zero ACK delta written over the sent value, so a resend
            // acknowledges nothing twice. A two-byte delta becomes the two-byte encoding of zero
            // (0x80, 0x00), which keeps the packet length unchanged. A one-byte delta becomes a
            // single 0.
            if (Marshall.getVarLenLength(ackDelta) > 1) {
                realtimePacket[lengthIndex] = (byte) 0x80;
                realtimePacket[lengthIndex + 1] = 0;
            } else {
                realtimePacket[lengthIndex] = 0;
            }
        }
        recordPacket(realtimePacket);
    }

    /**
     * Sets a security ticket to be used during connection setup and (if enabled) reconnection. This method may only be called prior to the
     * initial call to connect.
     */
    public synchronized void setSecurityTicket(int ticketType, byte[] ticketData) {
        if (coreState != CORESTATE_UNCONNECTED) {
            throw new IllegalStateException(
                    "You can only set a security ticket before the CGPCore has been connected");
        }

        // Only ticket type 0 is accepted. getCoreCapabilities adds an EndPointCapability for type
        // 0.
        if (ticketType != 0) {
            throw new IllegalArgumentException("Unknown security ticket type");
        }

        securityTicketSet = true;
        this.securityTicketType = ticketType;
        // The ticket is cloned, so later changes to the caller's array do not affect it.
        this.securityTicketData = (byte[]) ticketData.clone();
    }

    /**
     * Suspends a CGP session. This method may only be called when the CGP session is connected and reliable.
     */
    public synchronized void suspend() {
        if (coreState != CORESTATE_CONNECTED) {
            throw new IllegalStateException("The CGPCore is not connected");
        }

        // Only reliable sessions keep unacked packets, so only they can be resumed after a
        // suspend.
        if (!reliable) {
            throw new IllegalStateException("The CGP session is not reliable, cannot suspend");
        }

        changeCoreState(CORESTATE_SUSPENDED);
    }

    /**
     * Sends a packet
     *
     * @param command
     *            command token to be sent
     * @param commandBodies
     *            the one or more sets of data which compose the body of the packet.
     * @return the packet which was sent to the other side (or will be sent if reliability is not established)
     */
    private synchronized byte[] sendPacket(final int command, final byte[][] commandBodies,
                                           final boolean allowableReliabilityFlags) {
        int commandBodyLength = 0;
        for (int i = 0; i < commandBodies.length; i++) {
            commandBodyLength += commandBodies[i].length;
        }

        int commandLength = commandBodyLength + 2;

        // In order to keep the code clean we need to calculate the ACK and
        // extension data before we start...
        byte extFlags = 0;
        // This local copy shadows the field. It is true only when the caller allows reliability
        // flags and the session is reliable, so FINISH packets are never numbered or recorded.
        boolean reliable = false;
        int ackDelta = 0;
        if (allowableReliabilityFlags) {
            if (this.reliable) {
                reliable = true;
                // Bit 3 of the extension mask flags the reliability header. The receiver decodes
                // it as extension id 3 in processHeaderExtensions.
                extFlags = 0x8;

                // Calculate how many packets have been received since the last ACK was sent...
                ackDelta = getAndResetAckDelta();
                commandLength++;
                commandLength += (ackDelta > 0) ? Marshall.getVarLenLength(ackDelta) : 0;
            }
        }

        // The buffer is sized for the length prefix plus commandLength. commandLength counts the
        // command byte, the extension flag byte, the optional reliability flag byte, the optional
        // ACK delta and the bodies. For example, a 10-byte body sent reliably with an ACK delta of
        // 3 gives 10 + 2 + 1 + 1 = 14.
        byte[] packet = new byte[Marshall.getVarDataLength(commandLength)];
        int i = 0;
        i = Marshall.writeVarLength(packet, i, commandLength);
        packet[i++] = (byte) command;
        packet[i++] = extFlags;

        int seqNoFlagLoc = -1;
        if (reliable) {
            if (ackDelta > 0) {
                // We have packets to ACK. In this case the reliability flag byte is followed by the ACK delta as a var length...
                packet[i++] = 3;
                seqNoFlagLoc = i;
                i = Marshall.writeVarLength(packet, i, ackDelta);
            } else {
                packet[i++] = 1;
            }
        }

        // Write the actual command body into the packet (now that we've set up the length flags etc.)
        for (int j = 0; j < commandBodies.length; j++) {
            System.arraycopy(commandBodies[j], 0, packet, i, commandBodies[j].length);
            i += commandBodies[j].length;
        }

        // The packet is only written when we are connected.
        if (coreState == CORESTATE_CONNECTED) {
            writeData(packet, 0, packet.length);
        }

        // Now we put it in the unacked list, with its ACK delta cleared...
        if (reliable) {
            if (seqNoFlagLoc != -1) {
                // The ACK delta is zeroed in place while keeping its encoded width, so the
                // recorded packet's length prefix stays valid. A resend after reconnection then
                // acknowledges nothing, since those acks were already counted by the other side
                // when the packet first went out.
                if (Marshall.getVarLenLength(ackDelta) > 1) {
                    packet[seqNoFlagLoc] = (byte) 0x80;
                    packet[seqNoFlagLoc + 1] = 0;
                } else {
                    packet[seqNoFlagLoc] = 0;
                }
            }
            recordPacket(packet);
        }

        return packet;
    }

    /**
     * This class exists to link the service to the core as part of the registration process
     */
    class ServiceToCore implements CGPServiceToCore {

        private final CGPService boundService;

        ServiceToCore(final CGPService boundService) {
            this.boundService = boundService;
        }

        /**
         * Initiates the opening of a channel. This method builds a CGP_CHANNEL_OPEN_REQUEST and returns a new CGPChannel corresponding to
         * the newly opened channel.
         */
        @Override
        public CGPChannel openChannel(boolean inputByPass, int priority, byte[] openData) {
            // Channel creation and the open request happen under the core lock, so channel ids and
            // packet order stay consistent with other senders.
            synchronized (CGPCore.this) {
                // Now we can send the channel open request...

                CGPChannel newChannel = createAndRegisterChannel(boundService, inputByPass,
                        priority);
                byte[] openRequest = sendOpenChannelRequest(boundService.getServiceId(), newChannel.channelId, (inputByPass ? 1
                                                                                                                     : 0),
                                                            priority, openData);
                // Open requests are kept only for reliable sessions. getSentOpenRequests sends
                // them again on reconnect.
                if (reliable) {
                    newChannel.storeOpenRequest(openRequest);
                }

                return newChannel;
            }
        }
    }
}
