/*
 * Holds the string key names, section and file names, enumerated string values, and numeric and
 * boolean defaults and bounds that other client code uses to read and write its ini-style
 * settings; the class has no behavior of its own. Every public member is static final and set from
 * a literal or from another constant in this class, so each is a compile-time constant that javac
 * copies into the classes that use it. A caller therefore only sees an edited value after the
 * caller is recompiled as well. Defaults and bounds are tied to their key names only by naming,
 * never by a reference in this class.
 */
package com.pelvaro.client;

/**
 * Final, with a private constructor, so it serves only as a namespace of constants. Names starting
 * DEF_, MIN_ and MAX_ hold defaults and bounds; most other String constants hold either a key name
 * or one of the allowed values for a key.
 */
public final class SectionStrings {
	/**
	 * The *_COMMAND_LINE, *_META_SECTION and *_SCOPE_FILE constants form five groups matched by
	 * prefix: SYSTEM, USER, CLIENT, GLOBAL and UI. For SYSTEM, USER and GLOBAL the command-line
	 * string is "ini" plus the file's base name, e.g. "ini" + "wfclient" for "wfclient.ini".
	 * CLIENT ("iniclient" with "wfcname.ini") and UI ("iniui" with "uistate.ini") do not follow
	 * that spelling, so pair these names by prefix rather than deriving one from another.
	 */
	public final static String SYSTEM_COMMAND_LINE = "iniwfclient"; //$NON-NLS-1$
	public final static String USER_COMMAND_LINE = "iniappsrv"; //$NON-NLS-1$
	public final static String CLIENT_COMMAND_LINE = "iniclient"; //$NON-NLS-1$
	public final static String APPLICATION_SERVER_SECTION = "ApplicationServers"; //$NON-NLS-1$
	/**
	 * Holds the same string as APPLICATION_SERVER_SECTION, so comparing a section name against
	 * either constant gives the same answer. The two are declared separately, so changing one
	 * leaves the other as it was.
	 */
	public final static String FORBIDDEN_SECTION = "ApplicationServers"; //$NON-NLS-1$
	public final static String GLOBAL_COMMAND_LINE = "inimodule"; //$NON-NLS-1$
	public final static String UI_COMMAND_LINE = "iniui"; //$NON-NLS-1$

	public final static String SYSTEM_META_SECTION = "system"; //$NON-NLS-1$
	public final static String USER_META_SECTION = "user"; //$NON-NLS-1$
	public final static String CLIENT_META_SECTION = "client"; //$NON-NLS-1$
	public final static String GLOBAL_META_SECTION = "global"; //$NON-NLS-1$
	public final static String UI_META_SECTION = "ui"; //$NON-NLS-1$
	public final static String SYSTEM_SCOPE_FILE = "wfclient.ini"; //$NON-NLS-1$
	public final static String USER_SCOPE_FILE = "appsrv.ini"; //$NON-NLS-1$
	public final static String CLIENT_SCOPE_FILE = "wfcname.ini"; //$NON-NLS-1$
	public final static String GLOBAL_SCOPE_FILE = "module.ini"; //$NON-NLS-1$
	public final static String UI_SCOPE_FILE = "uistate.ini"; //$NON-NLS-1$

	public final static String CLIENT = "WFClient"; //$NON-NLS-1$

	/**
	 * PRINTER_SECTION names a section and the following constants name keys within printer
	 * settings. The four PRINTER_UPD_DRIVER_* strings below are values, not key names; they are
	 * grouped with PRINTER_UPD_DRIVER by name only.
	 */
	public static final String PRINTER_SECTION = "LocalClientPrinters"; //$NON-NLS-1$
	public static final String PRINTER_DESCRIPTION = "Description"; //$NON-NLS-1$
	public static final String PRINTER_PORT = "Port"; //$NON-NLS-1$
	public static final String PRINTER_DRIVER = "Driver"; //$NON-NLS-1$
	public static final String PRINTER_COMMENT = "Comment"; //$NON-NLS-1$
	public static final String PRINTER_UPD_DRIVER = "UpdDriver"; //$NON-NLS-1$
	public static final String PRINTER_ENABLED = "Enabled"; //$NON-NLS-1$
	/**
	 * "None" is also the value of ENCNONE and STR_PROXY_TYPE_NONE, so the string alone does not
	 * show which setting it came from.
	 */
	public static final String PRINTER_UPD_DRIVER_NONE = "None"; //$NON-NLS-1$
	public static final String PRINTER_UPD_DRIVER_PS = "PS"; //$NON-NLS-1$
	public static final String PRINTER_UPD_DRIVER_PCL4 = "PCL4"; //$NON-NLS-1$
	public static final String PRINTER_UPD_DRIVER_PCL5C = "PCL5c"; //$NON-NLS-1$
	public static final String PRINTER_OPTIONS = "Options"; //$NON-NLS-1$
	public static final String PRINTER_FIELDS = "Fields"; //$NON-NLS-1$

