/*
 * Builds a read-write ICA profile from command-line arguments plus a file-based profile, and
 * answers typed property lookups against it. The private constructor, reached through
 * createNewProfile, first routes each argument: dash-prefixed ones become key-value properties in
 * the file profile and any other becomes the lower-cased application entry name; only then does it
 * read the file profile. Writes and most reads delegate to that one static file profile, while the
 * single-key getters add a lookup order over it, and the typed getters parse the string result and
 * fall back to the caller's default.
 */
package com.pelvaro.client.gui.application;

import com.pelvaro.client.Util;
import com.pelvaro.client.icaprofile.FileBasedICAProfile;
import com.pelvaro.client.icaprofile.IniFileException;
import com.pelvaro.client.icaprofile.IniParser;
import com.pelvaro.client.icaprofile.IniParserListener;
import com.pelvaro.client.icaprofile.LightweightICAProfile;
import com.pelvaro.client.icaprofile.ReadWriteICAProfile;

import java.util.Vector;

/**
 * Receiver for Android specific ICA client settings.
 * 
 * This class is used to filter GUI specific command-line and ICA file
 * parameters.
 */

public final class ICAApplication implements IniParserListener,
        ReadWriteICAProfile
{
    /**
     * Only way to create an instance; any IniFileException from the constructor passes straight to
     * the caller.
     */
    public static ICAApplication createNewProfile(String[] args)
            throws IniFileException
    {
        return new ICAApplication(args);
    }

    private static final char PARAM_STARTCHAR = '-';

    private static final char EQUATE_CHAR = ':';

    /**
     * Static, so it is shared by every instance, and each construction replaces it with a new
     * profile that all instances then delegate to.
     */
    private static FileBasedICAProfile gIniFileProfile;

    /**
     * Lower-cased application entry name taken from the arguments; stays null when every argument
     * is dash-prefixed, which makes getStringProperty skip the per-entry lookup.
     */
    private String gAppServerEntryLC;

    private ICAApplication(String[] args) throws IniFileException
    {
        gAppServerEntryLC = null;
        gIniFileProfile = new FileBasedICAProfile();
        // Arguments are put into the profile before read() is called on it.
        handleArguments(args, gIniFileProfile);
        gIniFileProfile.read();
    }

    private void handleAppsrvEntryArgument(String entry)
    {
        gAppServerEntryLC = entry.toLowerCase();

    }

    /**
     * The parser callbacks do nothing, and foundError returns false for every error.
     */
    public void foundSection(IniParser parser, String section)
    {
    }

    public void foundProperty(IniParser parser, String section, String key,
            String value)
    {
    }

    public boolean foundError(IniParser parser, String section, String line)
    {
        return false;
    }

    // reads key-value arguments into profile, consumes non
    // key-value arguments into gAppServerEntryLC, consumes all arguments
    private void handleArguments(String[] args, LightweightICAProfile profile)
    {
        // Each argument is trimmed and blank ones are skipped; if several arguments lack the dash,
        // the last one becomes the entry name.
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i].trim();
            if (arg.length() == 0)
                continue;
            if (arg.charAt(0) == PARAM_STARTCHAR)
            {
                handleKeyValueArgument(arg, profile);
            }
            else
            {
                handleAppsrvEntryArgument(arg);
            }
        }
    }

    public void handleKeyValueArgument(String key_value,
            LightweightICAProfile profile)
    {
        if (key_value == null)
            return;
        key_value = key_value.trim();
        if (key_value.length() < 2)
            return;

        // Drops the leading dash and trims again; for example "-Foo : Bar" becomes "Foo : Bar"
        // with the colon at index 4.
        key_value = key_value.substring(1).trim();
        int eqpos = key_value.indexOf(EQUATE_CHAR);

        // A colon right after the dash, as in "-:x", gives no key, so the argument is ignored.
        if (eqpos == 0)
            return;

        String key;
        String value;

        // With no colon the whole text is the key, kept in its given case, and the value is empty;
        // "-Foo" stores key "Foo" with value "".
        if (eqpos == -1)
        {
            key = key_value;
            value = "";
        }
        else
        {
            // With a colon the key is trimmed and lower-cased and the value is the trimmed rest,
            // so "Foo : Bar" gives key "foo" and value "Bar", while "foo:" gives an empty value.
            key = key_value.substring(0, eqpos).trim().toLowerCase(); // FIXME:
                                                                      // this
                                                                      // should
                                                                      // be a
                                                                      // UTF16
                                                                      // operation
            if (eqpos == key_value.length() - 1)
                value = ""; // Empty value, not null!
            else
                value = key_value.substring(eqpos + 1).trim();
        }
        profile.putProperty(key, value);
    }

    /**
     * Writes, removals and the four-part lookups below pass straight through to the static file
     * profile.
     */
    public void flush()
    {
        gIniFileProfile.flush();
    }
    public void putProperty(String key, String value)
    {
        gIniFileProfile.putProperty(key, value);
    }

    public void putProperty(String metaSection, String section, String key,
            String value, boolean persistent)
    {
        gIniFileProfile.putProperty(metaSection, section, key, value,
                persistent);
    }

    public void removeProperty(String key)
    {
        gIniFileProfile.removeProperty(key);
    }

    public void removeProperty(String metaSection, String section, String key,
            boolean persistent)
    {
        gIniFileProfile.removeProperty(metaSection, section, key, persistent);
    }

    /**
     * Copies the keys into a Vector, keeping first-seen order and dropping duplicates; returns
     * null both when the profile has no keys and when the list is empty.
     */
    public String[] getKeys(String meta, String section)
    {
        String[] inifile = gIniFileProfile.getKeys(meta, section);
        Vector values;

        if (inifile == null)
        {
            return null;
        }

        values = new Vector();
        if (inifile != null)
        {
            for (int i = 0; i < inifile.length; i++)
            {
                String item = inifile[i];
                if (!values.contains(item))
                    values.addElement(item);
            }
        }

        if (values.size() == 0)
            return null;
        else
        {
            String[] r = new String[values.size()];
            values.copyInto(r);
            return r;
        }
    }
    
    /**
     * Uses gAppServerEntryLC as the section even when no entry name was given and it is null.
     */
    public boolean isKey(String key)
    {
        // Looks the key up in the [user] section of the application entry
        return gIniFileProfile.isKey("user",
                                     gAppServerEntryLC,
                                     key);
    }

    public boolean isKey(String meta, String section, String key)
    {
        return gIniFileProfile.isKey(meta, section, key);
    }

    /**
     * Looks a key up in three places and returns the first hit: the flat key "user.<entry>.<key>",
     * then section "Common Default Information" under meta "user", then the bare key; with no hit,
     * or no file profile, the default comes back.
     */
    public String getStringProperty(String key, String defaultValue)
    {
        String result;
        String temp;

        result = defaultValue;

        if (gIniFileProfile != null)
        {
            // For entry "myapp" and key "Width" the first lookup asks for "user.myapp.Width".
            if (gAppServerEntryLC != null)
            {
                temp = gIniFileProfile.getStringProperty("user"
                        + "." + gAppServerEntryLC + "." + key, null);
                if (temp != null)
                    result = temp;
            }

            // Compares references, not contents, so the fallback lookups run whenever the entry
            // lookup found nothing and result still holds the caller's default object.
            if (result == defaultValue)
            {
                temp = gIniFileProfile.getStringProperty(
                        "user",
                        "Common Default Information", key,
                        null);
                if (temp != null)
                    result = temp;
                else
                {
                    // Reached only when the common-defaults section has no value for the key.
                    temp = gIniFileProfile.getStringProperty(key, null);
                    if (temp != null)
                        result = temp;
                }
            }
        }

        return result;
    }

    public String getStringProperty(String meta, String section, String key,
            String defaultValue)
    {
        return gIniFileProfile.getStringProperty(meta, section, key,
                defaultValue);
    }

    /**
     * Reads the value through the three-step string lookup, then hands it with the radix and
     * default to Util.parseLong; a missing key returns the default without parsing.
     */
    public long getLongProperty(String key, int radix, long defaultValue)
    {
        long result;
        String temp;

        result = defaultValue;
        temp = getStringProperty(key, null);
        if (temp != null)
            result = Util.parseLong(temp, radix, defaultValue);
        return result;
    }

    public long getLongProperty(String meta, String section, String key,
            int radix, long defaultValue)
    {
        long result;
        String temp;

        result = defaultValue;
        temp = getStringProperty(meta, section, key, null);
        if (temp != null)
            result = Util.parseLong(temp, radix, defaultValue);
        return result;
    }

    public int getIntProperty(String key, int radix, int defaultValue)
    {
        int result;

        // The cast keeps only the low 32 bits of the long, so a stored 0x100000001 with radix 16
        // comes back as 1.
        result = (int) getLongProperty(key, radix, defaultValue);
        return result;
    }

    public int getIntProperty(String meta, String section, String key,
            int radix, int defaultValue)
    {
        int result;

        result = (int) getLongProperty(meta, section, key, radix, defaultValue);
        return result;
    }

    /**
     * Same pattern as getLongProperty, with Util.parseBoolean deciding the value of a found
     * string.
     */
    public boolean getBooleanProperty(String key, boolean defaultValue)
    {
        boolean result;
        String temp;

        result = defaultValue;
        temp = getStringProperty(key, null);
        if (temp != null)
            result = Util.parseBoolean(temp, defaultValue);
        return result;
    }

    public boolean getBooleanProperty(String meta, String section, String key,
            boolean defaultValue)
    {
        boolean result;
        String temp;

        result = defaultValue;
        temp = getStringProperty(meta, section, key, null);
        if (temp != null)
            result = Util.parseBoolean(temp, defaultValue);
        return result;
    }

    /**
     * Returns null when the key is missing; otherwise the result is whatever Util.parseTristate
     * makes of the string.
     */
    public Boolean getTristateProperty(String key)
    {
        Boolean result;
        String temp;

        result = null;
        temp = getStringProperty(key, null);
        if (temp != null)
            result = Util.parseTristate(temp);
        return result;
    }

    public Boolean getTristateProperty(String meta, String section, String key)
    {
        Boolean result;
        String temp;

        result = null;
        temp = getStringProperty(meta, section, key, null);
        if (temp != null)
            result = Util.parseTristate(temp);
        return result;
    }
}
