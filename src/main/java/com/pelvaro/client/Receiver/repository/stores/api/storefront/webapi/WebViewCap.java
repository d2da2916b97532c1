/*
 * Gson-mapped holder for a version string and a list of menu item names, used to ask whether a
 * given JavaScriptService.menuItem is supported.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import android.support.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WebViewCap {
    @Expose
    @SerializedName("version")
    @NonNull
    private String version;

    @Expose
    @SerializedName("menuItems")
    @NonNull
    private List<String> menuItems;

    public boolean haveCapability(JavaScriptService.menuItem item) {

        // The match compares the item's toString form with each name while ignoring case, so
        // "Refresh" and "REFRESH" both count.
        for (String cap: menuItems) {
            if (cap.equalsIgnoreCase(item.toString())) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    public List<String> getMenuItems() {
        return menuItems;
    }
}
