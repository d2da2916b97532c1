package com.pelvaro.client.module;

import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.ICAWriteItem;
import com.pelvaro.client.module.wd.VirtualQueueItem;
import com.pelvaro.client.module.wd.VirtualWriteItem;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;
import com.pelvaro.client.module.wd.WriteItem;
import com.pelvaro.util.LogFacade;

/**
 * Pure Java implementation of V3 data compressor.
 */
class V3JavaReducer extends BufferReducer
{
    private static final String TAG = "V3JavaReducer";
    /**
     * copy mode.
     */
    private static final int ACTION_COPY = 1;
    /**
     * compress mode.
     */
    private static final int ACTION_COMPRESS = 0;
    /**
     * indicates reduction action not yet determined.
     */
    private static final int ACTION_CHECK = -1;
    /** coder for V3 delta compression. */
    private V3Coder v3Coder;

    /** whether compression was enabled in init. */
    private boolean reductionEnabled;
    /** set to false to disable bandwidth-based throttling of compression. */
    private final boolean bandwidthThrottleCompression;

    /**
     * The maximum number of uncompressed bytes to grab at once before
     * terminating this round of compression.
     *
     * 1 << power is the max number of uncompressed bytes we can grab at
     * a time.
     */
    private int maxRawDataPerOutputPacket;

    /**
     * Store for the packet headers, filled from the end backwards.
     */
    private V3HeaderStore headerStore;

    /**
     * The number of virtual writes to send before checking for input
     * packets.
     */
    private static final int MAX_QUEUED_VIRTUAL_WRITES = 50;

    /** the index that indicates which channels have been mapped to
     *  which v3 coders (coder number + 1; 0 means not mapped).
     */
    private int[] reducerMapChannelToEncoder;

    /** indicates number of compressed packets to send before we test
     *  the compressibility of data again.  This counts down by one
     *  with every packet sent. */
    private int[] compressibilityTestCountdown;

    /** number of sends before we test again if data is compressible. */
    private static final int COMPRESSIBILITY_COUNTDOWN = 6;
    /** channel number used for the CDM channel. */
    private static final int CDM_CHANNEL = 10;
    /** define the byte for an escape character. */
    private static final byte ESCAPE = (byte) 0xf8;
    /** Number of v3 coders for client to server. */
    private static final int DEFAULT_CLT_TO_SVR_CODERS = 4;
    /** special sequence to indicate how many encoders are required. */
    private static final int DEFINE_NUMBER_CODERS = 0;
    /** Special sequence to describe which encoder maps to which channel. */
    private static final int ASSIGN_CODER = 1;
    /** base channel number. */
    private static final int BASE_CHANNEL = 63;
    /** NULL channel number. */
    private static final int NULL_CHANNEL = 62;
    /** minimum block length for which compressibility is tested. */
    private static final int MIN_BIG_BLOCK_LENGTH = 450;
    /** size of prefix header within the v3 packet. */
    private static final int HEADER_LENGTH = 4;
    /** define a bitmask for the completed flag within the compression code. */
    private static final int COMPLETED_FLAG = 0x02;
    /**
     * Opcode layout: channel in bits 2..7, COMPLETED_FLAG in bit 1, COMPRESSED_FLAG in bit 0.
     * Channel 10, compressed and complete, gives 0x2B.
     */
    private static final int CHANNEL_SHIFT = 2;
    private static final int COMPRESSED_FLAG = 0x01;
    private static final int ENCODED_LENGTH_SHIFT = 7;
    /**
     * Low seven bits of each length byte (0x7F); ENCODED_LENGTH_CONTINUES_FLAG is 0x80.
     */
    private static final int ENCODED_LENGTH_MASK = ~(0xffffffff << ENCODED_LENGTH_SHIFT);
    private static final int ENCODED_LENGTH_CONTINUES_FLAG = 1 << ENCODED_LENGTH_SHIFT;

    /**
     * Creates a V3 compressor with an empty buffer.  If init() is not called,
     * this class will not perform compression.
     */
    public V3JavaReducer()
    {
        boolean b = false;
        try
        {
            // Throttling is off unless the system property is true. If reading the property is
            // refused, throttling is switched on.
            b = Boolean.getBoolean(
                    "com.pelvaro.JICA.bandwidthThrottleCompression");

        }
        catch (SecurityException e)
        {
            b = true;
        }
        bandwidthThrottleCompression = b;
        byte[] headerBuffer = new byte[4];
        // The header store is filled from its end backwards and is grown as needed, so this small
        // initial buffer is only a starting size.
        headerStore = new V3HeaderStore(headerBuffer, 3);
    }

