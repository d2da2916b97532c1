package com.pelvaro.client.io.net.ip.udt;

import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvaro.udtlibrary.UDT_JNI;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

/**
 * class UDTInputStream
 * Net InputStream wrapper around native UDT Library
 */

public class UDTInputStream extends InputStream
{
    /**
     * CONSTANTS
     */
    private static final String TAG = "UDTInputSteam";

    private UDT_JNI jniInstance;

    //udt socket
    private UDT_JNI.UDTSOCKET uSocket = null;

    //stream status flag
    private boolean closed;

    /**
     * UDTInputStream class constructor
     *
     * @param nativeInstance - UDT_JNI instance
     * @param socket - udt socket handle
     * @see UDT_JNI
     * @see UDT_JNI.UDTSOCKET
     */
    public UDTInputStream(UDT_JNI nativeInstance, UDT_JNI.UDTSOCKET socket)
    {
        jniInstance = nativeInstance;
        uSocket = socket;

        closed = false;
    }

    /**
     * Read stream data
     *
     * @return number of data bytes received
     */
    public int read() throws IOException
    {
        byte temp[] = new byte[1];
        int n = read(temp);
        // A negative count means end of stream; masking with 0xFF keeps byte values 128..255 from
        // coming back negative and looking like -1.
        return (n < 0) ? -1 : (int)temp[0] & 0xFF;
    }

    /**
     *  Read stream data
     *
     * @param b - Byte array which received data will be placed in
     * @return number of data bytes received
     */
    public int read(@NonNull byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    /**
     * Read stream data
     *
     * @param b - Byte array which received data will be placed in
     * @param off - offset in the b buffer
     * @param length - number of data bytes to be read
     * @return number of data bytes received
     */
    public int read(@NonNull byte[] b, int off, int length) throws IOException
    {
        // After close() reads report end of stream without touching the socket; close() itself
        // never releases the native socket.
        if(closed == true)
            return -1;

        // Checks the whole array, not length, so a zero length on a non-empty array still reaches
        // udt_recv.
        if(b.length == 0)
            return 0;

        try
        {
            // The native count is returned as is, with no check of off and length against the
            // array.
            return jniInstance.udt_recv(uSocket, b, off, length, 0);
        }
        catch(UDT_JNI.UDTException e)
        {
            Log.e(TAG, "read error.", e);
            //important to close the socket here.
            closeSocket();
            throw (SocketException)new SocketException().initCause(e);
        }

    }

    /**
     * Reads like read(byte[]), and puts the reliability flag of the received data in reliability[0]:
     * the native call writes the received length into its array and returns the flag.
     */
    public int readWithReliability(@NonNull byte[] b, int[] reliability) throws IOException
    {
        if(closed == true)
            return -1;
        int[] received = new int[1];
        try
        {
            reliability[0] = jniInstance.udt_recvEx(uSocket, b, 0, b.length, 0, received);
            return received[0];
        }
        catch(UDT_JNI.UDTException e)
        {
            Log.e(TAG, "read error.", e);
            closeSocket();
            throw (SocketException)new SocketException().initCause(e);
        }
    }

    /**
     * @return number of data bytes available in the data buffer
     */
    public int available() throws IOException {
        Object result = 0;

        if(closed == true)
            return 0;

        try {
            // A non-Integer result is reported as zero bytes available.
            result = jniInstance.udt_getsockopt(uSocket, 1, 22);

            if(result instanceof Integer)
                return (Integer)result;
            else
                return 0;


        }catch(UDT_JNI.UDTException e){
            Log.e(TAG, "available().get available data size. error.");
            //important to close the socket here.
            closeSocket();
            throw new IOException(e.getMessage());
        }
    }

    /**
     * close udt stream
     * @return void
     */
    public void close() throws IOException
    {
        // Only marks the stream; the native socket stays open.
        closed = true;
    }

    private void closeSocket() throws IOException
    {
        Log.d(TAG, "closeSocket.in");
        try
        {
            jniInstance.udt_close(uSocket);
            // Cleans up the library as well as the socket, so any other socket on the same
            // instance is affected.
            jniInstance.udt_cleanup();
        }
        catch(UDT_JNI.UDTException e)
        {
            Log.e(TAG, "close error.", e);
            throw new IOException(e);
        }
    }
}
