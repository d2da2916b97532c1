// Stand-in for the MVPN SDK's gateway state (gateway.AppStateManager, not in the first commit): the base path under
// which the gateway serves secure-browse requests, /SecureBrowse/<protocol>/<host>..., the path that the app's own
// interception.RequestHandler builds too.
package gateway;

public final class AppStateManager {
    private AppStateManager() {
    }

    public static String getGatewayBaseUrl() {
        return "/SecureBrowse/";
    }
}
