package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/*
 * Menu configuration read from JSON.
 */
public class WebMenuConfig {
    @Expose
    @SerializedName("version")
    private String version;

    // Names of the menu items
    @Expose
    @SerializedName("menuItems")
    private List<String> menuItems;

    public List getMenuItems() {
        return this.menuItems;
    }
}