	/**
	 * Parameter names vary in case, from "password" to "ICAFileDebug" and "Start". String.equals
	 * treats "Start" and "start" as different strings, so copy each literal exactly when adding a
	 * parameter.
	 */
	public static final String PARAM_PASSWORD = "password"; //$NON-NLS-1$
	public static final String PARAM_USERNAME = "username"; //$NON-NLS-1$
	public static final String PARAM_DOMAIN = "domain"; //$NON-NLS-1$
	public static final String PARAM_WIDTH = "width"; //$NON-NLS-1$
	public static final String PARAM_HEIGHT = "height"; //$NON-NLS-1$
	public static final String PARAM_START = "Start"; //$NON-NLS-1$
	public static final String PARAM_END = "End"; //$NON-NLS-1$
	public static final String PARAM_EXTENDED_PARAM = "param"; //$NON-NLS-1$
	public static final String PARAM_LAUNCHER = "launcher"; //$NON-NLS-1$
	public static final String PARAM_ICA_FILE_DEBUG = "ICAFileDebug"; //$NON-NLS-1$
	public static final String PARAM_EUKS_ENABLE = "EUKSEnabled"; //$NON-NLS-1$
	public static final String PARAM_CLEAR_PASSWORD = "ClearPassword"; //$NON-NLS-1$
	public static final String PARAM_PROXY_DEBUG = "ProxyDebug"; //$NON-NLS-1$
	public static final String PARAM_ICA_FILEBASE = "ICAFile"; //$NON-NLS-1$
	public static final String PARAM_WORKDIR = "workdirectory"; //$NON-NLS-1$

	public static final String PARAM_CDM_FTA_MOUNT_POINT = "CdmFtaMountPoint"; //$NON-NLS-1$

	public static final String PARAM_PROGNEIGHBORHOOD_NAME = "NeighborhoodName"; //$NON-NLS-1$

	public static final String PARAM_SPEEDSCREEN_BROWSER_ACCELERATION = "SpeedScreenBA"; //$NON-NLS-1$
	public static final String PARAM_GRIDPAINTER_TWO = "GridpainterTwo"; //$NON-NLS-1$
	public static final String PARAM_IS_FTA_APP_LAUNCH = "IsFtaAppLaunch"; //$NON-NLS-1$
	public static final String PARAM_LAUNCH_REFERENCE = "LaunchReference"; //$NON-NLS-1$
	public static final String PARAM_SESSION_SHARING_KEY = "SessionSharingKey"; //$NON-NLS-1$

	public static final String PARAM_ENABLE_SETTINGS_BUTTON = "ShowSettingsButton"; //$NON-NLS-1$
	public static final String PARAM_ENABLE_STATUSBAR = "ShowStatusBar"; //$NON-NLS-1$
	public static final String PARAM_NUMLOCKCORRECTION_ENABLE = "NumLockCorrection"; //$NON-NLS-1$
	public static final String PARAM_LONG_COMMAND_LINE = "LongCommandLine"; //$NON-NLS-1$
	/**
	 * The value "CREnabled" does not match this constant's name, so search for the literal when
	 * tracing where the setting is read; its default, DEF_PARAM_CAN_DO_SFTA, is false.
	 */
	public static final String PARAM_CAN_DO_SFTA = "CREnabled"; //$NON-NLS-1$

	public static final String PARAM_SHIFT_CANCELS_CAPS = "ShiftCancelsCaps"; //$NON-NLS-1$
	public static final String PARAM_IME_ENABLE = "LocalIMEEnabled"; //$NON-NLS-1$

	public static final String PARAM_KEYBOARD_DEBUG = "KeyboardDebug"; //$NON-NLS-1$ 
	public static final String PARAM_SUPPORT_TS_EQUIVALENCY_ON_WINXP = "SupportTSEquivalencyOnWinXP"; //$NON-NLS-1$

	/**
	 * These are the text spellings of true and false. The boolean DEF_* constants in this class
	 * are Java booleans, and nothing here converts between the two forms.
	 */
	public final static String INI_TRUE = "yes"; //$NON-NLS-1$
	public final static String INI_FALSE = "no"; //$NON-NLS-1$

	public static final String STR_ALL_SSL_CIPHERS = "All"; //$NON-NLS-1$
	public static final String STR_COM_SSL_CIPHERS = "Com"; //$NON-NLS-1$
	public static final String STR_GOV_SSL_CIPHERS = "Gov"; //$NON-NLS-1$

	public static final String STR_APPLICAITON_LAUNCH_URL = "appLaunchUrl"; //$NON-NLS-1$

	/**
	 * "On" and "Off" are capitalised, while STR_HDXOVERUDP_ON and STR_HDXOVERUDP_OFF below are
	 * "on" and "off"; a case-sensitive comparison tells them apart.
	 */
	public static final String ON_STRING = "On"; //$NON-NLS-1$
	public static final String OFF_STRING = "Off"; //$NON-NLS-1$
	public static final String NO_PRINTER_STRING = "(No Printers)"; //$NON-NLS-1$

	/* pd, vd, td, and wd strings */
	public static final String DEF_TD = "TCP/IP"; //$NON-NLS-1$
	public static final String TD_TCPIP = "TCP/IP"; //$NON-NLS-1$
	public static final String DEF_WD = "ICA 3.0"; //$NON-NLS-1$

	/**
	 * VIRTUALDRIVER_THINW30, further down, holds the same "Thinwire3.0" string as a separate
	 * constant.
	 */
	public static final String DEF_VD_THINWIRE = "Thinwire3.0"; //$NON-NLS-1$
	public static final String DEF_VD_TUI = "TUI"; //$NON-NLS-1$
	public static final String DEF_VD_SCARD = "SCard"; //$NON-NLS-1$

