/*
 * Derives session settings from a ReadableICAProfile: the client name with a system fallback,
 * whether the window is full screen, and a command line that may be split over numbered keys. Each
 * method only reads the profile and sees whatever layers it is given.
 */
package com.pelvaro.client.icaprofile;

import com.pelvaro.client.ClientName;

/**
 * Utility methods & constants for processing ICA Profile entries
 */
public final class ProfileSupport {

    private ProfileSupport() {} // non-instantiable

    private static final long MAGIC_FULL_SCREEN_SIZE = 0xFFFFffffL;  // magic number used for full screen size

    public static String getClientName(ReadableICAProfile profile)
    {
        String clientName = profile.getProperty("ClientName");
        if (clientName == null)
            clientName = ClientName.getInstance().getClientName();  // fall back to system value if not found in profile
        return clientName;
    }

    /**
     * is the current profile set to full screen mode
     * @return true when full screen is enabled
     */
    public static boolean isFullScreen(ReadableICAProfile profile)
    {
        boolean fullScreen;
        // A true TWIMode rules out full screen before any size is read; otherwise a DesiredWinType
        // of 7 is enough on its own.
        boolean twi = ReadableICAProfile.Property.getBoolean(profile, "TWIMode", false);

        if (twi)
        {
            fullScreen = false;
        }
        else
        {
            long winType = ReadableICAProfile.Property.getInt(profile, "DesiredWinType", 10, -1);
            if (winType == 7)
            {
                fullScreen = true;
            }
            else
            {
                // Each lookup passes the previous result as its fallback, so the last key present
                // wins: plain DesiredHRes beats the system Thinwire3.0 value, which beats the
                // global one, which beats width, with -1 when none exist.
                long width = ReadableICAProfile.Property.getLong(profile, "width", 10, -1);
                width = ReadableICAProfile.Property.getLong(profile, ReadableICAProfile.Property.key("global", "Thinwire3.0", "DesiredHRes"), 10, width);
                width = ReadableICAProfile.Property.getLong(profile, ReadableICAProfile.Property.key("system", "Thinwire3.0", "DesiredHRes"), 10, width);
                width = ReadableICAProfile.Property.getLong(profile, "DesiredHRes", 10, width);
                long height = ReadableICAProfile.Property.getLong(profile, "height", 10, -1);
                height = ReadableICAProfile.Property.getLong(profile, ReadableICAProfile.Property.key("global", "Thinwire3.0", "DesiredVRes"), 10, height);
                height = ReadableICAProfile.Property.getLong(profile, ReadableICAProfile.Property.key("system", "Thinwire3.0", "DesiredVRes"), 10, height);
                height = ReadableICAProfile.Property.getLong(profile, "DesiredVRes", 10, height);
                // Both dimensions must equal the marker, the same value as
                // ICAProfile.FULL_SCREEN_INDICATOR; the -1 from missing keys never matches.
                fullScreen = width == MAGIC_FULL_SCREEN_SIZE && height == MAGIC_FULL_SCREEN_SIZE;
            }
        }

        return fullScreen;
    }

    /**
     * When LongCommandLine exists, the keys LongCommandLine000, LongCommandLine001 and so on are
     * appended in order until the first missing one; otherwise the param property is returned,
     * possibly null.
     */
    public static String getLongCommandLine(ReadableICAProfile profile)
    {
        String cmdLn = profile.getProperty("LongCommandLine");
        if (cmdLn != null)
        {
            int i = 0;
            while (true)
            {
                final String lookup = Integer.toString(i);
                // Pads the index to three digits: for i = 7 the lookup is 7 and "000".substring(1)
                // is 00, giving LongCommandLine007; at i = 1000 the substring call would throw.
                final String cmdExtra = profile.getProperty("LongCommandLine" + "000".substring(lookup.length()) + lookup);
                if (cmdExtra == null) break;
                cmdLn += cmdExtra;
                i++;
            }
        }
        else
        {
            cmdLn = profile.getProperty("param");
        }

        return cmdLn;
    }
}
