/*
 * Declares how a protocol handler screen ends its handling and receives an action together with
 * its payload.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.ProtocolHandler.ProtocolHandlerException;
import com.pelvaro.client.Receiver.ui.ErrorListener;

public interface ProtocolHandlerView extends ErrorListener {
    void finishProtocolHandling();

    void handleProtocolAction(String action, String payload) throws ProtocolHandlerException;
}
