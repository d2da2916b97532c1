/*
 * Decompresses blocks into a circular history window held in one byte array, and exposes each
 * block's newly written bytes as one or two slices of that array. init sizes the array as a
 * 16-byte header, the window, and two 256-byte literal tables, and must run before expand. Each
 * expand call reads an LSB-first bit stream, predicts back-reference distances from a hash of the
 * three preceding bytes, appends a run of raw trailing bytes, then calls extract to slice what was
 * written. Write positions carry over between calls, so blocks must be fed in stream order.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.capability.QosCapability;

public class Mark2Expander extends BufferExpander
{

    /**
     * Header base index; byte CONTROL is set once the first block's 4-byte prefix has been read.
     */
    private static final int CONTROL = 0;
    /**
     * Size of the header at the start of bigArray, so window offset p lives at index p + HISTORY.
     * Header byte 1 holds the hash shift, bytes 4..7 the hash mask, bytes 8..11 the starting value
     * of firstOffset.
     */
    private static final int HISTORY = 16;
    private static final long INT_MASK = 0x00000000ffffffffL;
    /**
     * Bits used by a literal, indexed by its 3-bit class: the 3 class bits plus 1, 1, 2, 3, 4, 5,
     * 6 or 7 payload bits.
     */
    private static final byte[] decodingNrBits =
    { 4, 4, 5, 6, 7, 8, 9, 10 };
    private static final byte[] decodingIndexTable = new byte[1024];

    static
    {

        // Index = (payload << 3) | class. Class 0 gives ranks 0..1 and class k gives ranks 2^k to
        // 2^(k+1)-1 from k payload bits; e.g. index (5 << 3) | 2 yields (5 & 3) | 4 = rank 5.
        for (int code = 0; code < 128; code++)
        {
            int code8 = code << 3;
            decodingIndexTable[code8] = (byte) (code & 0x01);
            decodingIndexTable[code8 + 1] = (byte) (code & 0x01 | 2);
            decodingIndexTable[code8 + 2] = (byte) (code & 0x03 | 4);
            decodingIndexTable[code8 + 3] = (byte) (code & 0x07 | 8);
            decodingIndexTable[code8 + 4] = (byte) (code & 0x0f | 0x10);
            decodingIndexTable[code8 + 5] = (byte) (code & 0x1f | 0x20);
            decodingIndexTable[code8 + 6] = (byte) (code & 0x3f | 0x40);
            decodingIndexTable[code8 + 7] = (byte) (code & 0xff | 0x80);
        }
    }

    /**
     * Both slots point at bigArray; m_Offsets and m_Lengths say which parts of it hold the latest
     * output.
     */
    private byte[][] m_Buffers;
    private int[] m_Offsets;
    private int[] m_Lengths;
    private int m_NumBuffers;
    private int m_MaxLen;

    /**
     * HistoryLength - 1, used to wrap positions, so the window length must be a power of two, as
     * init makes it.
     */
    private int m_Mask;
    /**
     * m_WriteBase marks output already handed out by extract; m_WriteReached is where the next
     * byte goes. Both grow without wrapping and are masked on use.
     */
    private int m_WriteBase;
    private int m_WriteReached;
    private byte[] bigArray = null;
    private int Lookup = -1;
    private int ReverseLookup = -1;
    private int HistoryLength = -1;
    private int LookupLength = -1;
    /**
     * Per hash bucket, the low 32 bits hold the context marker XORed with the window position last
     * seen with it.
     */
    private long[] hashes = null;

    /**
     * Bit buffer read LSB-first; nrOfFutureBits counts its valid low bits, and refills add two
     * input bytes little-endian above them.
     */
    private transient int futureBits;
    private transient int nrOfFutureBits;
    private final transient int[] startOffsets = new int[2];
    private final transient int[] endOffsets = new int[2];

    /**
     * Slices the bytes between m_WriteBase and m_WriteReached, splitting where the window wraps.
     * E.g. window 65536, base offset 65000, 1000 bytes: offset 65016 length 536, then offset 16
     * length 464.
     */
    private void extract()
    {
        int numberOfWrittenBytes = m_WriteReached - m_WriteBase;

        if (numberOfWrittenBytes == 0)
        {
            m_NumBuffers = 0;
        }
        else
        {

            int offset = (m_WriteBase) & m_Mask;

            if (offset + numberOfWrittenBytes <= HistoryLength)
            {
                m_NumBuffers = 1;
                m_Offsets[CONTROL] = offset + HISTORY;
                m_Lengths[CONTROL] = numberOfWrittenBytes;
            }
            else
            {
                m_NumBuffers = 2;
                int newLen = HistoryLength - offset;
                m_Offsets[CONTROL] = offset + HISTORY;
                m_Lengths[CONTROL] = newLen;
                m_Offsets[1] = HISTORY;
                m_Lengths[1] = numberOfWrittenBytes - newLen;
            }

            m_WriteBase += numberOfWrittenBytes;
        }
    }

    /**
     * Little-endian read; the top byte is not masked, so it supplies the sign.
     */
    private static final int load_int(byte[] ba, int offs)
    {
        int i = ba[offs] & 0xff | (ba[offs + 1] & 0xff) << 8
                | (ba[offs + 2] & 0xff) << 16;
        return i | ba[offs + 3] << 24;
    }

    private static final int load_ushort(byte[] ba, int offs)
    {
        int i = ba[offs] & 0xff;
        return i | (ba[offs + 1] & 0xff) << 8;
    }

    private static final void store_ulong(byte[] ba, int offs, long l)
    {
        ba[offs] = (byte) l;
        ba[offs + 1] = (byte) (l >>> 8);
        ba[offs + 2] = (byte) (l >>> 16);
        ba[offs + 3] = (byte) (l >>> 24);
    }

    /**
     * The same arrays are reused and overwritten by each expand, so read them before the next
     * call.
     */
    @Override
    public byte[][] buffers()
    {
        return m_Buffers;
    }

    @Override
    public int expand(byte[] idata, int ioffs, int nrOfDeCompressedBytes, QosCapability.QosType qosType)
    {
        // on the first call the input starts with a 32-bit value that is
        // kept at offset 8 of bigArray
        m_Mask = HistoryLength - 1;
        int count = idata.length;
        // The 4-byte prefix is saved in the header and seeds firstOffset on this and every later
        // call.
        if (bigArray[CONTROL] == 0)
        {
            int firstLastOffset = load_int(idata, ioffs);
            store_ulong(bigArray, 8, firstLastOffset);
            ioffs += 4;
            bigArray[CONTROL] = 1;
        }
        int minBits = bigArray[CONTROL + 1] & 0xff;
        int mask = load_int(bigArray, 4);
        int firstOffset = load_int(bigArray, 8);
        // Count of bytes this block decodes from the bit stream, before its raw trailing run.
        int nrOfBytesBeforeCompression = load_ushort(idata, ioffs);
        ioffs += 2;

        int nrOfRemainingBytes = m_WriteReached;
        int outputoffs = nrOfRemainingBytes & m_Mask;

        // + binds tighter than &, so this is the wrapped end. E.g. window 65536, outputoffs 65000,
        // 1000 bytes: end 464 is below 65000, giving ranges [65016, 65552) and [16, 480) in
        // bigArray.
        int firstLength = m_Mask & outputoffs + nrOfBytesBeforeCompression;
        // split the output range where it wraps around the history buffer
        int chunks;
        if (outputoffs <= firstLength)
        {
            startOffsets[0] = outputoffs + HISTORY;
            endOffsets[0] = firstLength + HISTORY;
            chunks = 1;
        }
        else
        {
            startOffsets[0] = outputoffs + HISTORY;
            endOffsets[0] = HistoryLength + HISTORY;
            startOffsets[1] = HISTORY;
            endOffsets[1] = firstLength + HISTORY;
            chunks = 2;
        }

        int currentLength;
        int code;
        int future_bits;
        futureBits = nrOfFutureBits = 0;

        int j = 0;
        while (j < chunks)
        {
            currentLength = startOffsets[j++];
            int currentLength2 = endOffsets[j - 1];
            while (currentLength < currentLength2)
            {
                // At least 16 ready bits cover the flag, the first two length fields and a 10-bit
                // literal.
                if (nrOfFutureBits < 16)
                {
                    futureBits |= (idata[ioffs] & 0xff | (idata[ioffs + 1] & 0xff) << 8) << nrOfFutureBits;
                    nrOfFutureBits += 16;
                    ioffs += 2;
                }

                // hash of the three bytes before the current position
                long marker = load_int(bigArray, currentLength - 4) & 0xFFFFFF00L;
                // Bucket index mixes the marker shifted by 8 and by the header shift, cut to the
                // header mask; with 16 history bits that shift is 19 and the mask 8191.
                int hashValue = (int) (((marker >>> 8)
                        ^ (marker >>> minBits)) & mask);

                // If the bucket's marker equals this one they cancel, leaving the stored position;
                // the bucket then takes the current position.
                long message = marker ^ (hashes[hashValue] & INT_MASK);
                hashes[hashValue] = marker ^ (long) (currentLength - HISTORY);
                int size;

                // Unsigned test: differences in marker bits above the window range push the value
                // out of range, so no match is predicted.
                if ((message & INT_MASK) <= (m_Mask & INT_MASK))
                {
                    // Distance back from the current position to the earlier one.
                    int position = currentLength - HISTORY - (int) message;
                    // Distance - 1, wrapped, must be below firstOffset, which grows by one per
                    // decoded byte; distance 0 wraps to m_Mask and is rejected while firstOffset
                    // is at most m_Mask.
                    if (((position - 1) & m_Mask) < firstOffset)
                    {
                        // A predicted match costs one flag bit, 1 meaning copy. Length fields
                        // follow in growing widths: 2 bits for 1..3, 3 bits for 4..10, 5 bits for
                        // 11..41, 8 bits for 42..296, else a raw 16-bit length.
                        future_bits = futureBits;
                        futureBits >>>= 1;
                        nrOfFutureBits--;
                        if ((future_bits & 1) != 0)
                        {
                            // future_bits still holds the flag, so each field is read past the
                            // bits already consumed: 1, then 3, then 6.
                            code = (future_bits >>> 1) & 0x03;
                            futureBits >>>= 2;
                            nrOfFutureBits -= 2;
                            if (code < 3)
                            {
                                size = code + 1;
                            }
                            else
                            {
                                code = (future_bits >>> 3) & 0x07;
                                futureBits >>>= 3;
                                nrOfFutureBits -= 3;
                                if (code < 7)
                                {
                                    size = code + 4;
                                }
                                else
                                {
                                    code = (future_bits >>> 6) & 0x1f;
                                    futureBits >>>= 5;
                                    nrOfFutureBits -= 5;
                                    if (code < 31)
                                    {
                                        size = code + 11;
                                    }
                                    else
                                    {
                                        // get 8 bits
                                        if (nrOfFutureBits < 16)
                                        {
                                            futureBits |= (idata[ioffs] & 0xff | (idata[ioffs + 1] & 0xff) << 8) << nrOfFutureBits;
                                            nrOfFutureBits += 16;
                                            ioffs += 2;
                                        }
                                        future_bits = futureBits;
                                        code = future_bits & 0xff;
                                        futureBits >>>= 8;
                                        nrOfFutureBits -= 8;
                                        if (code < 255)
                                        {
                                            size = code + 42;
                                        }
                                        else
                                        {
                                            // get 16 bits
                                            if (nrOfFutureBits < 16)
                                            {
                                                futureBits |= (idata[ioffs] & 0xff | (idata[ioffs + 1] & 0xff) << 8) << nrOfFutureBits;
                                                nrOfFutureBits += 16;
                                                ioffs += 2;
                                            }
                                            future_bits = futureBits;
                                            futureBits >>>= 16;
                                            nrOfFutureBits -= 16;
                                            size = 0xffff & future_bits;
                                        }
                                    }
                                    // make sure we have enough bits from the input
                                    if (nrOfFutureBits < 16)
                                    {
                                        futureBits |= (idata[ioffs] & 0xff | (idata[ioffs + 1] & 0xff) << 8) << nrOfFutureBits;
                                        nrOfFutureBits += 16;
                                        ioffs += 2;
                                    }
                                }
                            }
                            firstOffset += size;
                            // copy forward, the source may overlap the output
                            while (--size >= 0)
                            {
                                // When position is below size the copy repeats earlier output;
                                // e.g. position 1, size 5 writes the previous byte five times.
                                bigArray[currentLength] = bigArray[currentLength - position];
                                currentLength++;
                            }
                            // A match reaching the chunk end closes the chunk without a literal;
                            // otherwise a literal always follows the match.
                            if (currentLength >= currentLength2)
                            {
                                break;
                            }
                        }
                    }
                }

                // decode one literal and swap it towards the front of the table
                int entry = decodingIndexTable[futureBits & 0x3ff];
                // & 0xff undoes the sign of ranks 128..255 stored in a byte.
                size = entry & 0xff;
                int skip = decodingNrBits[futureBits & 7] & 0xff;

                futureBits >>>= skip;
                nrOfFutureBits -= skip;

                int halfIndex = size >>> 1;
                // ReverseLookup maps rank to byte and Lookup maps byte to rank; the emitted byte
                // swaps with the one at half its rank, e.g. rank 10 with rank 5, so frequent bytes
                // drift toward shorter codes.
                byte tmp2 = bigArray[ReverseLookup + size];
                bigArray[currentLength] = tmp2;
                byte swapped = bigArray[ReverseLookup + halfIndex];
                currentLength++;
                firstOffset++;

                bigArray[ReverseLookup + size] = swapped;
                bigArray[ReverseLookup + halfIndex] = tmp2;

                // Keeps Lookup the inverse of ReverseLookup after the swap.
                bigArray[Lookup + (swapped & 0xff)] = (byte) (entry & 0xff);

                bigArray[Lookup + (tmp2 & 0xff)] = (byte) (halfIndex & 0xff);

            }
        }
        // append the uncompressed trailing bytes to the history

        int peekOffset = ioffs - ((nrOfFutureBits >>> 4) << 1); // give back unread 16-bit words
        // After giving back unread words, this points just past the last word decoding used; it
        // holds the raw-run length, followed by that many bytes.
        int nrOfBytesToDecompress = load_ushort(idata, peekOffset);
        int endLimitDecompress = peekOffset + 2 + nrOfBytesToDecompress;
        // The raw run is written right after this block's decoded bytes, wrapping in the window.
        nrOfRemainingBytes = m_WriteReached + nrOfBytesBeforeCompression;
        int l = bigArray.length;
        for (peekOffset += 2; peekOffset < endLimitDecompress; peekOffset++)
        {
            bigArray[(m_Mask & nrOfRemainingBytes) + HISTORY] = (byte) (idata[peekOffset] & 0xff);
            nrOfRemainingBytes++;
        }
        // Advancing m_WriteReached first makes the slices cover both decoded and raw bytes; the
        // return is the slice count 0, 1 or 2.
        m_WriteReached = nrOfRemainingBytes;
        extract();
        return m_NumBuffers;
    }

    @Override
    public void init(int requiredNumberOfHistoryBits, int maxLenArg)
    {
        // Window is 2^bits bytes, the length limit is capped at half of it, and the hash table has
        // 2^(bits - 3) buckets; bigArray holds the header, the window, then Lookup and
        // ReverseLookup.
        int _historyLength = 1 << requiredNumberOfHistoryBits;
        HistoryLength = _historyLength;
        int _maxLen = _historyLength >> 1;
        m_MaxLen = maxLenArg;
        if (m_MaxLen > _maxLen)
        {
            m_MaxLen = _maxLen;
        }
        int hashBits = requiredNumberOfHistoryBits - 3;
        bigArray = new byte[HISTORY + _historyLength + 256 * 2];
        hashes = new long[1 << hashBits];
        // | binds after -, so this is (32 - hashBits) | 1, e.g. 19 for 16 history bits and 21 for
        // 15.
        bigArray[CONTROL + 1] = (byte) (32 - hashBits | 1); // min bits to use in hash
                                                           // value
        store_ulong(bigArray, CONTROL + 4, (1 << hashBits) - 1); // hash mask;
        m_Mask = _historyLength - 1;
        // The header flag is zero in the new array, so the next expand reads a 4-byte prefix
        // again, writing from window offset 0.
        m_WriteBase = m_WriteReached = m_NumBuffers = 0;
        m_Buffers = new byte[2][];
        m_Buffers[0] = m_Buffers[1] = bigArray;
        m_Offsets = new int[2];
        m_Lengths = new int[2];
        Lookup = HISTORY + _historyLength;
        LookupLength = 256;
        ReverseLookup = Lookup + LookupLength;
        int j = 0;
        while (j < LookupLength)
        {

            // Both tables start as the identity, so rank r first means byte r.
            bigArray[Lookup + j] = bigArray[ReverseLookup + j] = (byte) j;
            j++;
        }

    }

    @Override
    public int[] lengths()
    {
        return m_Lengths;
    }

    @Override
    public int[] offsets()
    {
        return m_Offsets;
    }
}
