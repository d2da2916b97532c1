/*
 * Wraps a socket input stream so that one byte can be read ahead on a shared background pool while
 * the caller does other work. startRead submits a ReadCallable that does a single blocking read(),
 * and the next read(byte[],int,int) waits for that result and returns the one byte or -1. Later
 * calls pass straight through to the wrapped stream. setClosing marks a deliberate close by the
 * owner, so a failed background read does not also close the socket, and cancelRead interrupts a
 * pending read.
 */
package com.pelvaro.mvpn.mitm2;

import app.cert.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.input.ProxyInputStream;

public class ClientConnectionStream extends ProxyInputStream {
    /**
     * Shared by every instance: up to 100 background reads run at once and further submissions
     * wait in the pool's queue.
     */
    private static ExecutorService POOL = Executors.newFixedThreadPool(100);
    private static Logger2 log = Logger2.getInstance();
    boolean closing = false;
    Future readFuture = null;

    public ClientConnectionStream(InputStream ins) {
        super(ins);
    }

    public void startRead(Socket proxyConnectionClientSocket) {
        this.readFuture = POOL.submit(new ReadCallable(this, proxyConnectionClientSocket));
    }

    public void setClosing() {
        this.closing = true;
    }

    public void cancelRead() {
        if (this.readFuture != null) {
            this.readFuture.cancel(true);
        }
    }

    // A pending background read delivers its single byte before normal reads resume.
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read;
        if (this.readFuture != null) {
            try {
                // Blocks until the background read finishes; its result is a byte value 0 to 255
                // or -1 at end of stream, so at most one byte is returned here whatever len is.
                read = ((Integer) this.readFuture.get()).intValue();
                cancelRead();
                this.readFuture = null;
                if (read == -1) {
                    return -1;
                }
                b[off] = (byte) read;
                return 1;
            } catch (InterruptedException e) {
                log.errorWithThrowable("MVPN-MITM-ClientConStrm", "Interrupted Exception", e);
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                throw new IOException("");
            }
        }
        read = super.read(b, off, len);
        return read;
    }

    class ReadCallable implements Callable {
        InputStream input;
        Socket socket;

        public ReadCallable(InputStream inputStream, Socket socket) {
            this.input = inputStream;
            this.socket = socket;
        }

        @Override
        public Integer call() throws IOException {
            try {
                return Integer.valueOf(this.input.read());
            } catch (IOException e) {
                ClientConnectionStream.log.debugWithThrowable("MVPN-MITM-ClientConStrm", "App closed connection source port:" + this.socket.getPort() + "proxy port:" + this.socket.getLocalPort() + "exception:", e);
                try {
                    // The socket is closed only when the owner has not called setClosing. Close
                    // errors are swallowed, and the original read error is still rethrown to the
                    // waiting read.
                    if (!ClientConnectionStream.this.closing) {
                        this.socket.close();
                    }
                } catch (Exception ignored) {
                }
                throw e;
            }
        }
    }
}
