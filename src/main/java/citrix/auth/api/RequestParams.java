package citrix.auth.api;

import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.PriorityLevel;
import com.pelvaro.auth.Route;

/**
 * Mutable per-request options. By default caching, UI and cookies are on, forceRefresh is off, and
 * priority is Normal.
 */
public class RequestParams implements Cloneable {

    private boolean cacheEnabled = true;
    private boolean showUi = true;
    private boolean forceRefresh = false;
    private String serverUrl;
    private Route route;
    private GatewayInfo gatewayInfo;
    private CancellationToken cancellationToken;
    private PriorityLevel priority = PriorityLevel.Normal;
    private String serviceId;

    private Object state;

    private boolean acceptCookies = true;

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * Shallow copy: route, gatewayInfo, cancellationToken and state are shared with the original.
     */
    @Override
    public Object clone() {
        try{
            return super.clone();
        } catch(CloneNotSupportedException ex) {
            // Cannot happen in practice because this class implements Cloneable. Wrapping the
            // exception keeps it unchecked.
            throw new RuntimeException("AuthManRequestParams clone failed");
        }
    }

    public boolean isShowUi() {
        return showUi;
    }

    /**
     * A convenience wrapper around clone() that returns the typed result.
     */
    public RequestParams copy () {

        RequestParams requestParams = (RequestParams)clone();
        return requestParams;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public Object getState() {
        return state;
    }

    public Route getRoute() {
        return route;
    }

    public GatewayInfo getGatewayInfo() {
        return gatewayInfo;
    }

    public CancellationToken getCancellationToken() {
        return cancellationToken;
    }

    public PriorityLevel getPriority() {
        return priority;
    }

    public String getServiceId() {
        return serviceId;
    }

    /**
     * Enables the auth token caching
     * @param enabled true to enable, false to disable
     */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    /**
     * Specifies whether an auth UI should be shown if required
     * @param show true to show UI, false to prevent it from being shown
     */
    public void setShowUi(boolean show) {
        showUi = show;
    }

    /**
     * Force authentication with the auth service, i.e. do not use any cached token
     * @param enabled true to enable, false to disable
     */
    public void setForceRefresh(boolean enabled) {
        forceRefresh = enabled;
    }

    /**
     * Specifies the resource URI, if not already provided in the params
     * @param url the resource URI
     */
    public void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * Specifies the route to fetch the authentication token for
     * @param route the specific provider route
     */
    public void setRoute(Route route) {
        this.route = route;
    }

    /**
     * Specifies the gateway info to be used
     * @param info the gateway info
     */
    public void setGatewayInfo(GatewayInfo info) {
        gatewayInfo = info;
    }

    /**
     * Specifies the cancellation token to be used
     * @param cancellationToken the cancellation token
     */
    public void setCancellationToken(CancellationToken cancellationToken) {
        this.cancellationToken = cancellationToken;
    }

    /**
     * Specifies the service id for secure storage
     * @param serviceId the secure storage service id
     */
    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * Specify if http cookies should be managed. Defaults to true.
     * @param acceptCookies true to manage cookies, false otherwise
     */
    public void setAcceptCookies(boolean acceptCookies) {
        this.acceptCookies = acceptCookies;
    }

    public boolean isAcceptCookies() {
        return acceptCookies;
    }
}
