package splash;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.pelvaro.client.gui.logondialog.LogonDialogManager;

/**
 * The logon progress splash of a session; a hidden session window (mirrored to the extended
 * screen) shows none.
 */
public class SplashDialog extends LogonDialogManager {

    private final boolean hidden;

    public SplashDialog(Context context, Bitmap icon, DialogInterface.OnDismissListener closeListener,
                        DialogInterface.OnCancelListener cancelListener, boolean hidden) {
        super((Activity) context, icon, closeListener, cancelListener);
        this.hidden = hidden;
    }

    @Override
    public void onLogonDialogMessage(String appname, String message, int progressDialogPosition) {
        if (!hidden)
            super.onLogonDialogMessage(appname, message, progressDialogPosition);
    }
}
