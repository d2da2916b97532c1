/*
 * newTask wraps this callable in a FutureTask whose cancel closes the socket field before the
 * normal cancellation, so I/O blocked on that socket ends with an exception.
 */
package com.pelvaro.mvpn.mitm2;

import com.pelvaro.sdk.logging.api.Logger;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

/**
 * An abstraction to maintain a reference to the underlying socket and close it when the task is cancelled
 */
public abstract class SocketTask implements SocketCallable {

    Socket socket;

    private static final Logger LOG = Logger.getLogger("SocketUsingTask");

    @Override
    public RunnableFuture newTask() {
        return new FutureTask(this) {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // Closing errors, including those from a null socket, are logged and never prevent
                // the cancellation below.
                try {
                    closeSocket();
                } catch (Exception e) {
                    LOG.error("Exception occurred:", e);
                }
                return super.cancel(mayInterruptIfRunning);
            }
        };
    }

    public void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            LOG.error("IOEXception", e);
        }
    }
}
