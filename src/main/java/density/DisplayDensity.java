package density;

import android.content.Context;

/**
 * The effective density of a context's display, in dots per inch.
 */
public final class DisplayDensity {

    private final Context context;

    private DisplayDensity(Context context) {
        this.context = context;
    }

    public static DisplayDensity from(Context context) {
        return new DisplayDensity(context);
    }

    public int get() {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
