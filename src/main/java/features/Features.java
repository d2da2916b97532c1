package features;

import resources.R;

/**
 * Feature flags that the CAS event code asks about per store, as string resources naming the flag.
 */
public final class Features {

    public static final int postLaunchEvents = R.string.postLaunchEvents;

    private Features() {
    }
}
