/*
 * Builds and holds a client name from the device token and derives a numeric serial from it;
 * initialize must run before the getters.
 */
package com.pelvaro.client;

import android.content.ContentResolver;

public final class ClientName {

    private static ClientName m_clientNameInstance = null;

    private String m_clientName;

    private ClientName() {

    }

    public static ClientName getInstance() {
        if (m_clientNameInstance == null) {
            m_clientNameInstance = new ClientName();
        }

        return m_clientNameInstance;
    }

    public void initialize(ContentResolver cResolver) {
        final String clientNamePrefix = "roid";
        if (cResolver != null) {
            // The prefix is added to the token, so a token abc123 gives roidabc123.
            m_clientName = clientNamePrefix + DeviceDetails.getDeviceToken(cResolver);
            
        } else {
            // A null resolver gives a fixed name, so there is still a string to hash.
            m_clientName = "android-emulator";
        }
    }

    /**
     * This is String.hashCode of the name, so equal names give equal serials and the value may be
     * negative.
     */
    public int getSerialNumber() {
        return getClientName().hashCode();
    }

    public String getClientName() {
        return m_clientName;
    }

}
