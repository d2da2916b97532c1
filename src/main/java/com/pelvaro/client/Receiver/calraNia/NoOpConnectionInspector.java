package com.pelvaro.client.Receiver.calraNia;

/**
 * A no-op implementation of ConnectionInspector interface.
 */
public class NoOpConnectionInspector implements ConnectionInspector {
    
    @Override
    public void inspect() {
        // No-op: This method does nothing
    }
}
