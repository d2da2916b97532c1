/*
 * Holds tunnel settings and converts them to and from JSON. The JSON constructor, also reached
 * from raw bytes through CREATOR, reads each key with optional accessors. toJSONObject writes the
 * same key names back, so a key renamed in one place must be renamed in the other. Both
 * constructors leave the three lists non-null, but the setters may store anything.
 */
package com.pelvaro.sdk.appcore.vpn;

import android.util.Pair;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MvpnConfiguration implements ExtJsonObject.IObjectWriter {

    private static final Logger LOGGER = Logger.getLogger("MVPNConfiguration");

    /**
     * @exclude
     */
    public static final ExtJsonObject.IObjectCreator<MvpnConfiguration> CREATOR =
            bytes -> fromBytes(bytes);

    /**
     * The bytes are decoded with the platform default charset before parsing. A JSONException from
     * malformed text propagates to the creator's caller.
     */
    private static MvpnConfiguration fromBytes(byte[] bytes) throws JSONException, IOException {
        return new MvpnConfiguration(new String(bytes));
    }

    private List<String> routes;
    private List<String> suffixes;

    /**
     * A bit field. Bits 17 and 18 are tested by hasFlagBit17 and hasFlagBit18.
     */
    private int splitTunnelFlags;
    private int splitDns;
    private int forcedTimeOut;
    private String userAgent;
    private String gatewayIp;
    private int gatewayPort;
    /**
     * A list of long pairs stored under the pairList key. toString reports only its size.
     */
    private List<Pair<Long, Long>> pairs;

    public MvpnConfiguration() {
        initializeLists();
    }

    public MvpnConfiguration(String jsonConfig) throws JSONException {
        ExtJsonObject json = new ExtJsonObject(jsonConfig);

        // Absent keys fall back to the accessors' defaults, so partial JSON still builds. Any list
        // returned as null is replaced with an empty list by initializeLists below.
        routes = json.optArrayListString("routeList");
        suffixes = json.optArrayListString("suffixList");
        splitTunnelFlags = json.optInt("splitTunnel");
        splitDns = json.optInt("splitDNS");
        forcedTimeOut = json.optInt("forcedTimeOut");
        userAgent = json.optString("userAgent");
        gatewayIp = json.optString("gatewayIP");
        gatewayPort = json.optInt("gatewayPort");
        pairs = json.optListPairLongLong("pairList");
        initializeLists();

    }

    /**
     * Runs at the end of both constructors so that routes, suffixes and pairs start non-null. Null
     * can still be stored later through the setters.
     */
    private void initializeLists() {
        if (routes == null) {
            routes = new ArrayList<>();
        }
        if (suffixes == null) {
            suffixes = new ArrayList<>();
        }
        if (pairs == null) {
            pairs = new ArrayList<>();
        }
    }

    public List<String> getRoutes() {
        return routes;
    }

    public void setSplitDns(int splitDns) {
        this.splitDns = splitDns;
    }

    public void setSplitTunnelFlags(int splitTunnelFlags) {
        this.splitTunnelFlags = splitTunnelFlags;
    }

    public void setForcedTimeOut(int forcedTimeOut) {
        this.forcedTimeOut = forcedTimeOut;
    }

    public void setGatewayPort(int gatewayPort) {
        this.gatewayPort = gatewayPort;
    }

    public List<String> getSuffixes() {
        return suffixes;

    }

    public void setSuffixes(List<String> suffixes) {
        this.suffixes = suffixes;
    }

    public void setGatewayIp(String gatewayIp) {
        this.gatewayIp = gatewayIp;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent){
        this.userAgent = userAgent;
    }

    public void setPairs(List<Pair<Long, Long>> pairs) {
        this.pairs = pairs;
    }

    public void setRoutes(List<String> routes) {
        this.routes = routes;
    }

    public boolean hasFlagBit17() {
        // Mask 0x00020000 is bit 17. For example, flags 0x00060000 set bits 17 and 18, so both
        // checks return true, while 0x00040000 sets only bit 18.
        return (splitTunnelFlags & 0x00020000) != 0;
    }

    public boolean hasFlagBit18() {
        return (splitTunnelFlags & 0x00040000) != 0;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Uses the same keys the JSON constructor reads, so this output can be parsed back by that
        // constructor. ExtJsonObject supplies the helpers that write the string lists and the pair
        // list.
        ExtJsonObject ordered = new ExtJsonObject();

        ordered.putListString("routeList", routes);
        ordered.putListString("suffixList", suffixes);
        ordered.put("splitTunnel", splitTunnelFlags);
        ordered.put("splitDNS", splitDns);
        ordered.put("forcedTimeOut", forcedTimeOut);
        ordered.putListPairLongLong("pairList", pairs);
        ordered.put("userAgent", userAgent);
        ordered.put("gatewayIP", gatewayIp);
        ordered.put("gatewayPort", gatewayPort);

        return ordered;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("MVPNConfig: \n");
        // Printed in hex so bit positions are readable; for example, 131072 appears as 20000.
        stringBuilder.append("splitTunnel: ").append(String.format("%x", splitTunnelFlags)).append('\n');
        stringBuilder.append("splitDns: ").append(splitDns).append('\n');
        stringBuilder.append("userAgent: ").append(userAgent).append('\n');
        stringBuilder.append("gatewayIP: ").append(gatewayIp).append('\n');
        stringBuilder.append("gatewayPort: ").append(gatewayPort).append('\n');
        stringBuilder.append("forcedTimeOut: ").append(forcedTimeOut).append('\n');
        // These null checks cover lists that were set to null through the setters.
        if (routes == null) {
            stringBuilder.append("routeList: null").append('\n');
        } else {
            stringBuilder.append("routeList: ").append('\n');
            for (String route : routes) {
                stringBuilder.append("  ").append(route).append('\n');
            }
        }

        if (suffixes == null) {
            stringBuilder.append("suffixList: null").append('\n');
        } else {
            stringBuilder.append("suffixList: ").append('\n');
            for (String suffix : suffixes) {
                stringBuilder.append( "  ").append(suffix).append('\n');
            }
        }

        if (pairs == null) {
            stringBuilder.append("pairList: null");
        } else {
            // Only the number of pairs is printed, not their values.
            stringBuilder.append("pairList: ").append(pairs.size()).append(" pairs");
        }

        return stringBuilder.toString();
    }
}
