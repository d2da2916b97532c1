/*
 * Turns the query part of a launch-app URI into typed session settings that callers read back
 * through getters. The base class constructor takes the URI string and supplies m_queryStringMap
 * and m_uriString. This constructor then sets defaults and calls parseQueryMap, which walks every
 * query entry once and overwrites the matching field. Malformed numbers for most keys raise
 * URISyntaxException, while out-of-range values for some keys are clamped or reset to a default
 * instead. Several options given explicitly are also recorded as bits in m_optionMask, and the
 * keyboard option bits are translated into a wider client bitmask before being stored.
 */
package com.pelvaro.client.UriParsers;

import android.util.Log;

import java.net.URISyntaxException;
import java.util.Map;

/**
 * Fields are filled by the constructor, and the class itself offers only getters to read them.
 */
public class LaunchAppUriParser extends CtxsUriParser 
{
	private String m_launchUrl;
	private String m_appFName;
	private String m_appInName;
	private String m_dsResourceId;
	private String m_address;
	private String m_domain;
	private String m_password;
	private String m_userName;
	private String m_pName;
	/**
	 * Stays -1 unless a pid value arrives; the constructor sets -1 before parsing so the parsed
	 * value can replace it.
	 */
	private int m_profileDbRowId;
	private int m_shortcutCookie;
	private boolean m_bUseGateway;
	private boolean m_bUseRSASoftToken;
	private boolean m_bAskBeforeExit;
	private boolean m_bClipboardAccess;
	private boolean m_bKeepScreenOn;
	private boolean m_bScrollingMode;
	private int m_gatewayType;
	private int m_gatewayAuth;
	private int m_sessionResolution;
	private int m_sdCardAccessLevel;
	private int m_screenOrientation;
	private int m_audioSetting;
	private boolean m_bUnikey;
	private boolean m_bMobileFriendly;
	/**
	 * Holds one *_SPECIFIED flag for each option that appeared in the query with an accepted
	 * value. It starts at 0, so callers can tell an explicit setting from a default.
	 */
	private int m_optionMask;
	/**
	 * Holds the translated client bitmask, not the raw ko number; both the default and any ko
	 * value pass through mapUriKeyboardMapToAndroidKeyboardMap.
	 */
	private long m_keyboardMap;
	private boolean m_bShowExtKbd;
	private boolean m_bUsingDs;
	/**
	 * -1 until an approwid value is parsed.
	 */
	private int m_appDbRowId;
	private String m_defaultGateway;
	private String m_gatewayName;
	private int m_rewriteMode;
	private String m_longCmdLine; 
	private boolean m_bUsingSmartCardAuth; 
	/**
	 * Both stay 0 unless their key is given; parsed values above 1 are capped at 1.
	 */
	private int m_enablePredictive;
	private int m_enableIme;
	
	/**
	 * These long masks reuse the low bits 0x1 to 0x20 that the int keymap constants below also
	 * use, so during translation a single input bit can be tested by two constants.
	 */
	private static final long KEY_IMEMODE = 0x00000002;
	private static final long KEY_IMELANGUAGE = 0x00000001;
	private static final long KEY_DOWN = 0x00000008;
	private static final long KEY_UP = 0x00000004;
	private static final long KEY_RIGHT = 0x00000020;
	private static final long KEY_LEFT = 0x00000010;

