package com.pelvaro.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This stream class is not thread-safe. Externally you should use something
 * that synchronizes all method calls. This version is enhanced to allow
 * for pending and offset writes - common in an RPC protocol.
 */
public final class OffsetableOutputStream extends ByteArrayOutputStream
{
    /**
     * Data that still needs to be appended to the stream. Each entry holds
     * the data and the stream position of its 2 byte offset field; when the
     * stream is turned into a byte array the data is appended after the
     * regular data and the offset field is filled in with its position.
     */
    private Vector gPendingData = new Vector();

    /*
     * Contains the data that will have a 4 byte offset/pointer.
     */
    private Vector gPendingBigData = new Vector();

    /**
     * Default Construction.
     */
    public OffsetableOutputStream()
    {
        super();
    }

    /**
     * Construct with this size buffer.
     * @param initialSize The initial size of the stream.
     */
    public OffsetableOutputStream(int initialSize)
    {
        super(initialSize);
    }

    /**
     * This method adds a byte to the array and marks it as having
     * an offset field pointer that points to the binary data. When
     * marshalling the data out, the data comes first and then this
     * data is flush out, with pointers to that data written into
     * the right locations.
     * @param point The byte to write.
     */
    public final void writeWithOffset(byte point)
    {
        byte temp[] = new byte[1];

        temp[0] = point;
        writeWithOffset(temp, 0, 1);
    }

    /**
     * This method adds an array of bytes to the array and marks it as
     * having an offset field pointer that points to the binary data.
     * When marshalling the data out, the data comes first and then this
     * data is flush out, with pointers to that data written into
     * the right locations.
     * @param points The array of bytes to write.
     */
    public final void writeWithOffset(byte points[])
    {
        // Null or empty data records nothing, so its 2-byte offset field stays zero in the output.
        if (points != null && points.length != 0)
        {
            NumberedObject no;
            // The number is the stream position of the placeholder that toByteArray fills in
            // later. It must be taken before the two zero bytes are written.
            no = new NumberedObject(size(), points);
            gPendingData.addElement(no);
        }
        write(0);
        write(0);
    }

    /**
     * This method adds a 4 byte offset field to the stream. The data will be
     * concatenated to the flushed out data and its start will be specified
     * by the 4 byte pointer previously put in the data stream.
     * @param points The array of bytes to write.
     */
    public final void writeWithBigOffset(byte points[])
    {
        /* Not worrying about any duplicates here ... */
        if (points != null && points.length != 0)
        {
            NumberedObject no;
            // The position is recorded before the 4 placeholder bytes are written.
            no = new NumberedObject(size(), points);
            gPendingBigData.addElement(no);
        }
        write(0);
        write(0);
        write(0);
        write(0);
    }

    /**
     * This is the same as WriteWithOffset but takes a sub part
     * of the array.
     * @param buffer An array of bytes to write out
     * @param offset The beginning point of the write
     * @param count The number of bytes to write

     */
    public final void writeWithOffset(byte buffer[], int offset, int count)
    {
        byte temp[];

        /*
         * Construct a new array if we need it.
         */
        if (buffer != null && (offset != 0 || count != buffer.length))
        {
            // A copy is made only when a subrange is asked for. Otherwise the caller's array
            // itself is kept, so changing it before toByteArray changes the output.
            temp = new byte[count];
            System.arraycopy(buffer, offset, temp, 0, count);
            buffer = temp;
        }
        writeWithOffset(buffer);
    }

    /**
     * This is the same as WriteWithBigOffset but takes a sub part
     * of the array.
     * @param buffer An array of bytes to write out
     * @param offset The beginning point of the write
     * @param count The number of bytes to write
     */
    public final void writeWithBigOffset(byte buffer[], int offset, int count)
    {
        byte temp[];

        /*
         * Construct a new array if we need it.
         */
        if (buffer != null && (offset != 0 || count != buffer.length))
        {
            temp = new byte[count];
            System.arraycopy(buffer, offset, temp, 0, count);
            buffer = temp;
        }
        writeWithBigOffset(buffer);
    }

