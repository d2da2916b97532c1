package com.pelvaro.auth.impl;

import authservice.AuthChallenge2;
import authservice.DestroyTokenResponse;
import authservice.RequestTokenResponse2;
import authservice.TokenChoices;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

/**
 * Superclass for all objects that perform token operations.
 */
public abstract class TokenOperation {
    /**
     * Enum to indicate the kind of result obtained from a token request.
     */
    public static enum Result {
        None,
        Challenge,
        Choices,
        Token,
        Destroyed,
        InvalidAgSession
    }

    private HttpResponse response;
    private HttpRequestHandler2 host;

    // Input fields.
    private AMUrl directUrl;
    private AgSession agSession;
    private TokenData authorizationToken;
    private ProtScope protScope;
    private Map headers;

    // Result fields.
    private Result result = Result.None;
    private TokenChoices choicesResult;
    private AuthChallenge2 challengeResult;
    private DestroyTokenResponse destroyResult;
    private TokenData tokenResult;
    private AMUrl requestUrl;

    /**
     * Executes the token request.
     * This does not update any tables or caches.
     * @throws AuthManException may throw
     * @return the result
     */
    private Result executeRequest() throws AuthManException {
        
            // The subclass fills in the body first; the authorization and gateway headers and the
            // URI are applied after it.
            HttpPost request = new HttpPost();
            prepareRequest(request);
    
            // Generate and send the request.
            if (null != authorizationToken) {
                request.setHeader("Authorization", "CitrixAuth " + authorizationToken.getValue().getValue());
            }
            if (null == agSession) {
                this.requestUrl = directUrl;
            } else {
                // Through a gateway, the request goes to the translated URL and carries the
                // session's proxy access headers; directUrl is still used for messages and
                // challenge parsing.
                this.requestUrl = agSession.translateUrl(directUrl);
                HttpUtils.applyHeaderArray(request, agSession.getProxyAccessHeaders());
            }
            if (null != headers) {                
                // The extra headers are applied last, so they can replace headers that were set
                // earlier.
                HttpUtils.applyHeaders(headers, request);
            }

            request.setURI(requestUrl.getUri());
            
            response = ProxyAwareHttpClient.executeRequest(host, request,
                    AuthUtils.formatMessage("IOException during %s to url '%s'", getOperationName(), this.directUrl));
            // Decide what action to take based on HTTP status.
            int status = response.getStatusLine().getStatusCode();
            AuthUtils.logDebugFormatted("TokenOperation result was HTTP code %s", status);
            // The invalid-session check runs before the status switch, so it takes precedence over
            // any status code.
            if (AgSession.isInvalidSession(agSession, response)) {
                AuthUtils.logTrace("TokenOperation result indicates invalid session");
                result = Result.InvalidAgSession;
            } else {
                switch (status) {
                case 200: // OK
                    // A 200 response with any other content type leaves the result as None, which
                    // becomes a protocol error below.
                    if (HttpUtils.contentTypeMatches(this.response, "application/vnd.citrix.requesttokenresponse+xml")) {
                        this.result = Result.Token;
                        RequestTokenResponse2 resp = RequestTokenResponse2.parse(XmlParser.parseXmlResponse(this.response));
                        ProtScope inputProtScope = this.protScope;
                        // A token response is only accepted when a prot/scope was set for this
                        // operation.
                        if (null == inputProtScope) {
                            throw  AuthManException.protocolError("An unexpected token response was received from the server");
                        } else {
                            // The base class throws here; subclasses that expect tokens must
                            // override this method.
                            this.tokenResult = this.createTokenFromResponse(resp, inputProtScope);
                        }
                    } else if(HttpUtils.contentTypeMatches(this.response, "application/vnd.citrix.destroytokenresponse+xml")) {
                        this.result = Result.Destroyed;
                        this.destroyResult = DestroyTokenResponse.parse(XmlParser.parseXmlResponse(this.response));
                    }
                    break;
                case 300: // Multiple Choices
                    if (HttpUtils.contentTypeMatches(this.response, "application/vnd.citrix.requesttokenchoices+xml")) {
                        this.result = Result.Choices;
                        this.choicesResult = TokenChoices.parse(XmlParser.parseXmlResponse(this.response));
                    }
                    break;
                // The result is set before the header check, but a 401 response without a Citrix
                // challenge header still throws.
                case 401: // Unauthorized
                    // 'Unauthorized' might not actually be an error if the 401 response contains a Challenge header.
                        this.result = Result.Challenge;
                        this.challengeResult = AuthChallenge2.extractIfPresent(this.response.getAllHeaders(), this.directUrl);
                        if (null == this.challengeResult) {
                            throw  AuthManException.protocolError("TokenOperation - there was no Citrix Auth challenge header in the 401 response");
                        }
                    break;
                default: // Otherwise we cannot handle the status.
                    break;
                }
    
                // If we have not yet determined a result, throw an exception to indicate that the response was unexpected.
                if (this.result == Result.None) {
                    throw AuthManException.protocolError("An unexpected server response was received status='%d' contentType='%s'",
                        status, HttpUtils.getContentType(this.response));
                }
            }
            return this.result;
    }