	// Keymap mask values
	private static final int KEY_ALT = 0x00000001; 
	private static final int KEY_ALT_TAB = 0x00000002;
	private static final int KEY_COPY = 0x00000004;
	private static final int KEY_CTRL_ALT_DEL = 0x00000008;
	private static final int KEY_CTRL_ESC = 0x00000010;
	private static final int KEY_ALT_F4 = 0x00000020;
	private static final int KEY_CUT = 0x00000040;
	private static final int KEY_DEL = 0x00000080;
	private static final int KEY_END = 0x00000100;
	private static final int KEY_ESC = 0x00000200;
	private static final int KEY_F1 = 0x00000400;
	private static final int KEY_F2 = 0x00000800;
	private static final int KEY_F3 = 0x00001000;
	private static final int KEY_F4 = 0x00002000;
	private static final int KEY_F5 = 0x00004000;
	private static final int KEY_F6 = 0x00008000;
	private static final int KEY_F7 = 0x00010000;
	private static final int KEY_F8 = 0x00020000;
	private static final int KEY_F9 = 0x00040000;
	private static final int KEY_F10 = 0x00080000;
	private static final int KEY_F11 = 0x00100000;
	private static final int KEY_F12 = 0x00200000;
	private static final int KEY_HOME = 0x00400000;
	private static final int KEY_IME = 0x00800000;
	private static final int KEY_PGDN = 0x01000000;
	private static final int KEY_PGUP = 0x02000000;
	private static final int KEY_PASTE = 0x04000000;
	private static final int KEY_REFRESH = 0x08000000;
	private static final int KEY_SAVE = 0x10000000;
	private static final int KEY_SLIDE_SHOW = 0x20000000;
	private static final int KEY_TAB = 0x40000000;
	private static final int KEY_UNDO = 0x80000000;

	/**
	 * Keymap in the URI bit layout, used when no ko parameter appears; it goes through the same
	 * translation as a ko value.
	 */
	private static final long DEFAULT_KEYBOARD_MAP = 0x640000EE; 

	/**
	 * Flags OR-ed into m_optionMask by parseQueryMap when the matching option is given.
	 * Declaration order does not follow bit order: ENABLEIME_SPECIFIED is bit 11 and
	 * PREDICTTEXT_SPECIFIED is bit 12.
	 */
	public static final int SESRES_SPECIFIED = (1 << 2);
	public static final int ASK_EXIT_SPECIFIED = (1<<1);
	public static final int KEYMAP_SPECIFIED = (1<<4);
	public static final int AWAKE_SPECIFIED = (1<<5);
	public static final int SDCARD_SPECIFIED = (1<<6);
	public static final int AUDIO_SPECIFIED = (1<<7);
	public static final int ORIENTATION_SPECIFIED = (1<<8);
	public static final int CLIPBOARD_SPECIFIED = (1<<9);
	public static final int SHOWEXTKBD_SPECIFIED = (1<<10);
	public static final int PREDICTTEXT_SPECIFIED = (1<<12);
	public static final int ENABLEIME_SPECIFIED = (1<<11);
	
	/**
	 * This constructor parses the given string if it is a valid launchApp Url
	 * Example : 
	 *  ctxs://ws/account/launchapp?s=server&inname=notepad&sesres=5
	 * @throws URISyntaxException 
	 */
	public LaunchAppUriParser(String uriString) throws URISyntaxException 
	{
		// parseQueryMap reads the inherited m_queryStringMap and m_uriString, so parsing can only
		// start after this call.
		super(uriString);
		// Defaults are assigned before parseQueryMap so that parsed values overwrite them; putting
		// parseQueryMap first would let these lines discard the query values.
		m_bUseGateway = false;
		m_bUseRSASoftToken = false;
		m_gatewayType = 0;
		m_gatewayAuth = 1;
		m_sessionResolution = 0;
		m_bAskBeforeExit = true;
		m_bClipboardAccess = false;
		m_profileDbRowId = -1;
		m_shortcutCookie = -1;
		m_sdCardAccessLevel = 0;
		m_screenOrientation = 0;
		m_audioSetting = 1;
		m_optionMask = 0;
		m_bUnikey = false;
		m_bUsingDs = false;
		m_appDbRowId = -1;
		// The default keymap is translated just like a ko value, so getKeyboardMap returns the
		// same bit layout whether or not ko was given.
		m_keyboardMap = mapUriKeyboardMapToAndroidKeyboardMap(DEFAULT_KEYBOARD_MAP);
		parseQueryMap();
	} 
	
