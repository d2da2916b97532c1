/*
 * Dialog button listener that asks the activity for the stored permissions under the stored
 * request code, whichever button it is attached to, converting the raw list to a String array.
 */
package app.receiver;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.ArrayList;

class PermissionDialogClickListener implements DialogInterface.OnClickListener {

    final ArrayList permissions;
    final Activity activity;
    final int requestCode;

    PermissionDialogClickListener(ArrayList permissions, Activity activity, int requestCode) {
        this.permissions = permissions;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // An empty list sends no request at all.
        if (!permissions.isEmpty()) {
            activity.requestPermissions((String[]) permissions.toArray(new String[permissions.size()]), requestCode);
        }
    }
}
