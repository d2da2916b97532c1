package com.pelvaro.hdx.client.session;

/**
 * A channel the stack loads a virtual driver for; a required channel fails the launch when its
 * driver does not load.
 */
public class ChannelInfo {

    final String driverName;

    final boolean required;

    public ChannelInfo(String driverName, boolean required) {
        this.driverName = driverName;
        this.required = required;
    }
}
