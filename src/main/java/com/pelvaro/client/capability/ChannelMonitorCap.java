/*
 * Models the channel monitoring capability (ID 6) as a 16-byte little-endian record. It holds
 * length, ID, version, repeat delay, a 32-bit flag word and lower and upper mouse thresholds. In
 * the flag word, bit 2 means status monitoring and bit 4 means mouse feedback; isEnabled and
 * isMouseEnabled read these bits. Built locally, the record always uses version 1 with both bits
 * set, and negotiate answers any peer record with a fresh copy of this side's delay and
 * thresholds.
 */
package com.pelvaro.client.capability;

public class ChannelMonitorCap extends Capability {
    private static final int MOUSE_FEEDBACK_ENABLED = 4;
    private static final int SIZE = 16;
    private static final int STATUS_ENABLED = 2;
    private static final int VERSION = 1;
    private int flags;
    private int mouseThresholdLower;
    private int mouseThresholdUpper;
    private int repeatDelay;
    private int version;

    private ChannelMonitorCap() {
        this.gID = 6;
    }

    public ChannelMonitorCap(int repeatDelay, int mouseThresholdLower, int mouseThresholdUpper) {
        this.gID = 6;
        this.version = 1;
        this.repeatDelay = repeatDelay;
        // 6 = STATUS_ENABLED (2) | MOUSE_FEEDBACK_ENABLED (4).
        this.flags = 6;
        this.mouseThresholdLower = mouseThresholdLower;
        this.mouseThresholdUpper = mouseThresholdUpper;
    }

    public ChannelMonitorCap(byte[] data, int offset) {
        this.gID = 6;
        // The field offsets match getBytes: version at 4, repeat delay at 6, flags at 8.
        this.version = Capability.readUInt2(data, offset + 4);
        this.repeatDelay = Capability.readUInt2(data, offset + 6);
        this.flags = Capability.readUInt4(data, offset + 8);
        // The thresholds follow the 4-byte flags field, as written by getBytes()
        this.mouseThresholdLower = Capability.readUInt2(data, offset + 12);
        this.mouseThresholdUpper = Capability.readUInt2(data, offset + 14);
    }

    @Override
    public boolean equals(Capability capability) {
        if (capability instanceof ChannelMonitorCap) {
            ChannelMonitorCap channelMonitorCap = (ChannelMonitorCap) capability;
            // All five wire fields must match; the type check already implies the ID.
            if (channelMonitorCap.version == this.version && channelMonitorCap.repeatDelay == this.repeatDelay && channelMonitorCap.flags == this.flags && channelMonitorCap.mouseThresholdLower == this.mouseThresholdLower && channelMonitorCap.mouseThresholdUpper == this.mouseThresholdUpper) {
                return true;
            }
        }
        return false;
    }

    @Override
    public byte[] getBytes() {
        byte[] data = new byte[16];
        data[0] = (byte) 16;
        data[1] = (byte) 0;
        // The ID and version are written as one low byte with a zero high byte, so both must stay
        // below 256 to round-trip.
        data[2] = (byte) this.gID;
        data[3] = (byte) 0;
        data[4] = (byte) this.version;
        data[5] = (byte) 0;
        // Each multi-byte value goes out low byte first; a repeat delay of 500 (0x01F4) becomes
        // 0xF4, 0x01.
        data[6] = (byte) (this.repeatDelay & 255);
        data[7] = (byte) ((this.repeatDelay >>> 8) & 255);
        data[8] = (byte) (this.flags & 255);
        data[9] = (byte) ((this.flags >>> 8) & 255);
        data[10] = (byte) ((this.flags >>> 16) & 255);
        data[11] = (byte) ((this.flags >>> 24) & 255);
        data[12] = (byte) (this.mouseThresholdLower & 255);
        data[13] = (byte) ((this.mouseThresholdLower >>> 8) & 255);
        data[14] = (byte) (this.mouseThresholdUpper & 255);
        data[15] = (byte) ((this.mouseThresholdUpper >>> 8) & 255);
        return data;
    }

    @Override
    public int getID() {
        return this.gID;
    }

    public int getMouseThresholdUpper() {
        return this.mouseThresholdUpper;
    }

    public int getRepeatDelay() {
        return this.repeatDelay;
    }

    public boolean isEnabled() {
        return (this.flags & 2) != 0;
    }

    public boolean isMouseEnabled() {
        return (this.flags & 4) != 0;
    }

    @Override
    public Capability negotiate(Capability capability) {
        if (!(capability instanceof ChannelMonitorCap)) {
            return null;
        }
        // Only the peer's type is checked. The result uses this side's delay and thresholds with
        // version 1 and flags 6, even if this record was parsed with other values.
        return new ChannelMonitorCap(this.repeatDelay, this.mouseThresholdLower, this.mouseThresholdUpper);
    }

    @Override
    public int size() {
        return 16;
    }
}
