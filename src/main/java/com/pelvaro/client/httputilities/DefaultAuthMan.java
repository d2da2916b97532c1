/*
 * Creates one AuthMan when the class is initialized, through AuthManFactory.create. The call is
 * given the main activity from ActivitiesManager, preferences set to
 * PreferCitrixAGBasicWithPassword and a new AuthmanClientDependencies. The private wrapper
 * instance is then dropped, and only its AuthMan is kept in DEFAULT_AUTHMAN.
 */
package com.pelvaro.client.httputilities;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.CitrixAGBasicPreference;
import com.pelvaro.client.ActivitiesManager;

import citrix.auth.api.AuthManFactory;
import citrix.auth.api.AuthPreferences;

// Singleton
public class DefaultAuthMan
{
    private final AuthMan m_authMan;

    private DefaultAuthMan(AuthmanClientDependencies authmanClientDependencies)
    {
        m_authMan = AuthManFactory.create(ActivitiesManager.getInstance().getMainActivity(),
                new AuthPreferences(CitrixAGBasicPreference.PreferCitrixAGBasicWithPassword, null, null), authmanClientDependencies);
    }

    private AuthMan getAuthMan()
    {
        return m_authMan;
    }

    /**
     * Runs during class initialization, on first access to this class, and reads the main activity
     * at that moment.
     */
    public static final AuthMan DEFAULT_AUTHMAN = new DefaultAuthMan(new AuthmanClientDependencies()).getAuthMan();
}
