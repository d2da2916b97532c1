// Stand-in for the MVPN SDK's ProxySession (the micro-VPN library's gateway session, not in the first commit and served
// by no registry): the session that the MITM proxy hands to its RequestRewriter. ProxyConnection only asks for a
// default one.
package gateway;

public class ProxySession {
    public static ProxySession createDefault() {
        return new ProxySession();
    }
}
