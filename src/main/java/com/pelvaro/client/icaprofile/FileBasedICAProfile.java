/*
 * Builds a profile by loading the INI files listed in a meta map into one property store, layered
 * over a base profile that answers any key the files lack. The constructor walks the map in order;
 * for each row getFile turns it into a File, resolving relative names against a directory that
 * findDefaultDirectory picks once and caches in static fields. read then parses that file with
 * IniParser and stores each property under a key built from the row's meta name, the section and
 * the key. Missing files are skipped, while an I/O failure becomes an IniFileException naming the
 * file.
 */
package com.pelvaro.client.icaprofile;

import com.pelvaro.client.Localization;
import com.pelvaro.client.util.Encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;

public class FileBasedICAProfile extends OverrideableICAProfile
{
    /**
     * Only the first column of each row is used here; the whole map is passed on so getFile can
     * find that row again, and a failure on any row stops construction with IniFileException.
     */
    public FileBasedICAProfile(ReadableICAProfile baseProfile, String[][] metaSectionMap) throws IniFileException
    {
        super(baseProfile);

        for(String[] metaSection : metaSectionMap)
        {
            read(metaSection[0], metaSectionMap);
        }
    }

    /**
     * Returns a fresh array on each call, so callers may change it freely. Each row holds a meta
     * name, the property key looked up for that file's name, and the file name passed with it to
     * Property.getString; for example meta user pairs key iniappsrv with appsrv.ini.
     */
    public static String[][] getMetaMap()
    {
        return new String[][] {
                {"user","iniappsrv", "appsrv.ini"},
                {"system","iniwfclient", "wfclient.ini"},
                {"global","inimodule", "module.ini"},
                {"client","iniclient", "wfcname.ini"},
                {"ui","iniui", "uistate.ini"},
            };
    }

    /**
     * Picks the directory that relative INI names resolve against and caches it, so only the first
     * call's inidir matters and later calls return the cached result, null included. A non-null
     * inidir settles the search by itself: a non-empty one is used if it exists or can be created
     * as a directory, otherwise a message is printed and null results, and an empty one also gives
     * null. Only a null inidir moves on to an Ini folder in the working directory and then to a
     * folder under user.home.
     */
    public static File findDefaultDirectory(final String inidir)
    {
        if(defaultDirectory_isvalid) return defaultDirectory;

        File dir = null;
        boolean found = false;

        try
        {
            if(found != true && inidir != null)
            {
                found = true;
                try
                {
                    if(inidir.equals("") == false)
                    {
                        dir = new File(inidir);
                        // Passing true makes mkdir use mkdirs, which also creates missing parents;
                        // isDirectory rejects an existing plain file of that name.
                        if((dir.exists() || mkdir(dir, true)) && dir.isDirectory())
                        {
                            found = true;
                        }
                        else
                        {
                            Object[] args = { dir };
                            System.err.println(MessageFormat.format(Localization.Messages.getString("PROFILE_NO_DIR"), args));
                            dir = null;
                        }
                    }
                }
                catch (RuntimeException e)
                {
                    dir = null;
                }
            }

            // if nothing configured look for Ini in current directory
            if(found != true)
            {
                try
                {
                    dir = new File("Ini");
                    if(dir.exists() && dir.isDirectory())
                    {
                        found = true;
                    }
                    else
                    {
                        dir = null;
                    }
                }
                catch (SecurityException e)
                {
                    dir = null;
                }
            }

            if(found != true)
            {
                try
                {
                    // look in home directory for Citrix directory
                    String homedir = System.getProperty("user.home");
                    String dirname;

                    // A forward-slash separator selects the dotted Unix-style folder name; any
                    // other separator selects the Windows-style one.
                    if('/' == File.separatorChar)
                    {
                        dirname = unixDefaultDirectory;
                    }
                    else
                    {
                        dirname = windowsDefaultDirectory;
                    }

                    if(new File(homedir).exists())
                    {
                        dir = new File(homedir,dirname);
                        // Here only one directory level is created, and a failed creation leaves
                        // dir null.
                        if((dir.exists() && dir.isDirectory()) || mkdir(dir, false))
                        {
                            found = true;
                        }
                        else
                        {
                            dir = null;
                        }
                    }
                }
                catch (RuntimeException e)
                {
                    dir = null;
                }
            }
        }
        catch (RuntimeException e)
        {
            dir = null;
        }
        // Every outcome, including null, is cached and returned to all later calls.
        defaultDirectory = dir;
        defaultDirectory_isvalid = true;
        return dir;
    }

    /**
     * Returns false instead of throwing when creation fails or raises a runtime exception; true
     * selects mkdirs, false selects mkdir for a single level.
     */
    private static boolean mkdir(File dir, boolean raiseExceptions)
    {
        boolean created = false;

        try
        {
            created = raiseExceptions ? dir.mkdirs() : dir.mkdir();
        }
        catch (RuntimeException e)
        {}

        return created;
    }

    /**
     * Finds the row whose meta name matches case-insensitively and asks Property.getString for the
     * file name with that row's key and file name; no match throws IllegalArgumentException. An
     * absolute name is used as is; a relative one is joined to the directory found from this
     * profile's inidir value, and null is returned when none is found, which read treats as
     * nothing to load.
     */
    private File getFile(String meta, String[][] metaMap)
    {
        File f = null;
        String filename = null;

        for(String[] entry : metaMap)
        {
            if(meta.equalsIgnoreCase(entry[0]))
            {
                filename = Property.getString(this, entry[1], entry[2]);
                break;
            }
        }

        if(filename == null)
        {
            throw new IllegalArgumentException();
        }
        f = new File(filename);
        if(f.isAbsolute() == false)
        {
            final File inidir = findDefaultDirectory(getProperty(defaultDirectoryKey));
            if(inidir == null)
            {
                f = null;
            }
            else
            {
                f = new File(inidir, filename);
            }
        }
        return f;
    }

    /**
     * Parsing runs while holding this object's lock; a null File or a file that does not exist
     * loads nothing.
     */
    private void read(final String meta, String[][] metaSectionMap) throws IniFileException
    {
        File f = getFile(meta, metaSectionMap);

        try
        {
            if (f != null && f.exists())
            {
                FileInputStream fis = new FileInputStream(f);
                IniParser parser = new IniParser(fis);
                synchronized (this)
                {
                    parser.parseStream(new IniParser.IniParserListener()
                    {

                        public void foundSection(String section) {
                        }

                        public void foundProperty(String section, String key, String value)
                        {
                            // Only keys named password, in any letter case, go through
                            // Encrypt.decryptString; every other value is stored as read.
                            String propertyValue = key.equalsIgnoreCase("password")
                                    ? Encrypt.decryptString(value)          // passwords are stored encrypted
                                    : value;
                            putProperty(Property.key(meta, section, key), propertyValue);
                        }

                        public boolean foundError(String section, String line)
                        {
                            return false;
                        }
                    });
                }
                fis.close();
            }
        } catch (IOException e)
        {
            // An IOException from opening or closing the file becomes an IniFileException with its
            // path; f is non-null here because the stream is opened only after the null check.
            throw new IniFileException(f.toString());
        }
    }

    /**
     * Cache shared by all instances: defaultDirectory is meaningful only once
     * defaultDirectory_isvalid is true, and may then be null.
     */
    private static File defaultDirectory;
    /**
     * Property whose value findDefaultDirectory receives as inidir.
     */
    private static final String defaultDirectoryKey = "inidir";
    private static final String windowsDefaultDirectory = "Citrix";
    private static final String unixDefaultDirectory = ".citrix";
    private static boolean defaultDirectory_isvalid = false;
}
