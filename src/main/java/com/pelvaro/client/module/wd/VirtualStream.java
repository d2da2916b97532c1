package com.pelvaro.client.module.wd;

import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.ReadStream;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.vd.VirtualDriverException;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.capability.QosCapability;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.util.LogFacade;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stream class wrapping a flow-controlled data stream from an ICA client virtual channel.
 * Used for communicating from ICA client virtual channel clients to servers.
 */
public class VirtualStream implements DataConsumer, ReadStream, WriteStream
{
    /**
     * Timeout for blocking waits, in ms.
     */
    private static final long TIMEOUT = 10000;

    /**
     * Number of bytes we need in buffer to unblock a reader.
     */
    private volatile int dataNeeded = Integer.MAX_VALUE;

    /**
     * Marker to allow for forced closure.
     */
    private volatile boolean isClosed = false;

    /**
     * Buffer used to decode UTF-16 strings.
     */
    private char[] unicodeBuffer = new char[0];

    /**
     * Frame size header buffer.
     */
    private final byte[] frameHeader = new byte[2];

    /**
     * Transport channel to write to.
     */
    private final int channel;

    /**
     * Winstation driver interface, used for writing.
     */
    private final WinstationDriver wd;

    /**
     * When set, the time spent blocked in waitForSpace is logged before and after the wait, but
     * only when a wait actually happens.
     */
    private final boolean traceBottlenecks;

    /**
     * Circular buffer size.
     */
    private final int size;

    /**
     * Circular buffer size - 1, for fast wrap-around.
     */
    private final int mask;

    /**
     * Max chunk to process in one go.
     */
    private final int maxChunk;

    /**
     * Circular buffer read index.
     */
    private volatile int tail;

    /**
     * Circular buffer write index.
     */
    private volatile int head;
    
    /**
     * Whether the stream is facing a framed transport layer.
     */
    private final boolean isFramed;

    // Buffer of data waiting to be consumed, in a circular list.
    private final byte[] buffer;
    private static final String TAG = "VirtualStream";
    private static final int UNRELIABLE_QUEUE_CAPACITY = 200;
    /**
     * Shared by every instance; when full, new unreliable packets are dropped and logged rather
     * than blocking the transport thread.
     */
    private static final BlockingQueue<byte[]> unreliableDataQueue =
            new LinkedBlockingQueue<byte[]>(UNRELIABLE_QUEUE_CAPACITY);

