/*
 * Turns queued write items into the V3 reduced-data wire format: each item is either compressed
 * through the native coder or copied as is, and a small per-block header is appended after the
 * data. The public reduce drains the queue, and for each item the private reduce picks compress or
 * copy, writes the payload into a scratch array and grows a shared V3HeaderStore downward from its
 * end with escape commands, a channel byte and a variable-length length field. init must run
 * first, because it decides whether reduction is on and allocates the native coder and the
 * per-channel tables that both reduce methods share. Unreliable-channel data bypasses reduction
 * and is always copied with a completed header.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.ICAWriteItem;
import com.pelvaro.client.module.wd.VirtualQueueItem;
import com.pelvaro.client.module.wd.VirtualWriteItem;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;
import com.pelvaro.client.module.wd.WriteItem;

import java.util.Arrays;

class V3Reducer extends BufferReducer {

	/**
	 * Caps how many items one reduce call finishes, so a long queue cannot hold the caller in one
	 * call.
	 */
	private static final int MAX_QUEUED_VIRTUAL_WRITES = 50;
	private static final int HEADER_LENGTH = 4;

	/**
	 * Channel used for items that are not VirtualWriteItems; also the highest index, so
	 * per-channel arrays have 64 slots.
	 */
	private static final int BASE_CHANNEL = 63;
	private static final int NULL_CHANNEL = 62;
	private static final int CDM_CHANNEL = 10;

	private static final int MIN_BIG_BLOCK_LENGTH = 450;
	private static final int DEFAULT_CLT_TO_SVR_CODERS = 4;
	private static final int DEFINE_NUMBER_CODERS = 0;
	private static final int ASSIGN_CODER = 1;

	private static final byte ESCAPE = (byte) 0xF8;

	private boolean reductionEnabled;
	
    private V3NativeCoder m_v3NativeCoder;
    private byte[] m_historyBuffer;
    /**
     * Filled by the native coder and the copy path: index 0 holds output bytes produced, index 1
     * input bytes consumed.
     */
    private int[] m_reducedData = new int[2];
    
    /**
     * Stored on each WriteItem, so a partly sent item keeps the same choice on later calls.
     */
    private static final int ACTION_CHECK = -1;
    private static final int ACTION_COMPRESS = 0;
    private static final int ACTION_COPY = 1;
  
    /**
     * Channel byte layout: channel id in bits 2 and up, bit 0 marks compressed data, bit 1 marks
     * that the item was fully consumed.
     */
    private static final int CHANNEL_SHIFT = 2;
    private static final int COMPRESSED_FLAG = 1;
    private static final int COMPLETED_FLAG = 2;
    
    /**
     * Lengths go out seven bits per byte, bit 7 set when more bytes follow: flag 128, mask 127.
     */
    private static final int ENCODED_LENGTH_SHIFT = 7;
    private static final int ENCODED_LENGTH_CONTINUES_FLAG = 1 << ENCODED_LENGTH_SHIFT;
    private static final int ENCODED_LENGTH_MASK = ENCODED_LENGTH_CONTINUES_FLAG - 1;
    
    private static final int COMPRESSIBILITY_COUNTDOWN = 6;
    private final boolean bandwidthThrottleCompression;
    
    /**
     * Per-channel countdown; while it is 0 no compressibility test runs, and it is set to 6 only
     * after a poor or failed compression.
     */
    private int[] compressibilityTestCountdown;
    
	/**
	 * Zero means no coder assigned yet; otherwise it holds the coder id plus one.
	 */
	private int[] reducerMapChannelToEncoder;
	
	private int maxRawDataPerOutputPacket;
	
	private V3HeaderStore headerStore;
	
	 public V3Reducer() {
	        // Boolean.getBoolean returns false when the property is absent, so true survives only
	        // if reading the property throws SecurityException.
	        boolean bandwidthThrottleCompression = true;
	        try {
	            bandwidthThrottleCompression = Boolean.getBoolean("com.pelvaro.JICA.bandwidthThrottleCompression");
	        } catch (SecurityException e) {
	            /* ignore */
	        }
	        this.bandwidthThrottleCompression = bandwidthThrottleCompression;								
			// Header bytes are written from the last index toward index 0, so position starts at
			// the last slot and the finished header is the slice above it.
			headerStore = new V3HeaderStore(new byte[HEADER_LENGTH], HEADER_LENGTH - 1);
	}
	
	@Override
	public void init(int nBitsHistoryBuffer, int nCoders) {
		if (nBitsHistoryBuffer > 0) {
			m_v3NativeCoder = new V3NativeCoder();

			int[] historyBufferLen = new int[1];
			m_v3NativeCoder.nativeHandle = m_v3NativeCoder.v3InitReducerExpander(nBitsHistoryBuffer, HEADER_LENGTH, true, historyBufferLen);
		
			m_historyBuffer = new byte[historyBufferLen[0]];
			
			// Indexed by channel id 0 through 63.
			compressibilityTestCountdown = new int[BASE_CHANNEL + 1];

			reducerMapChannelToEncoder = new int[BASE_CHANNEL + 1];

			reductionEnabled = true;
		}
		else {
			reductionEnabled = false;
		}

		// Only checked when reduction is on; with 12 history bits a call stops before total input
		// reaches 4096 bytes.
		maxRawDataPerOutputPacket = 1 << nBitsHistoryBuffer;
	}	
	
	 @Override
	 public boolean reduce(byte[] buffer,int offset,int length, VirtualWriteQueue queue, RedExOutputBuffer redExOutputBuffer , WDContext wdContext, HighThroughputContext highThroughputContext) {
		 // The raw buffer goes to the front of the queue so it is reduced before pending virtual
		 // writes.
		 queue.addHighPriorityItem(new ICAWriteItem(buffer,offset,length));
		 return reduce(queue, redExOutputBuffer, wdContext, highThroughputContext);
	 }

	 
	@Override
	public boolean reduce(VirtualWriteQueue queue, RedExOutputBuffer redExOutputBuffer , WDContext wdContext, HighThroughputContext highThroughputContext) {
		
		int bytesRead = 0;
		byte[] flatBlock;
		int offset;
		
		// Start building the header in the already allocate space at the end of the block.		
		headerStore.setPosition(headerStore.getBuffer().length - 1);
		

		// Until the native coder is fully initialized, each call opens its header with a
		// define-number-of-coders escape naming four coders.
		if (reductionEnabled && (!m_v3NativeCoder.getFullyInitialized(m_v3NativeCoder.nativeHandle))) {
			headerStore.reserve(DEFAULT_CLT_TO_SVR_CODERS);
			flatBlock = headerStore.getBuffer();
			offset = headerStore.getPosition();
			flatBlock[offset--] = ESCAPE;
			// number of arguments that follow the command
			flatBlock[offset--] = (byte) 1;
			flatBlock[offset--] = (byte) DEFINE_NUMBER_CODERS;
			flatBlock[offset--] = (byte) DEFAULT_CLT_TO_SVR_CODERS;
			headerStore.setPosition(offset);
			m_v3NativeCoder.v3FinishInitialization(m_v3NativeCoder.nativeHandle, DEFAULT_CLT_TO_SVR_CODERS, wdContext.getMaxVirtualWriteLength());
		}
		
		boolean remainedDataLeft = false;
		int queuedVirtualWriteItemRead=0;
		while(!queue.isEmpty() && queuedVirtualWriteItemRead < MAX_QUEUED_VIRTUAL_WRITES) { //Preventing excessive virtual write stalling.
			VirtualQueueItem item = queue.getHeadItem();
			WriteItem writeItem = null;
			if (!(item instanceof WriteItem)) {
				throw new IllegalArgumentException("VirtualWriteQueue cannot contain write items!");
			} else {
				writeItem = (WriteItem) item;
			}
			// Stops before an item would push this call's total input to the history-buffer size;
			// the item stays queued for the next call.
			if (reductionEnabled && ((bytesRead + writeItem.getLength()) >= maxRawDataPerOutputPacket)) {								
				break;
			}
			flatBlock = headerStore.getBuffer();
			offset = headerStore.getPosition();
			int maxLength = redExOutputBuffer.getMaxLength();
			// Room for output is the buffer maximum minus header bytes already stored, which sit
			// between position+1 and the end.
			byte [] rawWriteData = new byte[maxLength-(flatBlock.length - offset - 1)];
			Arrays.fill(m_reducedData, 0);
			// Returns true only when the whole remaining item was consumed.
			boolean completed = reduce(writeItem,headerStore,rawWriteData,0,maxLength,m_reducedData,highThroughputContext);
			if(m_reducedData[1] == 0) break;// There is no data left to reduce

			bytesRead += m_reducedData[1];

			redExOutputBuffer.copyFromArray(rawWriteData, 0, m_reducedData[0]);
			// A finished item leaves the queue; a partial one is shortened by what was consumed
			// and the call reports leftover data.
			if (completed) {				
				queue.incrementPosition();
				queuedVirtualWriteItemRead++;
			} else {								
				writeItem.decrementLength(m_reducedData[1]);
				remainedDataLeft = true;
			}		
		}
		
		// The header is appended after all payload bytes, ordered from lowest filled index to the
		// end of the store.
		flatBlock = headerStore.getBuffer();
		offset = headerStore.getPosition();			
		redExOutputBuffer.copyFromArray(flatBlock, offset + 1, flatBlock.length - (offset + 1));	
		return remainedDataLeft;
	}
	
	
    private boolean reduce(WriteItem writeItem, V3HeaderStore headerStore, byte[] dstBuffer,
            int dstOffset, int dstMaxBytesRequested, int[] reducedData,
            HighThroughputContext highThroughputContext) {
        boolean dataBecameLonger;
        // Leave room for the header bytes already stored.
        dstMaxBytesRequested -= headerStore.getBuffer().length - headerStore.getPosition() - 1;
        int spaceLeft = dstMaxBytesRequested - HEADER_LENGTH;

        // With under 12 bytes to spare, nothing is written and reducedData stays zero, which makes
        // the caller's loop stop.
        if (spaceLeft < 12) {
            return false;
        }

        byte[] srcBuffer = writeItem.getBuffer();
        int srcOffset = writeItem.getOffset();
        int srcBytesRequested = writeItem.getLength();

        // Holds COMPRESSED_FLAG while the output stays compressed and 0 once the copy path is
        // chosen.
        int gooutUncompressed = COMPRESSED_FLAG;
        boolean compressionTried = false;
        // Becomes the value put in the variable-length length field of the header.
        int allPresumablySent0LostConnection2 = 0;

        int channelId = BASE_CHANNEL;
        if (writeItem instanceof VirtualWriteItem) {
            VirtualWriteItem writeItemOld = (VirtualWriteItem) writeItem;
            channelId = writeItemOld.getChannel();
        }

        // The first call for an item fixes its action: compress when reduction is on, otherwise
        // copy.
        if (writeItem.getV3Action() == ACTION_CHECK) {
            if (reductionEnabled) writeItem.setV3Action(ACTION_COMPRESS);
            else writeItem.setV3Action(ACTION_COPY);
        }

        if ((writeItem.getV3Action() == ACTION_COMPRESS) && bandwidthThrottleCompression) {
            // The straight leg is what fits in this packet, the curve leg the rest; with 1000
            // bytes and 604 allowed, the legs are 600 and 400.
            int straightLeg = srcBytesRequested;
            int curveLeg = 0;
            if (srcBytesRequested > (dstMaxBytesRequested - 4)) {
                straightLeg = dstMaxBytesRequested - 4;
                curveLeg = srcBytesRequested - straightLeg;
            }
            // Throttling runs only at output speeds of at least 100000 bytes per second.
            if (highThroughputContext.getOutputSpeedInBytesPerSec() >= 100000L) {
                // Compressibility is tested periodically for each channelId.
                int countdown = compressibilityTestCountdown[channelId];
                // A small block switches to copy only at the first step of a countdown, and only
                // that step counts down; big blocks are tested, a failed test restarts the
                // countdown at 6 and a passed one counts down.
                if (countdown > 0) {
                    if (straightLeg < MIN_BIG_BLOCK_LENGTH) {
                        // Small block: only switch to copying at the start of a countdown.
                        if (countdown == COMPRESSIBILITY_COUNTDOWN) {
                            writeItem.setV3Action(ACTION_COPY);
                            --compressibilityTestCountdown[channelId];
                        }
                    } else {
                        if (curveLeg < MIN_BIG_BLOCK_LENGTH) {
                            // The first bit of data is sizeable, and the whole thing isn't that much bigger.
                            if (!m_v3NativeCoder.DataLooksCompressible(srcBuffer, srcOffset, straightLeg + curveLeg)) {
                                writeItem.setV3Action(ACTION_COPY);
                                compressibilityTestCountdown[channelId] = COMPRESSIBILITY_COUNTDOWN;
                            } else {
                                --compressibilityTestCountdown[channelId];
                            }
                        } else {
                            if (!m_v3NativeCoder.DataLooksCompressible(srcBuffer, srcOffset, straightLeg)) {
                                writeItem.setV3Action(ACTION_COPY);
                                compressibilityTestCountdown[channelId] = COMPRESSIBILITY_COUNTDOWN;
                            } else {
                                // The first bit of data is sizeable, and the whole thing is much bigger.
                                --compressibilityTestCountdown[channelId];
                            }
                        }
                    }
                }
            }
        }

        if (reductionEnabled && (reducerMapChannelToEncoder[channelId] == DEFINE_NUMBER_CODERS)) {
            // Channel 10 gets coder 0 and every other channel coder 1; the five-byte ASSIGN_CODER
            // escape is written once per channel.
            int coderId = channelId == CDM_CHANNEL ? 0 : 1;

            headerStore.reserve(5);
            byte[] flatBlock = headerStore.getBuffer();
            int offset = headerStore.getPosition();
            flatBlock[offset--] = (byte) ESCAPE;
            // number of arguments that follow the command
            flatBlock[offset--] = (byte) 2;
            flatBlock[offset--] = (byte) ASSIGN_CODER;
            flatBlock[offset--] = (byte) channelId;
            flatBlock[offset--] = (byte) coderId;
            headerStore.setPosition(offset);
            reducerMapChannelToEncoder[channelId] = coderId + 1;
            // Nine bytes are held back: five for the escape just written plus four for the block
            // header.
            dstMaxBytesRequested -= 9;
        }
        else {
            dstMaxBytesRequested -= HEADER_LENGTH;
        }
        if (writeItem.getV3Action() == ACTION_COMPRESS) {
            int coderId1 = reducerMapChannelToEncoder[channelId] - 1;

            m_v3NativeCoder.v3Reducer(m_v3NativeCoder.nativeHandle, m_historyBuffer, channelId, coderId1, srcBuffer, srcOffset, srcBytesRequested,
                dstBuffer, dstOffset, dstMaxBytesRequested, reducedData);

            if (reducedData[1] == 0) {
                return false;
            }

            // Example of the test below: 400 bytes consumed into 350 output gives 350 >= 337 and
            // 350 > 300, so testing restarts on this channel.
            int lengthWritten = reducedData[1];

            if ((reducedData[0] >= 337) && (reducedData[0] > (lengthWritten * 3 / 4))) {
                // A sizeable block that reduced poorly: restart compressibility testing.
                this.compressibilityTestCountdown[channelId] = COMPRESSIBILITY_COUNTDOWN;
            }

            compressionTried = true;
            allPresumablySent0LostConnection2 = reducedData[1];
            if (reducedData[0] > reducedData[1]) {
                // Reduced output is larger than its input, so the input is copied instead.
                dstMaxBytesRequested = lengthWritten;
                gooutUncompressed = 0;
            }
        }
        else {
            gooutUncompressed = 0;
        }

        if (!(COMPRESSED_FLAG == gooutUncompressed)) {
            // Copies the smaller of the item length and the space allowed; after a failed
            // compression the space was set to the bytes consumed.
            dstMaxBytesRequested = (srcBytesRequested <= dstMaxBytesRequested) ? srcBytesRequested : dstMaxBytesRequested;
            System.arraycopy(srcBuffer, srcOffset, dstBuffer, dstOffset, dstMaxBytesRequested);
            // The copied length is shifted left one bit; bit 0 records that compression was tried
            // first.
            allPresumablySent0LostConnection2 = dstMaxBytesRequested << 1;
            if (compressionTried) {
                allPresumablySent0LostConnection2 |= 1;
            }
            reducedData[1] = dstMaxBytesRequested;
            reducedData[0] = dstMaxBytesRequested;
        }

        dataBecameLonger = false;
        // True once the whole requested input was consumed, which sets COMPLETED_FLAG and tells
        // the caller to dequeue the item.
        if (reducedData[1] >= srcBytesRequested) {
            dataBecameLonger = true;
        }
        // By default, we copy
        byte channelInfo = (byte) (channelId << CHANNEL_SHIFT);
        // if compression was successful then
        if ((COMPRESSED_FLAG == gooutUncompressed)) {
            channelInfo |= COMPRESSED_FLAG;
        }
        if (dataBecameLonger) {
            channelInfo |= COMPLETED_FLAG;
        }

        headerStore.reserve(1);
        byte[] flatBlock = headerStore.getBuffer();
        int offset = headerStore.getPosition();
        flatBlock[offset--] = channelInfo;

        headerStore.setPosition(offset);

        // Low seven-bit groups are written first at higher indexes: 300 gives 172 then 2, so the
        // output slice reads 2, 172, channel byte.
        while (allPresumablySent0LostConnection2 > ENCODED_LENGTH_MASK) {
            headerStore.reserve(1);
            flatBlock = headerStore.getBuffer();
            offset = headerStore.getPosition();
            flatBlock[offset--] = (byte) ((allPresumablySent0LostConnection2 & ENCODED_LENGTH_MASK) | ENCODED_LENGTH_CONTINUES_FLAG);
            headerStore.setPosition(offset);
            allPresumablySent0LostConnection2 >>>= ENCODED_LENGTH_SHIFT;
        }
        headerStore.reserve(1);
        flatBlock = headerStore.getBuffer();
        offset = headerStore.getPosition();
        flatBlock[offset--] = (byte) (allPresumablySent0LostConnection2 & ENCODED_LENGTH_MASK);

        headerStore.setPosition(offset);

        return dataBecameLonger;
    }
    
	@Override
	/**
	 * This is used for the unreliable channel data, simply encapsulate the ICA data 
	 * with the expanding protocol header. It will not do anything about the data reduction.
	 */
	public boolean reduceUnreliableBuffer(VirtualWriteQueue queue,RedExOutputBuffer redExOutputBuffer , WDContext wdContext, HighThroughputContext highThroughputContext) {
		//Only virtual write item can be queued in the unreliable buffer only reliable one can be queued in the high priority item.
		WriteItem writeItem = (WriteItem)queue.getHeadItem(); 

		byte[] srcBuffer = writeItem.getBuffer();
		
		int srcOffset = writeItem.getOffset();
		
		int srcBytesRequested = writeItem.getLength();
		
		// The cast assumes every item here is a VirtualWriteItem, since channel ids come only from
		// those.
		int channelId = ((VirtualWriteItem)writeItem).getChannel();

		byte [] rawWriteData = new byte[srcBytesRequested];		
		System.arraycopy(srcBuffer, srcOffset, rawWriteData, 0, srcBytesRequested);

		writeItem.setV3Action(ACTION_COPY);		
		
		// Index 0 is never used: index 1 holds the channel byte and indexes 2 to 5 hold up to four
		// length bytes, enough for a shifted length below 2 to the power 28.
		byte[] header = new byte[6];	
		byte tailLongInfo;		
		int hdrOffset = 1;
		// The completed flag must be set for the unreliable channel.
		int channelInfo = channelId << CHANNEL_SHIFT | COMPLETED_FLAG;

		channelInfo &= 0xff;
		tailLongInfo = (byte)channelInfo;
		header[hdrOffset] = tailLongInfo;
		//We want to get a new position;
		hdrOffset++;
		// The shifted length has bit 0 clear, since no compression was tried on this path.
		int tailLong = srcBytesRequested << 1;

		while (tailLong > ENCODED_LENGTH_MASK)
		{
			header[hdrOffset] = (byte)((byte)((tailLong & ENCODED_LENGTH_MASK) | ENCODED_LENGTH_CONTINUES_FLAG & 0xff));
			hdrOffset++;
			tailLong >>>= ENCODED_LENGTH_SHIFT;
		}

		header[hdrOffset] = (byte)(tailLong & ENCODED_LENGTH_MASK);
		redExOutputBuffer.copyFromArray(rawWriteData, 0, srcBytesRequested);
		redExOutputBuffer.reverseCopyFromArray(header, hdrOffset, hdrOffset);
		// Always reports the item handled; the caller gets no partial-write signal from this path.
		return true;

	}
	
}
