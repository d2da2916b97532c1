/*
 * Declares entry points for processing a protocol URL string and for showing a prompt for a URL
 * within a ProtocolHandlerActivity.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.ProtocolHandler.ProtocolHandlerException;
import com.pelvaro.client.Receiver.ui.activities.ProtocolHandlerActivity;

import java.io.UnsupportedEncodingException;

public interface ProtocolHandlerContract {
    void handleProtocolUrl(String input) throws ProtocolHandlerException, UnsupportedEncodingException;

    void showProtocolPrompt(ProtocolHandlerActivity context, String url);
}