	/**
	 * Dispatches each entry on its key through an if chain, and keys that match no branch are
	 * ignored. Every value goes through getUTF8EncodedValue first. Numeric keys parse with
	 * Integer.parseInt, or Long.parseLong for ko, and most of them turn a NumberFormatException
	 * into a URISyntaxException naming the key and the full URI.
	 */
	protected void parseQueryMap() throws URISyntaxException 
	{
		String key;

		// Each branch simply overwrites its field, so when two entries feed the same field, such
		// as inname and appname, the one the map yields later wins.
		for (Map.Entry<String, String> entry : m_queryStringMap.entrySet()) 
		{
			key = entry.getKey();
			if ("inname".equals(key) || "appname".equals(key)) 
			{
				m_appInName = getUTF8EncodedValue(entry);
			}
			else if ("fname".equals(key)) 
			{
				m_appFName = getUTF8EncodedValue(entry);
			}
			else if ("p".equals(key)) 
			{
				m_password = getUTF8EncodedValue(entry);
			}
			else  if ("shortcutCookie".equals(key)) 
			{
				try 
				{
					// Any int is accepted, including negatives, so shortcutCookie=-1 reads the
					// same as an absent key.
					m_shortcutCookie = Integer.parseInt(getUTF8EncodedValue(entry));
				} 
				catch (NumberFormatException e) 
				{
					throw new URISyntaxException("invalid shortcutcookie value", "uriString = " + m_uriString);
				}
			}
			else if ("pid".equals(key)) 
			{
				try {
					m_profileDbRowId = Integer.parseInt(getUTF8EncodedValue(entry));
				} catch (NumberFormatException e) 
				{
					throw new URISyntaxException("invalid pid value", "uriString = " + m_uriString);
				}
			}
			else if("pname".equals(key))
			{
				m_pName = getUTF8EncodedValue(entry); 
			}
			else if ("s".equals(key)) 
			{
				m_address = getUTF8EncodedValue(entry);
			}
			else if ("u".equals(key)) 
			{
				m_userName = getUTF8EncodedValue(entry);
			}
			else if ("d".equals(key)) 
			{
				m_domain = getUTF8EncodedValue(entry);
			}
			else if ("gw".equals(key)) 
			{
				try {
					// Boolean options arrive as integers: 0 gives false, and any other number,
					// e.g. 2 or -1, gives true. A non-number such as "true" throws.
					m_bUseGateway = (Integer.parseInt(getUTF8EncodedValue(entry)) != 0);
				} catch (NumberFormatException e) 
				{
					throw new URISyntaxException("invalid gw value", "uriString = " + m_uriString);
				}
			}
			else if ("rsasofttoken".equals(key)) 
			{
				try {
					m_bUseRSASoftToken = (Integer.parseInt(getUTF8EncodedValue(entry)) != 0);
				} catch (NumberFormatException e) 
				{
					throw new URISyntaxException("invalid rsasofttoken value", "uriString = " + m_uriString);
				}
			}
			else if ("gwt".equals(key)) 
			{
				try 
				{
					// The value is stored before it is checked, but an invalid one never leaves
					// the constructor. The URISyntaxException thrown below is checked, so neither
					// catch clause here intercepts it, and it propagates out.
					m_gatewayType = Integer.parseInt(getUTF8EncodedValue(entry));
					if (! isValidGatewayType(m_gatewayType))
					{
						throw new URISyntaxException("invalid gwt value", "uriString = " + m_uriString);
					}
				} 
				catch (NumberFormatException e) 
				{
					throw new URISyntaxException("invalid gwt value", "uriString = " + m_uriString);
				} 
				catch (java.lang.IllegalArgumentException e) 
				{
					throw new URISyntaxException("invalid gwt value", "uriString = " + m_uriString);
				}
			}
			else if ("gwa".equals(key)) 
			{
				try 
				{
					// Only 1, 2 or 3 pass here, so gwa=0 throws even though gwt accepts 0.
					m_gatewayAuth = Integer.parseInt(getUTF8EncodedValue(entry));
					if (! isValidGatewayAuth(m_gatewayAuth))
					{
						throw new URISyntaxException("invalid gwa value", "uriString = " + m_uriString);
					}
				} 
				catch (NumberFormatException e) 
				{
					throw new URISyntaxException("invalid gwa value", "uriString = " + m_uriString);
				}
				catch (java.lang.IllegalArgumentException e) 
				{
					throw new URISyntaxException("invalid gwa value", "uriString = " + m_uriString);
				}
			}
			else if ("sesres".equals(key)) 
			{
				try {
					// Unlike gwt and gwa, an unknown but numeric resolution is not an error:
					// sesres=7 logs and becomes 1, while sesres=abc still throws.
					m_sessionResolution = Integer.parseInt(getUTF8EncodedValue(entry));
					if (!isValidResolution(m_sessionResolution)) 
					{
						Log.v("undefined sesres detected", "provided was + " + m_sessionResolution +" defaulting to RESOLUTION_SCREEN");
						m_sessionResolution = 1;
					}
				} catch (NumberFormatException e) {
					throw new URISyntaxException("invalid sesres value","uriString = " + m_uriString);
				}
			}
			else if("askexit".equals(key)) 
			{
				try {
					// The flag is set even for askexit=0, which lets callers tell an explicit 0
					// from an absent key, where the field keeps its default of true.
					m_bAskBeforeExit = Integer.parseInt(getUTF8EncodedValue(entry)) != 0;
					m_optionMask|=ASK_EXIT_SPECIFIED;
				} catch (NumberFormatException e) 
				{
					throw new URISyntaxException("invalid askexit value", "uriString = " + m_uriString);
				}
			}
			else if("clipboardaccess".equals(key)) 
			{
				try {
					m_bClipboardAccess = Integer.parseInt(getUTF8EncodedValue(entry)) != 0;
					m_optionMask|=CLIPBOARD_SPECIFIED;
				} catch (NumberFormatException e) 
				{
					throw new URISyntaxException("invalid clipboardaccess value", "uriString = " + m_uriString);
				}
			}
			else if("awake".equals(key)) 
			{
				try {
					m_bKeepScreenOn = Integer.parseInt(getUTF8EncodedValue(entry)) != 0;
					m_optionMask|=AWAKE_SPECIFIED;
				} catch (NumberFormatException e) 
				{
					throw new URISyntaxException("invalid awake value", "uriString = " + m_uriString);
				}
			}
			else if("ko".equals(key)) 
			{
				try {
					// Parsed as a long, then translated; e.g. ko=1 matches both KEY_ALT and
					// KEY_IMELANGUAGE and stores 0x1000000001.
					m_keyboardMap = mapUriKeyboardMapToAndroidKeyboardMap(Long.parseLong(getUTF8EncodedValue(entry)));
					m_optionMask|=KEYMAP_SPECIFIED;
				} catch (NumberFormatException e) 
				{
					throw new URISyntaxException("invalid ko value", "uriString = " + m_uriString);
				}			
			}
			else if("extkbd".equals(key))
			{
				try
				{
					m_bShowExtKbd = Integer.parseInt(getUTF8EncodedValue(entry)) != 0;
					m_optionMask|=SHOWEXTKBD_SPECIFIED;
				}
				catch(NumberFormatException e)
				{
					throw new URISyntaxException("invalid extkbd value", "uriString = " + m_uriString);			
				}
			}
			else if("sdcard".equals(key))
			{
				try
				{
					// An out-of-range level such as sdcard=5 is reset to 0 and SDCARD_SPECIFIED
					// stays clear, so it reads as if the key were absent.
					m_sdCardAccessLevel = Integer.parseInt(getUTF8EncodedValue(entry));
					if (! isValidSdCardLevel(m_sdCardAccessLevel))
						m_sdCardAccessLevel = 0;
					else
						m_optionMask|=SDCARD_SPECIFIED;
				}
				catch(NumberFormatException e)
				{
					throw new URISyntaxException("invalid sdcard value", "uriString = " + m_uriString);			
				}
			}
			else if("orientation".equals(key))
			{
				try
				{
					// Same rule as sdcard: orientation=7 becomes 0 without setting
					// ORIENTATION_SPECIFIED.
					m_screenOrientation = Integer.parseInt(getUTF8EncodedValue(entry));
					if (!isValidOrientation(m_screenOrientation))
						m_screenOrientation = 0;
					else
						m_optionMask|=ORIENTATION_SPECIFIED;
				}
				catch(NumberFormatException e)
				{
					throw new URISyntaxException("invalid orientation value", "uriString = " + m_uriString);			
				}
			}
			else if("audio".equals(key))
			{
				try
				{
					// Values above 2 are capped, so audio=9 stores 2, and AUDIO_SPECIFIED is set
					// either way.
					m_audioSetting = Integer.parseInt(getUTF8EncodedValue(entry)); 
					if( m_audioSetting > 2 )
						m_audioSetting = 2;
					m_optionMask|=AUDIO_SPECIFIED;
				}
				catch(NumberFormatException e)
				{
					throw new URISyntaxException("invalid audio value", "uriString = " + m_uriString);
				}
			}
			else if (("mobile").equals(key))
			{
				try
				{
					int mobileInt = Integer.parseInt(getUTF8EncodedValue(entry));
					m_bMobileFriendly = (mobileInt != 0);
				}
				catch (NumberFormatException e)
				{
					throw new URISyntaxException("invalid mobile value", "uriString = " + m_uriString);
				}
			}
			else if (("interactionmode").equals(key))
			{
				try {
					// Only the value 1 switches scrolling mode on. Any other number leaves the
					// field at its false default, and a later entry cannot switch it back off.
					int scrollingMode = Integer.parseInt(getUTF8EncodedValue(entry));
					if (1 == scrollingMode)
					{
						m_bScrollingMode = true;
					}
				} catch (NumberFormatException e) {
					throw new URISyntaxException("invalid interactionMode value", "uriString = " + m_uriString);
				}
			}
            else if("predictivetext".equals(key)) 
            {
                try {
                    // Capped at 1, e.g. predictivetext=4 stores 1, and the flag bit marks the
                    // option as given.
                    m_enablePredictive = Integer.parseInt(getUTF8EncodedValue(entry));
                    if( m_enablePredictive> 1 )
                    	m_enablePredictive = 1;
                    m_optionMask |= PREDICTTEXT_SPECIFIED;
                } catch (NumberFormatException e) 
                {
                    throw new URISyntaxException("invalid predictivetext value", "uriString = " + m_uriString);
                }
            }
            else if("enableime".equals(key))
            {
                try {
                	// Same capping rule as predictivetext, and it sets ENABLEIME_SPECIFIED.
                	m_enableIme=Integer.parseInt(getUTF8EncodedValue(entry));
                	if(m_enableIme>1)
                		m_enableIme=1;
                	m_optionMask |=ENABLEIME_SPECIFIED;
                } catch (NumberFormatException e) 
                {
                	throw new URISyntaxException("invalid interactionMode value", "uriString = " + m_uriString);
                }
            }
			else if (("useds").equals(key))
			{
				try {
					// Same zero/non-zero rule as gw.
					int useDs = Integer.parseInt(getUTF8EncodedValue(entry));
					m_bUsingDs = (useDs != 0);
				} catch (NumberFormatException e) {
					throw new URISyntaxException("invalid useds value", "uriString = " + m_uriString);
				}
			}
			else if (("approwid").equals(key))
			{
				try 
				{
					m_appDbRowId = Integer.parseInt(getUTF8EncodedValue(entry)); 
				} 
				catch (NumberFormatException e) 
				{
					throw new URISyntaxException("invalid approwid value", "uriString = " + m_uriString);
				}
			}
			else if (("dsresourceid").equals(key))
			{
				m_dsResourceId = getUTF8EncodedValue(entry); 
			}
			else if (("unikey").equals(key))
			{
				try
				{
					int unikey = Integer.parseInt(getUTF8EncodedValue(entry));
					m_bUnikey = (unikey != 0);
				} 
				catch (NumberFormatException e)
				{
					throw new URISyntaxException("invalid unikey value", "uriString = " + m_uriString);
				}
			} 
			else if (("defaultGateway").equals(key))
			{	
				m_defaultGateway = getUTF8EncodedValue(entry); 
			}
			else if (("gatewayName").equals(key))
			{	
				m_gatewayName = getUTF8EncodedValue(entry); 
			}
			else if(("rewrite").equals(key))
			{
				m_rewriteMode = Integer.parseInt(getUTF8EncodedValue(entry));
			}
			else if ("lcmdline".equalsIgnoreCase(key))
			{
				m_longCmdLine = getUTF8EncodedValue(entry);
			}
			else if (("usingsmartcard").equals(key))
			{
				m_bUsingSmartCardAuth = (Integer.parseInt(getUTF8EncodedValue(entry)) != 0);
			}
			else if(("launchurl").equals(key))
			{
				m_launchUrl = getUTF8EncodedValue(entry);
			}
		}
	}

