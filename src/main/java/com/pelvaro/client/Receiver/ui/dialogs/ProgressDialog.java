package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;

/**
 * A waiting dialog that the user can't cancel: the web screen hands it out while the store works
 * and dismisses it when it closes.
 */
public class ProgressDialog extends BaseDialog {
    public ProgressDialog(Context context, LayoutInflater inflater) {
        super(context, inflater);
        setCancelable(false);
    }
}
