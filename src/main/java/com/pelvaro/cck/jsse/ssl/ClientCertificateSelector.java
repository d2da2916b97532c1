package com.pelvaro.cck.jsse.ssl;

import java.net.Socket;

/**
 * Picks the client certificate for a TLS handshake that asks for one (smart card logon).
 */
public interface ClientCertificateSelector {

    /**
     * @return the index of the chosen handle, or a negative value when the user chose none
     */
    int selectCertificateByHandle(String[] certificateHandles, Socket socket);
}
