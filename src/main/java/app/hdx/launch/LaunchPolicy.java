/*
 * Two checks the launch dispatcher asks of a policy: multi-window mode and starting a hosted
 * session.
 */
package app.hdx.launch;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

public interface LaunchPolicy {
    boolean startMultiWindowSession(SessionHost ctx, Context appContext, String icaFile, boolean isDiscreteWin, Runnable action);
    boolean isMultiWindowMode(Activity activity, Configuration config);
}
