/*
 * A plain checked exception whose protected constructor can be called only from this package or
 * from subclasses.
 */
package com.pelvaro.client.session;

public class NotConnectedException extends Exception {
    protected NotConnectedException(String message) {
        super(message);
    }
}
