package com.pelvaro.client.Receiver.repository.authMan;

import app.auth2.AuthManAdapter;
import com.pelvaro.auth.AuthMan;

/**
 * AuthManAdapter subclass adding only a constructor taking the AuthMan instance.
 */
public class AMWrapper extends AuthManAdapter {

    public AMWrapper(AuthMan authMan) {
        super(authMan);
    }
}
