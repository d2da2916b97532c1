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
    private URL storeUrl;
    private URL serviceUrl;

    public MAMServicesException(AsyncTaskStatus status) {
        super(status.name());
        this.status = status;
        this.authChallengeHeader = null;
    }

    public MAMServicesException(AsyncTaskStatus status, URL url, URL storeUrl, URL serviceUrl, String authChallengeHeader) {
        super(status.name() + ": url=" + url + ", store=" + storeUrl + ", service=" + serviceUrl);
        this.status = status;
        this.authChallengeHeader = authChallengeHeader;
        this.storeUrl = storeUrl;
        this.serviceUrl = serviceUrl;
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
        if (cause instanceof MAMServicesException) {
            storeUrl = ((MAMServicesException) cause).storeUrl;
            serviceUrl = ((MAMServicesException) cause).serviceUrl;
        }
    }

    public boolean isAuthChallengeException() {
        return status == AsyncTaskStatus.StatusErrorUnAuthorizedTokenResponse;
    }

    public String getAuthChallengeHeaderString() {
        return authChallengeHeader;
    }

    /** The store the challenged request was made for. */
    public URL getStoreUrl() {
        return storeUrl;
    }

    /** The service end point that answered with the challenge. */
    public URL getServiceUrl() {
        return serviceUrl;
    }
}
