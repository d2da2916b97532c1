// Stand-in for the Pendo SDK's capture progress dialog under its shortened name sdk.pendo.io.h8.b_2 (not on Maven
// Central): a plain dialog that z8/a_2 switches to the capture result; its views are looked up as required. Used
// by z8/a_2 and views.listener.FloatingListenerButton.
package sdk.pendo.io.h8;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

public class b_2 extends DialogFragment {
    public static class CaptureDialog extends Dialog {
        public CaptureDialog(Context context) {
            super(context);
        }

        @Override
        @NonNull
        public <T extends View> T findViewById(int id) {
            T view = super.findViewById(id);
            if (view == null)
                throw new IllegalArgumentException("No view with id " + id + " in the capture dialog");
            return view;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new CaptureDialog(getActivity());
    }

    @Override
    public CaptureDialog getDialog() {
        return (CaptureDialog) super.getDialog();
    }
}
