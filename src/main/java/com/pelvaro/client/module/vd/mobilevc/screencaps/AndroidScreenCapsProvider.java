/*
 * Wraps a display description in a display capability object.
 */
package com.pelvaro.client.module.vd.mobilevc.screencaps;

import com.pelvaro.client.module.vd.mobilevc.MrVcDisplayInfo;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapDisplayInfo;

/**
 * Builds the client's display capability from the device display.
 */
public class AndroidScreenCapsProvider {

    /**
     * Returns a new capability on each call, holding the given info with no null check.
     */
    public MRVCCapDisplayInfo getDisplayInfoCap(MrVcDisplayInfo displayInfo) {
        MRVCCapDisplayInfo cap = new MRVCCapDisplayInfo();
        cap.setDisplayInfo(displayInfo);
        return cap;
    }
}
