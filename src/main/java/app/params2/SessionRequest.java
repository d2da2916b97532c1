/*
 * BaseRequest extended with a service URL, tenant and token fixed at construction, plus an auth
 * code, session id and headers that setters assign later.
 */
package app.params2;

import java.util.Map;

public class SessionRequest extends BaseRequest {
    private Map headers;
    private final String serviceUrl;
    private final String tenant;
    private final String token;
    private String authCode;
    private String sessionId;

    public SessionRequest(BaseRequest lParamsRequest, String serviceUrl, String tenant, String token) {
        // Uses the three-argument base constructor, so only the use case, input and store carry
        // over. The source's storeName, sessionKey and enabled flag are dropped: storeName is
        // null, enabled is true and autoSelect is false.
        super(lParamsRequest.getUsecase(), lParamsRequest.getUserInput(), lParamsRequest.getStore());
        this.serviceUrl = serviceUrl;
        this.tenant = tenant;
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public Map getHeaders() {
        return this.headers;
    }

    public String getServiceUrl() {
        return this.serviceUrl;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getTenant() {
        return this.tenant;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
