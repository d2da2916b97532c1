/*
 * IOException without message or cause, catchable apart from other I/O failures.
 */
package com.pelvaro.client.io.net.ip;

import java.io.IOException;

public class ConnectionCancelledException extends IOException {
    public ConnectionCancelledException() {
    }
}
