package com.pelvaro.auth.impl;

import authservice.AuthChallenge2;
import authservice.RequestTokenRequest;
import authservice.RequestTokenResponse2;

import com.pelvaro.auth.exceptions.AuthManException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

/**
 * This class performs a token request operation for a token scope, which it determines using
 * the authentication challenge passed into the constructor. It uses the authorization token
 * inside the creds store to do this .. if there is no authorization token present then the operation
 * will fail.
 */
public class RequestTokenOperation extends TokenOperation {

    private AuthChallenge2 authChallenge;
    private final long timestamp;

    RequestTokenOperation(AuthChallenge2 authChallenge, long timestamp) {
        AuthUtils.logDebugFormatted("RequestTokenOperation authChallenge=(%s)", authChallenge);
        this.authChallenge = authChallenge;
        this.timestamp = timestamp;
        setDirectUrl(authChallenge.getFirstLocation());
    }

    @Override
    protected TokenData createTokenFromResponse(RequestTokenResponse2 response, ProtScope protScope) throws AuthManException {
        // The new token inherits the token and creds family of the authorization token, so it is
        // removed together with that token on log off.
        TokenData authToken = getAuthorizationToken();
        if (authToken == null) {
            throw AuthManException.protocolError("RequestTokenOperation.generateToken - a token was generated with no authorization");
        }
        TokenData tokenData = new TokenData(response, protScope);
        tokenData.setTokenFamily(authToken.getTokenFamily());
        tokenData.setCredsFamily(authToken.getCredsFamily());
        return tokenData;
    }

    @Override
    protected String getOperationName() {
        return "request token";
    }

    @Override
    protected void prepareRequest(HttpPost request) {
        try {
            // The scope is set here rather than in the constructor so that ProtScope's checked
            // exception can be rethrown unchecked. prepareRequest cannot declare it.
            setProtScope(new ProtScope(this.authChallenge));
            RequestTokenRequest trq = new RequestTokenRequest(this.authChallenge, AuthUtils.formatTokenDuration(timestamp));
            request.setHeader(new BasicHeader("Content-Type", "application/vnd.citrix.requesttoken+xml"));

            request.setHeader(new BasicHeader("Accept",
                    "application/vnd.citrix.requesttokenresponse+xml, application/vnd.citrix.requesttokenchoices+xml"));
            request.setEntity(HttpUtils.serializeXmlEntity(trq));
        } catch (Throwable thrown) {
            throw RequestTokenOperation.<RuntimeException>sneakyThrow(thrown);
        }
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
