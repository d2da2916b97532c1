package com.pelvaro.sdk.mamservices.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The server's answer to the on-premises gateway logon: the gateway session's NSC_AAAC cookie. */
public class OnPremGatewayAuthenticationResponse {
    private final String aaacCookie;

    public OnPremGatewayAuthenticationResponse(String json) throws JSONException {
        aaacCookie = new JSONObject(json).optString("aaacCookie", null);
    }

    public String getAaacCookie() {
        return aaacCookie;
    }
}