    /**
     * Initialises the coder.
     * @param iReducerPower highest number of un-compressed bytes to access in one go.  It is defined as a power of 2 exponent
     * @param iExpanderPower exponent of 2 - not used
     */
    public void init(int iReducerPower, int iExpanderPower)
    {
        // The power is cast to a byte for the coder. A power of 0 or less disables reduction,
        // leaving the coder and maps null, so only raw copies may follow.
        if (iReducerPower > 0)
        {
            v3Coder = new V3Coder((byte) iReducerPower,
                                          DEFAULT_CLT_TO_SVR_CODERS,
                                          true);

            // Initialise the index of which encoders perform compression on
            // which channel.
            compressibilityTestCountdown = new int[64];
            reducerMapChannelToEncoder = new int[64];
            reductionEnabled = true;
        }
        else
        {
            reductionEnabled = false;
        }

        // The raw-byte limit per packet: a power of 10 allows fewer than 1024 raw bytes per reduce
        // call.
        maxRawDataPerOutputPacket = 1 << iReducerPower;
    }

    /**
     * Fills one output packet from the queue: payloads go out in queue order and the header store
     * goes out last. The return value is true when an item was sent only in part and more remains.
     */
    public boolean reduce(VirtualWriteQueue vwQueue,
                          RedExOutputBuffer outputData,
                          WDContext wdContext,
                          HighThroughputContext throughputContext)
    {
        VirtualQueueItem qItem;
        WriteItem infoQueueItem;
        int nQueuedItemsSent = 0;
        boolean bMoreData = false;

        // Start filling the header store from its end again.
        headerStore.setOffset(headerStore.getBytes().length - 1);

        /**
         * Initialise the reducer with correct parameters here.
         */
        if (reductionEnabled && !v3Coder.isFullyInitialized())
        {
            // The four escape bytes are written backwards so that the expander, reading from the
            // end, sees ESCAPE, argument count (ASSIGN_CODER is 1), command DEFINE_NUMBER_CODERS,
            // then the count. They are repeated in every packet until the coder reports full
            // initialisation.
            headerStore.grow(HEADER_LENGTH);
            byte[] storage = headerStore.getBytes();
            int pos = headerStore.getOffset();
            storage[pos--] = (byte) ESCAPE;
            storage[pos--] = (byte) ASSIGN_CODER;
            storage[pos--] = (byte) DEFINE_NUMBER_CODERS;
            storage[pos--] = (byte) DEFAULT_CLT_TO_SVR_CODERS;
            headerStore.setOffset(pos);

            int maxVirtualWriteLength = wdContext.getMaxVirtualWriteLength();
            v3Coder.configure(DEFAULT_CLT_TO_SVR_CODERS,
                              maxVirtualWriteLength);
        }

        int totalRawBytesReduced = 0;

        /**
         * Stop when MAX_QUEUED_VIRTUAL_WRITES items have been sent or
         * maxRawDataPerOutputPacket raw bytes would be exceeded.
         */
        while (vwQueue.isEmpty() == false
               && nQueuedItemsSent < MAX_QUEUED_VIRTUAL_WRITES)
        {
            qItem = vwQueue.getHeadItem();
            if (qItem instanceof WriteItem)
            {
                infoQueueItem = (WriteItem) qItem;

                // The packet stops before the raw total reaches the limit. An item that alone
                // meets or exceeds the limit is never sent while reduction is enabled.
                if (reductionEnabled &&
                    (totalRawBytesReduced + infoQueueItem.getLength()) >=
                    maxRawDataPerOutputPacket)
                {
                    break;
                }
                // The stream buffer leaves out the header bytes already queued; reduce()
                // recomputes the remaining space against the full maximum length.
                byte[] streamBuffer = new byte[outputData.getMaxLength() -
                                               (headerStore.getBytes().length -
                                                headerStore.getOffset() - 1)];
                V3ReducedData reducedData = new V3ReducedData();

                /**
                 * Reduce the virtual packets one by one.
                 */
                boolean bRecordComplete = reduce(infoQueueItem, headerStore,
                                                 streamBuffer, 0,
                                                 outputData.getMaxLength(),
                                                 reducedData,
                                                 throughputContext);

                // When nothing was consumed, whether for lack of space or a failed reduction, the
                // loop ends so the packet can be flushed.
                if (reducedData.nrOfBytesConsumed == 0)
                {
                    break;
                }

                totalRawBytesReduced += reducedData.nrOfBytesConsumed;
                outputData.copyFromArray(streamBuffer, 0,
                                         reducedData.nrOfBytesGenerated);
                if (bRecordComplete)
                {
                    // reconstructed an entire record
                    vwQueue.incrementPosition();
                    nQueuedItemsSent++;
                }
                else
                {
                    // only part of this item was sent
                    infoQueueItem.decrementLength(
                        reducedData.nrOfBytesConsumed);
                    bMoreData = true;
                }

            } // if queued item is write item
            else
            {
                // Any queued item that is not a WriteItem is rejected this way, despite the
                // wording of the message.
                throw new IllegalArgumentException(
                        "VirtualWriteQueue cannot " +
                        "contain write items!");
            }
        }

        // Store final header record
        int nStartIndex = headerStore.getOffset() + 1;
        byte[] raw = headerStore.getBytes();
        outputData.copyFromArray(raw, nStartIndex, raw.length - nStartIndex);

        return bMoreData;
    }

