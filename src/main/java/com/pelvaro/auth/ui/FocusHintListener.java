package com.pelvaro.auth.ui;

import android.view.View;
import android.widget.EditText;

/** Shows the hint of a text field while it has focus and clears it when focus is removed. */
class FocusHintListener implements View.OnFocusChangeListener {

    /**
     * Keeps the builder to reach its container's handler when focus arrives.
     */
    final DialogBuilderImpl dialogBuilderImpl;
    final EditText editText;
    final String hint;

    FocusHintListener(DialogBuilderImpl builderImpl, EditText editText, String hint) {
        this.dialogBuilderImpl = builderImpl;
        this.editText = editText;
        this.hint = hint;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // The hint is posted after 200 ms, not set at once, and uses the builder's current
            // container; a detached container has no handler.
            dialogBuilderImpl.container.getHandler().postDelayed(new HintRunnable(this), 200);
        }
        else {
            editText.setHint("");
        }
    }
}
