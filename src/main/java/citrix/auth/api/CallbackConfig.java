package citrix.auth.api;

/**
 * What the host needs to build the callback of one request: the store it is for, whether it may show UI,
 * the caller's state and the request's cancellation token.
 */
public class CallbackConfig {

    private final String storeId;
    private final boolean allowUI;
    private final Object state;
    private final CancellationToken cancellationToken;

    public CallbackConfig(String storeId, boolean allowUI, Object state, CancellationToken cancellationToken) {
        this.storeId = storeId;
        this.allowUI = allowUI;
        this.state = state;
        this.cancellationToken = cancellationToken;
    }

    public String getStoreId() {
        return storeId;
    }

    public boolean isAllowUI() {
        return allowUI;
    }
}
