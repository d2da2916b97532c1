/*
 * Hands the process's Application and application context to the shared SessionManager singleton,
 * then forwards this activity's launch intent to SessionManager.launchIca.
 */
package app.launcher;

import android.app.Activity;
import android.os.Bundle;

import com.pelvaro.client.sessionmanager.SessionManager;

public class LaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.setApplication(this.getApplication());
        sessionManager.setContext(this.getApplicationContext());
        SessionManager.launchIca(this, this.getIntent());
    }

}
