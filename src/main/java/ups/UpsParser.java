package ups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelvaro.hdx.client.ActivityHolder;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.session.SessionSettings;
import com.pelvaro.util.LogFacade;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's storage volumes for the session's client drive mapping, and asks the user for the storage access that a mapped client drive with read and write access
 * needs: the system screen for all files access, when it is not granted yet.
 */
public final class UpsParser {
    private static final UpsParser INSTANCE = new UpsParser();

    private UpsParser() {
    }

    public static UpsParser getInstance() {
        return INSTANCE;
    }

    /**
     * The mounted volumes as three ";"-joined lists matched by position (path, state, name), which the
     * drive mapping of CDMVirtualDriver and CTLVirtualDriver reads back from the session's settings.
     */
    public JSONObject buildDetails(Activity activity, IcaSessionManager session) {
        List<String> paths = new ArrayList<>();
        List<String> states = new ArrayList<>();
        List<String> names = new ArrayList<>();
        JSONObject details = new JSONObject();
        StorageManager storage = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        try {
            for (StorageVolume volume : storage.getStorageVolumes()) {
                // getPath is hidden on the volume class, so it is reached through reflection.
                paths.add((String) volume.getClass().getMethod("getPath").invoke(volume));
                states.add(volume.getState());
                names.add(volume.getDescription(activity));
            }
            details.put("MountedDriveFilePaths", TextUtils.join(";", paths));
            details.put("MountedDriveSdCardStates", TextUtils.join(";", states));
            details.put("MountedDriveVolumeNames", TextUtils.join(";", names));
        } catch (ReflectiveOperationException | JSONException e) {
            LogFacade.logError("UpsParser", "Mounted drives not listed: " + e.getMessage());
        }
        return details;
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
