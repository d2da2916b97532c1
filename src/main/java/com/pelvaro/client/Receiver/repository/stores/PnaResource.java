/*
 * Describes a resource that keeps icons keyed by integer size, plus a fallback default icon, and
 * uses a plain label as its access link.
 */
package com.pelvaro.client.Receiver.repository.stores;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.net.URL;

public class PnaResource extends Resource {

    /**
     * Keys are the sizes parsed from strings in putIcon.
     */
    private final SparseArray iconsBySize = new SparseArray();

    private Bitmap icon;

    private String label;

    public PnaResource(String resourceId) {
        super(resourceId);
    }

    @Override
    public String getAccessLink() {
        return label;
    }

    @Override
    public URL getUrl() {
        return (null);
    }

    @Override
    public synchronized Bitmap getImage() {
        // Returns the icon stored under getMaxImageSize(), or the default icon otherwise; e.g.
        // icons stored at 32 and 64 with a maximum size of 48 yield the default.
        Integer maxSize = getMaxImageSize();
        Bitmap obj = (Bitmap) iconsBySize.get(maxSize);
        return obj == null ? icon : obj;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return "PNAResource{" + super.toString() + "}";
    }

    public void putIcon(String size, Bitmap icon) {
        // Integer.parseInt throws NumberFormatException for a non-numeric size such as "large".
        int isize = Integer.parseInt(size);
        iconsBySize.put(isize, icon);
    }

    public void setDefaultIcon(Bitmap defaultIcon) {
        this.icon = defaultIcon;
    }
}
