/*
 * Measures round-trip latency to the host with ping packets and tells the driver when the smoothed
 * latency crosses the low or high threshold. schedulePing marks a ping as wanted and calls
 * sendPingRequest, which writes a request only after enable() has been called and while no earlier
 * ping is unanswered. handlePingPacket then times the matching response, reports it to the
 * listener, updates the average and calls pingReceived on the driver. numSent, numReceived,
 * startTime and the latency fields are shared by the sending and receiving paths and are changed
 * under the object's lock.
 */
package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.module.wd.WDStream;
import com.pelvaro.client.module.wd.WinstationDriver;

import com.pelvaro.client.networkmonitor.NetworkLatencyMonitor;

import java.io.IOException;

class ChannelMonitor {
    private static final int HIGH = 1;
    private static final int INITIAL_PING_LIMIT = 1;
    private static final int LOW = -1;
    private static final int MIDDLE = 0;
    private static final int ORIGINAL_PING_LIMIT = 9;
    private boolean busy = false;
    private final NetworkLatencyMonitor.ILatencyChange latencyChange;
    private final WinstationDriver driver;
    private boolean enabled = false;
    private int averageLatency = 0;
    private int lastLatency = 0;
    private int lowThreshold;
    private int highThreshold;
    private volatile long startTime;
    private int thresholdState = 0;
    private int numSent = 0;
    private int numReceived = 0;
    private boolean pending = true;

    ChannelMonitor(ICA30WinstationDriver ica30WinstationDriver, NetworkLatencyMonitor.ILatencyChange hostEventListener, int low, int high) {
        // A threshold of -1 is widened to the int extreme, so the average can never fall below it
        // or rise above it, and that notification is never sent.
        low = low == -1 ? 0x80000000 : low;
        high = high == -1 ? 2147483647 : high;
        this.driver = ica30WinstationDriver;
        this.latencyChange = hostEventListener;
        this.lowThreshold = low;
        this.highThreshold = high;
    }

    private void calculateAverageLatency() {
        // averageLatency holds eight times a running mean: each sample adds itself and removes an
        // eighth of the total, e.g. 800 + 120 - 100 = 820, which reads back as 102 ms.
        this.averageLatency += this.lastLatency - (this.averageLatency >> 3);
        int averageLatency = getAverageLatency();
        // thresholdState keeps a crossing from being reported twice in a row; a low report is sent
        // again only after a high one, and the reverse.
        if (averageLatency < this.lowThreshold && this.thresholdState != -1) {
            this.driver.lowLatencyThreshhold();
            this.thresholdState = LOW;
        } else if (averageLatency > this.highThreshold && this.thresholdState != 1) {
            this.thresholdState = 1;
            this.driver.highLatencyThreshhold();
        }
    }

    private int getAverageLatency() {
        // Until more than nine pings have been sent the scaled sum has not built up, so the latest
        // sample is returned instead.
        if (this.numSent > 9) {
            return this.averageLatency >> 3;
        }
        return this.lastLatency;
    }

    synchronized void schedulePing() {
        this.pending = true;
        sendPingRequest();
    }

    void sendPingRequest() {
        if (!this.busy) {
            if (this.enabled && this.pending && this.numSent == this.numReceived) {
                synchronized (this) {
                    this.busy = true;
                    this.numSent++;
                    // The first ping starts the driver's ping timer and leaves pending set; each
                    // later one clears pending, so the next send waits for schedulePing.
                    if (this.numSent == 1) {
                        this.driver.startPingTimer();
                    } else if (this.numSent > 1) {
                        this.pending = false;
                    }
                    this.driver.writePacketPingRequest(this.lastLatency, this.averageLatency);
                    // The clock starts only after the request has been written, so the time spent
                    // writing it is not counted.
                    this.startTime = System.currentTimeMillis();
                    this.busy = false;
                }
            }
        }
    }

    void handlePingPacket(WDStream wDStream, int i) throws IOException {
        switch (wDStream.readByte()) {
            case 1:
                // ping request from the host: answer it
                wDStream.readInt4();
                wDStream.readInt4();
                // The two 4-byte fields are read and dropped before answering, so the stream stays
                // aligned.
                this.driver.writePacketPingResponse();
                break;
            case 2:
                // ping response: measure the round trip
                synchronized (this) {
                    this.numReceived++;
                    // A sample is taken only once every sent ping is answered, and it is measured
                    // from the startTime of the last request.
                    if (this.numReceived == this.numSent) {
                        this.lastLatency = (int) (System.currentTimeMillis() - this.startTime);
                        this.latencyChange.onLatencyChange(this.lastLatency);
                        calculateAverageLatency();
                        this.driver.pingReceived();
                    }
                }
                break;
            case 3:
                // Both 2-byte fields are read and dropped so the stream stays aligned.
                wDStream.readUInt2();
                wDStream.readUInt2();
                break;
            default:
                break;
        }
    }

    public void enable() {
        this.enabled = true;
    }
}
