package citrix.auth.api;

import android.content.Context;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.impl.AuthManImpl;
import com.pelvaro.auth.impl.AuthSessionFactory;
import com.pelvaro.auth.impl.ValidatingClientDependencies;

import network.location.DefaultLocationTrackerFactory;

/**
 * Create an AuthMan object with the supplied preferences and callbacks for the required functionality.
 */

public abstract class AuthManFactory {

    /**
     * Creates an AuthMan instance with the passed in preferences and callbacks
     * @param context The context used by the AuthMan object.
     * @param preferences The required preferences.
     * @param authService Allows customisation of certain AuthMan behaviour.
     * @return An AuthMan object.
     */
    public static AuthMan create(Context context, AuthPreferences preferences, AuthService authService) {

        // One dependency wrapper is created per call and shared by the location tracker, the
        // session factory and the AuthMan. Creation order follows those dependencies.
        ValidatingClientDependencies validatingClientDependencies = new ValidatingClientDependencies(authService);

        DefaultLocationTrackerFactory locationTrackerFactory = new DefaultLocationTrackerFactory(context, validatingClientDependencies);


        AuthSessionFactory authSessionFactory = new AuthSessionFactory(validatingClientDependencies, locationTrackerFactory);
        return new AuthManImpl(context, preferences, validatingClientDependencies,  authSessionFactory);
    }

}