	public static final String DEF_VD_LICENSE = "License"; //$NON-NLS-1$
	public static final String DEF_VD_CTL = "CTL"; //$NON-NLS-1$
	public static final String DEF_VD_CLIPBOARD = "Clipboard"; //$NON-NLS-1$
	public static final String DEF_VD_CDM = "CDM"; //$NON-NLS-1$
	public static final String DEF_VD_PRINTER = "ClientPrinter"; //$NON-NLS-1$
	public static final String DEF_VD_MRVC = "MRVC"; //$NON-NLS-1$
	public static final String DEF_VD_MM = "Multimedia"; //$NON-NLS-1$
	public static final String DEF_VD_MTCH = "MTVC"; //$NON-NLS-1$
	public static final String DEF_VD_SENSVC = "SENSVC"; //$NON-NLS-1$
	public static final String DEF_VD_SPDBRWSE = "SpeedBrowse"; //$NON-NLS-1$
	public static final String DEF_VD_ZLFONT = "ZLFont"; //$NON-NLS-1$
	public static final String DEF_VD_COM = "COM"; //$NON-NLS-1$
	public static final String DEF_VD_AUDIO = "Audio"; //$NON-NLS-1$
	public static final String DEF_VD_ZLC = "ZLC"; //$NON-NLS-1$
	public static final String DEF_VD_TWI = "TWI"; //$NON-NLS-1$
	public static final String DEF_VD_IME = "IME"; //$NON-NLS-1$
	public static final String DEF_VD_SSPI = "SSPI"; //$NON-NLS-1$

	public static final String DEF_PD_ENCRYPT = "Encrypt"; //$NON-NLS-1$
	public static final String DEF_PD_FRAME = "RFrame"; //$NON-NLS-1$

	public static final String WINSTATIONDRIVER = "WinStationDriver"; //$NON-NLS-1$

	public static final String MAXREADAHEADK = "MaxReadAheadK"; //$NON-NLS-1$
	public static final String ENABLE_READAHEAD = "EnableReadAhead"; //$NON-NLS-1$
	public static final String ENABLE_ASYNCWRITES = "EnableAsyncWrites"; //$NON-NLS-1$
	public static final String ENABLE_DIRECTORYCACHING = "EnableDirectoryCaching"; //$NON-NLS-1$

	/**
	 * These reconnect keys are paired with DEF_TRANS_RECONNECT_ENABLED,
	 * DEF_TRANS_RECONNECT_RETRIES, DEF_TRANS_RECONNECT_DELAY and MIN_TRANS_RECONNECT_DELAY, and
	 * END_RECONNECT_DELAY with DEF_END_RECONNECT_DELAY and MIN_END_RECONNECT_DELAY, all declared
	 * further down.
	 */
	public static final String TRANS_RECONNECT_ENABLED = "TransportReconnectEnabled"; //$NON-NLS-1$
	public static final String TRANS_RECONNECT_RETRIES = "TransportReconnectRetries"; //$NON-NLS-1$
	public static final String TRANS_RECONNECT_DELAY = "TransportReconnectDelay"; //$NON-NLS-1$
	public static final String END_RECONNECT_DELAY = "ReconnectDelay"; //$NON-NLS-1$
	public static final String CDM_PROMPT_ALWAYS = "CDMPromptAlways"; //$NON-NLS-1$

	public static final String KEYBOARD_LAYOUT = "KeyboardLayout"; //$NON-NLS-1$
	public static final String KEYBOARD_TYPE = "KeyboardType"; //$NON-NLS-1$
	public static final String SMARTCARD_SUPPORT_DETECTED = "smartcardsupportdetected"; //$NON-NLS-1$
	public static final String PROFILE_USING_SMARTCARD_FOR_AUTH = "profileusingsmartcard"; //$NON-NLS-1$
	public static final String USER_KEYBOARD_LAYOUT = "(User Profile)"; //$NON-NLS-1$
	public static final String STR_DESIRED_COLOR = "DesiredColor"; //$NON-NLS-1$
	public static final String STR_DESIRED_HRES = "DesiredHRes"; //$NON-NLS-1$
	public static final String STR_DESIRED_VRES = "DesiredVRes"; //$NON-NLS-1$
	public static final String STR_DESIRED_WIN_TYPE = "DesiredWinType"; //$NON-NLS-1$
	public static final String STR_ADDVIRTUAL_DRIVER = "SDKVirtualDrivers"; //$NON-NLS-1$
	public static final String STR_EDTSTACKPARAMETERS = "EDTStackParameters"; //$NON-NLS-1$
	public static final String DEF_STR_EDTSTACKPARAMETERS = "off"; //$NON-NLS-1$
	private static final String STR_EDTSTACKPARAMETERS_OFF = "off"; //$NON-NLS-1$
	/**
	 * The three values go with the STR_UDP_MODE key "HDXoverUDP", declared further down.
	 */
	public static final String STR_HDXOVERUDP_OFF = "off"; //$NON-NLS-1$
	public static final String STR_HDXOVERUDP_ON = "on"; //$NON-NLS-1$
	public static final String STR_HDXOVERUDP_PREFERRED = "preferred"; //$NON-NLS-1$
	/**
	 * Written as the literal "off" rather than as STR_HDXOVERUDP_OFF. Editing that constant
	 * therefore leaves this default unchanged.
	 */
	public static final String DEF_STR_HDXOVERUDP = "off"; //$NON-NLS-1$
	public static final String DRIVE_PATH_PREFIX = "DrivePath"; //$NON-NLS-1$
	public static final String DRIVE_REMOVABLE_PREFIX = "DriveRemovable"; //$NON-NLS-1$
	public static final String DRIVE_READ_ACCESS_PREFIX = "DriveReadAccess"; //$NON-NLS-1$
	public static final String DRIVE_WRITE_ACCESS_PREFIX = "DriveWriteAccess"; //$NON-NLS-1$
	public static final String DRIVE_ENABLED_PREFIX = "DriveEnabled"; //$NON-NLS-1$
	public static final String STR_CDM_HOMEDRIVE = "DriveMappingHomeDrive"; //$NON-NLS-1$
	public static final String STR_CDM_AUTODETECT_HOME = "DriveMappingAutoDetectHome"; //$NON-NLS-1$
	public static final String STR_PROXY_HOST = "ProxyHost"; //$NON-NLS-1$
	public static final String STR_PROXY_USERNAME = "ProxyUsername"; //$NON-NLS-1$
	public static final String STR_PROXY_TYPE = "ProxyType"; //$NON-NLS-1$
	public static final String STR_PROXY_PASSWORD = "ProxyPassword"; //$NON-NLS-1$
	public static final String STR_PROXY_PORT = "ProxyPort"; //$NON-NLS-1$

