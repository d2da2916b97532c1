/*
 * Small helpers that compare language tags and read language codes from locales.
 */
package app.format;

import java.util.Locale;

public final class LocaleUtils {
    public static boolean sameLanguage(String lang1, String lang2) {
        // Two tags match when they are equal or share a primary language, so "de-AT" and "de-CH"
        // both reduce to "de" and match. A null on either side gives false.
        return (lang1 != null && lang2 != null &&
              (lang1.equals(lang2) ||
               Locale.forLanguageTag(lang1).getLanguage().equals(
               Locale.forLanguageTag(lang2).getLanguage() ) ) );
    }

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    public static String getLanguageCode(Locale locale) {
        // A null locale gives an empty code instead of throwing.
        return locale == null ? "" : locale.getLanguage();
    }
    public static boolean isDutch(String language) {
        return sameLanguage("nl", language);
    }

    public static boolean isGerman(String language) {
        return sameLanguage("de", language);
    }

    public static boolean isSpanish(String language) {
        return sameLanguage("es", language);
    }
}