	/**
	 * Accepts exactly 1, 2 and 3; the gwa branch throws on anything else.
	 */
	private boolean isValidGatewayAuth(int gatewayAuth) 
	{
		return gatewayAuth == 1 ||
				gatewayAuth == 3 ||
				gatewayAuth == 2;
	}

	/**
	 * Accepts 0, 1 and 2; any other gwt value makes the constructor throw.
	 */
	private boolean isValidGatewayType(int gatewayType) 
	{
		return gatewayType == 1 ||
				gatewayType == 2 ||
				gatewayType == 0;
	}

	/**
	 * Accepts 0, 1 and 2; the orientation branch replaces any other value with 0 instead of
	 * rejecting it.
	 */
	private boolean isValidOrientation(int orientation) 
	{
		return orientation == 0 ||
				orientation == 2 ||	
				orientation == 1; 	
	}
	
	/**
	 * Accepts 0, 1 and 2; the sdcard branch resets other values to 0.
	 */
	private boolean isValidSdCardLevel(int sdcardLevel)
	{
		return sdcardLevel == 1 ||
				sdcardLevel == 0 ||
				sdcardLevel == 2;	
	}

	// Translates the key option bits of the URI into the client's keyboard map bits
	private long mapUriKeyboardMapToAndroidKeyboardMap(long map) 
	{
		// Builds the result one bit at a time: each test checks one bit of the URI layout and ORs
		// in its client bit, so bits with no test, such as KEY_IME, are dropped. KEY_ALT through
		// KEY_CTRL_ALT_DEL keep their positions, and most later bits move one position up
		// (KEY_CTRL_ESC 0x10 becomes 0x20). The arrow, tab, undo and IME bits land at or above bit
		// 32, which is why the result is a long.
		long newMap = 0x00000000;
		if ((map & KEY_ALT) != 0 )
			newMap |= 0x00000001L;

		if ((map & KEY_ALT_TAB) != 0 )
			newMap |= 0x00000002L;

		if ((map & KEY_COPY) != 0 )
			newMap |= 0x00000004L;

		if ((map & KEY_CTRL_ALT_DEL) != 0 )
			newMap |= 0x00000008L;

		if ((map & KEY_CTRL_ESC) != 0 )
			newMap |= 0x00000020L;

		if ((map & KEY_ALT_F4) != 0 )
			newMap |= 0x00000040L;

		if ((map & KEY_CUT) != 0 )
			newMap |= 0x00000080L;

		if ((map & KEY_DEL) != 0 )
			newMap |= 0x00000100L;

		if ((map & KEY_END) != 0 )
			newMap |= 0x00000200L;

		if ((map & KEY_ESC) != 0 )
			newMap |= 0x00000400L;

		if ((map & KEY_F1) != 0 )
			newMap |= 0x00000800L;

		if ((map & KEY_F2) != 0 )
			newMap |= 0x00001000L;

		if ((map & KEY_F3) != 0 )
			newMap |= 0x00002000L;

		if ((map & KEY_F4) != 0 )
			newMap |= 0x00004000L;

		if ((map & KEY_F5) != 0 )
			newMap |= 0x00008000L;

		if ((map & KEY_F6) != 0 )
			newMap |= 0x00010000L;

		if ((map & KEY_F7) != 0 )
			newMap |= 0x00020000L;

		if ((map & KEY_F8) != 0 )
			newMap |= 0x00040000L;

		if ((map & KEY_F9) != 0 )
			newMap |= 0x00080000L;

		if ((map & KEY_F10) != 0 )
			newMap |= 0x00100000L;

		if ((map & KEY_F11) != 0 )
			newMap |= 0x00200000L;

		if ((map & KEY_F12) != 0 )
			newMap |= 0x00400000L;

		if ((map & KEY_HOME) != 0 )
			newMap |= 0x00800000L;

		if ((map & KEY_PGDN) != 0 )
			newMap |= 0x02000000L;

		if ((map & KEY_PGUP) != 0 )
			newMap |= 0x04000000L;

		// The arrow masks share their values with KEY_CTRL_ESC, KEY_ALT_F4, KEY_COPY and
		// KEY_CTRL_ALT_DEL, so input 0x20 sets both 0x40 and 0x80000000000.
		if ((map & KEY_LEFT) != 0 )
			newMap |= 0x40000000000L;

		if ((map & KEY_RIGHT) != 0 )
			newMap |= 0x80000000000L;

		if ((map & KEY_UP) != 0 )
			newMap |= 0x10000000000L;

		if ((map & KEY_DOWN) != 0 )
			newMap |= 0x20000000000L;

		if ((map & KEY_PASTE) != 0 )
			newMap |= 0x08000000L;

		if ((map & KEY_REFRESH) != 0 )
			newMap |= 0x10000000L;

		if ((map & KEY_SAVE) != 0 )
			newMap |= 0x20000000L;

		if ((map & KEY_SLIDE_SHOW) != 0 )
			newMap |= 0x80000000L;

		if ((map & KEY_TAB) != 0 )
			newMap |= 0x200000000L;

		if ((map & KEY_UNDO) != 0 )
			newMap |= 0x400000000L;
		
		// These share values with KEY_ALT and KEY_ALT_TAB, so input 0x2 yields 0x2 together with
		// 0x2000000000.
		if ((map & KEY_IMELANGUAGE) != 0 ) 	
			newMap |= 0x1000000000L;

		if ((map & KEY_IMEMODE) != 0) 
			newMap |= 0x2000000000L;

		return newMap;
	}

