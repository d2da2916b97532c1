/*
 * Resolves one locale per process and loads the matching engine strings bundle from the classpath.
 * resolveLocale takes the profile's "language" value, or a supported system default, and caches
 * the result. loadEngineStrings then builds a file name from that locale's language and stores the
 * parsed bundle for getBundle. If loadEngineStrings runs before resolveLocale, locale is still
 * null and the English file is used.
 */
package com.pelvaro.hdx.client;

import java.io.InputStream;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.icaprofile.Profile;

public abstract class EngineStrings
{
  private static ResourceBundle bundle;
  private static Locale locale = null;
  /**
   * Once set, resolveLocale returns the cached locale and ignores any later profile.
   */
  private static boolean localeResolved = false;

  public static Locale resolveLocale(Profile icaProfile)
  {
    if (localeResolved)
      return locale;
    String language = null;
    if (icaProfile != null)
      language = Profile.ProfileValues.getString3(icaProfile, "language", null);
    if (language != null)
    {
      // Any language from the profile is accepted here. An unsupported one such as "it" still ends
      // up with the English file in loadBundle. The JVM default changes only when PlatformUtils is
      // initialized.
      locale = new Locale(language, "");
      if (PlatformUtils.isInitialized())
        Locale.setDefault(locale);
    }
    else
    {
      locale = DefaultSupportedLocale();
    }
    if (locale == null)
      locale = DefaultSupportedLocale();
    localeResolved = true;
    return locale;
  }

  private static ResourceBundle loadBundle(String bundleName)
  {
    // Only fr, es, ja and de keep their own file, and everything else maps to en. For
    // "EngineStrings" with German this becomes "/EngineStrings_de.properties".
    String languageString = locale != null ? locale.getLanguage() : "en";
    String bundleLanguage = "en";
    if ("fr".equals(languageString))
      bundleLanguage = "fr";
    else if ("es".equals(languageString))
      bundleLanguage = "es";
    else if (("ja".equals(languageString)) || ("de".equals(languageString))) bundleLanguage = languageString;
    String propertiesFileName = "/" + bundleName + "_" + bundleLanguage + ".properties";
    try {
      // A missing resource or a parse failure returns null, so getBundle can return null.
      InputStream stream = EngineStrings.class.getResourceAsStream(propertiesFileName);
      if (stream == null)
        return null;
      try {
        PropertyResourceBundle localBundle = new PropertyResourceBundle(stream);
        return localBundle;
      }
      finally {
        try {
          stream.close();
        }
        catch (Exception e)
        {
        }
      }
    }
    catch (Exception e) {
    }
    return null;
  }

  private static Locale DefaultSupportedLocale()
  {
    Locale defaultLocale = Locale.getDefault();
    // Keeps the whole system locale, country included, only when its language is Japanese, French,
    // German or Spanish. Otherwise it returns English.
    if ((defaultLocale.getLanguage().equals(Locale.JAPANESE.getLanguage())) || (defaultLocale.getLanguage().equals(Locale.FRENCH.getLanguage())) || (defaultLocale.getLanguage().equals(Locale.GERMAN.getLanguage())) || (defaultLocale.getLanguage().equals(new Locale("es", "", "").getLanguage())))
    {
      return defaultLocale;
    }
    return new Locale("en", "");
  }

  public static ResourceBundle getBundle()
  {
    return bundle;
  }

  public static void loadEngineStrings() {
    // Each call replaces the cached bundle using whatever locale is current at that moment.
    bundle = loadBundle("EngineStrings");
  }
}
