/*
 * Stand-in for the remote session host that the protocol engine connects to (no such host runs on these
 * machines). It listens on this machine, at the address named by the setting "hoststandin.address" (this
 * machine's loopback by default) and a free port, and plays the host's side of a session: the detect
 * exchange, the init request, reading the client's init response (its modules and the table of its
 * virtual channels), an init connect for each of the client's protocol drivers (the encryption driver is
 * taken, its data left unencrypted), the final init connect, then virtual writes in both directions, in
 * packets that carry the enabled protocol drivers' headers (a 16-bit length for framing, a header byte for
 * encryption). Asked to, it offers V3 compression (level 7, with the reducer capability) and agrees the
 * powers that the client offers: the client's packets are expanded with the engine's own Expander; its
 * own go out as uncompressed V3 records.
 */
package hoststandin;

import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.Expander;
import com.pelvaro.hdx.client.capability.QosCapability.QosType;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SessionHostStandIn implements Closeable {

    /** The setting that names the address to listen on. */
    public static final String ADDRESS_SETTING = "hoststandin.address";

    private static final byte[] DETECT = {0x7F, 0x7F, 'I', 'C', 'A', 0};
    private static final int INIT_REQUEST = 0x00;
    private static final int INIT_RESPONSE = 0x01;
    private static final int INIT_CONNECT = 0x02;
    private static final int TERMINATE = 0x05;
    private static final int VIRTUAL_WRITE0 = 0x2F;
    private static final int VIRTUAL_WRITE1 = 0x30;
    private static final int VIRTUAL_WRITE2 = 0x31;
    private static final int VIRTUAL_ACK = 0x32;
    /** Protocol level offered: 6 is the lowest the client takes, and asks for no capability list; 7 sends one. */
    private static final int HOST_LEVEL = 6;
    private static final int HOST_LEVEL_WITH_CAPABILITIES = 7;
    /** A capability list holding only the reducer capability (id 2) with the V3 bit (mask 4). */
    private static final byte[] V3_CAPABILITY_LIST = {0, 1, 4, 0, 6, 0, 2, 0, 4, 0};
    private static final int V3_LEVEL = 3;
    /** The header byte of the encryption driver's packets: the data is not encrypted. */
    private static final int UNENCRYPTED = 0;
    /** The last byte of a V3 record: the base channel (raw ICA commands), complete, not compressed. */
    private static final int V3_BASE_CHANNEL_RECORD = 63 << 2 | 2;
    private static final int PD_FRAME = 9;
    private static final int PD_ENCRYPT = 11;
    /** Module class of the winstation driver in an init response. */
    private static final int WINSTATION_DRIVER = 2;
    /** Module class of a protocol driver in an init response. */
    private static final int PROTOCOL_DRIVER = 4;
    /** Bytes of the module header that starts each module of the init response. */
    private static final int MODULE_HEADER_SIZE = 36;
    /** Offset of the channel table in the winstation driver's part of the init response. */
    private static final int CHANNEL_TABLE_OFFSET = 34;

    private final ServerSocket serverSocket;
    private final Map<String, Integer> channels = new ConcurrentHashMap<>();
    private final List<Integer> protocolDrivers = new ArrayList<>();
    private final Map<Integer, BlockingQueue<byte[]>> received = new ConcurrentHashMap<>();
    private final CountDownLatch connected = new CountDownLatch(1);
    private final Thread thread;
    private volatile Socket socket;
    private volatile OutputStream out;
    private volatile Throwable failure;
    private final boolean offerCompression;
    /** The client's offer: its reducer power, its expander power, its reducer level. */
    private int clientReducer, clientExpander, clientLevel;
    /** Set once the final init connect is out: the packets from then on carry the drivers' headers. */
    private volatile boolean established;
    private volatile boolean v3;

    public SessionHostStandIn() throws IOException {
        this(false);
    }

    /** @param offerCompression whether to offer V3 compression and agree the client's offer */
    public SessionHostStandIn(boolean offerCompression) throws IOException {
        this.offerCompression = offerCompression;
        InetAddress address = InetAddress.getByName(System.getProperty(ADDRESS_SETTING, InetAddress.getLoopbackAddress().getHostAddress()));
        serverSocket = new ServerSocket(0, 1, address);
        thread = new Thread(this::serve, "SessionHostStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /** @return host:port, as a session's Address setting takes it. */
    public String getAddress() {
        return serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort();
    }

    /**
     * Waits until a client has connected and the init connect has gone out.
     *
     * @return the client's virtual channels by name.
     */
    public Map<String, Integer> awaitSession(long timeoutMillis) throws InterruptedException, IOException {
        if (!connected.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
            throw new IOException("No session within " + timeoutMillis + " ms", failure);
        }
        return new HashMap<>(channels);
    }

    /** Sends data to the client on a channel, as one virtual write. */
    public synchronized void sendToChannel(String name, byte[] data) throws IOException {
        int channel = channelOf(name);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        int length = data.length + 1;
        if (data.length == 1) {
            packet.write(VIRTUAL_WRITE0);
        } else if (length <= 0xFF) {
            packet.write(VIRTUAL_WRITE1);
            packet.write(length);
        } else {
            packet.write(VIRTUAL_WRITE2);
            packet.write(length);
            packet.write(length >> 8);
        }
        packet.write(channel);
        packet.write(data);
        sendPacket(packet.toByteArray());
    }

    /** @return whether the session agreed V3 compression. */
    public boolean compressionAgreed() {
        return v3;
    }

    /**
     * @return the next virtual write the client sent on a channel, or null if none came in time.
     */
    public byte[] receiveFromChannel(String name, long timeoutMillis) throws InterruptedException, IOException {
        return queueOf(channelOf(name)).poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Ends the session from the host's side with a terminate (disconnect) and closes it. */
    @Override
    public void close() throws IOException {
        try {
            if (out != null) {
                sendPacket(new byte[]{TERMINATE, 1, 0});
            }
        } catch (IOException ignored) {
            // the client is gone already
        } finally {
            serverSocket.close();
            if (socket != null) {
                socket.close();
            }
        }
    }

    private int channelOf(String name) throws IOException {
        Integer channel = channels.get(name);
        if (channel == null) {
            throw new IOException("The client has no channel " + name + ": " + channels.keySet());
        }
        return channel;
    }

    private BlockingQueue<byte[]> queueOf(int channel) {
        return received.computeIfAbsent(channel, c -> new LinkedBlockingQueue<>());
    }

    private synchronized void write(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    /** Sends ICA commands: once the session is established, as a V3 record if agreed, in the drivers' headers. */
    private synchronized void sendPacket(byte[] commands) throws IOException {
        if (!established) {
            write(commands);
            return;
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        boolean framed = protocolDrivers.contains(PD_FRAME);
        boolean encrypted = protocolDrivers.contains(PD_ENCRYPT);
        int length = commands.length + (encrypted ? 1 : 0);
        byte[] lengthBytes = v3 ? v3Length(commands.length << 1) : new byte[0];
        length += v3 ? lengthBytes.length + 1 : 0;
        if (framed) {
            packet.write(length);
            packet.write(length >> 8);
        }
        if (encrypted) {
            packet.write(UNENCRYPTED);
        }
        packet.write(commands);
        if (v3) {
            packet.write(lengthBytes);
            packet.write(V3_BASE_CHANNEL_RECORD);
        }
        write(packet.toByteArray());
    }

    /**
     * A V3 record length as it is read backwards from the record's last byte: seven bits a byte, low bits
     * first, each byte but the last with 0x80 set.
     */
    private static byte[] v3Length(int value) {
        ByteArrayOutputStream backwards = new ByteArrayOutputStream();
        for (; value > 0x7F; value >>>= 7) {
            backwards.write(value & 0x7F | 0x80);
        }
        backwards.write(value);
        byte[] bytes = backwards.toByteArray();
        byte[] forwards = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            forwards[i] = bytes[bytes.length - 1 - i];
        }
        return forwards;
    }

    private void serve() {
        try (Socket client = serverSocket.accept()) {
            socket = client;
            out = client.getOutputStream();
            DataInputStream in = new DataInputStream(client.getInputStream());
            write(DETECT);
            byte[] echo = new byte[DETECT.length];
            in.readFully(echo);
            for (int i = 0; i < DETECT.length; i++) {
                if (echo[i] != DETECT[i]) {
                    throw new IOException("The client did not answer the detect string");
                }
            }
            if (offerCompression) {
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                request.write(INIT_REQUEST);
                request.write(V3_CAPABILITY_LIST.length + 1);
                request.write(0);
                request.write(HOST_LEVEL_WITH_CAPABILITIES);
                request.write(V3_CAPABILITY_LIST);
                write(request.toByteArray());
            } else {
                write(new byte[]{INIT_REQUEST, 1, 0, HOST_LEVEL});
            }
            readInitResponse(in);
            for (int protocolClass : protocolDrivers) {
                write(protocolDriverInitConnect(protocolClass));
            }
            v3 = offerCompression && clientLevel >= V3_LEVEL && clientReducer > 0;
            write(initConnect());
            // the client answers unframed, then enables its protocol drivers
            if (in.readUnsignedByte() != INIT_CONNECT) {
                throw new IOException("The client did not answer the init connect");
            }
            readBytes(in, readUInt16(in));
            established = true;
            connected.countDown();
            readClientCommands(new DataInputStream(new ClientPackets(in)));
        } catch (IOException e) {
            if (!serverSocket.isClosed()) {
                failure = e;
            }
        }
    }

    /** Reads init response packets until the last module (the one with no modules left after it). */
    private void readInitResponse(DataInputStream in) throws IOException {
        int remaining;
        do {
            int command = in.readUnsignedByte();
            if (command != INIT_RESPONSE) {
                throw new IOException("Init response expected, got command " + command);
            }
            byte[] module = new byte[readUInt16(in)];
            in.readFully(module);
            remaining = module[2] & 0xFF;
            if ((module[3] & 0xFF) == WINSTATION_DRIVER) {
                readChannelTable(module, MODULE_HEADER_SIZE + CHANNEL_TABLE_OFFSET);
            } else if ((module[3] & 0xFF) == PROTOCOL_DRIVER) {
                protocolDrivers.add(module[MODULE_HEADER_SIZE] & 0xFF);
            }
        } while (remaining != 0);
    }

    /** The winstation driver lists its channels as a count, then 7-byte names, a zero and a 16-bit number. */
    private void readChannelTable(byte[] module, int offset) {
        int count = uint16(module, offset);
        offset += 2;
        for (int i = 0; i < count; i++, offset += 10) {
            int end = offset;
            while (end < offset + 7 && module[end] != 0) {
                end++;
            }
            channels.put(new String(module, offset, end - offset, StandardCharsets.US_ASCII), uint16(module, offset + 8));
        }
        // then the reducer and expander powers, two spare bytes and the reducer level
        if (offset + 6 <= module.length) {
            clientReducer = module[offset];
            clientExpander = module[offset + 1];
            clientLevel = uint16(module, offset + 4);
        }
    }

    /**
     * Init connect to the winstation driver (family class 2), final (notification 0): with V3 agreed, the
     * client's powers and level, and the agreed capability list after them; else no reducer or expander.
     */
    private byte[] initConnect() {
        byte[] body = new byte[v3 ? 36 + V3_CAPABILITY_LIST.length : 32];
        body[3] = WINSTATION_DRIVER;
        if (v3) {
            body[26] = (byte) clientReducer;
            body[27] = (byte) clientExpander;
            body[30] = V3_LEVEL;
            body[32] = (byte) V3_CAPABILITY_LIST.length;
            body[34] = 36;
            System.arraycopy(V3_CAPABILITY_LIST, 0, body, 36, V3_CAPABILITY_LIST.length);
        }
        byte[] packet = new byte[3 + body.length];
        packet[0] = INIT_CONNECT;
        packet[1] = (byte) body.length;
        System.arraycopy(body, 0, packet, 3, body.length);
        return packet;
    }

    /** Init connect to a protocol driver (family class 4), not final, naming the driver's class. */
    private static byte[] protocolDriverInitConnect(int protocolClass) {
        byte[] body = new byte[9];
        body[2] = 1;
        body[3] = PROTOCOL_DRIVER;
        body[8] = (byte) protocolClass;
        byte[] packet = new byte[3 + body.length];
        packet[0] = INIT_CONNECT;
        packet[1] = (byte) body.length;
        System.arraycopy(body, 0, packet, 3, body.length);
        return packet;
    }

    /** Splits the client's byte stream into commands; virtual writes are queued by channel. */
    private void readClientCommands(DataInputStream in) throws IOException {
        while (true) {
            int command;
            try {
                command = in.readUnsignedByte();
            } catch (EOFException end) {
                return;
            }
            switch (command) {
                case VIRTUAL_WRITE0: {
                    int channel = in.readUnsignedByte();
                    queueOf(channel).add(readBytes(in, 1));
                    break;
                }
                case VIRTUAL_WRITE1:
                case VIRTUAL_WRITE2: {
                    int length = command == VIRTUAL_WRITE1 ? in.readUnsignedByte() : readUInt16(in);
                    int channel = in.readUnsignedByte();
                    queueOf(channel).add(readBytes(in, length - 1));
                    break;
                }
                case VIRTUAL_ACK:
                    readBytes(in, 3);
                    break;
                case INIT_RESPONSE:
                case INIT_CONNECT:
                    readBytes(in, readUInt16(in));
                    break;
                case TERMINATE:
                    readBytes(in, in.readUnsignedByte());
                    return;
                default:
                    throw new IOException("Unknown client command " + command);
            }
        }
    }

    /**
     * The client's ICA commands once its protocol drivers are enabled: each framed packet less the
     * encryption header, expanded when V3 is agreed.
     */
    private final class ClientPackets extends InputStream implements DataConsumer {
        private final DataInputStream in;
        private final Expander expander = new Expander();
        private byte[] commands = new byte[0];
        private int position;

        ClientPackets(DataInputStream in) {
            this.in = in;
            expander.setDataConsumer(this);
            if (v3) {
                expander.ActivateExpander(clientReducer, 0, V3_LEVEL);
            }
        }

        @Override
        public int read() throws IOException {
            while (position == commands.length) {
                if (!protocolDrivers.contains(PD_FRAME)) {
                    return in.read();
                }
                byte[] packet = readBytes(in, readUInt16(in));
                int start = protocolDrivers.contains(PD_ENCRYPT) ? 1 : 0;
                try {
                    expander.consumeData(packet, start, packet.length - start, QosType.IcaTransportReliable);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            return commands[position++] & 0xFF;
        }

        @Override
        public void consumeData(byte[] data, int offset, int length, QosType type) {
            commands = Arrays.copyOfRange(data, offset, offset + length);
            position = 0;
        }

        @Override
        public void endConsuming(int status, Throwable exception) {
        }

        @Override
        public void warn(Throwable t) {
        }
    }

    private static byte[] readBytes(DataInputStream in, int count) throws IOException {
        byte[] bytes = new byte[count];
        in.readFully(bytes);
        return bytes;
    }

    private static int readUInt16(InputStream in) throws IOException {
        int low = in.read();
        int high = in.read();
        if ((low | high) < 0) {
            throw new EOFException();
        }
        return low | (high << 8);
    }

    private static int uint16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }
}
