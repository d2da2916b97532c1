// Stand-in for the Pendo SDK's capture-result dialog under its shortened name sdk.pendo.io.h8.a_2 (not on Maven
// Central): a dialog showing the given layout; a tap on the given image's parent closes it. Used by z8/a_2.
package sdk.pendo.io.h8;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

public class a_2 extends DialogFragment {
    public static a_2 a(int layoutId, int imageViewId) {
        a_2 fragment = new a_2();
        Bundle args = new Bundle();
        args.putInt("layout", layoutId);
        args.putInt("image", imageViewId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(getArguments().getInt("layout"));
        View image = dialog.findViewById(getArguments().getInt("image"));
        if (image != null && image.getParent() instanceof View)
            ((View) image.getParent()).setOnClickListener(v -> dismissAllowingStateLoss());
        return dialog;
    }
}
