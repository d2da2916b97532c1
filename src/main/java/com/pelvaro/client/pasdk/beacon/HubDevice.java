/*
 * Holds what is known about one hub: whether it is reachable, its display name, SSL port as a
 * string, spec version, UUID and whether it is trusted. Instances come only from the three
 * factories, and the two that take no config keep the placeholder defaults.
 */
package com.pelvaro.client.pasdk.beacon;

import app.scan.BeaconConfig;

public class HubDevice {
    public String sslPort;
    public String specVersion;
    public String friendlyName;
    public String uuid;
    public boolean accessible;
    public boolean trusted;

    public static final String HTTP_CONNECTION = "0";
    /**
     * One above MAX_PORT, so it falls outside the valid range MIN_PORT..MAX_PORT; the constructor
     * uses the same value as its default port.
     */
    public static final String INVALID_PORT = "65536";
    public static final int MIN_PORT = 1;
    public static final int MAX_PORT = 65535;

    private HubDevice(boolean accessible) {
        this.accessible = accessible;
        this.friendlyName = "BeaconRangerBeaconInvalidName";
        this.sslPort = "65536";
        this.specVersion = "";
        this.uuid = "";
        this.trusted = false;
    }

    public static HubDevice accessibleHubDevice() {
        HubDevice aDevice = new HubDevice(true);
        return aDevice;
    }

    /** The device a hub's details describe, as DeviceDetailsTask reads them into a BeaconConfig. */
    public static HubDevice of(BeaconConfig config) {
        // Starts from the defaults and then overwrites every field from the config, copying the
        // port string as it is.
        HubDevice device = new HubDevice(config.valid);
        device.friendlyName = config.invalidName;
        device.sslPort = config.limit;
        device.specVersion = config.prefix;
        device.uuid = config.suffix;
        device.trusted = config.enabled;
        return device;
    }

    public static HubDevice inaccessibleDevice() {
        HubDevice aDevice = new HubDevice(false);
        return aDevice;
    }
}
