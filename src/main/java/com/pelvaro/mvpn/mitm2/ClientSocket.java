/*
 * Socket wrapper whose getInputStream installs a ClientConnectionStream and keeps it, so
 * startRead, cancelRead and closeInput forward to that stream.
 */
package com.pelvaro.mvpn.mitm2;

import app.cert.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class ClientSocket extends CallScope {
    private static Logger2 log = Logger2.getInstance();
    private ClientConnectionStream input;

    ClientSocket(Socket client) {
        super(client, null, 0);
    }

    public void cancelRead() {
        this.input.cancelRead();
    }

    public void startRead(Socket socket) {
        this.input.startRead(socket);
    }

    public void closeInput() {
        this.input.setClosing();
        try {
            this.input.close();
        } catch (IOException e) {
            log.errorWithThrowable("MVPN-MITM-ClientSockt", "IOException", e);
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call creates and stores a new wrapper; the forwarding methods act on the latest one
        // and throw NullPointerException if getInputStream has not been called yet.
        this.input = new ClientConnectionStream(super.getInputStream());
        return this.input;
    }
}
