/*
 * Builds a locale string from the default Locale as language, a hyphen, country, then ", en", for
 * example "fr-FR, en"; an empty country gives "fr-, en".
 */
package app.locale;

import java.util.Locale;

public abstract class LocaleInfo {
    
    public static String getLocaleDescriptor() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String descriptor = String.format("%s-%s, en", language, country);
        return descriptor;
    }
}
