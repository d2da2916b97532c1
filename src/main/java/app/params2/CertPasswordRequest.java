package app.params2;

import com.pelvaro.client.Receiver.contracts.PromptResponse;

/**
 * Asks the user for the PIN of the chosen smart card certificate; a non-zero error code marks a retry.
 */
public final class CertPasswordRequest extends PromptResponse {
    private final String certHandle;
    private final int errorCode;

    public CertPasswordRequest(String certHandle, int errorCode) {
        this.certHandle = certHandle;
        this.errorCode = errorCode;
    }

    public String getCertHandle() {
        return certHandle;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
