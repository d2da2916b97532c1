package com.pelvaro.hdx.client.icaprofile;

import com.pelvaro.client.icaprofile.IniFileException;
import com.pelvaro.hdx.client.EngineStrings;
import com.pelvaro.hdx.client.util.StringCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;


/**
 * IniProfile handles property files with sections marked by textual names
 * enclosed in square brackets (setting a default active section) and property
 * definitions of the format <code>name = value</code> for the active section.
 * The initialization method scans these files in the specified order, using the
 * provided associations to map sections to profile qualifiers.
 *
 */
public class IniProfile extends IcaProfileHolder {

    /**
     * The default relative directory path string, <CODE>"Ini"</CODE>.
     */
    private static final String RELDIR = "Ini";

    /**
     * Set together with dirResolved; once set, later calls return this value and ignore their
     * argument, so the first caller decides the INI directory for the whole process.
     */
    private static File cachedDir;

    private static boolean dirResolved;

    /**
     * Lets a checked exception such as IniFileException escape loadIni, which declares no throws
     * clause, by casting to an unchecked type parameter; the return type lets callers write "throw
     * rethrow(ex)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(
            final Throwable ex)
            throws T {

        throw (T) ex;
    }

    /**
     * Constructs an IniProfile instance from initializer values and a group of
     * INI files, as available.
     *
     * @param initializer
     *            initializer base value for this instance
     * @param inis
     *            An array of <code>[Tag, FileNameKey, DefaultFileName]</code>
     *            triplets; every file is loaded under its own tag.
     * @throws IniFileException
     *             if an INI file is determined to exist, but actually cannot
     *             be opened.
     */
    public IniProfile(final Profile initializer, final String[][] inis) throws IniFileException {
        super(initializer);
        // Each triplet's tag is loaded in array order; the whole array is passed so the tag can be
        // looked up again. Keys are namespaced by tag, so files with different tags never
        // overwrite each other.
        for (String[] element : inis) {
            loadIni(element[0], inis);
        }
    }

    /**
     * Resolves an initial working directory, using the following strategy: The
     * supplied argument (which, when not null, is used alone and yields null if
     * it is empty or not a usable directory), a directory RELDIR ("Ini")
     * relative to the working directory, a directory ".citrix" (or "Citrix" on
     * platforms not using '/' as separator) in the user's home directory, and
     * null, in that order. The result is computed once and cached. Any
     * RuntimeException during resolution yields null.
     *
     * @param dir
     *            The first candidate directory, essentially an override.
     * @return Best candidate directory File, or null if none.
     */
    public static File resolveDirectory(final String dir) {
        // The cached result, including a cached null, is returned even when a different dir is
        // passed on a later call.
        if (dirResolved == true) {
            return cachedDir;
        }
        File cand = null;
        boolean gotit = false;
        try {
            if (dir != null) {
                /* An explicit setting, even an empty one, overrides the other candidates. */
                gotit = true;
                if (!dir.equals("")) {
                    cand = new File(dir);
                    if ((cand.exists() || createDirectory(cand, true)) && cand.isDirectory()) {
                        /* Usable as given. */
                    }
                    else {
                        System.err.println(MessageFormat.format(
                                EngineStrings.getBundle().getString("PROFILE_NO_DIR"), cand));
                        cand = null;
                    }
                }
            }
            /* Try "current" directory. */
            if (gotit == false) {
                try {
                    File relDir = new File(RELDIR);
                    if (relDir.exists() && relDir.isDirectory()) {
                        gotit = true;
                        cand = relDir;
                    }
                } catch (SecurityException ex) {
                    /* Ignored, the home directory is tried next. */
                }
            }
            if (gotit == false) {
                /* Fall back to a directory in the user's home. */
                final String homePath = System.getProperty("user.home");
                // For example, with user.home "/home/u" this yields "/home/u/.citrix"; on
                // Windows-style separators it yields "<home>\Citrix".
                final String suffix = ('/' == File.separatorChar) ? (".citrix") : ("Citrix");
                final File home = new File(homePath);
                if (home.exists()) {
                    cand = new File(homePath, suffix);
                    if (!cand.exists() || !cand.isDirectory()) {
                        // Only a single level is created here (mkdir), so a home directory that
                        // does not exist is not built.
                        if (createDirectory(cand, false) == false) {
                            cand = null;
                        }
                    }
                }
            }
        } catch (RuntimeException ex) {
            cand = null;
        }
        cachedDir = cand;
        dirResolved = true;
        return cand;
    }

