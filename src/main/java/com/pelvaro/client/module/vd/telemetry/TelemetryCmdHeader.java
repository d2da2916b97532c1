/*
 * Holds the four fields of a telemetry command header as TelemetryVirtualDriver reads them from
 * the stream: byteCount, commandId, flagBitMask and executionContext. The driver fills one per
 * incoming message, dispatches on commandId and uses byteCount to find the body length. It tests
 * bit 0x01 of flagBitMask to tell whether more segments follow. toString serves debug logging
 * only.
 */
package com.pelvaro.client.module.vd.telemetry;

public class TelemetryCmdHeader {
    /**
     * Total message length, including the 8 header bytes, so the body is byteCount minus 8.
     */
    private int byteCount;
    private byte commandId;
    private byte flagBitMask;
    private int executionContext;

    public int getByteCount() {
        return byteCount;
    }

    public byte getCommandId() {
        return commandId;
    }

    public int getExecutionContext() {
        return executionContext;
    }

    public byte getFlagBitMask() {
        return flagBitMask;
    }

    public void setByteCount(int byteCount) {
        this.byteCount = byteCount;
    }

    public void setCommandId(byte commandId) {
        this.commandId = commandId;
    }

    public void setExecutionContext(int executionContext) {
        this.executionContext = executionContext;
    }

    public void setFlagBitMask(byte flagBitMask) {
        this.flagBitMask = flagBitMask;
    }

    @Override
    public String toString() {
        return "TelemetryCmdHeader{" +
                "byteCount=" + byteCount +
                ", commandId=" + commandId +
                ", flagBitMask=" + flagBitMask +
                ", executionContext=" + executionContext +
                '}';
    }
}
