/*
 * Carries an authentication request's address, auth type and store through the use-case layer.
 * Only the attempt number can change after construction: a caller sets it with setAttempt and
 * reads it back with getAttempt.
 */
package app.params2;

import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class AuthenticationRequest implements UseCase.UseCaseRequest {

    private final String address;
    private final AuthType authType;
    private final Store store;
    /**
     * Holds -1 until setAttempt runs, and getAttempt returns it as stored, so -1 means no attempt
     * number has been assigned yet.
     */
    private int attempt = -1;

    public AuthenticationRequest(AuthType authType, String address, Store store) {
        this.authType = authType;
        this.address = address;
        this.store = store;
    }

    public String getAddress() {
        return this.address;
    }

    public AuthType getAuthType() {
        return this.authType;
    }

    public int getAttempt() {
        return attempt;
    }

    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }

    @Override
    public String toString() {
        return "Request{" +
                ", mAddress='" + address + '\'' +
                ", mPreferredStore=" + store +
                "\n" +
                ", AuthType=" + authType +
                "\n" +
                "\n" +
                '}';
    }
}
