package ups;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.pelvaro.hdx.client.ActivityHolder;
import com.pelvaro.hdx.client.session.SessionSettings;

/**
 * Asks the user for the storage access that a mapped client drive with read and write access
 * needs: the system screen for all files access, when it is not granted yet.
 */
public final class UpsParser {
    private static final UpsParser INSTANCE = new UpsParser();

    private UpsParser() {
    }

    public static UpsParser getInstance() {
        return INSTANCE;
    }

    public void promptUser(SessionSettings session) {
        Activity activity = ActivityHolder.getInstance().getActivity();
        if (session == null || activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || Environment.isExternalStorageManager()) {
            return;
        }
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }
}
