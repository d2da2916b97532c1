/*
 * Subclass of VirtualDriverException that also carries the Marker interface; the constructor
 * passes straight to the superclass.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.hdx.client.util.Marker;

public class FatalVirtualDriverException extends VirtualDriverException implements Marker {

    public FatalVirtualDriverException(Throwable t, VirtualDriver virtualDriver) {
        super(t, virtualDriver);
    }

}
