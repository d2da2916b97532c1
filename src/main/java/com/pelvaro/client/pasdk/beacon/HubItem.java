/*
 * A hub list entry with a name, an address and a signal strength, whose identity ignores the
 * signal strength.
 */
package com.pelvaro.client.pasdk.beacon;

import java.util.Objects;

public class HubItem {

    private String friendlyName;
    private String ipAddress = "10.158.1.";
    private int    rssi;

    public HubItem(String friendlyName, String ipAddress, int rssi) {
        this.friendlyName = friendlyName;
        this.ipAddress = ipAddress;
        this.rssi = rssi;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Items are equal when name and address match, whatever their rssi, and hashCode uses the same
     * two fields, so a hub seen again at a new strength stays a single entry in a set.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof HubItem) {
            HubItem other = (HubItem)obj;
            if(other.friendlyName.equals(this.friendlyName) && other.ipAddress.equals(this.ipAddress))
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.friendlyName, this.ipAddress);
    }
}