	/**
	 * More proxy type values, "SocksV4", "SocksV5" and "Secure", are declared further down.
	 */
	public static final String STR_PROXY_TYPE_NONE = "None"; //$NON-NLS-1$
	public static final String STR_PROXY_TYPE_AUTO = "Auto"; //$NON-NLS-1$
	public static final String STR_PROXY_TYPE_SCRIPT = "Script"; //$NON-NLS-1$
	public static final String STR_PROXY_TYPE_SOCKS = "Socks"; //$NON-NLS-1$

	public static final String HTTP_COOKIE = "HttpCookie"; //$NON-NLS-1$

	public static final String STR_PROXY_USE_FQDN = "ProxyUseFQDN"; //$NON-NLS-1$
	public static final String STR_PROXY_AUTOCONFIG_URL = "ProxyAutoConfigURL"; //$NON-NLS-1$
	public static final String STR_PROXY_EXCLUDE_LIST = "ProxyExcludeList"; //$NON-NLS-1$
	public static final String STR_TCP_BROWSER_ADDRESS = "TcpBrowserAddress"; //$NON-NLS-1$
	public static final String STR_HTTP_BROWSER_ADDRESS = "HttpBrowserAddress"; //$NON-NLS-1$
	public static final String STR_BROWSER_PROTOCOL = "BrowserProtocol"; //$NON-NLS-1$
	public static final String STR_SOCKS_PROXY_HOST = "ICASOCKSProxyHost"; //$NON-NLS-1$
	public static final String STR_SOCKS_PROXY_PORT_NUMBER = "ICASOCKSProxyPortNumber"; //$NON-NLS-1$
	public static final String STR_SOCKS_PROTOCOL_VERSION = "ICASOCKSProtocolVersion"; //$NON-NLS-1$
	public static final String STR_SOCKS_RFC1929_USER_NAME = "ICASOCKSrfc1929UserName"; //$NON-NLS-1$
	public static final String STR_SOCKS_RFC1929_PASSWORD = "ICASOCKSrfc1929Password"; //$NON-NLS-1$
	public static final String STR_SSL_PROXY_HOST = "SSLProxyHost"; //$NON-NLS-1$
	public static final String STR_SSL_PROXY_PORT = "SSLProxyPortNumber"; //$NON-NLS-1$

	public static final String STR_SSL_CERT = "SSLCACert"; //$NON-NLS-1$
	public static final String STR_SSL_CERT_COUNT = "SSLNoCACerts"; //$NON-NLS-1$
	public static final String STR_SSL_CIPHERS = "SSLCiphers"; //$NON-NLS-1$
	public static final String STR_SSL_ENABLE = "SSLEnable"; //$NON-NLS-1$

	public static final String STR_SCREEN_PERCENT = "ScreenPercent"; //$NON-NLS-1$
	public static final String STR_TITLE = "Title"; //$NON-NLS-1$
	public static final String STR_MOUSE_TIMER = "MouseTimer"; //$NON-NLS-1$
	public static final String STR_INPUT_DRIVERS = "InputDriver"; //$NON-NLS-1$
	public static final String STR_VIRTUAL_DRIVER = "VirtualDriver"; //$NON-NLS-1$
	public static final String STR_TRANSPORT_DRIVER = "TransportDriver"; //$NON-NLS-1$
	public static final String STR_WINDOW_XPOS = "WindowXPos"; //$NON-NLS-1$
	public static final String STR_WINDOW_YPOS = "WindowYPos"; //$NON-NLS-1$
	public static final String STR_ENCRYPTION_LEVEL = "EncryptionLevel"; //$NON-NLS-1$
	public static final String STR_MAXIMUM_COMPRESSION = "MaximumCompression"; //$NON-NLS-1$
	public static final String STR_ENCRYPTION_LEVEL_SESSION = "EncryptionLevelSession"; //$NON-NLS-1$
	public static final String STR_COMPRESS = "Compress"; //$NON-NLS-1$
	public static final String STR_SSPI_REALM = "SSPIRealm"; //$NON-NLS-1$
	public static final String STR_SSPI_KEYDIST = "SSPIKeyDistributionCenter"; //$NON-NLS-1$
	public static final String STR_SSPI_ENABLED = "UseLocalUserAndPassword"; //$NON-NLS-1$
	/**
	 * The key this default pairs with, STR_SSPI_ENABLED, has the value "UseLocalUserAndPassword",
	 * which does not resemble its name.
	 */
	public static final boolean DEF_SSPI_ENABLED = false;
	public static final String STR_ICA_PORT = "ICAPortNumber"; //$NON-NLS-1$

	public static final String ZLC_MODE = "ZLKeyboardMode"; //$NON-NLS-1$


	/**
	 * The default is the literal 2, equal to AUDIO_BANDWIDTH_LIMIT_LOW but not defined from it, so
	 * changing LOW would leave the default at 2. The allowed codes are 1 for HIGH and 2 for LOW.
	 */
	public static final int DEF_AUDIO_BANDWIDTH_LIMIT = 2;
	public static final int AUDIO_BANDWIDTH_LIMIT_HIGH = 1;
	public static final int AUDIO_BANDWIDTH_LIMIT_LOW = 2;
	public static final String STR_AUDIO_BANDWIDTH_LIMIT = "AudioBandwidthLimit"; //$NON-NLS-1$

