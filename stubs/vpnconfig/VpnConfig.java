// Stand-in for vpnconfig.VpnConfig, the configuration type of the VPN library that CitrixVpnServiceWrapper loads from
// the asset secondary-vpn.jar (not in the first commit, and served by no registry). The wrapper only hands it on.
package vpnconfig;

public class VpnConfig {
}
