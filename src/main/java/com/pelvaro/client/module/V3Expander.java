/*
 * Expands a received V3-format packet into plain virtual-channel writes gathered in outputBuffer.
 * expand reads control trailers backwards from the end of the input and takes payload bytes
 * forwards from the start. Special escape trailers set up coders and channel-to-coder mappings in
 * channelMap. Data trailers either pass bytes through unchanged or have the native coder expand
 * them into m_historyBuffer. init must run first with a positive power to create the native coder
 * and history buffer. Otherwise every compressed block and every setup command is rejected.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.capability.QosCapability;
import com.pelvaro.hdx.client.util.IntKeyMap;
import com.pelvaro.util.LogFacade;

public class V3Expander extends BufferExpander {
    /**
     * Data on this channel is appended with no WRITE header.
     */
    private static final int BASE_CHANNEL = 63;
    /**
     * In a tag byte, bit 0 flags compression and bits 2 to 7 hold the channel. For example, tag
     * 0xF5 gives compression set and channel 61.
     */
    private static final int CHANNEL_MASK = 252;
    private static final int CHANNEL_SHIFT = 2;
    private static final int COMPRESSION_MASK = 1;
    private static final int DEFAULT_MAX_VIRTUAL_WRITE_LENGTH = 65536;
    private static final int DEFAULT_OTHER_CODERS = 12;
    private static final int DEFAULT_SVR_TO_CLT_CODERS = 32;
    private static final int DEFAULT_THINWIRE_CODERS = 20;
    /**
     * A tag equal to this value starts a special command rather than a data block.
     */
    private static final int ESCAPE = 248;
    private static final int NULL_CHANNEL = 62;
    private static final int SPECIAL_THINWIRE_CHANNEL = 61;
    private static final String TAG = "V3Expander";
    private static final int UNCOMPRESSED = 0;
    private static final int V3_ASSIGN_CODER_TO_CHANNEL = 1;
    private static final int V3_DEFINE_NR_OF_CODERS = 0;
    private static final int V3_HEAVYWEIGHT_OBJECT_COMPRESSION = 4;
    private static final int V3_INIT_SPECIAL_THINWIRE_CHANNEL = 2;
    private static final int V3_LIGHTWEIGHT_OBJECT_COMPRESSION = 3;
    private static final byte WRITE0 = (byte) 47;
    private static final byte WRITE1 = (byte) 48;
    private static final byte WRITE2 = (byte) 49;
    private boolean m_bExpansionEnabled;
    /**
     * Filled by the native expander with the expanded length, the number of input bytes consumed,
     * and the offset of the output in m_historyBuffer.
     */
    private int[] m_expansionResult = new int[3];
    private byte[] m_historyBuffer;
    private int m_historyBufferLength;
    private V3NativeCoder m_v3NativeCoder;
    private int numberOfCoders = 0;
    /**
     * Maps a channel to the coder value passed to the native calls. It is rebuilt by the special
     * commands and cleared on every init.
     */
    private IntKeyMap channelMap = new IntKeyMap();
    private int[] m_reductionOutParameters = new int[2];
    /**
     * Cleared at the start of each expand, so its contents are valid only until the next call.
     */
    SimpleBuffer outputBuffer = new SimpleBuffer();

    @Override
    public byte[][] buffers() {
        throw new RuntimeException();
    }

    /**
     * Writes the header for a payload of length i2 on channel i, using length+1 as the field.
     * Length 0 gives WRITE0 (47, channel), 100 gives WRITE1 (48, 101, channel), and 300 gives
     * WRITE2 (49, 45, 1, channel). Field values of 65536 or more throw, and a length of -1 writes
     * nothing.
     */
    private void addChannelHeader(int i, int i2) {
        int i3 = i2 + 1;
        if (i3 != 0) {
            if (i3 == 1) {
                this.outputBuffer.appendByte(WRITE0);
                this.outputBuffer.appendByte((byte) i);
            } else if (i3 < 256) {
                this.outputBuffer.appendByte(WRITE1);
                this.outputBuffer.appendByte((byte) i3);
                this.outputBuffer.appendByte((byte) i);
            } else if (i3 < DEFAULT_MAX_VIRTUAL_WRITE_LENGTH) {
                this.outputBuffer.appendByte(WRITE2);
                this.outputBuffer.appendByte((byte) (i3 & 255));
                this.outputBuffer.appendByte((byte) ((i3 >>> 8) & 255));
                this.outputBuffer.appendByte((byte) i);
            } else {
                throw new V3ExpanderException("***Too much virtual data***");
            }
        }
    }

    @Override
    public int expand(byte[] bArr, int i, int i2, QosCapability.QosType qosType) {
        V3NativeCoder v3NativeCoder;
        this.outputBuffer.clear();
        // i moves forward through payload bytes, and i5 moves backward through trailers from the
        // last byte. Expansion ends when fewer than three bytes remain between them.
        int end = i2 + i;
        int i5 = end - 1;
        while (i5 - i >= 2) {
            int i3 = i5 - 1;
            byte tag = bArr[i5];
            boolean z = (tag & 1) != 0;
            int i7 = (tag & CHANNEL_MASK) >>> 2;
            int i8 = 7;
            // An escape trailer is read backwards: the tag, then a parameter count i4, then the
            // command byte, then i4 parameter bytes. All of it is skipped afterwards by i4+3.
            if ((255 & tag) == ESCAPE) {
                int i4 = bArr[i3] & 255;
                // The parameters must fit inside what remains in front of the trailer, or the
                // packet is treated as corrupt.
                if (i4 > i5 - 2 - i) {
                    throw new V3ExpanderException("***Corrupt special command length " + i4 + "***");
                }
                byte command = bArr[i5 - 2];
                if (command != 0) {
                    if (command != 1) {
                        if (command != 2) {
                            if (command == 3) {
                                if (i4 < 0 || !this.m_bExpansionEnabled) {
                                    throw new V3ExpanderException("***Illegal use of V3_LIGHTWEIGHT_OBJECT_COMPRESSION - fatal error ***");
                                }
                                // Commands 3 and 4 only switch the native coder between light and
                                // heavy object parsing.
                                v3NativeCoder = this.m_v3NativeCoder;
                                v3NativeCoder.v3SetLightObjectParsing(v3NativeCoder.nativeHandle);
                            } else if (command != 4) {
                                // An unrecognised command is logged and skipped using its own
                                // length, so later trailers are still read.
                                LogFacade.logDebug("expand", "ExpandPacket: Unrecognised special command " + (int) command);
                            } else if (i4 < 0 || !this.m_bExpansionEnabled) {
                                throw new V3ExpanderException("***Illegal use of V3_HEAVYWEIGHT_OBJECT_COMPRESSION - fatal error ***");
                            } else {
                                v3NativeCoder = this.m_v3NativeCoder;
                                v3NativeCoder.v3SetHeavyObjectParsing(v3NativeCoder.nativeHandle);
                            }
                        } else if (i4 < 3 && !this.m_bExpansionEnabled) {
                            throw new V3ExpanderException("*** Illegal use of V3_INITIALISE_SPECIAL_THINWIRE - fatal error ***");
                        } else {
                            // Maps the special thinwire channel to the first parameter plus one.
                            // It then requires that value plus the second parameter to stay within
                            // numberOfCoders.
                            byte coderIndex = bArr[i5 - 3];
                            byte coderCount = bArr[i5 - 4];
                            this.channelMap.put(SPECIAL_THINWIRE_CHANNEL, coderIndex + 1);
                            if (coderIndex + coderCount > this.numberOfCoders) {
                                throw new V3ExpanderException("***Too many coders***");
                            }
                        }
                    } else if (i4 < 2 || !this.m_bExpansionEnabled) {
                        throw new V3ExpanderException("*** Illegal use of V3_ASSIGN_CODER_TO_CHANNEL - fatal error ***");
                    } else {
                        // Assigns a coder to a channel. The map is updated before the range check,
                        // so a coder that is too large is stored and then throws.
                        int channel = bArr[i5 - 3] & 255;
                        int coder = bArr[i5 - 4] & 255;
                        this.channelMap.put(channel, coder);
                        if (coder >= this.numberOfCoders) {
                            throw new V3ExpanderException("***Coder number too great***");
                        }
                    }
                } else if (i4 < 1 || !this.m_bExpansionEnabled || this.m_v3NativeCoder.getFullyInitialized(this.m_v3NativeCoder.nativeHandle)) {
                    throw new V3ExpanderException("***Illegal use of V3_DEFINE_NR_OF_CODERS - fatal error***");
                } else {
                    // Defining the coder count finishes native initialisation, which is allowed
                    // only once, while the native coder is not yet fully initialised.
                    this.numberOfCoders = bArr[i5 - 3] & 255;
                    v3NativeCoder = this.m_v3NativeCoder;
                    v3NativeCoder.v3FinishInitialization(v3NativeCoder.nativeHandle, (short) this.numberOfCoders, DEFAULT_MAX_VIRTUAL_WRITE_LENGTH);
                }
                i5 -= i4 + 3;
            } else {
                // Data lengths are read backwards in 7-bit groups with bit 7 as the continuation
                // flag. There are at most three groups, giving 21 bits. Bytes 0x85 then 0x02 give
                // 5 | 2<<7 = 261.
                i5 = i3 - 1;
                int i4 = bArr[i3] & 255;
                i3 = i4 & 127;
                // the data length is stored in up to three 7-bit groups, read backwards
                while ((i4 & 128) != 0) {
                    if (i8 < 21) {
                        i4 = bArr[i5] & 255;
                        i3 |= i4 << i8;
                        i8 += 7;
                        i5--;
                    } else {
                        throw new V3ExpanderException("***Corrupt data length " + i4 + "***");
                    }
                }
                // A compressed block needs expansion enabled and a non-zero coder mapped to its
                // channel.
                if (z) {
                    if (!this.m_bExpansionEnabled) {
                        throw new V3ExpanderException("***Expansion not enabled (1)***");
                    }
                    int defaultChannel = ((Integer) this.channelMap.get(i7)).intValue();
                    if (defaultChannel == 0) {
                        throw new V3ExpanderException("***Undefined decoder***");
                    }
                    int channel = i7;
                    try {
                        v3NativeCoder = this.m_v3NativeCoder;
                        // The native call reads from the current forward position and may not look
                        // past the last three bytes. Its results arrive in m_expansionResult.
                        v3NativeCoder.v3Expander(v3NativeCoder.nativeHandle, this.m_historyBuffer, i7, defaultChannel, bArr, i, end - 3, i3, this.m_expansionResult);
                    } catch (V3ExpanderException e) {
                        LogFacade.logError(TAG, LogFacade.describeThrowable(e));
                        throw e;
                    }
                    // The consumed count must not run into the trailers still to be read, which
                    // start at i5.
                    int consumed = this.m_expansionResult[1];
                    if (i + consumed > i5 + 1) {
                        throw new V3ExpanderException("***Consumed length " + this.m_expansionResult[1] + " too long***");
                    }
                    i += consumed;
                    // expanded special thinwire data is emitted on channel 9
                    if (channel == SPECIAL_THINWIRE_CHANNEL) {
                        channel = 9;
                    }
                    if (channel != BASE_CHANNEL) {
                        addChannelHeader(channel, this.m_expansionResult[0]);
                    }
                    // The expanded bytes are copied out of the history buffer rather than the
                    // input.
                    this.outputBuffer.appendBytes(this.m_historyBuffer, this.m_expansionResult[2], this.m_expansionResult[0]);
                } else {
                    // For an uncompressed block, bit 0 of the decoded value asks for a history
                    // update and the rest is the byte count. For example, 11 means 5 bytes with an
                    // update.
                    boolean updateHistory = (i3 & 1) != 0;
                    int length = i3 >>> 1;
                    if (length > i5 + 1 - i) {
                        throw new V3ExpanderException("***Data length " + length + " too long***");
                    }
                    if (i7 != BASE_CHANNEL) {
                        addChannelHeader(i7, length);
                    }
                    this.outputBuffer.appendBytes(bArr, i, length);
                    // Raw bytes flagged for history are fed through the native reducer, so the
                    // shared history stays in step for later compressed blocks.
                    if (updateHistory) {
                        if (!this.m_bExpansionEnabled) {
                            throw new V3ExpanderException("***Expansion not enabled (2)");
                        }
                        int intValue = ((Integer) this.channelMap.get(i7)).intValue();
                        v3NativeCoder = this.m_v3NativeCoder;
                        v3NativeCoder.v3Reducer(v3NativeCoder.nativeHandle, this.m_historyBuffer, i7, intValue, bArr, i, length, null, 0, 0, this.m_reductionOutParameters);
                    }
                    i += length;
                }
            }
        }
        // The result is the byte count of outputBuffer, which holds all the rebuilt writes in
        // input order.
        return this.outputBuffer.length;
    }

    @Override
    public void init(int i, int i2) {
        // A power with bit 0x100 set is rejected. A positive power creates the native coder with
        // 32 coders and sizes the history buffer from the length that native init reports. Zero or
        // less disables expansion.
        if ((i & 0x100) != 0) {
            StringBuilder localStringBuilder = new StringBuilder();
            localStringBuilder.append("Illegal power for V3 Expander (");
            localStringBuilder.append(i);
            localStringBuilder.append(')');
            throw new IllegalArgumentException(localStringBuilder.toString());
        } else if (i > 0) {
            int[] iArr = new int[1];
            V3NativeCoder v3NativeCoder = new V3NativeCoder();
            this.m_v3NativeCoder = v3NativeCoder;
            v3NativeCoder.nativeHandle = v3NativeCoder.v3InitReducerExpander(i, 32, false, iArr);
            this.m_historyBufferLength = iArr[0];
            this.m_historyBuffer = new byte[this.m_historyBufferLength];
            this.m_bExpansionEnabled = true;
        } else {
            this.m_bExpansionEnabled = false;
        }
        // Channel mappings never survive reinitialisation, even when expansion is being disabled.
        this.channelMap.clear();
    }

    @Override
    public int[] lengths() {
        throw new RuntimeException();
    }

    @Override
    public int[] offsets() {
        throw new RuntimeException();
    }
}
