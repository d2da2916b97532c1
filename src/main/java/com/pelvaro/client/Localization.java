package com.pelvaro.client;

import com.pelvaro.client.icaprofile.ReadableICAProfile;

import java.io.InputStream;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Static locale state: configureLocale fixes the locale once, and later calls return the stored
 * value.
 */
public final class Localization {

	private Localization() {}
	
	private static Locale storedLocale = null;
	
	private static boolean fullyConfiguredLocale = false;
	
	public static ResourceBundle Messages;
	
	/** Get a resource bundle of the specified type
	 * 
	 * This loads the language-specific properties file for the stored locale, 
	 * i.e. A_ja.properties, falling back to the English one for unsupported languages. 
	 * Returns null if the file cannot be found or read. */
	private static ResourceBundle getBundle(
			String propsName          // Name of the properties file to get
			)
	{	
		ResourceBundle bundle = null;
		String lang;
		
		// Before configureLocale runs, storedLocale is null and English strings are loaded.
		if (storedLocale!= null)
			lang = storedLocale.getLanguage();
		else
			lang = "en";
		
		// Only certain languages have localisation strings.
		if (!("fr".equals(lang) || "es".equals(lang) || "de".equals(lang) || "ja".equals(lang)))
		{
			// Any other language falls back to English, e.g. Italian loads
			// EngineStrings_en.properties.
			lang="en";
		}

		{
			Class cls = Localization.class;
			// Leading "/" makes the resource path absolute from the classpath root, not this
			// class's package.
			String s2 = "/" + propsName + "_" + lang + ".properties";

			InputStream ios;
			try
			{
				ios = cls.getResourceAsStream(s2);		
				if (ios == null)
				{
					return null;
				}
				try
				{
					bundle = new PropertyResourceBundle(ios);
				}
				finally
				{
					// Closed in finally so the stream is released even when parsing fails.
					ios.close();
				}
			}
			catch (Exception e) {
				// nothing we can do, ignore it
			}
		}

		return bundle;
	}
	
	public static void initResourceBundle()
	{
		// Messages is null if the bundle cannot be loaded, so users must check before lookup.
		Messages = getBundle("EngineStrings");   // Strings for warning code sample text.
 	}
	
	/**
	 * Keeps the system language only if translated (ja, fr, de, es); otherwise English.
	 */
	private static Locale getDefaultLocale()
	{
		Locale temp = Locale.getDefault();
		if (!
				(
					// No localization override settings supplied.  Use system defaults if there is a translation for that locale.  Otherwise use "en" as base.
					temp.getLanguage().equals(Locale.JAPANESE.getLanguage()) ||
					temp.getLanguage().equals(Locale.FRENCH.getLanguage()) ||
					temp.getLanguage().equals(Locale.GERMAN.getLanguage()) ||
					temp.getLanguage().equals ((new Locale("es","","")).getLanguage()) 
					))
		{
			temp = new Locale("en","");
		}
		return temp;
	}
        
	public static Locale configureLocale(ReadableICAProfile iniProfile){
	    String locale=null;
        
	    // Configuration happens once per process; later profiles, even with a different language,
	    // are ignored.
	    if(fullyConfiguredLocale )
	    {
	        return storedLocale;
	    }
	    else
	    {
	    	if (iniProfile!=null){
	    		// Language comes from the profile's "language" property; absent means the system
	    		// default is used.
	    		locale = ReadableICAProfile.ProfileReader.getString(iniProfile, "language", null);
	    	}
			
	    	// Parse the locale information.
	    	if (locale!=null)
	    	{
				// A profile language is stored as given, even one without translations, while
				// getBundle still falls back to English.
				storedLocale = new Locale(locale, "");
				
				// The JVM default locale is changed only on suitable platforms; otherwise only
				// storedLocale changes.
				if (Platform.isSuitable())
				{
					Locale.setDefault(storedLocale);
				}
			}
            else
                {
				storedLocale=getDefaultLocale();
            }
            // Defensive check; both branches above assign a non-null locale.
            if (storedLocale==null)
                {
				storedLocale=getDefaultLocale();
            }
	    	fullyConfiguredLocale=true;
	    }
	    
	    return storedLocale;
    }
	
	/** Get the current locale setting */
	public static Locale getLocale() {
		return storedLocale;
	}
	
    /** Determine if the current default locale is Japanese */
    public static boolean isJapanese() {
        boolean bJapan = false;
        
        Locale currentLocale = Locale.getDefault();
        // Exact match only: "ja" or "ja_JP"; a variant such as "ja_JP_JP" does not count.
        if ((currentLocale != null) && ((currentLocale.equals(Locale.JAPAN)) || (currentLocale.equals(Locale.JAPANESE))))
        {
            bJapan = true;
        }
        
        return bJapan;
    }
    
    /** Determine if the current default locale is Korean */
    public static boolean isKorean() {

        boolean bKorean = false;

        Locale currentLocale = Locale.getDefault();
        if ((currentLocale != null) && ((currentLocale.equals(Locale.KOREA)) || (currentLocale.equals(Locale.KOREAN))))
        {
            bKorean = true;
        }    	
    	return bKorean;
    }
    
    /** Determine if the current default locale is Chinese */
    public static boolean isChinese() {

        boolean bChinese = false;

        Locale currentLocale = Locale.getDefault();
        // Matches plain Chinese plus the simplified and traditional regions; other Chinese regions
        // such as Hong Kong do not match.
        if ((currentLocale != null) && 
        		((currentLocale.equals(Locale.CHINESE)) || 
        				(currentLocale.equals(Locale.SIMPLIFIED_CHINESE)) ||
        				(currentLocale.equals(Locale.PRC)) || 
        				(currentLocale.equals(Locale.TRADITIONAL_CHINESE)) ||
        				(currentLocale.equals(Locale.TAIWAN))))
        {
            bChinese = true;
        }
    	
    	return bChinese;
    }
    
    /** Determine if the current default locale is Simplified Chinese */
    public static boolean isSimplifiedChinese() {

        boolean bSimplifiedChinese = false;

        Locale currentLocale = Locale.getDefault();
        if ((currentLocale != null) && 
        		((currentLocale.equals(Locale.SIMPLIFIED_CHINESE)) ||
        				(currentLocale.equals(Locale.PRC)) ))
        {
        	bSimplifiedChinese = true;
        }
    	
    	return bSimplifiedChinese;
    }

    /** Determine if the current default locale is Traditional Chinese */
    public static boolean isTraditionalChinese() {

        boolean bTraditionalChinese = false;

        Locale currentLocale = Locale.getDefault();
        if ((currentLocale != null) && 
        		((currentLocale.equals(Locale.TRADITIONAL_CHINESE)) ||
        				(currentLocale.equals(Locale.TAIWAN)) ))
        {
        	bTraditionalChinese = true;
        }
    	
    	return bTraditionalChinese;
    }
}
