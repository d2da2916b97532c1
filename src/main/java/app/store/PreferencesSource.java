/*
 * Supplies SharedPreferences through a one-method interface. The factory builds an instance from
 * an activity, and that instance reads the activity's private preferences on every call rather
 * than holding them.
 */
package app.store;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public interface PreferencesSource {

    public SharedPreferences getPreferences();

    class PreferencesFactory {

        static public PreferencesSource forActivity(Activity activity) {
            return () -> getActivityPreferences(activity);
        }

        private static SharedPreferences getActivityPreferences(Activity activity) {
            return activity.getPreferences(Context.MODE_PRIVATE);
        }
    }

}
