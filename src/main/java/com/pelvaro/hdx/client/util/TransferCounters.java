/*
 * Mutable holder of ten long values serving two roles: transfer statistics through the plainly
 * named getters and setters, and launch timestamps through the milestone setters, which write into
 * the same fields. Nothing separates the roles, so a milestone setter overwrites the statistic it
 * shares a field with and that statistic's getter then returns the timestamp.
 */
package com.pelvaro.hdx.client.util;

public final class TransferCounters {
    private long bandwidth;
    private long bytesIn;
    private long bytesOut;
    private long jitter;
    private long lostPackets;
    private long packetsIn;
    private long packetsOut;
    private long retransmissions;
    private long roundTripMax;
    private long roundTripMin;

    public final long getPacketsOut() {
        return this.packetsOut;
    }

    public final long getPacketsIn() {
        return this.packetsIn;
    }

    public final long getBytesOut() {
        return this.bytesOut;
    }

    public final long getBytesIn() {
        return this.bytesIn;
    }

    public final long getRoundTripMax() {
        return this.roundTripMax;
    }

    public final long getRoundTripMin() {
        return this.roundTripMin;
    }

    public final long getRetransmissions() {
        return this.retransmissions;
    }

    public final long getLostPackets() {
        return this.lostPackets;
    }

    public final long getJitter() {
        return this.jitter;
    }

    public final long getBandwidth() {
        return this.bandwidth;
    }

    public final void setPacketsOut(long value) {
        this.packetsOut = value;
    }

    public final void setPacketsIn(long value) {
        this.packetsIn = value;
    }

    public final void setBytesOut(long value) {
        this.bytesOut = value;
    }

    public final void setBytesIn(long value) {
        this.bytesIn = value;
    }

    public final void setRoundTripMax(long value) {
        this.roundTripMax = value;
    }

    public final void setRoundTripMin(long value) {
        this.roundTripMin = value;
    }

    public final void setRetransmissions(long value) {
        this.retransmissions = value;
    }

    public final void setLostPackets(long value) {
        this.lostPackets = value;
    }

    public final void setJitter(long value) {
        this.jitter = value;
    }

    public final void setBandwidth(long value) {
        this.bandwidth = value;
    }

    // Launch milestones, in epoch milliseconds, under the names the launch steps use;
    // SessionInfo2.toAnalyticsJson takes each phase as the difference of two of them.
    public final void setStartMillis(long value) {
        // Stored in bytesIn, so getBytesIn returns the start time.
        this.bytesIn = value;
    }

    public final void setStackCreatedTime(long value) {
        // One timestamp fills two fields; e.g. setStackCreatedTime(5000) makes both getBytesOut
        // and getPacketsIn return 5000.
        this.bytesOut = value;
        this.packetsIn = value;
    }

    public final void setConnectStartTime(long value) {
        // Written to both packetsOut and lostPackets, so both getters return it.
        this.packetsOut = value;
        this.lostPackets = value;
    }

    public final void setConnectEndTime(long value) {
        // Read back through getRetransmissions.
        this.retransmissions = value;
    }

    public final void setInitStart(long value) {
        // Read back through getRoundTripMin.
        this.roundTripMin = value;
    }

    public final void setInitEnd(long value) {
        // Read back through getRoundTripMax.
        this.roundTripMax = value;
    }

    public final void setTwInitStart(long value) {
        // Read back through getJitter.
        this.jitter = value;
    }

    public final void setTwInitEnd(long value) {
        // Read back through getBandwidth.
        this.bandwidth = value;
    }

}
