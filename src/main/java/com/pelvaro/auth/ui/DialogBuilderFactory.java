/*
 * Single-method factory that creates a DialogBuilder for a given Activity.
 */
package com.pelvaro.auth.ui;

import android.app.Activity;

public interface DialogBuilderFactory {
    DialogBuilder create(Activity activity);
}
