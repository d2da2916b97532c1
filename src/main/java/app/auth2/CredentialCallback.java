/*
 * Extends AuthService with a callback receiving username, password and second-factor response.
 */
package app.auth2;

import citrix.auth.api.AuthService;

public interface CredentialCallback extends AuthService {

    void onCredentialsProvided(String username, String password, String secondFactorResponse);

}
