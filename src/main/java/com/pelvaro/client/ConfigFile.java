package com.pelvaro.client;

import com.pelvaro.client.util.Ref;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/** Read values from a configuration file in Java properties file format.
 * 
 * This class provides methods to read values from a configuration file in Java properties 
 * file format, including variants with automatic type conversion, and automatic application 
 * of the values through the derived class.
 * A thread can be created to monitor the file and automatically reread when it is changed. */
public abstract class ConfigFile
{
    /** Create an object which will parse a properties file */
    public ConfigFile(
            String strFilepath,                  // filepath to parse
            boolean bMonitor                     // true to monitor the file and reread it when it is changed, false otherwise
            )
    {
        m_strFilepath = strFilepath;
        m_bMonitor    = bMonitor;
    }
            
    /** Read the file
     * 
     * This reads the specified properties file, saves the contents in 
     * memory for later use and applies the configuration */
    public synchronized boolean ReadConfig()
    {
        // A missing file is not caught here; it makes FileReader throw and ReadConfig returns
        // false.
        if (m_strFilepath == null) return false; // cannot parse a null filepath
        
        // Read the whole file into a string
        StringBuilder sbContent = new StringBuilder(1000);
        FileReader fr = null;
        BufferedReader br = null;
        try
        {
            File file = new File(m_strFilepath);
            // Captured before reading so the monitor compares against the time of this read, even
            // if the read then fails.
            m_lFileLastModified = file.lastModified();
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            char[] buf = new char[1024];
            while (true)
            {
                int iCharsRead = br.read(buf);
                    if (iCharsRead == -1) break;
                sbContent.append(buf, 0, iCharsRead);
            }            
        }
        catch (Throwable e) /* intentionally broader than Exception*/
        {
            return false; // an error occurred attempting to read the file
        }
        if (br != null) try { br.close(); }
        catch (IOException e) { /* nothing we can do, ignore it */ }

        // Parse the file
        m_Properties = new HashMap<String, String>();
        String strContent = sbContent.toString();
        // Splitting on newline only leaves any trailing carriage return, which the later trim
        // removes.
        String[] lines = strContent.split("\\n");
        for (String strLine : lines)
        {
            // Find a hash char and anything after that is treated as a comment, so remove it
            int iHash = strLine.indexOf('#');
            // A '#' anywhere truncates the line, so values cannot contain '#' (for example
            // "#FF0000" colors must use another form).
            if (iHash != -1) strLine = strLine.substring(0, iHash);
            
            // Split the line into name and value at the first equals sign
            int iEquals = strLine.indexOf('=');
            // A leading '=' (empty name) or no '=' at all skips the line.
            if (iEquals > 0)
            {
                // Names are lowercased so lookups are case-insensitive; getString lowercases the
                // query to match.
                String strName  = strLine.substring(0, iEquals).trim().toLowerCase();
                String strValue = strLine.substring(iEquals+1).trim();
                // The first occurrence of a name wins; later duplicates are ignored.
                if (!m_Properties.containsKey(strName)) m_Properties.put(strName, strValue);
            }
        }
        // Called while holding this object's lock, so ApplyConfig cannot overlap another
        // ReadConfig.
        ApplyConfig(); // apply the config
        
        if (m_bMonitor)
        {
            // Monitor the specified file and reread it when modified
            synchronized(m_bMonitorLock)
            {
                // Only one monitor thread ever runs, even when ReadConfig is called again by the
                // monitor itself.
                if (m_monitorThread == null) // not already running
                {
                    m_monitorThread = new Thread(new UpdateMonitor(), "ConfigFile monitor");
                    m_monitorThread.start();
                }
            }
        }

        return true; // parsing was successful
    }

    /** Stop the config file monitoring thread 
     *
     * Only signals the thread to stop; it does not wait for the thread to finish. */
    public void StopMonitor()
    {
        if (m_bMonitor)
        {
            synchronized(m_bMonitorLock)
            {
                if (m_monitorThread != null) // running
                {
                    // The flag is what ends the thread; interrupt only cuts the current one-second
                    // sleep short.
                    m_bStopMonitor = true;
                    m_monitorThread.interrupt();
                    m_monitorThread = null;
                }                
            }
        }                
    }

    /**
     * Polls the file's modification time once a second; lastModified returns 0 for a missing file,
     * so appearing and disappearing also trigger a reread.
     */
    private class UpdateMonitor implements Runnable
    {
        public void run()
        {
            while (true)
            {
                try { Thread.sleep(1000); } catch (InterruptedException ex) {}; // ignore interruption
                
                // Checked after every sleep, so stopping takes effect within about one second.
                if (m_bStopMonitor) return;
                
                // Did the file appear, disappear, or change its modification time?
                try
                {
                    File file = new File(m_strFilepath);
                    long lFileLastModified = file.lastModified();
                    if (lFileLastModified != m_lFileLastModified) ReadConfig(); // it changed, reread it
                }
                catch (Throwable e) /* intentionally broader than Exception*/
                {
                }                    
            }
        }
    }
    
