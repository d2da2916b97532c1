/*
 * Returns the result of a credential lookup for an address: a response type, an optional error
 * type and the Credential found. All three constructors funnel into the four-argument one. The
 * error form fixes responseType to ERROR with no credential, and the credential form leaves
 * errorType null.
 */
package app.params2;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;

import com.pelvaro.client.Receiver.config.Credential;

public class CredentialResponse implements UseCase.UseCaseResult {

    private final ResponseType responseType;
    private final ErrorType errorType;
    private final Credential credential;
    private final String address;

    /**
     * Error shortcut: responseType is ERROR and credential is null, so getCredential returns null
     * on this path.
     */
    public CredentialResponse(ErrorType errorType, String address) {
        this(ResponseType.ERROR, errorType, address, null);
    }

    /**
     * Form with no error type, so errorType stays null whatever responseType is passed.
     */
    public CredentialResponse(ResponseType responseType, String address, Credential credential) {
        this(responseType, null, address, credential);
    }

    public CredentialResponse(ResponseType responseType, ErrorType errorType, String address, Credential credential) {
        this.responseType = responseType;
        this.errorType = errorType;
        this.address = address;
        this.credential = credential;
    }

    public String getAddress() {
        return address;
    }

    public Credential getCredential() {
        return credential;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    @Override
    public String toString() {
        return "Response{" +
                "mResult=" + responseType +
                ", mAddress='" + address + '\'' +
                ", mError=" + errorType +
                ", mCredential=" + credential +
                '}';
    }
}
