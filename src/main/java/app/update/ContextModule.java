/*
 * Holds the Context given at construction and returns it to the context providers.
 */
package app.update;

import android.content.Context;

final class ContextModule {

    private final Context context;

    ContextModule(Context context) {
        this.context = context;
    }

    final Context getContext() {
        return context;
    }
}
