/*
 * Frames the client's outgoing data into a RedExOutputBuffer through a swappable BufferReducer.
 * Reducer holds two strategies: a full reducer chosen and initialised by ActivateReducer, and a
 * built-in NullReducer that applies no compression and only adds virtual-channel framing. The
 * compressData methods always delegate to whichever strategy is current. pause switches to the
 * null strategy and the private unPause switches back. The null strategy drains the
 * VirtualWriteQueue, prefixing each virtual write with a WRITE0, WRITE1, WRITE2 or RESUME header
 * built from the static templates below. It can split an item across calls when the output buffer
 * fills.
 */
package com.pelvaro.client.module;

import app.receiver.ReceiverConfigHolder;

import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.VirtualAckItem;
import com.pelvaro.client.module.wd.VirtualQueueItem;
import com.pelvaro.client.module.wd.VirtualWriteItem;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;
import com.pelvaro.client.module.wd.WriteItem;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;
import com.pelvaro.util.CPUFeatureHelper;

public class Reducer {
    /**
     * Reduction levels accepted by ActivateReducer. Only 0 selects NullReducer, and 3 or 4 select
     * a V3 implementation. Any other level reaching the level check throws.
     */
    public static final int MARK2_REDUCTION = 2;
    public static final int NULL_REDUCTION = 0;
    /**
     * The RESUME header is command byte, two little-endian length bytes, then the channel, which
     * gives RESUME_HEADER_LENGTH of 4.
     */
    private static final int RESUME_COMMAND = 67;
    private static final int RESUME_HEADER_LENGTH = 4;
    public static final int V3_REDUCTION = 3;
    public static final int V4_REDUCTION = 4;
    private static final int WRITE0_COMMAND = 47;
    /**
     * The WRITE0 form carries exactly one data byte, so its total size is its 2-byte header plus
     * 1.
     */
    private static final int WRITE0_DATA_MAX_LENGTH = 1;
    private static final int WRITE0_HEADER_LENGTH = 2;
    private static final int WRITE0_MAX_LENGTH = 3;
    private static final int WRITE1_COMMAND = 48;
    private static final int WRITE1_DATA_MAX_LENGTH = 255;
    private static final int WRITE1_HEADER_LENGTH = 3;
    /**
     * A WRITE1 packet is at most 3 header bytes plus 255 data bytes, which is 258. NullReducer
     * compares header plus data against this to choose WRITE2.
     */
    private static final int WRITE1_MAX_LENGTH = 258;
    private static final int WRITE2_COMMAND = 49;
    private static final int WRITE2_DATA_MAX_LENGTH = 65535;
    private static final int WRITE2_HEADER_LENGTH = 4;
    /**
     * The templates stay all-zero and are only ever cloned. Each copy is filled in, so the shared
     * arrays are never written, and their lengths fix each header size.
     */
    private static final byte[] WRITE0 = new byte[2];
    private static final byte[] WRITE1 = new byte[3];
    private static final byte[] WRITE2 = new byte[4];
    private static final byte[] RESUME = new byte[4];
    /**
     * Stays null until the first ActivateReducer call that passes its guard, so unPause before
     * that would leave reducer null.
     */
    private BufferReducer fullReducer = null;
    private BufferReducer nullReducer = new NullReducer();
    /**
     * Starts on the pass-through strategy, so data can be framed before any reduction level is
     * negotiated.
     */
    private BufferReducer reducer = this.nullReducer;

