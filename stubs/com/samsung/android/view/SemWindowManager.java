// Stand-in for Samsung's framework class SemWindowManager (part of a Samsung device's platform, not of
// any package): off a Samsung device there is none, so getInstance answers null and the system-key
// bypass is unsupported.
package com.samsung.android.view;

import android.content.ComponentName;

public class SemWindowManager {
    public static SemWindowManager getInstance() {
        return null;
    }

    public void requestMetaKeyEvent(ComponentName componentName, boolean request) {
    }
}
