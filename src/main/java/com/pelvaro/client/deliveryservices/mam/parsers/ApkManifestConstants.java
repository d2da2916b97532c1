/*
 * Holds the tag names and qualified attribute names that the manifest filter parser matches, plus
 * integer-coded enums for touch screen, navigation and keyboard requirements and a delimiter for
 * joining a name to a value. FilterContentHandler copies these strings into its own fields and
 * looks attributes up by the qualified names.
 */
package com.pelvaro.client.deliveryservices.mam.parsers;

/**
 * 
 *         ApkManifestConstants have the set of all constants and tagnames that need to be parsed for apk manifest.
 *         
 */
public final class ApkManifestConstants
{
    // Manifest Element tag names
    public final static String MANIFEST_USES_FEATURE =  "uses-feature";
    /**
     * Under supports-screens, each attribute whose value is not "true" is recorded as a screen
     * size the app does not support.
     */
    public final static String MANIFEST_SUPPORTS_SCREENS = "supports-screens";
    public final static String MANIFEST_USES_LIBRARY = "uses-library";
    public final static String MANIFEST_USES_PERMISSION = "uses-permission";
    /**
     * Under uses-configuration, the flag attributes are kept only when true, and the valued
     * attributes are kept as name plus delimiter plus raw value.
     */
    public final static String MANIFEST_USES_CONFIGURATION = "uses-configuration";
    
    // Attribute Values of the Manifest Element
    public final static String QNAME_ATTR_NAME = "android:name";
    /**
     * Lookups pass these to Attributes.getIndex(qName), so the "android:" prefix must match the
     * manifest text exactly.
     */
    public final static String QNAME_ATTR_REQUIRED = "android:required";
    public final static String QNAME_ATTR_GLESVERSION = "android:glEsVersion";
    public final static String QNAME_ATTR_TOUCHSCREEN = "android:reqTouchScreen";
    public final static String QNAME_ATTR_KEYBOARDTYPE = "android:reqKeyboardType";
    public final static String QNAME_ATTR_NAVIGATION = "android:reqNavigation";
    public final static String QNAME_ATTR_FIVEWAYNAV = "android:reqFiveWayNav";
    public final static String QNAME_ATTR_HARDKEYBOARD = "android:reqHardKeyboard";
    /**
     * The parser does not look up the screen attributes by these names; it walks every
     * supports-screens attribute by position.
     */
    public final static String QNAME_ATTR_SMALLSCREENS = "android:smallScreens";	
    public final static String QNAME_ATTR_NORMALSCREENS = "android:normalScreens";
    public final static String QNAME_ATTR_LARGESCREENS = "android:largeScreens";
    public final static String QNAME_ATTR_RESIZEABLE = "android:resizeable";
    public final static String QNAME_ATTR_ANYDENSITY = "android:anyDensity";
	
    //Constants for the type of input / hardware features
    public static enum TouchScreenReq
	{
		/**
		 * Each code equals its declaration order, with undefined at 0, so reordering constants
		 * changes no code but breaks that match.
		 */
		undefined(0),
		notouch(1),
		stylus(2),
		finger(3);
		
		private int touch;
		
		/**
		 * Enum constructors are implicitly private; this stores the code passed in each constant's
		 * declaration.
		 */
		private TouchScreenReq(int newTouch)
		{
	    	touch=newTouch;
		}
		
		public int getTouchScreen()
		{
			return touch;			
		}
	}
			
	/**
	 * Navigation codes run from undefined 0 to wheel 4.
	 */
	public static enum NavigationType
	{
		undefined(0),
		nonav(1),
		dpad(2),
		trackball(3), 
		wheel(4);
		
		private int navtype;
		
		private NavigationType(int newNav)
		{
			navtype=newNav;
		}
		
		public int getNavType()
		{
			return navtype;			
		}
	}
	
	/**
	 * Keyboard codes run from undefined 0 to twelevekey 3.
	 */
	public static enum KeyBoardType
	{
		undefined(0),
		nokeys(1),
		qwerty(2),
		twelevekey(3);
		
		private int kbtype;
		
		private KeyBoardType(int newKbtype)
		{
			kbtype=newKbtype;
		}
		
		public int getKbType()
		{
			return kbtype;			
		}
	}
	
	// Used for adding the attribute type attribute value in the arraylist as string. 
	public static final String MANIFEST_ELE_DELIMITER = "|";

}
