/*
 * A serializable holder for a discovery document: stores with their gateways and beacons,
 * end-point URLs kept as strings, the server id, and name-value service properties. The top-level
 * fields are public and mutable, and are set directly.
 */
package com.pelvaro.sdk.mamservices.api;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The discovery document: the stores of the service record with their gateways and beacons, the
 * end-point URLs, the server id and the server capabilities.
 */
public class DiscoveryDoc implements Serializable {
    public List<StoreInfo> stores = new ArrayList<StoreInfo>();
    public String authEndPointServiceUrl;
    public String endPointServiceUrl;
    public String serverId;
    public ArrayList<ServiceProperty> serviceProperties = new ArrayList<ServiceProperty>();

    /**
     * As an inner, not static, class, each ServiceProperty needs an enclosing DiscoveryDoc
     * (doc.new ServiceProperty(...)) and holds a reference to it, so serializing a property also
     * serializes that document.
     */
    public class ServiceProperty implements Serializable {
        public final String name;
        public final String value;

        public ServiceProperty(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public static class StoreInfo implements Serializable {
        public final String srid;
        public final String name;
        public final URL address;
        public final List<GatewayInfo> gateways;
        public final List<Beacon> beacons;

        public StoreInfo(String srid, String name, String address, List<GatewayInfo> gateways, List<Beacon> beacons) throws MalformedURLException {
            this.srid = srid;
            this.name = name;
            // The address is parsed here, so a malformed string makes the constructor throw
            // MalformedURLException and no StoreInfo is created.
            this.address = new URL(address);
            this.gateways = gateways;
            this.beacons = beacons;
        }
    }

    public static class GatewayInfo implements Serializable {
        public final String name;
        /**
         * This is the only field in the class that isn't final, so which gateway is the default
         * can change after construction.
         */
        public boolean bDefault;
        public final String location;
        public final int type;

        public GatewayInfo(String name, boolean bDefault, String location, int type) {
            this.name = name;
            this.bDefault = bDefault;
            this.location = location;
            this.type = type;
        }
    }

    public static class Beacon implements Serializable {
        public enum BeaconType { INTERNAL, EXTERNAL }

        public final String address;
        public final BeaconType type;

        public Beacon(String address, BeaconType type) {
            this.address = address;
            this.type = type;
        }
    }
}
