/*
 * Exposes a given AuthMan through DelegatingAuthMan and adds no behaviour of its own.
 */
package app.auth2;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.DelegatingAuthMan;

public class AuthManAdapter extends DelegatingAuthMan {
    public AuthManAdapter(AuthMan authMan) {
        super(authMan);
    }
}
