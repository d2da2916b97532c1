package com.pelvaro.sdk.mamservices.exception;

import java.net.URL;

/**
 * Failure of a MAM services request or of parsing its document; carries the task status and, for
 * a 401, the WWW-Authenticate challenge.
 */
public class MAMServicesException extends RuntimeException {
    public enum AsyncTaskStatus {
        StatusSuccess,
        StatusNoResponse,
        StatusErrorOther,
        StatusErrorInvalidDiscoveryDocument,
        StatusErrorUnAuthorizedTokenResponse,
        StatusErrorHttpBadRequest,
        StatusErrorForbidden,
        StatusDeliveryServicesErrorNotFound,
        StatusErrorMethodNotAllowed,
        StatusErrorHttpRequestTimeout,
        StatusErrorInternalServerError,
        StatusErrorNotImplemented,
        StatusErrorBadGateway,
        StatusErrorServiceUnavailable,
        StatusErrorGatewayTimeout,
        StatusDeliveryServicesUnexpectedResponse,
        StatusErrorDeviceRegistrationUnexpectedResponse,
        StatusErrorDeviceRegistrationTokenHashingFailed,
        StatusErrorDeviceDeRegisterUnexpectedResponse,
        StatusParserConfigurationException,
        StatusTransformerException
    }

    private final AsyncTaskStatus status;
    private final String authChallengeHeader;

    public MAMServicesException(AsyncTaskStatus status) {
        super(status.name());
        this.status = status;
        this.authChallengeHeader = null;
    }

    public MAMServicesException(AsyncTaskStatus status, URL url, URL storeUrl, URL serviceUrl, String authChallengeHeader) {
        super(status.name() + ": url=" + url + ", store=" + storeUrl + ", service=" + serviceUrl);
        this.status = status;
        this.authChallengeHeader = authChallengeHeader;
    }

    public MAMServicesException(String message) {
        this(message, null);
    }

    public MAMServicesException(String message, Throwable cause) {
        super(message, cause);
        this.status = AsyncTaskStatus.StatusErrorOther;
        this.authChallengeHeader = null;
    }

    public MAMServicesException(Throwable cause) {
        super(cause);
        this.status = cause instanceof MAMServicesException ? ((MAMServicesException) cause).status : AsyncTaskStatus.StatusErrorOther;
        this.authChallengeHeader = cause instanceof MAMServicesException ? ((MAMServicesException) cause).authChallengeHeader : null;
    }

    public boolean isAuthChallengeException() {
        return status == AsyncTaskStatus.StatusErrorUnAuthorizedTokenResponse;
    }

    public String getAuthChallengeHeaderString() {
        return authChallengeHeader;
    }
}
