/*
 * Answers questions about the device's default locale: its display name, its language and country
 * codes, whether its language is one of several specific ones, and whether its country writes
 * phone numbers with a slash separator. Every check rereads Locale.getDefault() through
 * getCurrentLocaleOfDevice, so nothing is cached and a locale change shows up on the next call.
 */
package com.pelvaro.g11n.localeandculture;

import android.icu.util.ULocale;
import android.os.Build;

import java.util.Locale;

/*****************************************************************************
 * Provides APIs to localized country name and language name, phone number format,  
 * and language check.
 ******************************************************************************/
public final class GSLocale {
	
	public static Locale getCurrentLocaleOfDevice() {
		return Locale.getDefault();
	}
	
	public String displayName(String localeIdentifier) {
		if (localeIdentifier == null) {
			return "";
		}
		// ULocale needs API level 24; older versions fall back to java.util.Locale, whose
		// one-argument constructor treats the whole identifier as a language code.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			ULocale target = ULocale.getDefault();
			return ULocale.getDisplayName(localeIdentifier, target);
		} else {
			return new Locale(localeIdentifier).getDisplayName();
		}
	}
	
	public String currentLanguage() {
		return getCurrentLocaleOfDevice().getLanguage();
	}
	
	private boolean checkCurrentLanguage(String language)
	{
		// Exact, case-sensitive match against the two-letter code from Locale.getLanguage; a null
		// argument never matches.
		return ((language != null) && (currentLanguage().equals(language)));
	}

	public boolean isJapanese() 
	{
		return checkCurrentLanguage("ja");
	}
	
	public boolean isKorean() 
	{
		return checkCurrentLanguage("ko");
	}
	
	public boolean isChinese() 
	{
		return checkCurrentLanguage("zh");
	}
	
	public boolean isHebrew() 
	{
		// Compared against the old code iw, the form in which Locale.getLanguage reports Hebrew.
		return checkCurrentLanguage("iw");
	}
	
	public boolean isArabic() 
	{
		return checkCurrentLanguage("ar");
	}

	public boolean isSimplifiedChinese() 
	{
		String currentLocale = getCurrentLocaleOfDevice().toString();
		// Works on substrings of Locale.toString(): "zh_CN" and "zh_HK_#Hans" both count as
		// simplified, while "zh_TW" does not.
		return currentLocale.contains("zh") && ((currentLocale.contains("Hans")) || currentLocale.contains("CN"));
	}

	public boolean isTraditionalChinese() 
	{
		String currentLocale = getCurrentLocaleOfDevice().toString();
		return currentLocale.contains("zh") && (currentLocale.contains("Hant") || currentLocale.contains("TW"));
	}

	public boolean isDanish()
	{
		return checkCurrentLanguage("da");
	}

	public boolean isRussian()
	{
		return checkCurrentLanguage("ru");
	}

	public boolean isTurkish()
	{
		return checkCurrentLanguage("tr");
	}
	
	public boolean isCJK()
	{
		return isJapanese() || isKorean() || isChinese();
	}
	
	public boolean isLastNameFirst() 
	{
		// Name order is inferred from the language alone: Japanese, Korean or Chinese means last
		// name first.
		return isCJK();
	}
	
	public String currentCountryCode() 
	{
		return getCurrentLocaleOfDevice().getCountry();
	}

	public String getLanguageByLocale(Locale loc)
	{
		if (loc == null) {
			return "";
		}
		return loc.getLanguage();
	}

	public boolean slashPhoneNumberSeparator()
	{
		// Compared exactly against getCountry(), which gives uppercase codes; an empty country
		// code matches none, so the result is false.
		String[] countryList = {"AT", "BE", "CO", "DZ", "HR", "HU", "IE", "IQ", "KH", "MM", "NG", "NP", "PE", "SE", "SI", "SY", "TM"};
		String currentCountry = currentCountryCode();
		for (String countryCode: countryList) {
			if (currentCountry.equals(countryCode)) {
				return true;
			}
		}
		return false;
	}
	
}
