/*
 * Four-byte header that starts every command on the channel: a 2-byte byte count, then a 2-byte
 * command id. MTVirtualDriver reads one at the start of each host command, dispatches on the id,
 * and skips the bodies of unknown commands using the byte count minus HEADER_SIZE. Outgoing
 * commands write it with the static serialize, passing the total command size including these 4
 * bytes. The instance serialize writes back the values that were read.
 */
package com.pelvaro.client.module.vd.multitouch;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MtVdCommandHeader {
    public static final int HEADER_SIZE = 4;

    private final int m_byteCount;
    private final int m_commandId;

    public int serialize(byte[] dataBuffer, int bufferOffset) {
        return serialize(dataBuffer, bufferOffset, m_byteCount, m_commandId);
    }

    public static int serialize(byte[] dataBuffer, int bufferOffset, int byteCount, int commandId) {
        int newOffset = bufferOffset;

        newOffset = ArrayWriter.writeInt2(dataBuffer, newOffset, byteCount);
        newOffset = ArrayWriter.writeInt2(dataBuffer, newOffset, commandId);

        return newOffset;
    }

    private MtVdCommandHeader(int byteCount, int commandId) {
        this.m_byteCount = byteCount;
        this.m_commandId = commandId;
    }

    public static MtVdCommandHeader createFromStream(final VirtualStream vStream) throws EOFException {
        int byteCount = vStream.readInt2();
        int commandId = vStream.readInt2();

        return new MtVdCommandHeader(byteCount, commandId);
    }

    public int getByteCount() {
        return m_byteCount;
    }

    public int getCommandId() {
        return m_commandId;
    }
}