	/**
	 * Pairs with the CHANNEL_MONITOR_DELAY key declared just below it. The two port constants are
	 * ints, not key names.
	 */
	public static final int DEF_CHANNEL_MONITOR_DELAY = 20;
	public final static int DEFAULT_TUNNEL_PORT = 80;
	public final static int DEFAULT_SOCKS_PORT = 1080;
	public final static String CHANNEL_MONITOR_DELAY = "ChannelMonitorDelay"; //$NON-NLS-1$

	/**
	 * Mode codes shared by both default modes: DEF_ZLC_MODE is ZL_DISABLE (0), and
	 * DEF_ZLMOUSE_MODE further down is ZL_AUTO (2). Both defaults are references, so renumbering a
	 * ZL_ code moves the matching default with it.
	 */
	public static final int ZL_DISABLE = 0;
	public static final int ZL_ENABLE = 1;
	public static final int ZL_AUTO = 2;
	public static final int DEF_ZLC_MODE = ZL_DISABLE;

	public static final String ZL_HI_LIMIT = "ZLMouseHiLimit"; //$NON-NLS-1$

	public static final String ZL_LOW_LIMIT = "ZLMouseLowLimit"; //$NON-NLS-1$

	public static final String ZLMOUSE_MODE = "ZLMouseMode"; //$NON-NLS-1$

	public static final String CLIENT_NAME = "ClientName"; //$NON-NLS-1$
	public static final String DEF_CLIENT_NAME = ""; //$NON-NLS-1$

	public static final boolean DEF_MULTIMEDIA_ENABLED = false;
	public static final String STR_ENABLE_MULTIMEDIA = "EnableMMA"; //$NON-NLS-1$

	public static final String AUTOLOGONALLOWED = "AutoLogonAllowed"; //$NON-NLS-1$
	public static final boolean DEF_AUTOLOGONALLOWED = false;

	public static final String STR_GET_PROXY = "getPROXY"; //$NON-NLS-1$

	public static final String CRL_POLICY_CHECK = "SSLCertificateRevocationCheckPolicy"; //$NON-NLS-1$
	public static final String STR_SSL_PROTOCOL_VERSION = "SecureChannelProtocol"; //$NON-NLS-1$
	public static final String STR_SSL_PROTOCOL_VERSION_TLS = "tls"; //$NON-NLS-1$
	public static final String STR_SSL_PROTOCOL_VERSION_SSL = "ssl"; //$NON-NLS-1$
	public static final String STR_SSL_PROTOCOL_VERSION_DETECT = "detect"; //$NON-NLS-1$

	/**
	 * Defined from STR_SSL_PROTOCOL_VERSION_DETECT, so its value is "detect" and it follows that
	 * constant. It stays a compile-time constant because its initializer is a constant.
	 */
	public static final String DEF_SSL_PROTOCOL_VERSION = STR_SSL_PROTOCOL_VERSION_DETECT;

	/**
	 * "*" is also the value of STR_SPECIAL_CGPADDRESS. The two are separate constants with the
	 * same text.
	 */
	public static final String STR_DEFAULT_SSL_PROXY_HOST = "*"; //$NON-NLS-1$

	public final static String USE_HOSTNAME = "UseHostname"; //$NON-NLS-1$

	public static final String DIMCACHESIZE = "PersistentCacheSize"; //$NON-NLS-1$
	public static final String DIMMINBITMAP = "PersistentCacheMinBitmap"; //$NON-NLS-1$
	public static final String DIMCACHEPATH = "PersistentCachePath"; //$NON-NLS-1$
	/**
	 * The persistent-cache defaults sit within their minimums: the bitmap default of 8201 is above
	 * MIN_DIMMINBITMAP, 2057, while DEF_DIMCACHESIZE equals MIN_DIMCACHESIZE, so the default cache
	 * size is the lower bound itself. No maximum is given for either.
	 */
	public static final int DEF_DIMMINBITMAP = 8201;
	public static final int MIN_DIMMINBITMAP = 2057;
	public static final int DEF_DIMCACHESIZE = 1048576;
	public static final int MIN_DIMCACHESIZE = 1048576;

	/**
	 * Both defaults are the literal "Manual", the same text as SE_MANUAL but not a reference to
	 * it. SE_AUTO's "Auto" is also the value of STR_PROXY_TYPE_AUTO.
	 */
	public static final String DEF_END = "Manual"; //$NON-NLS-1$
	public static final String DEF_START = "Manual"; //$NON-NLS-1$

	public static final String SE_AUTO = "Auto"; //$NON-NLS-1$
	public static final String SE_MANUAL = "Manual"; //$NON-NLS-1$
	
	public static final String SE_TERMINATE = "Terminate"; //$NON-NLS-1$

	public static final boolean DEF_PROXY_DEBUG = false;
	public static final boolean DEF_ENABLE_NTLM_ON_WINDOWS98 = false;


	public static final boolean DEF_USE_HOSTNAME = true;

	public static final int DEF_DISK_CACHE_MB = 1;
	public static final int MIN_DISK_CACHE_MB = 1;
	public static final int MAX_DISK_CACHE_MB = 1;

	/**
	 * Same text as HK_NONE, "(none)", declared separately.
	 */
	public static final String DEF_HOTKEY_NONE = "(none)"; //$NON-NLS-1$

	public static final boolean DEF_CLIPBOARD_ACCESS = true;
	public static final String STR_ENABLE_CLIPBOARD_ACCESS = "ClipboardAccess"; //$NON-NLS-1$

