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

import com.pelvaro.hdx.client.ActivityHolder;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.session.SessionSettings;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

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

    /**
     * The storage volumes attached when the session starts, in the form the client drive mapping
     * reads back when the session connects: MountedDriveFilePaths, MountedDriveSdCardStates and
     * MountedDriveVolumeNames, each a list joined with ';'. Their number becomes the session's
     * mounted drive count, against which later attach events are compared.
     */
    public JSONObject buildDetails(Activity activity, IcaSessionManager session) {
        JSONObject details = new JSONObject();
        StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> volumes = storageManager.getStorageVolumes();
        StringBuilder paths = new StringBuilder();
        StringBuilder states = new StringBuilder();
        StringBuilder names = new StringBuilder();
        for (StorageVolume volume : volumes) {
            String separator = paths.length() == 0 ? "" : ";";
            try {
                paths.append(separator).append((String) volume.getClass().getMethod("getPath").invoke(volume));
            } catch (ReflectiveOperationException e) {
                continue;
            }
            states.append(separator).append(volume.getState());
            names.append(separator).append(volume.getDescription(activity));
        }
        try {
            if (paths.length() > 0) {
                details.put("MountedDriveFilePaths", paths.toString());
                details.put("MountedDriveSdCardStates", states.toString());
                details.put("MountedDriveVolumeNames", names.toString());
            }
        } catch (JSONException e) {
            return new JSONObject();
        }
        session.getWindowContextInstance().setMountedDrivesCount(volumes.size());
        return details;
    }
}