    /**
     * Resolves an array of [Tag, FileNameKey, DefaultFileName] triplets into a
     * complete path to an INI file.
     *
     * @param key
     *            Tag to be resolved
     * @param inis
     *            An array of <code>[Tag, FileNameKey, DefaultFileName]</code>
     *            triplets.
     * @return a File corresponding to the specified entry in the specified
     *         group of files, or <code>null</code> if a relative file name
     *         cannot be resolved against an INI directory.
     * @throws IllegalArgumentException
     *             if the tag is not among the triplets.
     */
    private File resolveFile(final String key, final String[][] inis) {
        String iniFile = null;
        /* Search in triplet of files. */
        for (String[] element : inis) {
            // Tags match case-insensitively; the first matching triplet wins if a tag appears
            // twice.
            if (key.equalsIgnoreCase(element[0])) {
                /* Found one. Look up the configured file name, falling back to the default. */
                iniFile = Profile.ProfileValues.getString3(this, element[1],
                        element[2]);
                break;
            }
        }
        // Only reached when no triplet has the tag, because getString3 never returns null for a
        // non-null default.
        if (iniFile == null) {
            throw new IllegalArgumentException();
        }
        File cand = new File(iniFile);
        if (!cand.isAbsolute()) {
            final File iniDir = resolveDirectory(
                    getProperty("inidir"));
            if (iniDir != null) {
                cand = new File(iniDir, iniFile);
            }
            else {
                cand = null;
            }
        }
        return cand;
    }

    /**
     * Returns default settings for a sufficient set of INI key descriptors.
     *
     * @return a general set of default INI file descriptors
     *
     */
    public static String[][] getDefaultIniEntries() {
        return new String[][] {
                { "user", "iniappsrv", "appsrv.ini" },
                { "system", "iniwfclient", "wfclient.ini" },
                { "global", "inimodule", "module.ini" },
                { "client", "iniclient", "wfcname.ini" },
                { "ui", "iniui", "uistate.ini" },
        };
    }

    /**
     * Creates a directory or a directory hierarchy.
     *
     * @param dirPath
     *            Path for the entity to be created.
     * @param tree
     *            true for a hierarchy (mkdirs), false for a single directory
     *            (mkdir).
     * @return true if the operation succeeded.
     */
    private static boolean createDirectory(final File dirPath, final boolean tree) {
        boolean result = false;
        try {
            result = (tree) ? dirPath.mkdirs() : dirPath.mkdir();
        } catch (RuntimeException ex) {
            /* Treated as a failure. */
        }
        return result;
    }

    /**
     * Loads initializer values for an INI file of the specified tag, as
     * decoded from the array of triplets.
     *
     * @param key
     *            Name of the tag/qualifier for the INI file to load, which
     *            should be one of the initialized types.
     * @param inis
     *            The list of file descriptors defining tags.
     * @throws IniFileException
     *             if the file exists, but actually cannot be opened.
     */
    private void loadIni(final String key, final String[][] inis) {
        try {
            final File iniFile = resolveFile(key, inis);

            if (iniFile != null) {
                if (iniFile.exists()) {
                    try {
                        final FileInputStream fis = new FileInputStream(iniFile);
                        final IniReader rdr = new IniReader(fis);
                        // Entries are added under the instance lock so concurrent readers never
                        // see a partially loaded file.
                        synchronized (this) {
                            rdr.read(new IniReader.IniListener() {
                                @Override
                                public void onSection(final String n) {
                                }

                                @Override
                                public void onEntry(final String section, final String name, final String value) {
                                    String v = value;
                                    if (name.equalsIgnoreCase("Password")) {
                                        // Values of any key named "Password" (any case) are stored
                                        // decoded, not as written in the file.
                                        v = StringCodec.decodeString(v);
                                    }
                                    // For example, tag "user", section "WFClient" and name
                                    // "SSLProxyHost" give the key "user.WFClient.SSLProxyHost".
                                    IniProfile.this.put(Profile.ProfileValues.key(key, section, name), v);
                                }

                                @Override
                                public boolean onUnrecognized(final String section, final String line) {
                                    // Unrecognized lines are dropped; the return value does not
                                    // change parsing.
                                    return false;
                                }
                            });
                        }
                        // Not reached if read or the listener throws, so the stream is then left
                        // open.
                        fis.close();
                    } catch (IOException ex) {
                        // An IOException means the file exists but cannot be opened, which is
                        // reported with its path.
                        throw new IniFileException(iniFile.toString());
                    }
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }
}