	public static final boolean DEF_ENABLE_DIRECTORYCACHING = true;
	public static final boolean DEF_CC_AUTO_CLOSE = true;
	public static final String STR_CC_AUTO_CLOSE = "CCAutoClose"; //$NON-NLS-1$
	/**
	 * Each reconnect default is above its minimum: DEF_END_RECONNECT_DELAY is 5 against a minimum
	 * of 2, and DEF_TRANS_RECONNECT_DELAY is 30 against 5. The retry count default of 3 has no
	 * bound in this class.
	 */
	public static final boolean DEF_TRANS_RECONNECT_ENABLED = true;
	public static final int DEF_END_RECONNECT_DELAY = 5;
	public static final int MIN_END_RECONNECT_DELAY = 2;
	public static final int DEF_TRANS_RECONNECT_DELAY = 30;
	public static final int MIN_TRANS_RECONNECT_DELAY = 5;
	public static final int DEF_TRANS_RECONNECT_RETRIES = 3;
	/**
	 * The parentheses are part of these values, as they are in USER_KEYBOARD_LAYOUT, "(User
	 * Profile)". A comparison must include them.
	 */
	public static final String DEF_KEYBOARD_TYPE = "(Default)"; //$NON-NLS-1$
	public static final String DEF_KEYBOARD_LAYOUT = "(Server Default)"; //$NON-NLS-1$ 
	public static final boolean DEF_CDM_AUTODETECT_HOME = true;
	public static final String DEF_CDM_HOMEDRIVE = "H"; //$NON-NLS-1$

	public static final int DEF_ZLMOUSE_MODE = ZL_AUTO;

	/**
	 * STR_TWI_DRAGBOX_TYPE is the key, and the four STR_TWI_DRAGBOX_* strings after it are
	 * lower-case values. STR_TWI_DRAGBOX_NULL is "none", which differs in case from the "None"
	 * used for printers, proxies and encryption.
	 */
	public static final String STR_TWI_MODE = "TWIMode"; //$NON-NLS-1$
	public static final String STR_TWI_DISABLE_SHARING = "TWIDisableSessionSharing"; //$NON-NLS-1$
	public static final String STR_TWI_DANCING_BABY_TIMEOUT = "TWIWSRTimeout"; //$NON-NLS-1$
	public static final String STR_TWI_DRAGBOX_TYPE = "TWIDragBoxType"; //$NON-NLS-1$
	public static final String STR_TWI_DRAGBOX_NULL = "none"; //$NON-NLS-1$
	public static final String STR_TWI_DRAGBOX_OUTLINE = "outline"; //$NON-NLS-1$
	public static final String STR_TWI_DRAGBOX_SOLID = "solid"; //$NON-NLS-1$
	public static final String STR_TWI_DRAGBOX_EGGY = "eggy"; //$NON-NLS-1$

	public static final boolean DEF_TWI_MODE = false;
	public static final boolean DEF_TWI_DISABLE_SHARING = false;
	public static final int DEF_TWI_DANCING_BABY_TIMEOUT = 500; /* .5sec */


	/**
	 * Default values for the two atomic frame keys declared just below.
	 */
	public static final int DEF_ATOMIC_FRAME_REFRESH_FALLBACK = 10;
	public static final boolean DEF_ATOMIC_FRAME_DISPLAY = true;

	public static final String STR_ATOMIC_FRAME_DISPLAY = "AtomicFrameDisplay"; //$NON-NLS-1$
	public static final String STR_ATOMIC_FRAME_REFRESH_FALLBACK = "AtomicFrameRefreshRate"; //$NON-NLS-1$

	public static final String STR_AUTO_FRONT_DIALOGS = "AutoFrontDialogs"; //$NON-NLS-1$
	public static final boolean DEF_AUTO_FRONT_DIALOGS = false;

	/**
	 * The refresh-rate range is 5 to 10, and the default is 10, the upper bound. MIN_DYNAMICFPS is
	 * also 5 but is declared separately, so the two minimums can be changed independently.
	 */
	public final static int MIN_FPS = 5;
	public final static int MAX_FPS = 10;
	public final static int DEF_FPS = 10;

	public static final int MIN_DYNAMICFPS = 5; /* Dynamic FPS minimum rate */
	public static final String STR_FPS = "RefreshRate"; //$NON-NLS-1$
	/**
	 * Key names built as HOTKEY_BASE followed by a name and a suffix have this prefix, as the
	 * HOTKEY*_CHAR and HOTKEY*_SHIFT constants below show. The HK_* strings after it differ in
	 * case: "Alt", "Shift" and "Ctrl" are capitalised, while "esc", "tab", "star", "minus" and
	 * "plus" are lower case.
	 */
	public static final String HOTKEY_BASE = "Hotkey"; //$NON-NLS-1$
	public static final String HK_ALT = "Alt"; //$NON-NLS-1$
	public static final String HK_ESC = "esc"; //$NON-NLS-1$
	public static final String HK_TAB = "tab"; //$NON-NLS-1$
	public static final String HK_SHIFT = "Shift"; //$NON-NLS-1$
	public static final String HK_CTRL = "Ctrl"; //$NON-NLS-1$
	public static final String HK_F1 = "F1"; //$NON-NLS-1$
	public static final String HK_F2 = "F2"; //$NON-NLS-1$
	public static final String HK_F3 = "F3"; //$NON-NLS-1$
	public static final String HK_F4 = "F4"; //$NON-NLS-1$
	public static final String HK_F5 = "F5"; //$NON-NLS-1$
	public static final String HK_F6 = "F6"; //$NON-NLS-1$
	public static final String HK_F7 = "F7"; //$NON-NLS-1$
	public static final String HK_F8 = "F8"; //$NON-NLS-1$
	public static final String HK_F9 = "F9"; //$NON-NLS-1$
	public static final String HK_F10 = "F10"; //$NON-NLS-1$
	public static final String HK_F11 = "F11"; //$NON-NLS-1$
	public static final String HK_F12 = "F12"; //$NON-NLS-1$
	public static final String HK_STAR = "star"; //$NON-NLS-1$
	public static final String HK_MINUS = "minus"; //$NON-NLS-1$
	public static final String HK_PLUS = "plus"; //$NON-NLS-1$
	public static final String HK_NONE = "(none)"; //$NON-NLS-1$