    /**
     * Native V3 code is chosen only when the legacy expander/reducer setting is off and the CPU is
     * one of the listed ARM or x86 families. Otherwise the Java implementation is used.
     */
    private boolean shouldWeLoadNativeLibraries() {
        if (ReceiverConfigHolder.getSettings().getUseLegacyExpanderReducerValue()) {
            return false;
        } else if (CPUFeatureHelper.isARM() || CPUFeatureHelper.isARM64() || CPUFeatureHelper.isARMv7Neon() || CPUFeatureHelper.isX64() || CPUFeatureHelper.isX86()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Restores the previously activated strategy without reinitialising it.
     */
    private void unPause() {
        this.reducer = this.fullReducer;
    }

    /**
     * i3 is the reduction level, and i and i2 are passed to the chosen reducer's init. The call
     * does nothing unless i is positive or the level is 3 or 4. For example, (0, x, 2) is ignored,
     * while (5, x, 2) throws.
     */
    public void ActivateReducer(int i, int i2, int i3) {
        if (i > 0 || i3 == 3 || i3 == 4) {
            if (i3 != 0) {
                if (i3 == 3 || i3 == 4) {
                    if (shouldWeLoadNativeLibraries()) {
                        // An existing instance of the right class is reused and only
                        // reinitialised, so a repeated activation does not allocate a new reducer.
                        if (!(this.fullReducer instanceof V3Reducer)) {
                            this.fullReducer = new V3Reducer();
                        }
                    } else if (!(this.fullReducer instanceof V3JavaReducer)) {
                        this.fullReducer = new V3JavaReducer();
                    }
                } else {
                    throw new IllegalArgumentException("Invalid Reducer level specified");
                }
            } else if (!(this.fullReducer instanceof NullReducer)) {
                this.fullReducer = new NullReducer();
            }
            // init runs before unPause so that compressData never reaches a reducer that has not
            // been initialised.
            this.fullReducer.init(i, i2);
            unPause();
        }
    }

    /**
     * Drains only queued virtual writes. The return value is the current strategy's report of
     * whether an item was left part-sent.
     */
    public boolean compressData(VirtualWriteQueue virtualWriteQueue, RedExOutputBuffer redExOutputBuffer, WDContext wDContext, HighThroughputContext highThroughputContext) {
        return this.reducer.reduce(virtualWriteQueue, redExOutputBuffer, wDContext, highThroughputContext);
    }

    public boolean compressData(byte[] bArr, int i, int i2, VirtualWriteQueue virtualWriteQueue, RedExOutputBuffer redExOutputBuffer, WDContext wDContext, HighThroughputContext highThroughputContext) {
        return this.reducer.reduce(bArr, i, i2, virtualWriteQueue, redExOutputBuffer, wDContext, highThroughputContext);
    }

    /**
     * For the null strategy this always returns false and writes nothing.
     */
    public boolean compressDataUnReliable(VirtualWriteQueue virtualWriteQueue, RedExOutputBuffer redExOutputBuffer, WDContext wDContext, HighThroughputContext highThroughputContext) {
        return this.reducer.reduceUnreliableBuffer(virtualWriteQueue, redExOutputBuffer, wDContext, highThroughputContext);
    }

    /**
     * Keeps fullReducer, so a later activation or unPause can resume with it.
     */
    public void pause() {
        this.reducer = this.nullReducer;
    }

    /**
     * Pass-through strategy. It copies ICA packets unchanged and wraps virtual-channel payloads in
     * WRITE or RESUME headers, leaving any content that does not fit queued for the next call.
     */
    private final class NullReducer extends BufferReducer {
        private NullReducer() {
        }

        @Override
        public final boolean reduce(byte[] bArr, int i, int i2, VirtualWriteQueue virtualWriteQueue, RedExOutputBuffer redExOutputBuffer, WDContext wDContext, HighThroughputContext highThroughputContext) {
            // The code treats getMaxLength as the space still free in the output buffer and reads
            // it again after each copy.
            int maxLength = redExOutputBuffer.getMaxLength();
            // This runs only when the server lacks high throughput and the previous virtual write
            // was left partial. The head item must then be a partial VirtualWriteItem that fits,
            // and it is finished and dequeued before the ICA packet is appended. Any other head
            // state throws.
            if (!(wDContext.highThroughputSupported() || !wDContext.lastVirtualWriteWasPartial())) {
                VirtualWriteItem virtualWriteItem;
                VirtualQueueItem headItem = virtualWriteQueue.getHeadItem();
                if (headItem instanceof VirtualWriteItem) {
                    virtualWriteItem = (VirtualWriteItem) headItem;
                    byte[] buffer = virtualWriteItem.getBuffer();
                    int channel = virtualWriteItem.getChannel();
                    int offset = virtualWriteItem.getOffset();
                    int length = virtualWriteItem.getLength();
                    if (virtualWriteItem.getPartial()) {
                        if (length <= maxLength) {
                            redExOutputBuffer.copyFromArray(buffer, offset, i2);
                            virtualWriteQueue.incrementPosition();
                            ICA30WinstationDriver.getVdCounts()[channel]--;
                            wDContext.setLastVirtualWriteWasPartial(false);
                        } else {
                            throw new IllegalStateException("virtual write too geat for non-High Throughput server!");
                        }
                    } else {
                        throw new IllegalStateException("We tried to complete a partial write with a write that hadn't been partially sent!");
                    }
                } else {
                    throw new IllegalStateException("Partial write of a non-virtual write!");
                }
            }
            // The ICA packet itself is never split. If it does not fit, the call throws instead of
            // copying part of it.
            if (i2 > redExOutputBuffer.getMaxLength()) {
                throw new IllegalStateException("Too large an ICA packet for outbuf!");
            }
            redExOutputBuffer.copyFromArray(bArr, i, i2);
            // After the packet, as much of the virtual write queue as fits is appended behind it.
            return reduce(virtualWriteQueue, redExOutputBuffer, wDContext, highThroughputContext);
        }

        @Override
        public final boolean reduce(VirtualWriteQueue virtualWriteQueue, RedExOutputBuffer redExOutputBuffer, WDContext wDContext, HighThroughputContext highThroughputContext) {
            // z becomes true whenever an item is only partly copied, which is how callers learn
            // that data is still pending.
            boolean z = false;
            while (!virtualWriteQueue.isEmpty()) {
                int maxLength = redExOutputBuffer.getMaxLength();
                VirtualQueueItem headItem = virtualWriteQueue.getHeadItem();
                // Acknowledgement items are copied raw with no channel header. They are trimmed
                // from the front when space runs out.
                if (headItem instanceof VirtualAckItem) {
                    WriteItem ackItem = (VirtualAckItem) headItem;
                    byte[] buffer = ackItem.getBuffer();
                    int offset = ackItem.getOffset();
                    int length = ackItem.getLength();
                    int min = Math.min(length, maxLength);
                    redExOutputBuffer.copyFromArray(buffer, offset, min);
                    if (min == length) {
                        virtualWriteQueue.incrementPosition();
                    } else {
                        ackItem.decrementLength(min);
                        z = true;
                    }
                    // The loop stops once the buffer is full, and otherwise continues with the
                    // next queued item.
                    if (maxLength <= min) {
                        break;
                    }
                } else {
                    VirtualWriteItem virtualWriteItem = (VirtualWriteItem) headItem;
                    byte[] buffer = virtualWriteItem.getBuffer();
                    int channel = virtualWriteItem.getChannel();
                    int offset = virtualWriteItem.getOffset();
                    int length = virtualWriteItem.getLength();
                    boolean partial = virtualWriteItem.getPartial();
                    // The length field in the headers counts the payload plus the channel byte.
                    int packetLength = length + 1;
                    if (!partial) {
                        int headerLength;
                        byte[] clone;
                        // The header size follows the payload length. Length 1 gives 2 (WRITE0),
                        // length 100 gives packetLength 101 and 3 (WRITE1), and length 300 gives
                        // packetLength 301 and 4 (WRITE2).
                        if (length == 0) {
                            throw new IllegalArgumentException("Null virtual write requested");
                        } else if (length == 1) {
                            headerLength = 2;
                        } else if (packetLength <= 255) {
                            headerLength = 3;
                        } else if (packetLength <= 65535) {
                            headerLength = 4;
                        } else {
                            throw new IllegalArgumentException("Cannot create a > 2^32 byte virtual write");
                        }
                        // If the header cannot fit, the item stays at the queue head untouched and
                        // the method returns, so headers are never split.
                        if (maxLength < 3 || maxLength <= headerLength) {
                            return z;
                        }
                        // Header plus payload picks the template. Length 1 makes 3 and uses WRITE0
                        // (47, channel). Length 254 makes 257 and uses WRITE1 (48, 255, channel).
                        // Length 300 makes 304 and uses WRITE2 (49, 45, 1, channel).
                        if (headerLength + length > 3) {
                            if (headerLength + length > 258) {
                                clone = (byte[]) Reducer.getWrite2Template().clone();
                                clone[0] = (byte) 49;
                                clone[1] = (byte) packetLength;
                                clone[2] = (byte) (packetLength >>> 8);
                                clone[3] = (byte) channel;
                            } else {
                                clone = (byte[]) Reducer.getWrite1Template().clone();
                                clone[0] = (byte) 48;
                                clone[1] = (byte) packetLength;
                                clone[2] = (byte) channel;
                            }
                        } else {
                            clone = (byte[]) Reducer.getWrite0Template().clone();
                            clone[0] = (byte) 47;
                            clone[1] = (byte) channel;
                        }
                        redExOutputBuffer.copyFromArray(clone, 0, clone.length);
                    } else if (wDContext.needToResumeVirtualWrite()) {
                        if (maxLength < 5) {
                            return z;
                        }
                        byte[] clone2 = (byte[]) Reducer.getResumeTemplate().clone();
                        clone2[0] = (byte) 67;
                        clone2[1] = (byte) packetLength;
                        clone2[2] = (byte) (packetLength >>> 8);
                        clone2[3] = (byte) channel;
                        redExOutputBuffer.copyFromArray(clone2, 0, clone2.length);
                        wDContext.setNeedToResumeVirtualWrite(false);
                    }
                    // The space is re-read after the header, so the payload copy gets only what
                    // the header left free.
                    int available = redExOutputBuffer.getMaxLength();
                    int copied = Math.min(length, available);
                    redExOutputBuffer.copyFromArray(buffer, offset, copied);
                    // Only a fully sent item leaves the queue and lowers that channel's count in
                    // the driver's per-channel VD counts. A partial one is shortened and stays at
                    // the head.
                    if (copied == length) {
                        virtualWriteQueue.incrementPosition();
                        ICA30WinstationDriver.getVdCounts()[channel]--;
                    } else {
                        virtualWriteItem.decrementLength(copied);
                        z = true;
                    }
                    // When the payload filled the buffer exactly or was cut off, nothing more can
                    // fit, so the loop ends.
                    if (available <= copied) {
                        break;
                    }
                }
            }
            return z;
        }

        @Override
        public final void init(int i, int i2) {
        }

        @Override
        public boolean reduceUnreliableBuffer(VirtualWriteQueue virtualWriteQueue, RedExOutputBuffer redExOutputBuffer, WDContext wDContext, HighThroughputContext highThroughputContext) {
            return false;
        }
    }

    /**
     * Package-level access to the shared templates. Callers in this file clone them before
     * writing.
     */
    static byte[] getResumeTemplate() {
        return RESUME;
    }

    static byte[] getWrite0Template() {
        return WRITE0;
    }

    static byte[] getWrite1Template() {
        return WRITE1;
    }

    static byte[] getWrite2Template() {
        return WRITE2;
    }
}
