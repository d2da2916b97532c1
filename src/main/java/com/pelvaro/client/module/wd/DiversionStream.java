/*
 * Buffers bytes that accept pulls one at a time from a source stream until the buffer ends with
 * the recovery marker, then serves the bytes before the marker through the ReadStream methods.
 * initialize must come first and resets all state, and close clears the buffer and the replay. Any
 * read made before the marker is found, or past the end of the replayed bytes, throws
 * EOFException.
 */
package com.pelvaro.client.module.wd;

import com.pelvaro.client.module.ReadStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Holds the channel bytes that arrive while an object is written to the disk cache, up to the
 * recovery marker, and then replays them to the driver as a read stream.
 */
public class DiversionStream implements ReadStream
{
    private ReadStream source;
    private byte[] marker = new byte[0];
    private final ByteArrayOutputStream held = new ByteArrayOutputStream();
    private byte[] replay;
    private int position;

    public void initialize(ReadStream source, byte[] recoveryMarker, File cacheDirectory)
    {
        this.source = source;
        // A null marker becomes empty. With an empty marker, accept never finds a match and never
        // builds a replay.
        this.marker = recoveryMarker == null ? new byte[0] : recoveryMarker;
        held.reset();
        replay = null;
        position = 0;
    }

    /** Reads one byte from the wire; returns false once the recovery marker has been read. */
    public boolean accept() throws IOException
    {
        held.write(source.readByte());
        int n = held.size();
        if (marker.length == 0 || n < marker.length) {
            return true;
        }
        byte[] all = held.toByteArray();
        // Only the tail is compared: with marker {7, 9}, held bytes 1, 2, 7, 9 match and leave 1,
        // 2 to replay.
        if (!Arrays.equals(Arrays.copyOfRange(all, n - marker.length, n), marker)) {
            return true;
        }
        // The marker bytes are not replayed, and the held buffer is kept until close or
        // initialize.
        replay = Arrays.copyOf(all, n - marker.length);
        position = 0;
        return false;
    }

    public boolean restoring()
    {
        return replay != null && position < replay.length;
    }

    public void close()
    {
        held.reset();
        replay = null;
        position = 0;
    }

    @Override
    public int available()
    {
        return replay == null ? 0 : replay.length - position;
    }

    @Override
    public byte readByte() throws EOFException
    {
        if (!restoring()) {
            throw new EOFException();
        }
        return replay[position++];
    }

    @Override
    public void readBytes(byte[] b, int offset, int length) throws EOFException
    {
        for (int i = 0; i < length; i++) {
            b[offset + i] = readByte();
        }
    }

    @Override
    public int readInt2() throws EOFException
    {
        // The cast to short sign-extends the value, so bytes FF FF give -1.
        return (short) readUInt2();
    }

    @Override
    public int readInt3() throws EOFException
    {
        // Shifting the 24-bit value up and back down sign-extends it: 0xFFFFFF gives -1, while
        // 0x7FFFFF stays 8388607.
        return (readUInt3() << 8) >> 8;
    }

    @Override
    public int readInt4() throws EOFException
    {
        // Little-endian order: the low two bytes come first.
        return readUInt2() | (readUInt2() << 16);
    }

    @Override
    public String readString(int encoding, int length) throws EOFException
    {
        // Encoding 1 reads length UTF-16LE units of two bytes each; any other value reads length
        // single bytes as ISO-8859-1.
        byte[] b = new byte[encoding == 1 ? length * 2 : length];
        readBytes(b, 0, b.length);
        return new String(b, encoding == 1 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
    }

    @Override
    public int readUInt1() throws EOFException
    {
        return readByte() & 0xff;
    }

    @Override
    public int readUInt2() throws EOFException
    {
        return readUInt1() | (readUInt1() << 8);
    }

    @Override
    public int readUInt3() throws EOFException
    {
        return readUInt2() | (readUInt1() << 16);
    }

    @Override
    public void skipBytes(int n) throws EOFException
    {
        for (int i = 0; i < n; i++) {
            readByte();
        }
    }
}