	public static final String HTTP_BROWSING = "HTTPonTCP"; //$NON-NLS-1$
	public static final String HTTP_BROWSING_SKIP_BROWSE = "!"; //$NON-NLS-1$

	/**
	 * Encryption level values; the RC5 ones differ only in the trailing number, so compare whole
	 * strings rather than a prefix, because "EncRC5-0" and "EncRC5-128" share the same start.
	 */
	public static final String ENCRC5_0 = "EncRC5-0"; //$NON-NLS-1$
	public static final String ENCRC5_40 = "EncRC5-40"; //$NON-NLS-1$
	public static final String ENCRC5_56 = "EncRC5-56"; //$NON-NLS-1$
	public static final String ENCRC5_128 = "EncRC5-128"; //$NON-NLS-1$
	public static final String ENCBASIC = "Basic"; //$NON-NLS-1$
	public static final String ENCNONE = "None"; //$NON-NLS-1$
	/**
	 * The udt-prefixed key names here and further down share the "udt" prefix; UDPRCVBUF and
	 * UDPSNDBUF ("udtUDPRCVBUF", "udtUDPSNDBUF") are distinct from RCVBUF and SNDBUF.
	 */
	public static final String UDTMSS = "udtMSS"; //$NON-NLS-1$

	public static final String NSGHAFTIMEOUT = "udtNSGHAFTimeout"; //$NON-NLS-1$
	public static final String RCVBUF = "udtRCVBUF"; //$NON-NLS-1$
	public static final String SNDBUF = "udtSNDBUF"; //$NON-NLS-1$
	public static final String OUTBUF_LENGTH = "OutBufLength"; //$NON-NLS-1$
	public static final String VIRTUALDRIVER_THINW30 = "Thinwire3.0"; //$NON-NLS-1$
	public static final String STR_UDP_MODE = "HDXoverUDP"; //$NON-NLS-1$
	public static final String STR_STOPWATCH_HACK = "StopWatchHack"; //$NON-NLS-1$
	public static final String STR_INITIAL_PROGRAM = "InitialProgram"; //$NON-NLS-1$
	public static final String STR_PROTOCOL_SUPPORT = "ProtocolSupport"; //$NON-NLS-1$

	public static final String STR_ENABLE_NTLM_ON_WINDOWS98 = "EnableNTLMonWindows98"; //$NON-NLS-1$

	public static final String UDPRCVBUF = "udtUDPRCVBUF"; //$NON-NLS-1$
	public static final String UDPSNDBUF = "udtUDPSNDBUF"; //$NON-NLS-1$
	public static final String STR_SAFELOCK = "safeLock"; //$NON-NLS-1$
	public static final String STR_CGPALLOW = "PermitCGP"; //$NON-NLS-1$
	public static final String STR_CGPADDRESS = "CGPAddress"; //$NON-NLS-1$
	public static final String STR_CGPSECURITYTICKET = "CGPSecurityTicket"; //$NON-NLS-1$
	/**
	 * This is an int, unlike the String constants around it, so it must be compared as a number.
	 */
	public final static int STR_DEFAULT_CGPPORT = 2598;
	public static final String STR_DEFAULT_CGPADDRESS = ""; //$NON-NLS-1$

	public static final String STR_SPECIAL_CGPADDRESS = "*"; //$NON-NLS-1$

	/**
	 * Each hotkey pair is HOTKEY_BASE + a name + HOTKEY_CHAR_SUFFIX or HOTKEY_SHIFT_SUFFIX. For
	 * example, "Hotkey" + "Kanji" + "Char" gives "HotkeyKanjiChar", which equals HOTKEYKANJI_CHAR.
	 * A new pair should keep that shape so that names built from the parts match these literals.
	 */
	public static final String HOTKEYROMAJI_CHAR = "HotkeyRomajiChar"; //$NON-NLS-1$
	public static final String HOTKEYROMAJI_SHIFT = "HotkeyRomajiShift"; //$NON-NLS-1$
	public static final String HOTKEYHIRAGANA_CHAR = "HotkeyHiraganaChar"; //$NON-NLS-1$
	public static final String HOTKEYHIRAGANA_SHIFT = "HotkeyHiraganaShift"; //$NON-NLS-1$
	public static final String HOTKEYKATAKANA_CHAR = "HotkeyKatakanaChar"; //$NON-NLS-1$
	public static final String HOTKEYKATAKANA_SHIFT = "HotkeyKatakanaShift"; //$NON-NLS-1$
	public static final String HOTKEYEISU_CHAR = "HotkeyEisuChar"; //$NON-NLS-1$
	public static final String HOTKEYEISU_SHIFT = "HotkeyEisuShift"; //$NON-NLS-1$
	public static final String HOTKEYHANKAKU_CHAR = "HotkeyHankakuChar"; //$NON-NLS-1$
	public static final String HOTKEYHANKAKU_SHIFT = "HotkeyHankakuShift"; //$NON-NLS-1$
	public static final String HOTKEYKANJI_CHAR = "HotkeyKanjiChar"; //$NON-NLS-1$
	public static final String HOTKEYKANJI_SHIFT = "HotkeyKanjiShift"; //$NON-NLS-1$
	public static final String HOTKEYNEXTKOUHO_CHAR = "HotkeyNextKouhoChar"; //$NON-NLS-1$
	public static final String HOTKEYNEXTKOUHO_SHIFT = "HotkeyNextKouhoShift"; //$NON-NLS-1$
	public static final String HOTKEYPREVKOUHO_CHAR = "HotkeyPrevKouhoChar"; //$NON-NLS-1$
	public static final String HOTKEYPREVKOUHO_SHIFT = "HotkeyPrevKouhoShift"; //$NON-NLS-1$
	public static final String HOTKEYALLKOUHO_CHAR = "HotkeyAllKouhoChar"; //$NON-NLS-1$
	public static final String HOTKEYALLKOUHO_SHIFT = "HotkeyAllKouhoShift"; //$NON-NLS-1$
	public static final String HOTKEYKANJIBANGO_CHAR = "HotkeyKanjiBangoChar"; //$NON-NLS-1$
	public static final String HOTKEYKANJIBANGO_SHIFT = "HotkeyKanjiBangoShift"; //$NON-NLS-1$
	public static final String HOTKEYMUHENKAN_CHAR = "HotkeyMuHenkanChar"; //$NON-NLS-1$
	public static final String HOTKEYMUHENKAN_SHIFT = "HotkeyMuHenkanShift"; //$NON-NLS-1$
	/**
	 * HOTKEY_SHIFT_SUFFIX has the same text as HK_SHIFT, "Shift", though the two constants are
	 * separate.
	 */
	public static final String HOTKEY_CHAR_SUFFIX = "Char"; //$NON-NLS-1$
	public static final String HOTKEY_SHIFT_SUFFIX = "Shift"; //$NON-NLS-1$