    /**
     * Obtains a new TokenData from a token response and a protscope.
     * @param tokenResponse the token response
     * @param protScope the protscope
     * @return a new TokenData containing the token
     * @throws AuthManException may throw
     */
    protected TokenData createTokenFromResponse(RequestTokenResponse2 tokenResponse, ProtScope protScope)throws AuthManException {
        // By default, receiving a token response is a protocol error for this operation.
        throw  AuthManException.protocolError("An unexpected token response was received from the server");
    }
    
    /**
     * Retrieves the authorization TokenData that was supplied as input for this operation.
     * @return the authorization token, or null if there wasn't one.
     */
    protected TokenData getAuthorizationToken() {
        return this.authorizationToken;
    }

    /**
     * Get the challenge result.
     * @return the result
     */
    AuthChallenge2 getChallengeResult() {
        // Each getter asserts the matching result type, because the other result fields stay null.
        AuthUtils.assertTrue(result == Result.Challenge, "TokenOperation.getChallengeResult called for different result type");
        return this.challengeResult;
    }

    /**
     * Get the choices result. 
     * @return the result
     */
    TokenChoices getChoicesResult() {
        AuthUtils.assertTrue(result == Result.Choices, "TokenOperation.getChoicesResult called for different result type");
        return this.choicesResult;
    }

    /**
     * Get the destroy result.
     * @return the result
     */
    DestroyTokenResponse getDestroyResult() {
        AuthUtils.assertTrue(result == Result.Destroyed, "TokenOperation.getDestroyResult called for different result type");
        return this.destroyResult;
    }

    /**
     * Gets the name of this operation.
     * @return the name of this operation.
     */
    protected abstract String getOperationName();

    /**
     * Get the token.
     * @return the result
     */
    TokenData getTokenResult() {
        AuthUtils.assertTrue(result == Result.Token, "TokenOperation.getTokenResult called for different result type");
        return this.tokenResult;
    }


    /**
     * Performs this operation.
     * This interacts with the AuthManager server but does not update any caches itself.
     * @throws AuthManException may throw
     * @return the kind of result obtained.
     */
    Result perform() throws AuthManException {
        AuthUtils.logDebugFormatted("TokenOperation.perform started for operation %s", getOperationName());
        try {
            return executeRequest();
        } catch(AuthManException e) {
            // Context is added to the exception and it is rethrown; other exception types pass
            // through without the extra info.
            e.addInfo("During TokenOperation.perform type='%s' directUrl='%s' authorization='%s'", 
                this.getOperationName(), this.directUrl, this.authorizationToken);
            throw e;
        } finally {
            AuthUtils.logTrace("TokenOperation.perform in finally");
            // The response entity is always consumed, even after a failure, so the connection is
            // released; response is null if the request was never sent.
            HttpUtils.consumeEntity(this.response);
        }
    }

    /**
     * Prepares the HTTP request.
     * @param request the partly-filled request object.
     */
    protected abstract void prepareRequest(HttpPost request);

    /**
     * Sets the AgSession.
     * @param agSession an existing gateway session.
     */
    void setAgSession(AgSession agSession) {
        AuthUtils.logErrorFormatted("TokenOperation.setAgSession agSession=(%s)", agSession);
        this.agSession = agSession;
    }

    /**
     * Set the authorization token.
     * @param authorizationToken the token to use for authentication.
     */
    void setAuthorizationToken(TokenData authorizationToken) {
        AuthUtils.logDebugFormatted("TokenOperation.setAuthorizationToken authorizationToken=(%s)", authorizationToken);
        // An incomplete token is rejected before its value is placed in the Authorization header.
        AuthUtils.assertTrue(authorizationToken.isValid(), "Authorization token not valid");
        this.authorizationToken = authorizationToken;
    }

    /**
     * Set the direct URL.
     * @param directUrl the URL to invoke.
     */
    protected void setDirectUrl(AMUrl directUrl) {
        this.directUrl = directUrl;
    }

    /**
     * Set any additional HTTP headers to be applied to this request.
     * @param headers the extra headers.
     */
    void setHeaders(Map headers) {
        this.headers = headers;
    }

    /**
     * Sets the host used to execute the request
     * @param host the host used to execute the request
     */
    void setHost(HttpRequestHandler2 host) {
        this.host = host;
    }

    /**
     * Sets the currently selected prot/scope id
     * @param protScope the prot/scope identifier object
     */
    void setProtScope(ProtScope protScope) {
        this.protScope = protScope;
    }
}