    /**
     The method which implements the reducer algorithm.

     @param item the queued write item holding the un-compressed data
     @param outputBufferPosition the store receiving the packet headers
     @param outputBuffer the buffer into which data should be put when reduced
     @param resultOffset the position in the output buffer to start writing at
     @param maxLength the maximum length of the data after reduction
     @param result return parameter settings
     @param ctx the throughput context giving the output speed

     @see #init
     @see #reduce
     * @return boolean - true if the whole item has been consumed
     */
    private boolean reduce(WriteItem item, V3HeaderStore outputBufferPosition,
                           byte[] outputBuffer, int resultOffset,
                           int maxLength, V3ReducedData result,
                           HighThroughputContext ctx)
    {
        byte[] inputBuffer = item.getBuffer();
        int offset = item.getOffset();
        int length = item.getLength();

        int iLength; // For result.

        // The space left is the caller's maximum minus the headers already queued. A total under
        // 16 bytes (12 plus a 4-byte header) sends nothing, and the item stays whole.
        int availableSpaceInSentBuffer =
                maxLength -
                (outputBufferPosition.getBytes().length -
                 outputBufferPosition.getOffset() - 1);

        // Work out the number of bytes that we can generate after the header.
        int maxBytesGenerated = availableSpaceInSentBuffer - HEADER_LENGTH;
        if (maxBytesGenerated < 12)
        {
            return false;
        }

        int iChannelNumber;
        if (item instanceof VirtualWriteItem)
        {
            /**
             * figure out the channel number
             */
            iChannelNumber = ((VirtualWriteItem) item).getChannel();
        }
        else
        {
            iChannelNumber = BASE_CHANNEL;
        }

        if (item.getV3Action() == ACTION_CHECK) // Fill in v3 action.
        {
            if (reductionEnabled == true)
            {
                item.setV3Action(ACTION_COMPRESS);
            }
            else
            {
                item.setV3Action(ACTION_COPY);
            }
        }

        /**
         * Determine whether the bytes in the buffer should be compressed
         * or whether reduction should be bypassed.
         */
        if (item.getV3Action() == ACTION_COMPRESS &&
            bandwidthThrottleCompression)
        {
            int bytesToCompress;
            int bytesToExclude;
            int maxCompressibleLength = maxBytesGenerated;
            if (length > maxCompressibleLength)
            {
                bytesToCompress = maxCompressibleLength;
                bytesToExclude = length - maxCompressibleLength;
            }
            else
            {
                bytesToCompress = length;
                bytesToExclude = 0;
            }

            long LinkRateEstimate = ctx.getOutputSpeedInBytesPerSec();
            // at high link speeds only compress data that looks compressible
            if (LinkRateEstimate >= 100000l)
            {
                // At 100000 bytes/s or more, compressibility is tested only while this channel's
                // countdown is positive. The array starts at 0, so the test runs only after a poor
                // ratio below has reset it.
                int iCompCnt = compressibilityTestCountdown[iChannelNumber];
                if (iCompCnt > 0)
                {
                    // pessimistically test for data compressibility
                    // and if it can be compressed, then we repeat
                    // the test with some frequency
                    if (bytesToCompress < MIN_BIG_BLOCK_LENGTH)
                    {
                        // When the countdown was just reset, small blocks are sent raw once and
                        // the countdown moves on.
                        if (iCompCnt == COMPRESSIBILITY_COUNTDOWN)
                        {
                            item.setV3Action(ACTION_COPY);
                            compressibilityTestCountdown[iChannelNumber]--;
                        }
                    }
                    else if (bytesToExclude < MIN_BIG_BLOCK_LENGTH)
                    {
                        // if the excluded bytes are not enough to ship a
                        // big block then add them in to the compression test
                        if (!v3Coder.isCompressible(
                                inputBuffer, offset,
                                bytesToCompress + bytesToExclude))
                        {
                            item.setV3Action(ACTION_COPY);
                            compressibilityTestCountdown[iChannelNumber] =
                                    COMPRESSIBILITY_COUNTDOWN;
                        }
                        else
                        {
                            compressibilityTestCountdown[iChannelNumber]--;
                        }

                    }
                    else
                    {
                        // excluded bytes were enough to ship
                        // so just test what we can fit into the packet
                        if (!v3Coder.isCompressible(inputBuffer, offset,
                                                    bytesToCompress))
                        {
                            item.setV3Action(ACTION_COPY);
                            compressibilityTestCountdown[iChannelNumber] =
                                    COMPRESSIBILITY_COUNTDOWN;
                        }
                        else
                        {
                            compressibilityTestCountdown[iChannelNumber]--;
                        }
                    }
                }
            }
        }

        /**
         * Determine which encoder should encode the data.
         */
        int iCoder = 0;
        int availableSpaceLessEncoderConfig = maxBytesGenerated;
        // A map value of 0 means the channel has no coder yet. CDM gets coder 0 and every other
        // channel gets coder 1, and the value stored is the coder plus one.
        if (reductionEnabled == true &&
            reducerMapChannelToEncoder[iChannelNumber] == iCoder)
        {
            // First packet from this channel so initialise the coder
            if (iChannelNumber == CDM_CHANNEL)
            {
                // 0th encoder reserved for CDM
                iCoder = 0;
            }
            else
            {
                // all other channels use the 1st encoder.
                iCoder = 1;
            }

            // Append header that maps channel to coder.

            headerStore.grow(5);
            byte[] outBuff = headerStore.getBytes();
            int pos = headerStore.getOffset();
            // Written backwards for the expander: ESCAPE, argument count 2, ASSIGN_CODER, then
            // channel and coder. Its reads at index-1 and index-2 give the channel and the coder.
            outBuff[pos--] = ESCAPE;
            outBuff[pos--] = (byte) 2; // argument count
            outBuff[pos--] = ASSIGN_CODER;
            outBuff[pos--] = (byte) iChannelNumber;
            outBuff[pos--] = (byte) iCoder;
            headerStore.setOffset(pos);
            // This subtracts 9 (the 4-byte header reserve plus the 5 escape bytes) from the total
            // space.
            availableSpaceLessEncoderConfig = availableSpaceInSentBuffer - 9;
            reducerMapChannelToEncoder[iChannelNumber] = iCoder + 1;
        }

        // Now encode the data
        boolean compressionFailure;
        boolean compressionAttempted;
        if (item.getV3Action() == ACTION_COMPRESS)
        {
            iCoder = reducerMapChannelToEncoder[iChannelNumber] - 1;
            v3Coder.reduce(iChannelNumber, iCoder, inputBuffer, offset,
                           length,
                           outputBuffer, resultOffset,
                           availableSpaceLessEncoderConfig, result);

            iLength = result.nrOfBytesConsumed;
            if (iLength == 0)
            {
                return false;
            }

            int nrGenerated = result.nrOfBytesGenerated;

            // if this next statement is true, most likely the message is
            // not efficiently compressed.
            if (nrGenerated >= 337 &&
                nrGenerated > (iLength * 3 / 4))
            {
                // test the compressibility again for the next packets
                compressibilityTestCountdown[iChannelNumber] =
                        COMPRESSIBILITY_COUNTDOWN;
            }

            // Expansion beyond the input is sent raw, limited to the bytes the coder consumed.
            if (nrGenerated > iLength)
            {
                // compression made the data larger so send it raw
                availableSpaceLessEncoderConfig = iLength;
                iLength = 0;
                compressionFailure = true;
            }
            else
            {
                compressionFailure = false;
            }
            compressionAttempted = true;
        }
        else
        {
            compressionAttempted = false;
            iLength = 0;
            compressionFailure = true;
        }

        if (compressionFailure)
        {
            // Send the data in raw form: copy the first rawLength bytes
            // into the output buffer.
            int rawLength;
            if (length <= availableSpaceLessEncoderConfig)
            {
                rawLength = length;
            }
            else
            {
                rawLength = availableSpaceLessEncoderConfig;
            }
            System.arraycopy(inputBuffer, offset, outputBuffer, resultOffset,
                             rawLength);
            // The raw length is stored shifted left, with bit 0 set when the coder saw this data.
            // That tells the expander to feed it to its coder so both histories stay in step; 100
            // raw bytes after an attempt encode as 201.
            iLength = rawLength << 1;
            if (compressionAttempted)
            {
                // the expander must pass the raw data through its coder too
                iLength |= 1;
            }
            // update stuff so that bookkeeping is done properly
            result.nrOfBytesConsumed = rawLength;
            result.nrOfBytesGenerated = rawLength;
        }

        // COMPLETED_FLAG is set only once the item's whole remaining length has been consumed.
        boolean bFullyConsumed = (result.nrOfBytesConsumed >= length);
        byte opcode;
        // Sort out opcode and flag whether the item is fully finished.
        opcode = (byte) (iChannelNumber << CHANNEL_SHIFT);
        if (!compressionFailure)
        {
            opcode |= COMPRESSED_FLAG;
        }
        if (bFullyConsumed)
        {
            opcode |= COMPLETED_FLAG;
        }

        // Store opcode
        headerStore.grow(1);
        byte[] hsArray = headerStore.getBytes();
        int ihsPointer = headerStore.getOffset();
        hsArray[ihsPointer--] = opcode;
        headerStore.setOffset(ihsPointer);

        // Store length, lowest 7 bits first.
        for (; iLength > ENCODED_LENGTH_MASK;
             iLength >>>= ENCODED_LENGTH_SHIFT)
        {
            headerStore.grow(1);
            hsArray = headerStore.getBytes();
            ihsPointer = headerStore.getOffset();
            hsArray[ihsPointer--] =
                    (byte) (iLength & ENCODED_LENGTH_MASK |
                            ENCODED_LENGTH_CONTINUES_FLAG);
            headerStore.setOffset(ihsPointer);
        }
        headerStore.grow(1);
        hsArray = headerStore.getBytes();
        ihsPointer = headerStore.getOffset();
        hsArray[ihsPointer--] = (byte) (iLength & ENCODED_LENGTH_MASK);
        headerStore.setOffset(ihsPointer);
        return bFullyConsumed;
    }

    @Override
    public boolean reduceUnreliableBuffer(VirtualWriteQueue unRelBuf,
                                          RedExOutputBuffer outputWriter,
                                          WDContext wdContext,
                                          HighThroughputContext throughputContext)
    {
        LogFacade.logError(TAG, "reduceUnreliableBuffer not supported in V3JavaReducer");
        return false;
    }

    @Override
    public boolean reduce(byte[] buffer, int offset, int length, VirtualWriteQueue unRelBuf, RedExOutputBuffer outputWriter, WDContext wdContext, HighThroughputContext throughputContext)
    {
        // In order to leverage the V3 Reduce capability, we first put the buffer in the VirtualWriteQueue and then
        // call the standard reduce

        ICAWriteItem wItem = new ICAWriteItem(buffer, offset, length);
        unRelBuf.addHighPriorityItem(wItem);
        boolean moreData = reduce(unRelBuf, outputWriter, wdContext, throughputContext);
        return moreData;
    }
}
