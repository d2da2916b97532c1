/*
 * Supplies an Activity through getActivity and offers a release call.
 */
package com.pelvaro.hdx.client.util;

import android.app.Activity;

public interface ActivityHost {
    Activity getActivity();
    void release();
}
