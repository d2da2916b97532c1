/*
 * Formats a Date as a localized date-only or time-only string in one of the four DateFormat
 * styles: full, long, medium or short. Each method builds a fresh formatter for the default locale
 * and returns an empty string for a null date instead of throwing.
 */
package com.pelvaro.g11n.localeandculture;

import java.text.DateFormat;
import java.util.Date;

/****************************************************************************
 * Provides APIs to provide  localized string date, long date and medium date.  
 *****************************************************************************/
public class GSDate
{
	public String getFullDateString(Date myDate)
	{
		if (myDate == null) {
			return "";
		}
		// Making a new formatter per call keeps callers from sharing one DateFormat, which is not
		// thread-safe.
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
		return dateFormat.format(myDate);
	}
	
	public String getLongDateString(Date myDate)
	{
		if (myDate == null) {
			return "";
		}
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
		return dateFormat.format(myDate);
	}
	
	public String getMediumDateString(Date myDate)
	{
		if (myDate == null) {
			return "";
		}
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		return dateFormat.format(myDate);
	}
	
	public String getShortDateString(Date myDate)
	{
		if (myDate == null) {
			return "";
		}
		// For example, in the en_US locale the short style gives a numeric form such as
		// month/day/two-digit year.
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
		return dateFormat.format(myDate);
	}
	
	public String getFullTimeString(Date myDate)
	{
		if (myDate == null) {
			return "";
		}
		// getTimeInstance formats only the time of day of the same Date, in the default time zone;
		// the calendar date is dropped.
		DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.FULL);
		return dateFormat.format(myDate);
	}
	
	public String getLongTimeString(Date myDate)
	{
		if (myDate == null) {
			return "";
		}
		DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.LONG );
		return dateFormat.format(myDate);
	}

	public String getMediumTimeString(Date myDate)
	{
		if (myDate == null) {
			return "";
		}
		DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		return dateFormat.format(myDate);
	}
	
	public String getShortTimeString(Date myDate)
	{
		if (myDate == null) {
			return "";
		}
		DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		return dateFormat.format(myDate);
	}
}