	/**
	 * Accepts 0 through 3; the sesres branch replaces any other number with 1.
	 */
	private boolean isValidResolution(int resolution) 
	{
		return resolution == 0 ||
				resolution == 1 ||
				resolution == 2 ||
				resolution == 3;
	}

    // ctxs://ws/account/launchapp?inname=notepad&s=server&appname=notepad
    public String getAppInName()
    {
        // null unless inname or appname was given.
        return m_appInName;
    }

    // ctxs://ws/account/launchapp?s=server&fname=file.txt
    public String getAppFName()
    {
        return m_appFName;
    }

    public String getLaunchUrl()
    {
    	return m_launchUrl;
    }
    
    public int getDatabaseProfileRowId()
    {
        // -1 when no pid parameter was given.
        return m_profileDbRowId;
    }

    public String getPassword()
    {
        return m_password;
    }

    /**
     * -1 when shortcutCookie is absent.
     */
    public int getShortcutCookie()
    {
        return m_shortcutCookie;
    }

    public String getAddress()
    {
        return m_address;
    }

    public String getUsername()
    {
        return m_userName;
    }

    public String getDomain()
    {
        return m_domain;
    }

    public boolean isUsingAccessGateway()
    {
        // False unless gw carried a non-zero integer.
        return m_bUseGateway;
    }

