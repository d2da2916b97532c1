package com.pelvaro.vpn.config;

import java.util.List;

/**
 * VPN configuration instance for the app, this interface defines supported operations
 * for the app VPN configuration.
 */
public interface IVPNConfiguration {

    /**
     * isInternalURL
     * @param hostString - FQDN
     */
    public boolean isInternalURL(String hostString);

    /**
     * isSplitTunnelReverse
     */
    public boolean isSplitTunnelReverse();

    /**
     * GetSuffixList
     */
    public List<String> getSuffixList();
    /**
     * GetRoutesList
     */
    public List<String> getRoutesList();

    /**
     * toString
     */
    public String toString();
}
