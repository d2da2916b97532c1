/*
 * Represents a six-byte command header of three little-endian 16-bit values: byte count, command
 * id and transaction id, in that order. createFromStream reads them in the same order that both
 * serialize methods write them. Each write keeps only the low 16 bits of a value.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class VdCommandHeader {
    public static final int HEADER_SIZE = 6;

    private int m_byteCount, m_commandId, m_transactionId;

    /**
     * Writes the six header bytes and returns offset + 6.
     */
    public int serialize(byte[] buf, int offset) {
        offset = ArrayWriter.writeInt2(buf, offset, m_byteCount);
        offset = ArrayWriter.writeInt2(buf, offset, m_commandId);
        offset = ArrayWriter.writeInt2(buf, offset, m_transactionId);
        return offset;
    }

    public static int serialize(byte[] buf, int offset, int byteCount,
            int commandId, int transactionId) {
        offset = ArrayWriter.writeInt2(buf, offset, byteCount);
        offset = ArrayWriter.writeInt2(buf, offset, commandId);
        offset = ArrayWriter.writeInt2(buf, offset, transactionId);
        return offset;
    }

    private VdCommandHeader(int byteCount, int commandId, int transactionId) {
        m_byteCount = byteCount;
        m_commandId = commandId;
        m_transactionId = transactionId;
    }

    public static VdCommandHeader createFromStream(VirtualStream vStream)
            throws EOFException {
        // Java evaluates arguments left to right, so the three reads land as byte count, command
        // id and transaction id, matching the wire order.
        return new VdCommandHeader(vStream.readInt2(), vStream.readInt2(),
                vStream.readInt2());
    }

    public int getByteCount() {
        return m_byteCount;
    }

    public int getCommandId() {
        return m_commandId;
    }

    public int getTransactionId() {
        return m_transactionId;
    }

}