    /**
     * Terminate and return the buffer (same as @ref toByteArray) but
     * append the binary offset data arrays first.
     * @see java.io.ByteArrayOutputStream#toByteArray()
     */
    public final byte[] toByteArray()
    {
        byte retBuffer[];

        /*
         * See if we need to flush out the offset data arrays.
         */
        if (gPendingData.isEmpty() && gPendingBigData.isEmpty())
        {
            retBuffer = super.toByteArray();
        }
        else
        {
            byte headerBytes[] = super.toByteArray();
            byte internalBytes1[];
            NumberedObject no;
            byte temp[];
            int offset;

            /*
             * Copy the offset data to the end of the stream.
             */
            ByteArrayOutputStream temporaryStream1 = new ByteArrayOutputStream();
            for (Enumeration e = gPendingData.elements(); e.hasMoreElements();)
            {
                // The offset is counted from the start of the whole result: header length plus the
                // pending bytes placed so far. For example, with a 10-byte header, a 3-byte entry
                // gets 10 and the next gets 13.
                offset = temporaryStream1.size() + headerBytes.length;
                no = (NumberedObject)e.nextElement();
                temp = (byte[])no.object;
                temporaryStream1.write(temp, 0, temp.length);
                // The offset is stored little-endian in 2 bytes, so bits above 0xFFFF are silently
                // lost.
                headerBytes[no.number] = (byte)offset;
                headerBytes[no.number + 1] = (byte)(offset >> 8);
            }
            internalBytes1 = temporaryStream1.toByteArray();

            /*
             * Copy the 4-byte offset data to the end of the stream.
             */
            byte internalBytes2[];
            ByteArrayOutputStream temporaryStream2 = new ByteArrayOutputStream();
            for (Object o = gPendingBigData.elements(); ((Enumeration)o).hasMoreElements();)
            {
                // Big data is placed after all the 2-byte-offset data, so its offsets also count
                // internalBytes1.
                offset = temporaryStream2.size() + headerBytes.length +
                    internalBytes1.length;
                no = (NumberedObject)((Enumeration)o).nextElement();
                temp = (byte[])no.object;
                temporaryStream2.write(temp, 0, temp.length);
                // The 4-byte field holds the low offset byte at position 0 and the next byte at
                // position 2, with zeros at positions 1 and 3. This is not a plain little-endian
                // int, and offsets above 0xFFFF are lost.
                headerBytes[no.number] = (byte)offset;
                headerBytes[no.number + 1] = 0;
                headerBytes[no.number + 2] = (byte)(offset >> 8);
                headerBytes[no.number + 3] = 0;
            }
            internalBytes2 = temporaryStream2.toByteArray();

            /*
             * Now assemble all of this data.
             */
            retBuffer = new byte[headerBytes.length + internalBytes1.length +
                        internalBytes2.length];
            // The result is laid out as: header, then 2-byte-offset data, then 4-byte-offset data.
            // The offsets written above depend on this order.
            System.arraycopy(headerBytes, 0, retBuffer, 0, headerBytes.length);
            System.arraycopy(internalBytes1, 0, retBuffer,
                             headerBytes.length, internalBytes1.length);
            System.arraycopy(internalBytes2, 0, retBuffer,
                             headerBytes.length + internalBytes1.length,
                             internalBytes2.length);
        }
        return retBuffer;
    }

    /**
     * Actually flush the byte stream to the actual destination stream. Same
     * as ByteArrayOutputStream::writeTo but this version also appends the
     * binary data for any "pending offset" writes.
     * @param dest The destination stream.
     * @throws IOException If the dest.write does.
     */
    public final void writeTo(OutputStream dest) throws IOException
    {
        // toByteArray patches the offset fields, so the destination gets the resolved data.
        byte buffer[] = toByteArray();
        dest.write(buffer, 0, buffer.length);
    }

    /**
     * Write these bytes.
     * @param bytes The bytes to write.
     */
    public void write(byte[] bytes)
    {
        write(bytes, 0, bytes.length);
    }

    /**
     * Reset the system for use upon another stream.
     */
    public final void reset()
    {
         super.reset();
         // Pending entries hold positions into the old buffer, so they must be cleared together
         // with it.
         gPendingData.removeAllElements();
         gPendingBigData.removeAllElements();
    }

    /**
     * This routine returns the buffer length of the stream, including
     * the byte arrays with 2 byte offsets that need to be appended to the
     * buffer at the end.
     * @return The new length of the stream.
     */
    public final int sizeWithOffsetData()
    {
        // Only data with 2-byte offsets is counted. Pending big-offset data is left out.
        int length = super.size();
        NumberedObject no;
        byte tempBytes[];

        for (Enumeration e = gPendingData.elements(); e.hasMoreElements();)
        {
            no = (NumberedObject)e.nextElement();
            tempBytes = (byte[])no.object;
            length += tempBytes.length;
        }
        return length;
    }

    /**
     * This converts the entire stream to a string. This includes the
     * offset data, so it does a toByteArray() under the covers, and then
     * does the String conversion.
     */
    public final String toString()
    {
        byte bytes[] = toByteArray();
        // The platform default charset is used.
        String toReturn = new String(bytes);
        return toReturn;
    }
}