	public static final String STR_THINIMAGE = "SpeedScreenIA"; //$NON-NLS-1$
	public static final boolean DEF_THINIMAGE = true;

	public static final int DEF_SESSIONRELIABILITY_TTL = 180;
	public static final String STR_SESSIONRELIABILITY_TTL = "SessionReliabilityTTL"; //$NON-NLS-1$

	/**
	 * Upper bounds only; this class gives no minimum for the DesiredHRes and DesiredVRes keys.
	 */
	public static final int MAX_DESIREDHRES = 2048;
	public static final int MAX_DESIREDVRES = 2048;

	public static final String STR_USE_ALTERNATE_ADDRESS = "UseAlternateAddress"; //$NON-NLS-1$
	public static final String STR_ADDRESS = "Address"; //$NON-NLS-1$

	public static final int DEF_DESIREDCOLOR = 2;

	public static final boolean DEF_ENABLE_READAHEAD = true;
	public static final boolean DEF_ENABLE_ASYNCWRITES = true;
	public static final boolean DEF_SAFELOCK = true;

	public static final String STR_V3PROTOCOL = "V3Protocol"; //$NON-NLS-1$

	public static final String STR_PERSISTENT_CACHE_ENABLED = "PersistentCacheEnabled"; //$NON-NLS-1$

	public static final boolean DEF_IME_ENABLED = false;
	public static final boolean DEF_STOPWATCH_HACK = true;

	public static final int DEF_ZL_HI_LIMIT = 250;

	public static final int DEF_ZL_LOW_LIMIT = 150;

	public static final boolean DEF_PROXY_USE_FQDN = false;

	public static final boolean DEF_PARAM_CAN_DO_SFTA = false;

	/**
	 * Zero means success here, so code that treats a nonzero result as true would read
	 * ICACC_SFTA_FAILURE (1) as true.
	 */
	public static final int ICACC_SFTA_SUCCESS = 0;
	public static final int ICACC_SFTA_FAILURE = 1;

	/**
	 * "Socks", declared earlier, is a prefix of both "SocksV4" and "SocksV5", so a startsWith test
	 * on "Socks" matches all three values; use equals to tell them apart. STR_PROXY_TYPE_TUNNEL's
	 * value is "Secure".
	 */
	public static final String STR_PROXY_TYPE_SOCKSV4 = "SocksV4"; //$NON-NLS-1$
	public static final String STR_PROXY_TYPE_SOCKSV5 = "SocksV5"; //$NON-NLS-1$
	public static final String STR_PROXY_TYPE_TUNNEL = "Secure"; //$NON-NLS-1$

	public static final String STR_USE_DEFAULT_ENCRYPTION = "UseDefaultEncryption"; //$NON-NLS-1$
	public static final String STR_CDM_ALLOWED = "CDMAllowed"; //$NON-NLS-1$
	public static final String STR_CLIPBOARD_ALLOWED = "ClipboardAllowed"; //$NON-NLS-1$
	public static final String STR_CLIENT_AUDIO = "ClientAudio"; //$NON-NLS-1$
	public static final String STR_CLIENT_PRINTER = "CPMAllowed"; //$NON-NLS-1$

	/**
	 * The default window size of 62500 is below MAX_MAX_WINDOW_SIZE2 (65535). The request size
	 * default has no maximum in this class.
	 */
	public static final int DEF_MAX_REQUEST_SIZE2 = 4116;
	public static final int DEF_MAX_WINDOW_SIZE2 = 62500;

	public static final int MAX_MAX_WINDOW_SIZE2 = 65535;

	public static final String STR_MAX_REQUEST_SIZE2 = "MaxRequestSize2"; //$NON-NLS-1$
	public static final String STR_MAX_WINDOW_SIZE2 = "MaxWindowSize2"; //$NON-NLS-1$

	/**
	 * Pairs with the MAXREADAHEADK key "MaxReadAheadK", declared near the read-ahead and caching
	 * switches.
	 */
	public static final int DEF_MAXREADAHEADK = 168;

	String PARAM_VIRTUAL_CHANNEL_SDK_SUPPORT = "PermitVirtualChannelSDK"; //$NON-NLS-1$

	/**
	 * Private, so no other class can create an instance; all members are reached through the class
	 * name.
	 */
	private SectionStrings() {
	}
}
