package app.params2;

import com.pelvaro.client.Receiver.contracts.PromptResponse;

/**
 * Asks the user to pick one of the smart card's certificates; a non-zero error code marks a retry.
 */
public final class CertListRequest extends PromptResponse {
    private final String[] certHandles;
    private final int errorCode;

    public CertListRequest(String[] certHandles, int errorCode) {
        this.certHandles = certHandles;
        this.errorCode = errorCode;
    }

    public String[] getCertHandles() {
        return certHandles;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
