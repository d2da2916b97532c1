/*
 * Holds the channel-monitoring capability (ID 6) as a 16-byte block: a version, a repeat delay, a
 * flag word and lower and upper mouse thresholds. Instances come either from the parser
 * constructor or from the three-argument constructor, which negotiate also uses. isEnabled and
 * isMouseEnabled test single bits of the flag word.
 */
package com.pelvaro.hdx.client.capability;

public class ChannelMonitorCap extends Capability {

    /**
     * Flag bits tested by isMouseEnabled and isEnabled; the value constructor sets both, giving
     * flags 6.
     */
    private static final int MOUSE_FEEDBACK_ENABLED = 4;
    private static final int SIZE = 16;
    private static final int STATUS_ENABLED = 2;
    private static final int VERSION = 1;
    private int flags;
    private int mVersion;
    private int mouseThresholdLower;
    private int mouseThresholdUpper;
    private int repeatDelay;

    /**
     * Fixes version 1 and flags 6, so every instance built here reports both status and mouse
     * feedback as enabled.
     */
    public ChannelMonitorCap(int repeatDelay2, int mouseThresholdLower2, int mouseThresholdUpper2) {
        this.gID = 6;
        this.mVersion = 1;
        this.repeatDelay = repeatDelay2;
        this.flags = 6;
        this.mouseThresholdLower = mouseThresholdLower2;
        this.mouseThresholdUpper = mouseThresholdUpper2;
    }

    private ChannelMonitorCap() {
        this.gID = 6;
    }

    public ChannelMonitorCap(byte[] data, int start) {
        this.gID = 6;
        this.mVersion = Capability.readUInt2(data, start + 4);
        this.repeatDelay = Capability.readUInt2(data, start + 6);
        this.flags = Capability.readUInt4(data, start + 8);
        this.mouseThresholdLower = Capability.readUInt2(data, start + 10);
        this.mouseThresholdUpper = Capability.readUInt2(data, start + 12);
    }

    
    @Override
    public boolean equals(Capability cap) {
        boolean result = false;
        if (!(cap instanceof ChannelMonitorCap)) {
            return false;
        }
        ChannelMonitorCap c = (ChannelMonitorCap) cap;
        // All five fields must match, so two entries that differ only in a threshold are both kept
        // by CapabilityList.removeDuplicates.
        if (c.mVersion == this.mVersion && c.repeatDelay == this.repeatDelay && c.flags == this.flags && c.mouseThresholdLower == this.mouseThresholdLower && c.mouseThresholdUpper == this.mouseThresholdUpper) {
            result = true;
        }
        return result;
    }

    
    @Override
    public byte[] getBytes() {
        // Layout, with multi-byte fields little-endian: bytes 0-1 are length 16, 2-3 the ID, 4-5
        // the version, 6-7 the repeat delay, 8-11 the flags, 12-13 the lower threshold and 14-15
        // the upper threshold. The ID and version fill only their low byte, with a zero high byte.
        byte[] buf = {16, 0, (byte) this.gID, 0, (byte) this.mVersion, 0, (byte) (this.repeatDelay & 255), (byte) ((this.repeatDelay >>> 8) & 255), (byte) (this.flags & 255), (byte) ((this.flags >>> 8) & 255), (byte) ((this.flags >>> 16) & 255), (byte) ((this.flags >>> 24) & 255), (byte) (this.mouseThresholdLower & 255), (byte) ((this.mouseThresholdLower >>> 8) & 255), (byte) (this.mouseThresholdUpper & 255), (byte) ((this.mouseThresholdUpper >>> 8) & 255)};
        return buf;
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
    public Capability negotiate(Capability clientCap) {
        if (!(clientCap instanceof ChannelMonitorCap)) {
            return null;
        }
        // Only the argument's type is checked. The result takes this instance's delay and
        // thresholds and sets the version to 1 and the flags to 6.
        return new ChannelMonitorCap(this.repeatDelay, this.mouseThresholdLower, this.mouseThresholdUpper);
    }

    
    @Override
    public int size() {
        return 16;
    }
}
