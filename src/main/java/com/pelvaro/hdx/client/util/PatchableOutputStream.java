package com.pelvaro.hdx.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An output stream that allows the caller to write arrays and
 * refer to them later!
 */
public final class PatchableOutputStream extends ByteArrayOutputStream
{
    /**
     * Each entry holds the position of a placeholder and the array that will be placed after the
     * main data.
     */
    private Vector refs16 = new Vector();
    private Vector refs32 = new Vector();

    public PatchableOutputStream(int size)
    {
        super(size);
    }

    public PatchableOutputStream()
    {
    }

    public final void addRef32(byte[] data)
    {
        try {
            // add a 32-bit reference to the supplied array
            if (data != null && data.length != 0) {
                // An empty or null array is not recorded, so its four-byte placeholder stays zero.
                refs32.addElement(new OffsetData(size(), data));
            }
            // write placeholder offset
            write(0);
            write(0);
            write(0);
            write(0);
        } catch (Throwable tr) {
            // rethrow passes a checked exception through without declaring it, because write on
            // ByteArrayOutputStream has no IOException in its signature.
            throw rethrow(tr);
        }
    }

    public final void addRef32Range(byte[] data, int offset, int length)
    {
        // add a 32-bit reference to the supplied partial array
        if (data != null && (offset != 0 || length != data.length)) {
            // A partial range is copied so that later changes to the caller's array do not show in
            // the output.
            byte[] clone = new byte[length];
            System.arraycopy(data, offset, clone, 0, length);
            data = clone;
        }
        addRef32(data);
    }

    public final void addRef16Byte(byte b)
    {
        // add a byte reference
        addRef16Range(new byte[]{b}, 0, 1);
    }

    public final void addRef16(byte[] data)
    {
        try {        
            // add a 16-bit reference to the supplied array
            if (data != null && data.length != 0) {
                // The offset is captured before the placeholder is written, so it points at the
                // first of its two bytes.
                refs16.addElement(new OffsetData(size(), data));
            }
            // write placeholder offset
            write(0);
            write(0);
        } catch (Throwable tr) {
            throw rethrow(tr);
        }       
    }

    public final void addRef16Range(byte[] data, int offset, int length)
    {
        // add a 16-bit reference to the supplied partial array
        if (data != null && (offset != 0 || length != data.length)) {
            byte[] clone = new byte[length];
            System.arraycopy(data, offset, clone, 0, length);
            data = clone;
        }
        addRef16(data);
    }

    @Override
    public final void reset()
    {
        super.reset();

        // reset reference tables
        refs16.removeAllElements();
        // Both tables must be cleared together with the buffer, or stale offsets would patch the
        // new data.
        refs32.removeAllElements();
    }

    @Override
    public final byte[] toByteArray()
    {
        // nothing to patch without references
        if (refs16.isEmpty() && refs32.isEmpty()) {
            return super.toByteArray();
        } else {
            
            // the written data whose placeholder offsets get patched
            byte[] result = super.toByteArray();
            
            // append the 16-bit referenced arrays after the data
            // and patch their offsets into the placeholders
            ByteArrayOutputStream refs16Stream = new ByteArrayOutputStream();
            for (Enumeration e16 = refs16.elements(); e16.hasMoreElements();) {
                
                // The target offset is counted from the start of the whole output: with 10 data
                // bytes and a first array of 3 bytes, the second array lands at 13.
                int referenceOffset = refs16Stream.size() + result.length;
                
                // get this reference and write the data
                OffsetData ref16 = (OffsetData)e16.nextElement();
                byte[] r16 = (byte[])ref16.getData();
                // Arrays are appended in the order they were added, and each offset is taken
                // before its own array is written.
                refs16Stream.write(r16, 0, r16.length);
                
                // update the original writer with the address offset
                result[ref16.getOffset()] = (byte)(referenceOffset);
                result[ref16.getOffset() + 1] = (byte)(referenceOffset >> 8);
            }
            byte[] refs16Data = refs16Stream.toByteArray(); 
           
            // basically same as above... only with refs32
            // iterate through this walking through the contents
            // adjusting lengths and re-assembling
            ByteArrayOutputStream refs32Stream = new ByteArrayOutputStream();
            for (Enumeration e32 = refs32.elements(); e32.hasMoreElements();) {

                // The 32-bit arrays follow the 16-bit ones, so their offsets skip past refs16Data
                // as well.
                int referenceOffset = refs32Stream.size() + result.length + refs16Data.length; // add in 16 bit ref table;
                
                // get this reference and write the data
                OffsetData ref32 = (OffsetData)e32.nextElement();
                byte[] r32 = (byte[])ref32.getData();
                refs32Stream.write(r32, 0, r32.length);
                
                //update the original writer with the address offset
                result[ref32.getOffset()] = (byte) (referenceOffset);
                // Only bits 0 to 15 of the offset are written, into bytes 0 and 2, and bytes 1 and
                // 3 are set to zero. This layout is not a plain little-endian int.
                result[ref32.getOffset() + 1] = (byte) (0);
                result[ref32.getOffset() + 2] = (byte) (referenceOffset >> 8); 
                result[ref32.getOffset() + 3] = (byte)0;
            }
            
            // now all the writes will have happened copy original data, 16 refs then 32 refs
            byte[] refs32Data = refs32Stream.toByteArray();
            // Final layout: the main data, then all 16-bit referenced arrays, then all 32-bit
            // ones.
            byte[] okResult = new byte[result.length + refs16Data.length + refs32Data.length];
            System.arraycopy(result, 0, okResult, 0, result.length);
            System.arraycopy(refs16Data, 0, okResult, result.length, refs16Data.length);
            System.arraycopy(refs32Data, 0, okResult, result.length + refs16Data.length, refs32Data.length);
            return okResult;
        }
    }

    @Override
    public final void writeTo(OutputStream stream) throws IOException
    {
        // Goes through toByteArray so that the written bytes include the patched references.
        byte[] data = this.toByteArray();
        stream.write(data, 0, data.length);
    }

    @Override
    public String toString()
    {
        byte[] data = this.toByteArray();
        // Decoded with the platform default charset.
        return new String(data);
    }

    @Override
    public void write(byte[] data) throws IOException
    {
        this.write(data, 0, data.length);
    }

    /**
     * Generic trick that throws any Throwable unchecked; the returned value is only there so
     * callers can write "throw".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable tr) throws T
    {
        throw (T)tr;
    }
}
