package com.pelvaro.client.Receiver.repository.authMan;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.AuthManWrapper;

/**
 * AuthManWrapper subclass adding only a constructor taking the AuthMan instance.
 */
public class AMWrapper extends AuthManWrapper {

    public AMWrapper(AuthMan authMan) {
        super(authMan);
    }
}
