package com.pelvaro.sdk.auth.model;

import com.pelvaro.sdk.auth.exception.AuthenticationException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Outcome of an authentication attempt: a status plus either a token, an exception, or the raw
 * failed HTTP response and its bodies.
 */
public class AuthResult {

    public static final String KEY_AUTHRESULT = "AuthResult";

    private AuthResultStatus status;
    private Token token;
    private AuthenticationException exception;
    private Response failureResponse;
    private ResponseBody failureResponseBody;
    private ResponseBody failureErrorBody;

    /**
     * Instantiates a new AuthResult with the given status.
     *
     * @param status    One of AuthResultStatus.
     * @param token     auth token for subsequent requests.
     * @param exception Error description.
     */
    public AuthResult(AuthResultStatus status, Token token, AuthenticationException exception) {
        this.status = status;
        this.token = token;
        this.exception = exception;
    }

    /**
     * Instantiates a new AuthResult.
     *
     * @param success   0 for success, any other value for failure.
     * @param token     auth token for subsequent requests.
     * @param exception Error description.
     */
    public AuthResult(int success, Token token, AuthenticationException exception) {
        this.status = success == 0 ? AuthResultStatus.SUCCESS : AuthResultStatus.FAILURE;
        this.token = token;
        this.exception = exception;
    }

    /**
     * Instantiates a new AuthResult for an unsuccessful authentication response.
     *
     * @param failureResponse     Unsuccessful authentication response.
     * @param failureResponseBody Body of the unsuccessful authentication response.
     * @param failureErrorBody    Body of the error response of the unsuccessful authentication request.
     */
    public AuthResult(Response failureResponse, ResponseBody failureResponseBody, ResponseBody failureErrorBody) {
        // Token stays null and exception is left unset on this path; callers inspect the response
        // objects instead.
        this.status = AuthResultStatus.FAILURE_RESPONSE;
        this.token = null;
        this.failureResponse = failureResponse;
        this.failureResponseBody = failureResponseBody;
        this.failureErrorBody = failureErrorBody;
    }

    /**
     * Overwrites every field with the other result's references; nothing is deep-copied, so both
     * results share token, exception and response objects.
     */
    public void copyFrom(AuthResult authResult) {
        this.status = authResult.status;
        this.token = authResult.token;
        this.exception = authResult.exception;
        this.failureResponse = authResult.failureResponse;
        this.failureResponseBody = authResult.failureResponseBody;
        this.failureErrorBody = authResult.failureErrorBody;
    }

    public AuthenticationException getException() {
        return exception;
    }

    public ResponseBody getFailureErrorBody() {
        return failureErrorBody;
    }

    public Response getFailureResponse() {
        return failureResponse;
    }

    public ResponseBody getFailureResponseBody() {
        return failureResponseBody;
    }

    public AuthResultStatus getStatus() {
        return status;
    }

    /**
     * Legacy numeric view: only SUCCESS gives 0. FAILURE_RESPONSE and both CANCELLED states also
     * give -1, so the code cannot tell a cancel from an error.
     */
    public int getSuccess() {
        return status == AuthResultStatus.SUCCESS ? 0 : -1;
    }

    public Token getToken() {
        return token;
    }

    @Override
    public String toString() {
        // The token is masked as "..." so it never appears in logs.
        return "AuthResult{" +
                "status='" + status.name() + '\'' +
                ", token='" + (token == null ? "null" : "...") + '\'' +
                ", exception='" + exception + '\'' +
                '}';
    }

    public enum AuthResultStatus {
        SUCCESS,
        FAILURE,
        FAILURE_RESPONSE,
        CANCELLED,
        CANCELLED_APP_IN_BACKGROUND
    }
}
