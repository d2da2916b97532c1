/*
 * Holds the launch settings of an ICA connection file read from text and turns them into
 * command-line style arguments. createFromString feeds each line to parseLine, which matches
 * "key=value" entries case-insensitively into fields and joins numbered LongCommandLine rows into
 * one string. Callers then adjust the parsed values: adjustSettingsBasedOnProfile merges profile
 * choices for drive, clipboard and audio with the limits the file sets, and modifyICAFile and the
 * setters patch credentials and launch data. getConnectionParameters reads the fields at that
 * moment, so it should come after those adjustments.
 */
package com.pelvaro.client.pnagent;

import android.content.Context;
import android.util.Log;

import com.pelvaro.client.profilemanager.profileproxy.ProfileProxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public class InMemoryICAFile implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Size of longCommandLineArray: slot 0 takes the unnumbered LongCommandLine entry and slots 1
	 * to 17 take numbered rows 0 to 16.
	 */
	private static final int ROWS_OF_LONGCOMMANDLINE = 18;

        /**
         * Compared case-insensitively against the server's CDMAllowed and ClipboardAllowed values,
         * and searched for in the lowercased ClientAudio value.
         */
        private static final String KEY_ON = "on";
        private static final String TAG = "InMemoryIcaFile";

        // CGP address
	private String m_cgpAddress;
	// CGP security ticket 
	private String m_cgpSecurityTicket;
	// CGP allow 
	private String m_cgpAllow;
	// Session reliability TTL 
	private String m_sessionReliabilityTtl;
        private String m_autoLogonAllowed;
        private String m_userName;	
	private String m_password;
	private String m_sessionSharingKey;
        private String m_sslProxyHost;
        private String m_secureChannelProtocol;
        private String m_address;
	private String m_acrTimeout;
	private String m_acrEnabled;		
	private String m_sslEnable; 
	private String m_sslCiphers;
	private String m_domain;
	private String m_launchUrl;
	private String m_launchReference;
	private String m_clientName;
	private String m_desiredColor;
	/**
	 * 0 means audio off, 2 audio with microphone and 1 playback only; parsing sets only 0 or 2,
	 * and adjustSettingsBasedOnProfile can lower it to 1.
	 */
	private int m_audioSetting;
	private String m_portNumber;
	private String m_initialProgram;
	// This is the server setting to allow CDM on the server, otherwise we
	// will disable CDM in the client.
	private String m_cdmAllowedOnServer = null;
        private String m_encryptionLevel;
        private String m_useDefaultEncryption;
        private String m_encryptionLevelSession;
	// The following boolean is true if the WFClient section is present. 
	private boolean m_bWfClientSectionSeen;
        /**
         * Profile drive access level as last applied: 0 disabled, 1 full, 2 read-only, and forced
         * to 0 when the server disallows CDM.
         */
        private int m_sdAccessLevel;
	private boolean m_bSdCardAccess;
	private boolean m_bSdCardWriteAccess;
	// Clipboard access current settings
	private boolean m_bClipboardAccessEnabled;
	// This is the server setting to allow clipboard on the server, otherwise we
	// will disable clipboard access if the server doesn't allow it.
	private String m_clipboardAllowedServer = null;
	private boolean m_bFullScreen;
	// long command line
	private String m_longCommandLine;
	/**
	 * Keeps every LongCommandLine row seen so far, so the joined command line can be rebuilt in
	 * index order whatever order the rows arrive in.
	 */
	private String[] longCommandLineArray;
	private String m_proxyType;
	private String m_bypassProxy;
        private String m_cmdFtaMountPoint;
	private boolean m_isFtaAppLaunch;
	private boolean m_bSCServiceDetected;
        private boolean m_bProfileUsingSmartCardForAuth;
	// This represents the number of retries for ACR
	private int m_acrNumberRetries;
	private int m_desiredHRes;
	/**
	 * Default desired horizontal resolution
	 */
	public final static int DEFAULT_H_RES = 1024;
    private static final int DEFAULT_ICA_PORT = 1494; // This is the default port number when "ICAPortNumber" is missing in the ICA file.


    private static final int INITIAL_CAPACITY_SIZE = 32; // Initial size of the ArrayList (argList) that is used to store the ICA file parameters
    private int m_desiredVRes;

	/** Default desired vertical resolution
	 */
	public final static int DEFAULT_V_RES = 768;
	/**
	 * All '1' in the low order 32 bits indicates full screen
	 */
	public final static long FULL_SCREEN_INDICATOR = -1&0xFFFFFFFFl;

	/**
	 * Splits on every '=', so a line whose value contains '=' yields more than two parts and
	 * parseLine ignores it as a key/value entry.
	 */
	private static final Pattern SplitterPattern = Pattern.compile("=");

	public String getPassword()
	{
		return m_password;
	}

	public void setUsername(String username)
	{
		m_userName = username;
	}

	public void setPassword(String password)
	{
		m_password = password;
	}

	public void setDomain(String domain)
	{
		m_domain = domain;
	}

	public String getDomain()
	{
		return m_domain;
	}

	public void setLaunchUrl(String launchUrl)
	{
		m_launchUrl = launchUrl;
	}

	public String getLaunchUrl()
	{
		return m_launchUrl;
	}

     public String getLaunchReference()
     {
       return m_launchReference;
     }

	/** Returns the desired resolution from the ICA file
	 */
	public int getDesiredHRes ()
	{
		return m_desiredHRes;
	}
	
	public int getDesiredVRes ()
	{
		return m_desiredVRes;
	}

	public void setDesiredHRes (int res)
	{
		m_desiredHRes = res;
	}
	
	public void setDesiredVRes (int res)
	{
		m_desiredVRes = res;
	}
	
	public void setUsingSmartCard (boolean bUsingSmaartCard)
	{
		m_bProfileUsingSmartCardForAuth = bUsingSmaartCard;
	}
	
       	public void setSmartCardServiceDetected(boolean bSmartcardServiceDetected)
	{
		m_bSCServiceDetected = bSmartcardServiceDetected;
	}

    /**
     * The only way to build an instance, because the constructor is private; defaults are set
     * first and each line then overwrites them. An IOException from readLine is passed on to the
     * caller.
     */
    public static InMemoryICAFile createFromString(String icaStr) throws IOException {
        InMemoryICAFile icaFile = new InMemoryICAFile();

        BufferedReader br = new BufferedReader(new StringReader(icaStr));

        String line;
        while ((line = br.readLine()) != null) {
            icaFile.parseLine(line);
        }

        return icaFile;
    }

    /**
     * Handles one line: known keys set fields, the exact "[WFClient]" header sets a flag, and
     * LongCommandLine rows update the joined command line. A key seen twice keeps its last value,
     * and unknown keys are dropped.
     */
    private void parseLine(String line) {
        String[] s = SplitterPattern.split(line);
        // Needs exactly one '=' and a non-empty value: String.split drops trailing empty strings,
        // so "domain=" gives one part and leaves the field unchanged.
        if (s.length == 2) {
            if ("Address".compareToIgnoreCase(s[0]) == 0) {
                m_address = s[1];
                Log.d(TAG, "Address = " + m_address);
            } else if ("InitialProgram".compareToIgnoreCase(s[0]) == 0) {
                m_initialProgram = s[1];
            } else if ("LaunchReference".compareToIgnoreCase(s[0]) == 0) {
                m_launchReference = s[1];
            } else if ("SessionSharingKey".compareToIgnoreCase(s[0]) == 0) {
                m_sessionSharingKey = s[1];
            } else if ("AutoLogonAllowed".compareToIgnoreCase(s[0]) == 0) {
                m_autoLogonAllowed = s[1];
            } else if ("domain".compareToIgnoreCase(s[0]) == 0) {
                m_domain = s[1];
            } else if ("username".compareToIgnoreCase(s[0]) == 0) {
                m_userName = s[1];
            } else if ("ClearPassword".compareToIgnoreCase(s[0]) == 0) {
                m_password = s[1];
            } else if ("SSLCiphers".compareToIgnoreCase(s[0]) == 0) {
                m_sslCiphers = s[1];
            } else if ("SSLEnable".compareToIgnoreCase(s[0]) == 0) {
                m_sslEnable = s[1];
            } else if ("SSLProxyHost".compareToIgnoreCase(s[0]) == 0) {
                m_sslProxyHost = s[1];
            } else if ("SecureChannelProtocol".compareToIgnoreCase(s[0]) == 0) {
                m_secureChannelProtocol = s[1];
            } else if ("EncryptionLevel".compareToIgnoreCase(s[0]) == 0) {
                m_encryptionLevel = s[1];
            } else if ("UseDefaultEncryption".compareToIgnoreCase(s[0]) == 0) {
                m_useDefaultEncryption = s[1];
            } else if ("EncryptionLevelSession".compareToIgnoreCase(s[0]) == 0) {
                m_encryptionLevelSession = s[1];
            } else if ("DesiredHRes".compareToIgnoreCase(s[0]) == 0) {
                try {
                    // Traced example: "DesiredHRes=4294967295" equals FULL_SCREEN_INDICATOR, so
                    // full screen is set and the width becomes -1; "DesiredHRes=0" or
                    // "DesiredHRes=abc" gives 1024.
                    long val = Long.parseLong(s[1]);

                    /**
                     * All '1' in the low order 32 bits (unsigned, so Java needs 64) means full screen and
                     * the value becomes -1.  Values above signed int's max value or not above 0 fall back
                     * to the default of 1024.
                     */
                    if (val == (long)FULL_SCREEN_INDICATOR) {
                        m_bFullScreen = true;
                        val = -1;
                    } else if (val > (long)Integer.MAX_VALUE || val <= 0) {
                        val = DEFAULT_H_RES; // Default
                    }

                    m_desiredHRes = (int) val;
                } catch (NumberFormatException ee) {
                    m_desiredHRes = DEFAULT_H_RES;
                }
            } else if ("DesiredVRes".compareToIgnoreCase(s[0]) == 0) {
                try {
                    long val = Long.parseLong(s[1]);

                    /**
                     * All '1' in the low order 32 bits (unsigned, so Java needs 64) means full screen and
                     * the value becomes -1.  Values above signed int's max value or not above 0 fall back
                     * to the default of 768.
                     */
                    if (val == (long)FULL_SCREEN_INDICATOR) {
                        m_bFullScreen = true;
                        val = -1;
                    } else if (val > (long)Integer.MAX_VALUE || val <= 0) {
                        val = DEFAULT_V_RES; // Default
                    }

                    m_desiredVRes = (int) val;
                } catch (NumberFormatException e) {
                    m_desiredVRes = DEFAULT_V_RES; // Default
                }
            } else if ("PermitCGP".compareToIgnoreCase(s[0]) == 0) {
                m_cgpAllow = s[1];
            } else if ("CGPAddress".compareToIgnoreCase(s[0]) == 0) {
                m_cgpAddress = s[1];
                Log.d(TAG, "CGPAddress = " + m_cgpAddress);
            } else if ("CGPSecurityTicket".compareToIgnoreCase(s[0]) == 0) {
                m_cgpSecurityTicket = s[1];
            } else if ("SessionReliabilityTTL".compareToIgnoreCase(s[0]) == 0) {
                m_sessionReliabilityTtl = s[1];
            } else if ("ClientAudio".compareToIgnoreCase(s[0]) == 0) {
                // Any value containing "on" after lowercasing, such as "On", gives audio with
                // microphone (2); every other value turns audio off (0).
                if ((s[1] != null) &&
                    (s[1].toLowerCase(Locale.getDefault()).contains(KEY_ON))) {
                    m_audioSetting = 2;
                } else {
                    m_audioSetting = 0;
                }
            } else if ("ICAPortNumber".compareToIgnoreCase(s[0]) == 0) {
                m_portNumber = s[1];
            } else if ("ClientName".compareToIgnoreCase(s[0]) == 0) {
                m_clientName = s[1];
            } else if ("DesiredColor".compareToIgnoreCase(s[0]) == 0) {
                m_desiredColor = s[1];
            } else if ("CDMAllowed".compareToIgnoreCase(s[0]) == 0) {
                m_cdmAllowedOnServer = s[1];
            } else if ("ClipboardAllowed".compareToIgnoreCase(s[0]) == 0) {
                m_clipboardAllowedServer = s[1];
            } else if ("TransportReconnectEnabled".compareToIgnoreCase(s[0]) == 0) {
                m_acrEnabled = s[1];
            } else if ("TransportReconnectDelay".compareToIgnoreCase(s[0]) == 0) {
                m_acrTimeout = s[1];
            } else if ("ProxyType".compareToIgnoreCase(s[0]) == 0) {
                m_proxyType = s[1];
            } else if ("ProxyExcludeList".compareToIgnoreCase(s[0]) == 0) {
                m_bypassProxy = s[1];
            } else if ("TransportReconnectRetries".compareToIgnoreCase(s[0]) == 0) {
                // Parsed without a catch, so a non-numeric value throws NumberFormatException out
                // of parseLine and createFromString.
                m_acrNumberRetries = Integer.parseInt(s[1]);
            }
        } else if ("[WFClient]".equalsIgnoreCase(line)) {
            m_bWfClientSectionSeen = true;
        }

        // Parse ICAFiles for a long command-line
        if (s[0].startsWith("LongCommandLine")) {
            if (s[0].compareToIgnoreCase("LongCommandLine") == 0) {
                // Takes the text after the first "LongCommandLine=" from the whole line, so '='
                // signs inside the value are kept.
                longCommandLineArray[0] = line.substring("LongCommandLine".length() + 1);
            } else {
                // Skips the one character that follows the prefix and then requires the rest to be
                // decimal digits; other suffixes are ignored.
                String strValPart = s[0].substring("LongCommandLine".length() + 1);
                if (strValPart.matches("[0-9]+")) {
                    int n = Integer.parseInt(strValPart);
                    if (n <= (ROWS_OF_LONGCOMMANDLINE - 2)) {
                        // Row n goes to slot n + 1, so rows 0 to 16 fill slots 1 to 17; higher row
                        // numbers are dropped.
                        longCommandLineArray[n + 1] = line.substring(s[0].length() + 1);
                    }
                }
            }

            // Rebuilt from scratch on each LongCommandLine line: every stored row loses one
            // leading and one trailing double quote and is appended in slot order, with empty
            // slots skipped.
            m_longCommandLine = "";
            for (int i = 0; i < longCommandLineArray.length; i++) {
                if (longCommandLineArray[i] != null) {
                    if (longCommandLineArray[i].startsWith("\""))
                        longCommandLineArray[i] = longCommandLineArray[i].substring(1);

                    if (longCommandLineArray[i].endsWith("\""))
                        longCommandLineArray[i] =
                                longCommandLineArray[i].substring(0,
                                        longCommandLineArray[i].length() - 1);

                    m_longCommandLine += longCommandLineArray[i];
                }
            }
        }
    }

	
	public int getNumberRetries ()
	{
		return m_acrNumberRetries;
	}
        public String getSecureChannelProtocol ()
        {
                return m_secureChannelProtocol;
        }

        public String getEncryptionLevel ()
        {
                return m_encryptionLevel;
        }

        public String getUseDefaultEncryption ()
        {
                return m_useDefaultEncryption;
        }

        public String getEncryptionLevelSession ()
        {
                return m_encryptionLevelSession;
        }

	
	public boolean bWfClientSectionSeen ()
	{
		return m_bWfClientSectionSeen;
	}
	
    /**
     * A null value adds nothing, so settings missing from the file do not appear in the argument
     * list.
     */
    private static void addParameterToArgList(ArrayList<String> argList, String parameterName,
            String parameterValue) {
        if (parameterValue != null) {
            argList.add("-" + parameterName + ":" + parameterValue);
        }
    }

    /**
     * Integer values are always added, so DesiredHRes, DesiredVRes and ClientAudio appear even
     * when the file did not set them.
     */
    private static void addParameterToArgList(ArrayList<String> argList, String parameterName,
            int parameterValue) {
        argList.add("-" + parameterName + ":" + parameterValue);
    }

    /**
     * Creates the array of connection parameters
     *
     * @return A String[] of "-name:value" parameters
     */
    public String[] getConnectionParameters() throws IllegalArgumentException {
        // Builds one "-name:value" string per setting in a fixed order; with default sizes the
        // list holds "-DesiredHRes:1024" and "-DesiredVRes:768".
        ArrayList<String> argList = new ArrayList<String>(INITIAL_CAPACITY_SIZE);

        addParameterToArgList(argList, "Address", m_address);
        addParameterToArgList(argList, "InitialProgram", m_initialProgram);
        addParameterToArgList(argList, "DesiredHRes", m_desiredHRes);
        addParameterToArgList(argList, "DesiredVRes", m_desiredVRes);
        addParameterToArgList(argList, "DesiredColor", m_desiredColor);
        addParameterToArgList(argList, "username", m_userName);
        addParameterToArgList(argList, "domain", m_domain);
        addParameterToArgList(argList, "password", m_password);
        addParameterToArgList(argList, "appLaunchUrl", m_launchUrl);
        addParameterToArgList(argList, "LaunchReference", m_launchReference);
        addParameterToArgList(argList, "SSLCiphers", m_sslCiphers);
	addParameterToArgList(argList, "SSLEnable", m_sslEnable);
	addParameterToArgList(argList, "SSLProxyHost", m_sslProxyHost);
        addParameterToArgList(argList, "SecureChannelProtocol", m_secureChannelProtocol);
        addParameterToArgList(argList, "EncryptionLevel", m_encryptionLevel);
        addParameterToArgList(argList, "UseDefaultEncryption", m_useDefaultEncryption);
        addParameterToArgList(argList, "EncryptionLevelSession", m_encryptionLevelSession);
        addParameterToArgList(argList, "SessionSharingKey", m_sessionSharingKey);
	addParameterToArgList(argList, "LongCommandLine", m_longCommandLine);
	// Boolean flags always appear, written as the strings "true" or "false".
	addParameterToArgList(argList, "IsFtaAppLaunch", m_isFtaAppLaunch ? "true" : "false");
        addParameterToArgList(argList, "CdmFtaMountPoint", m_cmdFtaMountPoint);
        addParameterToArgList(argList, "AutoLogonAllowed", m_autoLogonAllowed);

	addParameterToArgList(argList, "DriveEnabled", m_bSdCardAccess ? "true" : "false");
	addParameterToArgList(argList, "DriveWriteAccess", m_bSdCardWriteAccess ? "true" : "false");
	addParameterToArgList(argList, "ClientAudio", m_audioSetting);
	addParameterToArgList(argList, "ClipboardAccess", m_bClipboardAccessEnabled ? "true" : "false");
        addParameterToArgList(argList, "ICAPortNumber", m_portNumber);
        addParameterToArgList(argList, "ProxyType", m_proxyType);
        addParameterToArgList(argList, "ProxyExcludeList", m_bypassProxy);
        addParameterToArgList(argList, "CGPAddress", m_cgpAddress);
        addParameterToArgList(argList, "CGPSecurityTicket", m_cgpSecurityTicket);
        addParameterToArgList(argList, "SessionReliabilityTTL", m_sessionReliabilityTtl);
	addParameterToArgList(argList, "PermitCGP", m_cgpAllow);
	addParameterToArgList(argList, "ClientName", m_clientName);
	addParameterToArgList(argList, "profileusingsmartcard", (m_bProfileUsingSmartCardForAuth ? "true" : "false"));
	addParameterToArgList(argList, "smartcardsupportdetected", (m_bSCServiceDetected ? "true" : "false"));
        addParameterToArgList(argList, "TransportReconnectDelay", m_acrTimeout);
        addParameterToArgList(argList, "TransportReconnectEnabled", m_acrEnabled);

        // Convert the ArrayList into String[]
        String[] x = new String[argList.size()];
        argList.toArray(x);

        return x;
    }
	
    /**
     * The server setting comes first: when CDM is disallowed, drive access is off and the level is
     * 0 whatever the profile asks for.
     */
    private void setSdCardAccessParameters(int sdAccessLevel)
    {
        // We check here, and if it has been disabled in the ICA file,
        // we disable it.
        if (isCDMAllowedOnServer() == false)
        {
            Log.d(TAG, "CDM has been disallowed by the server - disabling");
            m_bSdCardAccess = false;
            m_sdAccessLevel = 0;
        }
        else
        {
            // Normal operation, based on the user profile settings.
            m_sdAccessLevel = sdAccessLevel;
            // A level other than 0, 1 or 2 is stored but leaves both drive flags as they were, and
            // level 0 leaves the write flag untouched.
            switch (sdAccessLevel)
            {
                case 0: // Disabled
                m_bSdCardAccess = false;
                break;

                case 1: // Full access
                m_bSdCardAccess = true;
                m_bSdCardWriteAccess = true;
                break;

                case 2: // Read-only access
                m_bSdCardAccess = true;
                m_bSdCardWriteAccess = false;
                break;
            }
        }
    }

    public boolean isCDMAllowedOnServer()
    {
	// A missing CDMAllowed entry counts as allowed; otherwise only "on", with surrounding spaces
	// trimmed and in any case, allows it.
	return m_cdmAllowedOnServer == null || m_cdmAllowedOnServer.trim().equalsIgnoreCase(KEY_ON);
    }

    public int getSdCardAccessLevel()
    {
	return m_sdAccessLevel;
    }

    public int getAudioSetting()
    {
	return m_audioSetting;
    }

    /**
     * Like the drive check: a missing ClipboardAllowed entry or "on" lets the profile decide, and
     * any other value forces clipboard access off.
     */
    private void setClipboardAccessParameters(boolean bClientEnable)
    {
	// We check here, and if it has been disabled in the ICA file,
	// we disable it.
	if ((m_clipboardAllowedServer == null) || (m_clipboardAllowedServer.trim().equalsIgnoreCase(KEY_ON)))
	{
	    // Normal operation, based on the user profile settings.
	    m_bClipboardAccessEnabled = bClientEnable;
	}
	else
	{
	    // Clipboard disabled by server.
	    Log.d(TAG, "Clipboard access has been disabled by the server - disabling");
	    m_bClipboardAccessEnabled = false;
	}
    }

    public boolean getClipboardAccess()
    {
	return m_bClipboardAccessEnabled;
    }

    public void forceFullScreen()
    {
	m_bFullScreen = true;
    }

    public boolean getFullScreen()
    {
	return m_bFullScreen;
    }

    /**
     * Call after parsing and before getConnectionParameters. The order of the audio steps matters:
     * with ClientAudio=on (2), profile audio 2 and no microphone, the result is 1; with
     * ClientAudio off it is 0 whatever the profile says.
     */
    public void adjustSettingsBasedOnProfile (Context context, ProfileProxy profileProxy)
    {
	setSdCardAccessParameters(profileProxy.getSDCardAccessLevel());
	setClipboardAccessParameters(profileProxy.getClipboardAccessSetting());
	int audioSetting = profileProxy.getAudioSetting();
	// Audio switched off in the ICA file overrides the profile
	if (m_audioSetting == 0)
	{
	    audioSetting = 0;
	}
	// Without a microphone, fall back from audio with mic to playback only
	if (audioSetting == 2 && !context.getPackageManager().hasSystemFeature("android.hardware.microphone"))
	{
	    audioSetting = 1;
	}
	// Overwrites the parsed ICA audio value, so a second call sees the merged value rather than
	// the file's.
	m_audioSetting = audioSetting;
    }

    /**
     * Shortcut for modifying username, password, domain and launch URL at the
     * last second.  Only use this when absolutely necessary.
     *
     * @param username
     * @param password
     * @param domain
     * @param launchUrl
     */
    public void modifyICAFile (String username, char[] password, String domain, String launchUrl)
    {
	// Only override password or domain if not specified in ICA file
	m_userName = username;
	m_launchUrl = launchUrl;
	// Password and domain from the file take precedence; when the file has no ClearPassword,
	// password must not be null or the String constructor throws.
	if(m_password == null)
	{
	    m_password = new String (password);
	}
	if(m_domain == null)
	{
	    m_domain = domain;
	}
    }

    /**
     * A null or empty command line keeps the one built from the LongCommandLine rows.
     */
    public void modifyICACommandline (String commandLine)
    {
    	if (commandLine != null && commandLine.length() > 0) {
            m_longCommandLine = commandLine;
        }
    }

    public void setIsFTALaunch (boolean bIsFtaAppLaunch)
    {
    	m_isFtaAppLaunch = bIsFtaAppLaunch;
    }
	
    // Sets the CDM FTA mount point
    public void setCdmFtaMountPoint (String mountPoint)
    {
    	m_cmdFtaMountPoint = mountPoint;		
    }

    /**
     * Defaults used when the file leaves a key out: 8-bit colour, audio off, 3 reconnect retries,
     * 1024x768 and port 1494.
     */
    private InMemoryICAFile() 
    {
	m_cdmAllowedOnServer = null;
	m_desiredColor = "8"; // Default to be 8-bit
	m_audioSetting = 0;
	m_clipboardAllowedServer = null;
	longCommandLineArray = new String[ROWS_OF_LONGCOMMANDLINE];
	m_acrNumberRetries = 3;
	m_desiredHRes = DEFAULT_H_RES;
	m_desiredVRes = DEFAULT_V_RES;
        m_portNumber = Integer.toString(DEFAULT_ICA_PORT);
    }
}
