/*
 * Carries login input for a person: a primary and an alternative input, a password, and the
 * rememberMe and autoLogin flags, all read back through getters.
 */
package app.params2;

import com.pelvaro.client.Receiver.usecases.UseCase;

public final class PersonNameRequest implements UseCase.UseCaseRequest {

    /**
     * Package-private final fields, so same-package code can read them directly as well as through
     * isRememberMe and isAutoLogin.
     */
    final boolean rememberMe;
    final boolean autoLogin;
    private final String userInput;
    private final String altInput;
    private String password;
    /**
     * Both name fields are final and initialised to null, so toString always prints null for them;
     * the password is not included in toString.
     */
    private final String firstName = null;
    private final String lastName = null;

    public PersonNameRequest( String userInput, String altInput, String password, boolean rememberMe, boolean autoLogin) {
        this.userInput = userInput;
        this.altInput = altInput;
        this.password = password;
        this.rememberMe = rememberMe;
        this.autoLogin = autoLogin;
    }

    public String getAltInput() {
        return altInput;
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public String getUserInput() {
        return userInput;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "Request{" +
                "mUserInput='" + userInput + '\'' +
                "mFirstName='" + firstName + '\'' +
                "mLastName='" + lastName + '\'' +
                '}';
    }
}