    abstract protected void ApplyConfig(); // apply the config to local variables
    
    /** Get the current configuration as a string */
    abstract public String GetConfigAsString();
    
    /** Get a string for the specified property name */
    protected boolean getString(String strName, com.pelvaro.client.util.Ref<String> rstrValue)
    {
        // Output is null on every failure path.
        rstrValue.value = null;
        if (m_Properties != null)
        {
            String strKey = strName.toLowerCase();
            if (m_Properties.containsKey(strKey))
            {
                rstrValue.value = m_Properties.get(strKey);
                if (rstrValue.value != null) return true; // success
            }
        }
        return false; // failure
    }
        
    /** Get a long integer for the specified property name */
    protected boolean getLong(String strName, com.pelvaro.client.util.Ref<Long> rlValue)
    {
        // Output stays 0 when the name is absent or unparsable; for an unparsable value the method
        // returns false.
        rlValue.value = 0L;
        com.pelvaro.client.util.Ref<String> rstrValue = new com.pelvaro.client.util.Ref<String>();
        
        boolean bRet = getString(strName, rstrValue);
        if (bRet)
        {
            String strValue = rstrValue.value;
            strValue = strValue.toLowerCase();
            
            // Determine the required radix and a substring to parse, based on the string's value
            boolean bNegative = false;
            int iRadix = 10;                      // assume nothing (default)
            int iFirstDigit = 0;                  // assume nothing (default)
            // Example: "-0x1f" and "0x-1f" both give -31; "-12" gives -12.
            if ((strValue.startsWith("0x-")) ||
                (strValue.startsWith("-0x")))
            {
                bNegative = true;                 // contains a negative character
                iRadix = 16;                      // contains 0x
                iFirstDigit = 3;                  // contains three initial chars to skip
            }
            else if (strValue.startsWith("0x"))
            {
                bNegative = false;                // contains no negative character
                iRadix = 16;                      // contains 0x
                iFirstDigit = 2;                  // contains two initial chars to skip
            }
            else if (strValue.startsWith("-"))
            {
                bNegative = true;                 // contains a negative character
                iRadix = 10;                      // contains nothing
                iFirstDigit = 1;                  // contains one initial char to skip
            }
            
            String strDigits = strValue.substring(iFirstDigit);

            // Long.parseLong also accepts its own sign, so "--5" parses as 5 after the first '-'
            // is stripped and negated twice.
            try { rlValue.value = Long.parseLong(strDigits, iRadix); }
            catch (NumberFormatException nfe) { return false; }
            if (bNegative) rlValue.value *= -1;
        }
        
        return bRet;
    }
        
    /** Get a signed 32-bit integer for the specified property name */
    protected boolean getInt(String strName, com.pelvaro.client.util.Ref<Integer> riValue)
    {
        riValue.value = 0;
        com.pelvaro.client.util.Ref<Long> rl = new com.pelvaro.client.util.Ref<Long>();
        boolean bRet = getLong(strName, rl);
        if (!bRet) return false;
        // Values outside the int range fail rather than wrap, e.g. 0x80000000 (2147483648) returns
        // false.
        if ((rl.value > Integer.MAX_VALUE) || (rl.value < Integer.MIN_VALUE)) return false;
        riValue.value = (int)rl.value.longValue();
        return true;
    }
        
    /** Get a positive 64-bit integer for the specified property name */
    protected boolean getPositiveLong(String strName, com.pelvaro.client.util.Ref<Long> rlValue)
    {
        // On a negative value the output keeps that negative number even though false is returned.
        rlValue.value = 0L;
        boolean bRet = getLong(strName, rlValue);
        if (!bRet) return false;
        return (rlValue.value >= 0L);
    }
        
    /** Get a positive signed 32-bit integer for the specified property name */
    protected boolean getPositiveInt(String strName, com.pelvaro.client.util.Ref<Integer> riValue)
    {
        riValue.value = 0;
        boolean bRet = getInt(strName, riValue);
        if (!bRet) return false;
        return (riValue.value >= 0);
    }

    /** Get a boolean value for the specified property name */
    protected boolean getBoolean(String strName, com.pelvaro.client.util.Ref<Boolean> rbValue)
    {
        // Matching is case-insensitive; any value not in either list returns false with the output
        // false.
        boolean bValid = false;
        rbValue.value = false;
        com.pelvaro.client.util.Ref<String> rstrValue = new com.pelvaro.client.util.Ref<String>();
        boolean bRet = getString(strName, rstrValue);
        if (bRet)
        {
            String strValue = rstrValue.value;
            strValue = strValue.toLowerCase();
            
            if (strValue.equals("true"    )) { bValid = true; rbValue.value = true      ; }
            if (strValue.equals("on"      )) { bValid = true; rbValue.value = true      ; }
            if (strValue.equals("enabled" )) { bValid = true; rbValue.value = true      ; }
            if (strValue.equals("yes"     )) { bValid = true; rbValue.value = true      ; }
            if (strValue.equals("1"       )) { bValid = true; rbValue.value = true      ; }
                
            if (strValue.equals("false"   )) { bValid = true; rbValue.value = false     ; }
            if (strValue.equals("off"     )) { bValid = true; rbValue.value = false     ; }
            if (strValue.equals("disabled")) { bValid = true; rbValue.value = false     ; }
            if (strValue.equals("no"      )) { bValid = true; rbValue.value = false     ; }
            if (strValue.equals("0"       )) { bValid = true; rbValue.value = false     ; }
        }
        
        return bValid;
    }

