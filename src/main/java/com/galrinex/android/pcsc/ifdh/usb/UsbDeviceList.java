/*
 * Loads vendor/product pairs from the device_filter_usb XML resource: each usb-device start tag
 * adds the integer values of its first two attributes, defaulting to 0. A parse error is printed
 * and keeps the entries read so far.
 */
package com.galrinex.android.pcsc.ifdh.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class UsbDeviceList {
    private List<int[]> list = new ArrayList<int[]>();
    public UsbDeviceList(Context ctx) {
        XmlResourceParser xrp = ctx.getResources().getXml(ResourceIds.xml.device_filter_usb);
        try {
            int next = xrp.getEventType();
            while (next != XmlResourceParser.END_DOCUMENT) {
                if (next == XmlResourceParser.START_TAG && xrp.getName().equals("usb-device")) {
                    this.list.add(new int[]{xrp.getAttributeIntValue(0, 0), xrp.getAttributeIntValue(1, 0)});
                }
                next = xrp.next();
            }
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * A linear scan that is true only when both vendor and product ids match the same entry.
     */
    public boolean has(int vid, int pid) {
        for (int[] vidpid: this.list) {
            if ((vidpid[0] != vid) || (vidpid[1] != pid))
                continue;
            return true;
        }
        return false;
    }
}