    public void endWriting()
    {
        // The stream is to be closed
        endWriting(null);
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.module.WriteStream#writeBytes(byte[], int, int, QosCapability.QosType)
     */
    public void writeBytes(byte[] data, int offset, int len, QosCapability.QosType qosType)
    {
        logDebugInfo(channel);
        // Unreliable QoS writes take a separate path in the winstation driver; every other type
        // goes through the normal ordered write queue.
        if (qosType == QosCapability.QosType.IcaTransportUnreliable) {
            wd.queueVirtualWriteUnreliable(channel, data, offset, len);
        } else {
            wd.queueVirtualWrite(channel, data, offset, len);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.module.WriteStream#writeBytes(byte[], int, int)
     */
    public void writeBytes(byte[] data, int offset, int len)
    {
        wd.queueVirtualWrite(channel, data, offset, len);
    }

    /**
     * Constructor.
     *
     * @param channel transport channel to use
     * @param wd winstation driver interface
     * @param size circular buffer size, in bytes. Needs to be a power of 2.
     * @param isFramed whether the stream is facing a framed transport layer
     */
    public VirtualStream(int channel, WinstationDriver wd, int size, boolean isFramed, boolean traceBottlenecks)
    {
        // Rejects zero and any non-power of two, because every index wrap uses "& mask"; with size
        // 1000 the mask 999 would scatter indices instead of wrapping them.
        if (size == 0 || (size & (size-1)) != 0)
        {
            throw new IllegalArgumentException("maxSize " + size + " is not a power of 2");
        }

        this.channel = channel;
        this.wd = wd;
        this.traceBottlenecks = traceBottlenecks;
        // Circular buffer always has unused space...
        this.size = size;
        // With size 1024 the mask is 1023, so (head - tail) & mask gives the filled byte count
        // even when head has wrapped below tail, e.g. head 10, tail 1000 gives 34.
        this.mask = size - 1;
        // Transfers larger than a quarter of the buffer are split into chunks of this size, so a
        // reader or writer never waits for more than the buffer can ever hold at once; with size
        // 1024 the chunk is 256.
        this.maxChunk = size/4;
        this.buffer = new byte[this.size];
        // Head equal to tail means empty, so at most size - 1 bytes are ever stored; free space is
        // computed as (tail - head - 1) & mask to keep one slot unused.
        this.tail = 0;
        this.head = 0;

        this.isFramed = isFramed;
    }

    /**
     * Clear the unreliable data queue.
     */
    public static void clearUnreliableDataQueue()
    {
        unreliableDataQueue.clear();
    }

    private void consumeDataChunk(byte[] in_data, int offset, int length)
    {
        // param in_data used to avoid conflict with the actual member variable buffer

        if (size - head < length)
        {
            // Wrap around the end of the circular buffer.
            int toRoundThresh = size - head;
            System.arraycopy(in_data, offset, this.buffer, head, toRoundThresh);
            System.arraycopy(in_data, offset + toRoundThresh, this.buffer, 0, length - toRoundThresh);
            // After a wrap the new head is the count of bytes written at the start of the array,
            // e.g. size 1024, head 1000, length 50 writes 24 then 26 and sets head to 26.
            head = length - toRoundThresh;
        }
        else
        {
            System.arraycopy(in_data, offset, this.buffer, head, length);
            head = (head + length) & mask;
        }

        // Wake up any readers that might be waiting for data.
        if (((head - tail) & mask) >= this.dataNeeded)
        {
            synchronized (this)
            {
                notify();
            }
        }

    }

    private void consumeDataImpl(byte[] in_data, int inOffset, int inLen) throws IOException
    {
        // Trivial early exit in case of closing while processing.
        if (isClosed)
        {
            return;
        }

        // Chunked processing might keep waiting on data when the
        //  stream is already declared as closed.
        try
        {
            // Large payloads go in maxChunk slices so each slice fits once the reader frees a
            // quarter of the buffer; one write larger than the free space could otherwise never
            // proceed.
            while (inLen > maxChunk)
            {
                // Wait until there's room in our buffer.
                if (maxChunk > ((tail - head - 1) & mask))
                {
                    waitForSpace(maxChunk);
                }

                // The close might have happened while waiting for the space
                if (isClosed)
                {
                    return;
                }

                consumeDataChunk(in_data, inOffset, maxChunk);
                inOffset += maxChunk;
                inLen -= maxChunk;
            }

            // Wait until there's room in our buffer.
            if (inLen > ((tail - head - 1) & mask))
            {
                // Waits for a whole maxChunk of space even when the remainder is smaller, because
                // the remainder is at most maxChunk.
                waitForSpace(maxChunk);
            }
        }
        catch (EOFException eofe)
        {
            // If the stream is already closed we might have not enough buffer and waiting
            //   here would just result in a deadlock.
        }

        // The close might have happened while waiting for the last space
        if (isClosed)
        {
            return;
        }

        consumeDataChunk(in_data, inOffset, inLen);
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.module.DataConsumer#endConsuming(int, java.lang.Throwable)
     */
    public synchronized void endConsuming(int flags, Throwable t)
    {
        // Notify any wake up any sleeping readers.
        isClosed = true;
        // notifyAll, not notify, so that a blocked reader and a blocked writer both wake, see
        // isClosed and throw EOFException.
        notifyAll();
    }

    /**
     * Get unreliable data queue capacity.
     *
     * @return Returns the maximum number of elements this store can hold.
     */
    public static int getUnreliableDataQueueCapacity()
    {
        return UNRELIABLE_QUEUE_CAPACITY;
    }

    /**
     * Get unreliable data queue size - for QoS path.
     *
     * @return Returns number of current elements waiting queue.
     */
    public static int getUnreliableDataQueueSize()
    {
        return unreliableDataQueue.size();
    }

    private void logDebugInfo(int channel)
    {
    }

    /**
     * The reader who gets here is the only one reading the bytes from the stream.
     * There should be a mutex so we are sure it is the only one accessing the $tail$ index.
     *
     * @param outData out data to read into
     * @param outOffset offset to start putting bytes into the buffer
     * @param outLen number of bytes to read
     * @throws EOFException end of stream reached
     */
    private void readChunkedBytes(byte[] outData, int outOffset, int outLen) throws EOFException
    {
        // Make sure we have enough bytes available before copying them to the output buffer
        int intTail = this.tail;
        // head is read again here, so bytes added by the writer after intTail was taken are also
        // counted.
        if (((head - intTail) & mask) < outLen)
        {
            waitForData(outLen);
        }

        // Copy the bytes starting at the given offset, into the output buffer.
        if (outLen > (size - intTail))
        {
            int toRoundThresh = size - intTail;
            System.arraycopy(this.buffer, intTail, outData, outOffset, toRoundThresh);
            System.arraycopy(this.buffer, 0, outData, outOffset + toRoundThresh, outLen - toRoundThresh);
            // After a wrap the new tail is the count of bytes read from the start of the array.
            intTail = outLen - toRoundThresh;
        }
        else
        {
            System.arraycopy(this.buffer, intTail, outData, outOffset, outLen);
            intTail = (intTail + outLen) & mask;
        }
        // tail is published only after the copy is done, so the writer never overwrites bytes that
        // are still being read.
        tail = intTail;

        // Free space in the buffer.
        int freeSpace = (intTail - head - 1) & mask;

        // Wake up any pending writers that might be waiting for space.
        if (freeSpace >= this.spaceNeeded)
        {
            synchronized (this)
            {
                notify();
            }
        }
    }

    /**
     * Read and skip a chunk of data.
     * Used by skipBytes.
     *
     * @param byteCount amount of data to skip
     * @throws EOFException end of stream reached
     */
    private void skipChunk(int byteCount) throws EOFException
    {
        // Make sure we have the bytes available
        int intTail = this.tail;
        // skipChunk never copies; it only moves tail, which frees the skipped bytes for the
        // writer.
        if (((head - intTail) & mask) < byteCount)
        {
            waitForData(byteCount);
        }

        // Move the tail pointer.
        this.tail = (intTail + byteCount) & mask;

        // Free space in the buffer.
        int freeSpace = ((this.tail - head - 1) & mask);

        // Wake up any pending writers that might be waiting for space.
        if (freeSpace >= this.spaceNeeded)
        {
            synchronized (this)
            {
                notify();
            }
        }

    }

    public static byte[] takeUnreliableData() throws InterruptedException {
        // Consume one packet of unreliable data
        return unreliableDataQueue.take();
    }

    /**
     * Block until more data becomes available.
     * If we reach the timeout, we still try to read some data, maybe we didn't
     * notice a notify(). To ensure data is really not available.
     *
     * @param waitNeeded amount of bytes we need to have in our byte buffer
     * @throws EOFException end of stream is reached
     */
    private synchronized void waitForData(int waitNeeded) throws EOFException
    {
        // Take note of how much data we need to wait for.
        this.dataNeeded = waitNeeded;

        // Sleep until there's enough data.
        while (waitNeeded > ((head - tail) & mask))
        {
            // If closed while waiting for data, raise an exception. Otherwise we would go for
            // ever in this read loop.
            if (isClosed)
            {
                throw new EOFException();
            }

            try
            {
                wait(TIMEOUT);
            }
            catch (InterruptedException ie)
            {
                // Nothing.
            }
        }

        // We are not waiting for anything anymore.
        this.dataNeeded = Integer.MAX_VALUE;
    }

    /**
     * Number of bytes we need in buffer to unblock a writer.
     */
    private volatile int spaceNeeded = Integer.MAX_VALUE;

    /**
     * Block until more space is available.
     * If we reach the timeout, we still try to write the rest, maybe we didn't
     * notice a notify(). To ensure there's really no room.
     *
     * @param waitNeeded number of bytes we should have room for in buffer
     * @throws IOException raised when operation is interrupted
     */
    private synchronized void waitForSpace(int waitNeeded) throws IOException
    {
        spaceNeeded = waitNeeded;

        try
        {
            // Recorded before the loop so the trace lines are only written when this call really
            // blocks.
            boolean entered = waitNeeded > ((tail - head - 1) & mask);

            if (traceBottlenecks && entered && LogHelper.shouldLog(4, 65536L))
            {
                LogHelper.info(65536L, "NET: WaitForSpace Before: " + System.nanoTime());
            }

            // Loop while we have less space than we need.
            while (waitNeeded > ((tail - head - 1) & mask))
            {
                // If closed while waiting for space, raise an exception.
                if (isClosed)
                {
                    throw new EOFException();
                }
                wait(TIMEOUT);
            }

            if (traceBottlenecks && entered && LogHelper.shouldLog(4, 65536L))
            {
                LogHelper.info(65536L, "NET: WaitForSpace After: " + System.nanoTime());
            }
        }
        catch (InterruptedException ie)
        {
            // Unlike waitForData, an interrupt here aborts the write. spaceNeeded is then left
            // set, which only causes extra notify calls from readers.
            throw new InterruptedIOException();
        }

        // We are not waiting anymore.
        this.spaceNeeded = Integer.MAX_VALUE;
    }

    /**
     * Put forth the length of contents inside a virtual channel
     * @param contentLength content length to insert inside the frame header
     */
    void writeFrameHeader(int contentLength)
    {
        try
        {
            if (isFramed)
            {
                LittleEndianUtils.writeInt16At(frameHeader, 0, contentLength);
                // The 2-byte little-endian length prefix goes through the same buffer as the
                // payload, so it may block for space; a close during that wait drops it silently.
                consumeDataImpl(frameHeader, 0, 2);
            }
        }
        catch (Throwable t)
        {
            // Lets the checked IOException from consumeDataImpl pass out of a method that declares
            // no checked exceptions.
            throw rethrow(t);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.module.ReadStream#available()
     */
    public int available()
    {
        return mask & (head - tail);
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.module.DataConsumer#consumeData(byte[], int, int, QosCapability.QosType)
     */
    public void consumeData(byte[] data, int offset, int length, QosCapability.QosType qosType) throws IOException
    {
        if (qosType == QosCapability.QosType.IcaTransportUnreliable) {
            try {
                // Buffer the packet for unreliable traffic
                byte[] packetData = new byte[length];
                System.arraycopy(data, offset, packetData, 0, length);
                boolean offered = unreliableDataQueue.offer(packetData);
                if (!offered) {
                    LogFacade.logWarningSimple(TAG,
                        String.format("Unreliable data queue is full (capacity: %d). Dropping packet of size: %d bytes. " +
                                    "This may indicate that the audio processing thread is not keeping up with incoming data.",
                            UNRELIABLE_QUEUE_CAPACITY, length));
                }
            } catch (Exception e) {
                LogFacade.logErrorFeature(TAG, TAG, "Error queuing unreliable packet data" + e.getMessage());
            }
        } else {
            consumeDataImpl(data, offset, length);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.module.WriteStream#endWriting(java.lang.Throwable)
     */
    public synchronized void endWriting(Throwable t)
    {
        // Wake up anybody who is trying to write to the stream.
        isClosed = true;
        notifyAll();
        if (t instanceof VirtualDriverException)
        {
            wd.reportVDError((VirtualDriverException) t);
        }
        else
        {
            wd.reportVDError(null);
        }
    }

    public void flush()
    {
        // No dedicated flushing.
    }

    /**
     * Gets the transport channel associated with this stream.
     *
     * @return the transport channel
     */
    public final int getChannel()
    {
        return this.channel;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.module.ReadStream#readByte()
     */
    public byte readByte() throws EOFException
    {
        // If we don't have 1 byte, wait for it.
        int intTail = this.tail;
        if (((head - intTail) & mask) < 1)
        {
            waitForData(1);
        }

        // Read one byte.
        byte b = this.buffer[intTail++];
        this.tail = intTail & mask;

        // Free space in the buffer.
        int freeSpace = ((intTail - head - 1) & mask);

        // Wake up any pending writers that might be waiting for space.
        if (freeSpace >= spaceNeeded)
        {
            synchronized (this)
            {
                notify();
            }
        }

        return b;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.module.ReadStream#readBytes(byte[], int, int)
     */
    public void readBytes(byte[] outData, int outOffset, int outLen) throws EOFException
    {
        // Read the bytes in chunks, to permit partial flow control at the sender end.
        while (outLen > maxChunk)
        {
            readChunkedBytes(outData, outOffset, maxChunk);
            outOffset += maxChunk;
            outLen -= maxChunk;
        }
        readChunkedBytes(outData, outOffset, outLen);
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.module.ReadStream#readInt2()
     */
    public int readInt2() throws EOFException
    {
        int value = this.readUInt2();
        if ((0x8000 & value) != 0)
        {
            // Sign-extends 16 bits to int, e.g. 0xFFFE becomes -2.
            return value | 0xFFFF0000;
        }
        return value;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.module.ReadStream#readInt3()
     */
    public int readInt3() throws EOFException
    {
        int value = this.readUInt3();
        if ((0x800000 & value) != 0)
        {
            // Sign-extends 24 bits to int, e.g. 0xFFFFFF becomes -1.
            return value | 0xFF000000;
        }
        return value;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.module.ReadStream#readInt4()
     */
    public int readInt4() throws EOFException
    {
        int intTail = this.tail;
        if (((head - intTail) & this.mask) < 4)
        {
            waitForData(4);
        }

        byte[] intBuffer = this.buffer;
        int b0 = intBuffer[intTail] & 0xFF;
        int b1 = intBuffer[(intTail + 1) & mask] & 0xFF;
        int b2 = intBuffer[(intTail + 2) & mask] & 0xFF;
        // The top byte is not masked with 0xFF, so its sign fills the high bits; shifting left by
        // 24 makes that harmless and gives a signed 32-bit value.
        int b3 = intBuffer[(intTail + 3) & mask] << 24;

        int value = b0 | (b1 << 8) | (b2 << 16) | b3;
        intTail += 4;
        this.tail = intTail & mask;


        // Free space in the buffer.
        int freeSpace = ((intTail - head - 1) & mask);

        // Wake up any pending writers that might be waiting for space.
        if (freeSpace >= spaceNeeded)
        {
            synchronized (this)
            {
                notify();
            }
        }
        return value;
    }

    public long readLong8() throws EOFException
    {
        // If we don't have 8 bytes, wait for them.
        int intTail = this.tail;
        if (((head - intTail) & mask) < 8)
        {
            waitForData(8);
        }

        // Read the 8 bytes.
        byte[] intBuffer = this.buffer;
        long b0 = intBuffer[intTail] & 0xFF;
        long b1 = intBuffer[(intTail + 1) & mask] & 0xFF;
        long b2 = intBuffer[(intTail + 2) & mask] & 0xFF;
        long b3 = intBuffer[(intTail + 3) & mask] & 0xFF;
        long b4 = intBuffer[(intTail + 4) & mask] & 0xFF;
        long b5 = intBuffer[(intTail + 5) & mask] & 0xFF;
        long b6 = intBuffer[(intTail + 6) & mask] & 0xFF;
        long b7 = intBuffer[(intTail + 7) & mask] & 0xFF;

        // Bytes are widened to long before shifting; shifts of 32 or more on an int would wrap
        // around by 32 and lose data.
        long value = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24) | (b4 << 32) | (b5 << 40) | (b6 << 48) | (b7 << 56);
        intTail += 8;
        this.tail = intTail & mask;

        // Free space in the buffer.
        int freeSpace = ((intTail - head - 1) & mask);

        // Wake up any pending writers that might be waiting for space.
        if (freeSpace >= spaceNeeded)
        {
            synchronized (this)
            {
                notify();
            }
        }
        return value;
    }

    // Buffer holding the raw bytes of a string being read.
    private byte[] stringBuffer = new byte[0];

    /* (non-Javadoc)
     * @see com.pelvaro.client.module.ReadStream#readString(int, int)
     */
    public String readString(int encoding, int byteCount) throws EOFException
    {
        // Make sure we have a big enough buffer for the string.
        if (byteCount > this.stringBuffer.length)
        {
            this.stringBuffer = new byte[byteCount];
        }

        // Read all the bytes.
        this.readBytes(this.stringBuffer, 0, byteCount);

        // Convert the bytes; encoding 1 is little-endian UTF-16.
        if (encoding == 1)
        {
            // Two bytes per UTF-16 code unit; an odd trailing byte is read from the stream but
            // ignored.
            int strLen = byteCount >> 1;
            if (strLen > this.unicodeBuffer.length)
            {
                this.unicodeBuffer = new char[strLen];
            }
            for (int i = 0, j = 0; i < strLen; ++i, j += 2)
            {
                this.unicodeBuffer[i] = (char) ((this.stringBuffer[j] & 0xFF) | ((this.stringBuffer[j + 1] & 0xFF) << 8));
            }
            // Both buffers are reused and only grow, so only the first strLen chars are part of
            // this string.
            return new String(this.unicodeBuffer, 0, strLen);
        }

        try
        {
            // Any encoding value other than 1 is treated as ASCII.
            return new String(this.stringBuffer, 0, byteCount, PlatformUtils.getCharsetName("ASCII"));
        }
        catch (UnsupportedEncodingException e)
        {
            /*
             * As we have got an UnsupportedEncodingException, constructing the
             * string using new String(bytes, int, int) as str. But, this will
             * use the default char encoding on the system, which should
             * normally be the same as the ASCII encoding (especially if we are
             * already trying to construct with the defining ASCII encoding).
             */
            return new String(this.stringBuffer, 0, byteCount);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.module.ReadStream#readUInt1()
     */
    public int readUInt1() throws EOFException
    {
        return (int) this.readByte() & 0xff;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.module.ReadStream#readUInt2()
     */
    public int readUInt2() throws EOFException
    {
        int intTail = this.tail;
        if (((head - intTail) & this.mask) < 2)
        {
            waitForData(2);
        }

        byte[] intBuffer = this.buffer;
        int b0 = intBuffer[intTail] & 0xFF;
        int b1 = intBuffer[(intTail + 1) & mask] & 0xFF;
        int value = b0 | (b1 << 8);
        intTail += 2;
        this.tail = intTail & mask;

        // Free space in the buffer.
        int freeSpace = ((intTail - head - 1) & mask);

        // Wake up any pending writers that might be waiting for space.
        if (freeSpace >= spaceNeeded)
        {
            synchronized (this)
            {
                notify();
            }
        }

        return value;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.module.ReadStream#readUInt3()
     */
    public int readUInt3() throws EOFException
    {
        int intTail = this.tail;
        if (((head - intTail) & this.mask) < 3)
        {
            waitForData(3);
        }

        byte[] intBuffer = this.buffer;
        int b0 = intBuffer[intTail] & 0xFF;
        int b1 = intBuffer[(intTail + 1) & mask] & 0xFF;
        int b2 = intBuffer[(intTail + 2) & mask] & 0xFF;

        int value = b0 | (b1 << 8) | (b2 << 16);
        intTail += 3;
        this.tail = intTail & mask;

        // Free space in the buffer.
        int freeSpace = ((intTail - head - 1) & mask);

        // Wake up any pending writers that might be waiting for space.
        if (freeSpace >= spaceNeeded)
        {
            synchronized (this)
            {
                notify();
            }
        }
        return value;
    }

    public long readUInt4() throws EOFException
    {
        int intTail = this.tail;
        if (((head - intTail) & this.mask) < 4)
        {
            waitForData(4);
        }

        byte[] intBuffer = this.buffer;
        long b0 = intBuffer[intTail] & 0xFF;
        long b1 = intBuffer[(intTail + 1) & mask] & 0xFF;
        long b2 = intBuffer[(intTail + 2) & mask] & 0xFF;
        long b3 = intBuffer[(intTail + 3) & mask] & 0xFF;

        // Returned as long so that a top byte of 0x80 or higher stays a positive unsigned value.
        long value = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
        intTail += 4;
        this.tail = intTail & mask;

        // Free space in the buffer.
        int freeSpace = ((intTail - head - 1) & mask);

        // Wake up any pending writers that might be waiting for space.
        if (freeSpace >= spaceNeeded)
        {
            synchronized (this)
            {
                notify();
            }
        }

        return value;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.module.ReadStream#skipBytes(int)
     */
    public void skipBytes(int n) throws EOFException
    {
        // Skips in maxChunk slices, for the same reason reads are chunked, so one skip never needs
        // more than the buffer can hold.
        while (n > maxChunk)
        {
            skipChunk(maxChunk);
            n -= maxChunk;
        }
        skipChunk(n);
    }

    public synchronized void warn(Throwable t)
    {
    }

    public void writeAck(int ackBytes) throws IOException
    {
        this.wd.queueVirtualAck(this.channel, ackBytes);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
    
}
