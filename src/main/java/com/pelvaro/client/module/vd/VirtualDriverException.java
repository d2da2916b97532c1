package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.ModuleException;

/**
 * A virtual driver's thread ended with this failure; the winstation driver reports it, and ends the
 * session only for the fatal subclass.
 */
public class VirtualDriverException extends ModuleException {

    public VirtualDriverException(Throwable t, VirtualDriver virtualDriver) {
        super(t, virtualDriver);
    }
}