    public boolean isUsingRSASoftToken()
    {
        return m_bUseRSASoftToken;
    }

    public int getGatewayType()
    {
        // Once construction succeeds this is 0, 1 or 2, and it is 0 when gwt is absent.
        return m_gatewayType;
    }

    public int getGatewayAuth() {
        // Once construction succeeds this is 1, 2 or 3, and it is 1 when gwa is absent.
        return m_gatewayAuth;
    }

    public boolean isAskBeforeExit() {
        // True unless askexit=0 was given; ASK_EXIT_SPECIFIED in getUriOptionsMask shows whether
        // the value was explicit.
        return m_bAskBeforeExit;
    }

    public boolean isClipboardAccessEnabled() {
        return m_bClipboardAccess;
    }

    public boolean isKeepScreenOn() {
        return m_bKeepScreenOn;
    }

    public long getKeyboardMap() {
        // Returns the translated client bitmask; with no ko key it is the translation of
        // DEFAULT_KEYBOARD_MAP.
        return m_keyboardMap;
    }

    public int getSessionResolution() {
        // In the range 0 to 3: 0 when sesres is absent, 1 when an unknown number was given.
        return m_sessionResolution;
    }

    public int getSDCardAccessLevel()
    {
        // 0, 1 or 2, and 0 both when absent and when out of range.
        return m_sdCardAccessLevel;
    }

