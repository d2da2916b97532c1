package com.pelvaro.client.Receiver.calraNia;

/**
 * Interface for connection inspection.
 */
public interface ConnectionInspector {

    /**
     * Inspects the connection.
     */
    void inspect();
}
