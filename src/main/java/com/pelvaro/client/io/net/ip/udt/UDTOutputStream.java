package com.pelvaro.client.io.net.ip.udt;

import android.support.annotation.NonNull;

import com.pelvaro.udtlibrary.UDT_JNI;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * class UDTOutputStream
 * Net OutputStream wrapper around native UDT Library
 */

public class UDTOutputStream extends OutputStream {

    private UDT_JNI jniInstance;
    private UDT_JNI.UDTSOCKET uSocket = null;

    //stream status flag
    private boolean closed;

    /**
     * UDTOutputStream class constructor
     *
     * @param nativeInstance - UDT_JNI instance
     * @param socket - udt socket handle
     * @see UDT_JNI
     * @see UDT_JNI.UDTSOCKET
     */
    public UDTOutputStream(UDT_JNI nativeInstance, UDT_JNI.UDTSOCKET socket)
    {
        jniInstance = nativeInstance;
        uSocket = socket;

        closed = false;
    }

    /**
     * Writes data from data buffer onto the stream
     * @param b - data buffer
     */
    public void write(int b) throws IOException
    {
        byte[] temp = new byte[1];
        temp[0] = (byte)b;
        write(temp);
    }

    /**
     * Writes data from data buffer onto the stream
     * @return void
     */
    public void write(@NonNull byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Writes data from data buffer onto the stream
     * @param b - data buffer
     * @param off - offset in the data buffer
     * @param len - no of bytes to be written
     * @return void
     */
    public void write(@NonNull byte[] b, int off, int len) throws IOException
    {
        // Unlike the input stream, writing after close throws instead of being ignored.
        if(closed == true)
            throw new IOException("Output stream is closed");

        // A zero length returns without sending; a negative length or an out-of-range span throws.
        if( (len <=  0) || (off < 0) || (off+len > b.length) )
        {
            if (len != 0)
                throw new ArrayIndexOutOfBoundsException();
            return;
        }

        try
        {
            // The sent count is not checked, so a partial send is not retried here.
            jniInstance.udt_send(uSocket, b, off, len, 0);
        }
        catch(UDT_JNI.UDTException e)
        {
            // Send failures do not close the socket, unlike read failures on the input stream.
            throw (SocketException)new SocketException().initCause(e);
        }

    }

    /**
     * Writes like write(byte[], int, int), sending the data with the given reliability flag.
     */
    public void sendWithReliability(byte[] b, int off, int len, int reliability) throws IOException
    {
        if(closed == true)
            throw new IOException("Output stream is closed");
        try
        {
            jniInstance.udt_send_with_reliability(uSocket, b, off, len, 0, reliability);
        }
        catch(UDT_JNI.UDTException e)
        {
            throw (SocketException)new SocketException().initCause(e);
        }
    }

    /** 
     * flush output
     * @return void
     */
    public void flush() throws IOException
    {
    }

    /**
     * closes output data stream
     * @return void
     */
    public void close()
    {
        // Only marks the stream; the native socket stays open.
        closed = true;
    }

}
