/*
 * Turns one received V3 packet into a list of output slabs by reading its header records backwards
 * from the last byte while taking payload bytes forwards from the start offset, so the two ends
 * move toward each other. Each record is either an escape command, which sets up the shared
 * V3Coder, the coder count and the channel-to-coder map, or a data record. Compressed data is
 * decoded by the coder. Raw data is copied, and when its flag is set it is also run through the
 * coder's reduce so its state follows the sender. Results go into three parallel vectors that
 * buffers(), offsets() and lengths() read after expand; init must run first so the coder exists
 * whenever expansion is enabled.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.capability.QosCapability;
import com.pelvaro.hdx.client.util.IntKeyMap;
import com.pelvaro.util.LogFacade;

import java.util.Vector;

/**
 * This class implements the V3 expander.
 */
public class V3JavaExpander
    extends BufferExpander
{
    private static final String TAG = "V3JavaExpander";
    /** coder for V3 delta compression. */
    private V3Coder v3Coder;
    /** Store object for use by expander. */
    private V3ExpandedData expandedData = new V3ExpandedData();
    /** Store object for use by reducer. */
    private V3ReducedData reducedData = new V3ReducedData();
    /** Nr of coders; 0 means not ready. */
    private int numberOfCoders = 0;

    /** Maps channels to coders; 0 means not mapped. */
    private IntKeyMap channelMap = new IntKeyMap();

    /**
     * flag indicating whether expansion is enabled
     */
    private boolean m_bExpansionEnabled;

    /**
     * Vector of output packet data
     */
    private Vector outputs = new Vector();
    /** offsets of output packets. */
    private Vector offsets = new Vector();
    /** lengths of output packets. */
    private Vector lengths = new Vector();
    /** used internally to define the base channel numbers. */
    private static final int BASE_CHANNEL = 63;
    /** used internally to define the NULL channel number. */
    private static final int NULL_CHANNEL = 62;
    /**
     * used internally to define the special thinwire channel number.
     */
    private static final int SPECIAL_THINWIRE_CHANNEL = 61;
    /** used internally to indicate no compression. */
    private static final int UNCOMPRESSED = 0x00;
    /** Channel mask within opcode. */
    private static final int CHANNEL_MASK = 0xFC;
    /**
     * The channel sits in bits 2 to 7 of an opcode, and bit 0 marks compression; for example,
     * opcode 0x25 gives (0x25 & 0xFC) >>> 2 = 9, compressed.
     */
    private static final int CHANNEL_SHIFT = 2;
    /** Compression mask within opcode. */
    private static final int COMPRESSION_MASK = 0x01;
    /** Escape. */
    private static final int ESCAPE = 0xF8;
    /** Write0. */
    private static final byte WRITE0 = (byte) 0x2F;
    /** Write1. */
    private static final byte WRITE1 = (byte) 0x30;
    /** Write2. */
    private static final byte WRITE2 = (byte) 0x31;
    /** Packet indicating an empty virtual write. */
    private static final byte[] PACKET_VIRTUAL_WRITE0 = new byte[]{WRITE0, 0};
    /** Packet indicating virtual write of up to 255 bytes. */
    private static final byte[] PACKET_VIRTUAL_WRITE1 =
        new byte[]{WRITE1, 0, 0};
    /** Packet indicating virtual write of up to 65535 bytes. */
    private static final byte[] PACKET_VIRTUAL_WRITE2 =
        new byte[]{WRITE2, 0, 0, 0};
    /** Default maximum virtual write length. */
    private static final int DEFAULT_MAX_VIRTUAL_WRITE_LENGTH = 65536;
    /** Default number of V3 coders for server to client in WD. */
    private static final int DEFAULT_SVR_TO_CLT_CODERS = 32;
    /** Default number of other V3 coders. */
    private static final int DEFAULT_OTHER_CODERS = 3 * 4;
    /** Default number of V3 coders for thinwire. */
    private static final int DEFAULT_THINWIRE_CODERS = 4 * 5;
    /** Special opcode definitions indicating heavyweight compression for
     *  all channels should be used for object data. */
    private static final int V3_HEAVYWEIGHT_OBJECT_COMPRESSION = 0x04;
    /** Special opcode definitions indicating lightweight compression for
     *  all channels should be used for object data. */
    private static final int V3_LIGHTWEIGHT_OBJECT_COMPRESSION = 0x03;
    /**
     * Special opcode definition indicating the number of coders required.
     */
    private static final int V3_DEFINE_NR_OF_CODERS = 0;
    /**
     * Special opcode definition to initialise the special thinwire store
     */
    private static final int V3_INIT_SPECIAL_THINWIRE_CHANNEL = 2;
    /**
     * Special opcode definition indicating that an explicit assignment of a
     * coder to a channel has taken place
     */
    private static final int V3_ASSIGN_CODER_TO_CHANNEL = 1;

    /**
     * All state comes from the field initialisers and from init; until init enables expansion, any
     * compressed record or coder command makes expand throw.
     */
    public V3JavaExpander()
    {
    }

    /**
     * A positive power enables expansion and builds a new coder with 32 coders, which the byte
     * cast truncates to its low 8 bits. Zero or a negative power disables expansion and leaves any
     * earlier coder in place. The coder count is not reset here.
     */
    public void init(int iExpanderPower, int maxVirtualWriteLength)
    {
        // Powers with bit 8 set, such as 256 or 300, are rejected before any state changes.
        if ((iExpanderPower & 0x100) != 0)
        {
            throw new IllegalArgumentException(
                "Illegal power for V3 Expander (" + iExpanderPower + ")");
        }

        if (iExpanderPower > 0)
        {
            m_bExpansionEnabled = true;
            v3Coder = new V3Coder((byte) iExpanderPower,
                                  DEFAULT_SVR_TO_CLT_CODERS, false);
        }
        else
        {
            m_bExpansionEnabled = false;
        }

        // Cleared so assignments from an earlier session do not carry over; until the stream
        // assigns coders again, compressed records fail with an undefined-decoder error.
        channelMap.clear();
    }

    /**
     * Appends a slab of expanded data to the output vector.
     */
    private void addDataSlab(byte[] data, int offset, int length)
    {
        // The slab gets its own array, so later reuse of the source (the caller's input buffer or
        // the shared expandedData store) does not change output already collected.
        byte[] newpacket = new byte[length];
        int outlen = length;
        System.arraycopy(data, offset, newpacket, 0, outlen);
        outputs.addElement(newpacket);
        // Each slab is a separate array starting at index 0, so every recorded offset is 0.
        offsets.addElement(0);
        lengths.addElement(outlen);
    }

    /**
     * Appends an expanded packet header to the output vector corresponding
     * to a virtual write on the specified channel.
     */
    private void addChannelHeaderSlab(int channel, int length)
    {
        byte[] newpacket;
        // The header length counts the channel byte as well. For example, length 10 gives 11 and
        // the 3-byte packet {0x30, 11, channel}, and length 300 gives 301 = 0x12D and {0x31, 0x2D,
        // 0x01, channel} with the low byte first.
        int packetLength = length + 1;

        // Only length -1 reaches this case, and it adds no header at all.
        if (packetLength == 0)
        {
            return;
        }
        else if (packetLength == 1)
        {
            // Cloned so the shared static template is never written to.
            newpacket = (byte[]) (PACKET_VIRTUAL_WRITE0.clone());
            // Set channel
            newpacket[1] = (byte) channel;
        }
        else if (packetLength < 256)
        {
            newpacket = (byte[]) (PACKET_VIRTUAL_WRITE1.clone());
            newpacket[1] = (byte) packetLength;
            // Set channel
            newpacket[2] = (byte) channel;
        }
        else if (packetLength < 65536)
        {
            newpacket = (byte[]) (PACKET_VIRTUAL_WRITE2.clone());
            newpacket[1] = (byte) (packetLength & 0xFF);
            newpacket[2] = (byte) ((packetLength >>> 8) & 0xFF);
            // Set channel
            newpacket[3] = (byte) channel;
        }
        else
        {
            // A length of 65535 or more cannot fit the two length bytes, and it aborts the whole
            // expand.
            throw new V3ExpanderException("***Too much virtual data***");
        }

        outputs.addElement(newpacket);
        offsets.addElement(0);
        lengths.addElement(newpacket.length);
    }

    /**
     * Returns the slabs of expanded data.
     */
    public byte[][] buffers()
    {
        // The returned array holds the same slab arrays as the vector, in the order expand added
        // them. The next expand starts a new list but does not touch arrays already handed out.
        byte[][] out = new byte[outputs.size()][];
        outputs.copyInto(out);
        return out;
    }

    /**
     * Returns the number of slabs produced. Each data record adds one slab, plus a virtual-write
     * header slab first unless its channel is the base channel. The offset parameter moves forward
     * as payload is consumed, and it is the lower bound that the backward header walk checks
     * against.
     */
    public int expand(byte[] inputBuffer, int offset, int length,
                      QosCapability.QosType capability)
    {
        int iPartialPacketLength;
        int iChannel;
        int iExpandedDataLength;
        int iOpcode;
        boolean bPartialPacketCompressed;
        int iOutputBufferStart;

        int packetEnd;

        // Initialise output vectors
        outputs.removeAllElements();
        offsets.removeAllElements();
        lengths.removeAllElements();

        // The end is exclusive, so the first opcode read is the last byte of the packet.
        packetEnd = offset + length;

        // Go through the packet processing the opcodes from the end
        for (int nByteIndex = packetEnd - 1;
             (nByteIndex - offset) >= 2; )
        {
            // The loop runs while at least three bytes lie between the payload position and the
            // header position. The opcode is read as a signed byte, which is why the escape test
            // masks it with 0xFF.
            iOpcode = inputBuffer[nByteIndex--]; // Opcode.
            bPartialPacketCompressed = ((iOpcode & COMPRESSION_MASK)
                                        != UNCOMPRESSED);

            iChannel = (iOpcode & CHANNEL_MASK)
                       >>> CHANNEL_SHIFT;
            // Going backwards, an escape record is the escape byte, an argument count, a command
            // byte, then the arguments at one and two bytes below the command.
            if ((iOpcode & 0x00FF) == ESCAPE)
            {
                int nArgumentCount = inputBuffer[nByteIndex--]
                                     & ((1 << 8) - 1);
                int Command = inputBuffer[nByteIndex]; // Offset - 1.
                // For example, with the command two bytes above offset, three arguments would
                // start below offset, so the packet is rejected.
                if (nByteIndex - nArgumentCount < offset)
                {
                    throw new V3ExpanderException(
                        "***Special command arguments exceed packet***");
                }
                switch (Command)
                {
                    case V3_DEFINE_NR_OF_CODERS:
                    {
                        // Accepted only while expansion is enabled and the coder is not yet fully
                        // initialized, and it needs at least one argument.
                        if (nArgumentCount < 1 || !m_bExpansionEnabled ||
                            v3Coder.isFullyInitialized())
                        {
                            throw new V3ExpanderException(
                                "***Illegal use of V3_DEFINE_NR_OF_CODERS - " +
                                "fatal error***");
                        }
                        // Get number of coders.
                        numberOfCoders = inputBuffer[nByteIndex - 1] &
                                         ((1 << 8) - 1);
                        // The coder count from the stream replaces the default; all later coder
                        // numbers are checked against it.
                        v3Coder.configure(numberOfCoders,
                                          DEFAULT_MAX_VIRTUAL_WRITE_LENGTH);
                        break;
                    }

                    case V3_ASSIGN_CODER_TO_CHANNEL:
                    {
                        if (nArgumentCount < 2 || !m_bExpansionEnabled)
                        {
                            throw new V3ExpanderException(
                                "*** Illegal use of " +
                                "V3_ASSIGN_CODER_TO_CHANNEL - fatal error " +
                                "***");
                        }

                        // The argument nearest the command is the channel and the next one down is
                        // the coder, matching the order in which the reducer writes them.
                        int nCoder = inputBuffer[nByteIndex - 2] &
                                     ((1 << 8) - 1);
                        int nChannel = inputBuffer[nByteIndex - 1] &
                                       ((1 << 8) - 1);
                        // If no define command came earlier in the walk, numberOfCoders is still 0
                        // and every assignment is rejected.
                        if (nCoder >= numberOfCoders)
                        {
                            throw new V3ExpanderException(
                                "***Coder number too great***");
                        }
                        channelMap.put(nChannel, nCoder);
                        break;
                    }

                    case V3_HEAVYWEIGHT_OBJECT_COMPRESSION:
                    {
                        if (nArgumentCount < 0 || !m_bExpansionEnabled)
                        {
                            throw new V3ExpanderException(
                                "***Illegal use of " +
                                "V3_HEAVYWEIGHT_OBJECT_COMPRESSION - fatal " +
                                "error ***");
                        }
                        // Takes no arguments; it switches the coder's object parsing mode for the
                        // data that follows.
                        v3Coder.setUseLightweightObjectParsing(false);
                        break;
                    }
                    case V3_LIGHTWEIGHT_OBJECT_COMPRESSION:
                    {
                        if (nArgumentCount < 0 || !m_bExpansionEnabled)
                        {
                            throw new V3ExpanderException(
                                "***Illegal use of " +
                                "V3_LIGHTWEIGHT_OBJECT_COMPRESSION - fatal " +
                                "error ***");
                        }
                        // Takes no arguments; it switches the coder's object parsing mode for the
                        // data that follows.
                        v3Coder.setUseLightweightObjectParsing(true);
                        break;
                    }
                    case V3_INIT_SPECIAL_THINWIRE_CHANNEL:
                    {
                        if (nArgumentCount < 3 || !m_bExpansionEnabled)
                        {
                            throw new V3ExpanderException(
                                "*** Illegal use of " +
                                "V3_INITIALISE_SPECIAL_THINWIRE - fatal " +
                                "error ***");
                        }
                        // These bytes are read without masking, so values of 0x80 and above become
                        // negative and the range check below rejects them.
                        int nBeginCoderNumber =
                            inputBuffer[nByteIndex - 1];
                        int nNumberOfCoders =
                            inputBuffer[nByteIndex - 2];
                        // For example, start 2 and count 3 with 8 coders passes because 5 is at
                        // most 8, and it maps channel 61 to the stored value 3.
                        if (nBeginCoderNumber < 0 || nNumberOfCoders < 0 ||
                            nBeginCoderNumber + nNumberOfCoders >
                            numberOfCoders)
                        {
                            throw new V3ExpanderException(
                                "***Too many coders***");
                        }
                        channelMap.put(SPECIAL_THINWIRE_CHANNEL,
                                       nBeginCoderNumber + 1);

                        break;
                    }
                    default:
                    {
                        // Unknown commands are only logged; their arguments are still skipped
                        // below, so the walk stays aligned.
                        LogFacade.logVerbose("expand",
                                             "ExpandPacket: Unrecognised " +
                                             "special command " + Command);
                        break;
                    }
                }

                // The walk steps past the command byte and its arguments. With the command at
                // position p and two arguments, the next opcode is at p - 3.
                nByteIndex -= 1;
                nByteIndex -= nArgumentCount;
            } // if special
            else
            {
                // Get the length.
                int nLengthByte = inputBuffer[nByteIndex];
                nByteIndex -= 1;

                // The first length byte lies just below the opcode and carries the lowest 7 bits.
                // For example, 0xAC then 0x02 decodes to 0x2C | (2 << 7) = 300.
                iPartialPacketLength = nLengthByte & 0xFF;
                int positions = 7;
                iExpandedDataLength = nLengthByte & 0x7F;

                // While the top bit of a length byte is set, another
                // length byte follows carrying the next 7 bits.
                while ((iPartialPacketLength & 0x80) != 0)
                {
                    // At most three length bytes (21 bits) are allowed. A fourth continuation, or
                    // a length that runs into the payload, throws.
                    if (positions < 21 && nByteIndex >= offset)
                    {
                        iPartialPacketLength = inputBuffer[nByteIndex] & 0xFF;
                        nByteIndex--;
                        iExpandedDataLength |= ((iPartialPacketLength & 0x7F)
                                                << positions);
                        positions += 7;
                    }
                    else
                    {
                        throw new V3ExpanderException(
                            "***Corrupt data length "
                            + iPartialPacketLength + "***");
                    }
                }

                // Now expand all the data.
                iPartialPacketLength = iExpandedDataLength;

                if (bPartialPacketCompressed)
                {
                    if (!m_bExpansionEnabled)
                    {
                        // Not ready.
                        throw new V3ExpanderException(
                            "***Expansion not enabled (1)***");
                    }

                    // A missing mapping and a stored 0 are both treated as an undefined decoder on
                    // this path.
                    Object mappedCoder = channelMap.get(iChannel);
                    int iCoder = (mappedCoder == null)
                                 ? 0 : (Integer) mappedCoder;
                    if (iCoder == 0)
                    {
                        throw new V3ExpanderException(
                            "***Undefined decoder***");
                    }
                    iOutputBufferStart = packetEnd - 3;
                    try
                    {
                        v3Coder.expand(iChannel, (byte) iCoder, inputBuffer,
                                       offset,
                                       iOutputBufferStart,
                                       iPartialPacketLength, expandedData);
                    }
                    catch (V3ExpanderException e)
                    {
                        // Logged here and rethrown, so the caller still sees the failure.
                        LogFacade.logError(TAG, LogFacade.describeThrowable(e));
                        throw e;
                    }

                    int iPosSave = nByteIndex;

                    // The decoded input must end at or before the lowest header byte already read,
                    // which is nByteIndex + 1; otherwise payload and header would overlap.
                    if (offset + expandedData.nrOfBytesConsumed >
                        (iPosSave + 1))
                    {
                        throw new V3ExpanderException(
                            "***Consumed length "
                            + expandedData.nrOfBytesConsumed +
                            " too long***");
                    }
                    offset += expandedData.nrOfBytesConsumed;

                    if (iChannel == SPECIAL_THINWIRE_CHANNEL)
                    {
                        // Records decoded on the special thinwire channel are emitted with channel
                        // 9 in their virtual-write header.
                        iChannel = 9;
                    }
                    // Base-channel data is emitted as a bare slab with no virtual-write header.
                    if (iChannel != BASE_CHANNEL)
                    {
                        addChannelHeaderSlab(iChannel, expandedData.length);
                    }

                    addDataSlab(expandedData.data, expandedData.start,
                                expandedData.length);
                }
                else
                {
                    // Lowest bit flags data that must also be passed
                    // through the coder to keep its history in step.
                    if ((iPartialPacketLength & 0x01) != 0)
                    {
                        // The length field carries twice the raw byte count plus this flag. For
                        // example, 21 means 10 raw bytes that must also go through the coder.
                        bPartialPacketCompressed = true;
                    }
                    iPartialPacketLength =
                        iPartialPacketLength >>> 1;

                    // The raw bytes must end at or before the lowest header byte already read.
                    if (offset + iPartialPacketLength > nByteIndex + 1)
                    {
                        throw new V3ExpanderException(
                            "***Data length "
                            + iPartialPacketLength + " too long***");
                    }

                    if (iChannel != BASE_CHANNEL)
                    {
                        addChannelHeaderSlab(iChannel, iPartialPacketLength);
                    }

                    addDataSlab(inputBuffer, offset,
                                iPartialPacketLength);

                    if (bPartialPacketCompressed)
                    {
                        if (!m_bExpansionEnabled)
                        {
                            throw new V3ExpanderException(
                                "***Expansion not enabled (2)");
                        }

                        Object mappedCoder = channelMap.get(iChannel);
                        // Unlike the compressed path, only a missing mapping is rejected here.
                        if (mappedCoder == null)
                        {
                            throw new V3ExpanderException(
                                "***Undefined decoder***");
                        }
                        int iCoder = (Integer) mappedCoder;
                        // No output buffer and zero space are passed, so only the coder's state
                        // changes. The result left in reducedData is not used.
                        v3Coder.reduce(iChannel, iCoder, inputBuffer,
                                       offset, iPartialPacketLength, null,
                                       0, 0, reducedData);
                    }

                    // Advancing offset also raises the limit that the loop condition and later
                    // bounds checks compare against.
                    offset += iPartialPacketLength;
                }
            } // else special
        }
        // The count matches the sizes of buffers(), offsets() and lengths() until the next expand.
        return outputs.size();
    }

    public int[] lengths()
    {
        // Unboxed into a plain array that lines up index by index with buffers().
        int len = lengths.size();
        int[] rc = new int[len];
        for (int i = 0; i < len; i++)
        {
            Integer l = (Integer) lengths.elementAt(i);
            rc[i] = l;
        }
        return rc;
    }

    public int[] offsets()
    {
        // Lines up index by index with buffers(), and every entry is 0 because each slab has its
        // own array.
        int len = offsets.size();
        int[] rc = new int[len];
        for (int i = 0; i < len; i++)
        {
            Integer o = (Integer) offsets.elementAt(i);
            rc[i] = o;
        }
        return rc;
    }
}