    public int getScreenOrientation()
    {
        return m_screenOrientation;
    }

    public int getAudioSetting()
    {
        // 1 when audio is absent, and never above 2.
        return m_audioSetting;
    }

    public boolean isMobileFriendly()
    {
    	return m_bMobileFriendly;
    }
    
    public boolean isUnikey() {
    	return m_bUnikey;
    }
    
    public boolean getScrollingMode()
    {
    	return m_bScrollingMode;
    }
    
    public String getProfileName()
    {
    	return m_pName;
    }
    
    public boolean getShowExtKbd()
    {
    	return m_bShowExtKbd;
    }

    public int getUriOptionsMask()
    {
    	// Test bits against the *_SPECIFIED constants to learn which options came from the URI
    	// rather than from defaults.
    	return m_optionMask;
    }
    
    public int getPredictiveText()
    {
    	// 0 when predictivetext is absent; parsed values are capped at 1.
    	return m_enablePredictive;
    }
    
    public int getEnableIme()
    {
    	return m_enableIme;
    }

    public boolean isUsingDeliveryServices() 
	{
		return m_bUsingDs;
	}

	public int getAppRowId() 
	{
		// -1 when approwid is absent.
		return m_appDbRowId;
	}
	
	public String getDsResourceId()
	{
		return m_dsResourceId;
	}

	public String getDefaultGatewayAddress() 
	{
		return m_defaultGateway;
	}
	
	public int getRewriteMode() 
	{
		// 0 when rewrite is absent.
		return m_rewriteMode;
	}

	public String getGatewayName() 
	{
		return m_gatewayName;
	}
	
    public String getLongCmdLine()
    {
        return m_longCmdLine;
    }
    
    public boolean isUsingSmartcardAuth()
    {
    	return m_bUsingSmartCardAuth;
    }

}