    /** Get an array of bytes for the specified property name */
    protected boolean getBytes(String strName, com.pelvaro.client.util.Ref<byte[]> rbytesValue)
    {
        // Each pair of hex digits becomes one byte; values 0x80 to 0xff wrap to negative bytes,
        // e.g. "ff" gives -1.
        rbytesValue.value = null;
        com.pelvaro.client.util.Ref<short[]> rbytesAsShortsValue = new com.pelvaro.client.util.Ref<short[]>();
        boolean bRet = getBytesAsShorts(strName, rbytesAsShortsValue);
        if (!bRet) return false;
        
        rbytesValue.value = new byte[rbytesAsShortsValue.value.length];
        for (int i = 0; i < rbytesAsShortsValue.value.length; ++i)
        {
            rbytesValue.value[i] = (byte)rbytesAsShortsValue.value[i];
        }
        
        return true;
    }

    /** Get an array of bytes, each held in a short, for the specified property name */
    protected boolean getBytesAsShorts(String strName, com.pelvaro.client.util.Ref<short[]> rbytesValue)
    {
        rbytesValue.value = null;
        com.pelvaro.client.util.Ref<String> rstrValue = new com.pelvaro.client.util.Ref<String>();
        boolean bRet = getString(strName, rstrValue);
        if (bRet)
        {
            String strValue = rstrValue.value;
            strValue = strValue.toLowerCase();
            
            // An odd length is rejected before conversion, e.g. "abc" fails while "0abc" gives
            // {0x0a, 0xbc}.
            if ((strValue.length() % 2) == 1) return false; // it does not contain an even number of hex characters
            
            // Convert each two hex characters to one byte
            short[] bytesValue = new short[strValue.length() / 2];
            for (int i = 0; i < strValue.length(); i += 2)
            {
                // Short.parseShort accepts a sign, so a pair such as "-1" parses as -1 rather than
                // failing.
                try { bytesValue[i / 2] = Short.parseShort(strValue.substring(i, i + 2), 16); } 
                catch (NumberFormatException e) { return false; }
            }          
            rbytesValue.value = bytesValue;
        }
        
        return bRet;
    }

    /** Get a color for the specified property name */
    protected boolean getArgbColor(String strName, com.pelvaro.client.util.Ref<Integer> riColorArgbValue)
    {
        riColorArgbValue.value = 0;
        com.pelvaro.client.util.Ref<String> rstrColorValue = new com.pelvaro.client.util.Ref<String>();
        boolean bRet = getString(strName, rstrColorValue);
        if (!bRet) return false; // failure
        
        // We have a string and we know its length so we can trim the leading characters 
        // without risking an out-of-bounds, if we need to
        if ((rstrColorValue.value != null) && (rstrColorValue.value.length() >= 0))
        {
            // Accepted prefixes are "#", "0x", or "#0x"/"0x#"; e.g. "#0xFF00FF00" and "FF00FF00"
            // both give 0xFF00FF00.
            if ((rstrColorValue.value.length() >= 1) &&
                (rstrColorValue.value.charAt(0) == '#')) rstrColorValue.value = rstrColorValue.value.substring(1);
            if ((rstrColorValue.value.length() >= 2) &&
                 rstrColorValue.value.substring(0, 2).equalsIgnoreCase("0x")) rstrColorValue.value = rstrColorValue.value.substring(2);
            if ((rstrColorValue.value.length() >= 1) &&
                (rstrColorValue.value.charAt(0) == '#')) rstrColorValue.value = rstrColorValue.value.substring(1);
            
            long lColorArgb; // thrown away after assignment if the supplied input color value is invalid
            try   { lColorArgb = Long.parseLong(rstrColorValue.value, 16); }
            catch (Throwable e) /* intentionally broader than Exception*/
            { 
                return false; // invalid configuration value
            }
            // Only the low 32 bits are kept, so eight hex digits give an ARGB value and longer
            // input silently truncates.
            riColorArgbValue.value = (int)lColorArgb;
        }
        else
        {
            return false; // failure
        }
        
        return true; // success
    }
    
    // Private data
    private HashMap<String, String> m_Properties; // properties in the file
    private final String m_strFilepath;
    private boolean m_bMonitor; // true to monitor the file and update it when it is modified, false otherwise
    private Object m_bMonitorLock = new Object();
    private volatile boolean m_bStopMonitor;
    private Thread m_monitorThread = null;
    private volatile long m_lFileLastModified;
}
