/*
 * Formats numbers as localized plain decimal, currency or percent strings for the default locale.
 * Each style has double, long and Number overloads, and each call makes a fresh NumberFormat. If
 * formatting throws, the primitive overloads fall back to String.valueOf and the Number overloads
 * to value.toString(). A null Number gives an empty string.
 */
package com.pelvaro.g11n.localeandculture;

import java.text.FieldPosition;
import java.text.NumberFormat;

/****************************************************************************
 * Provides localized string for the decimal, currency and percent style format of the  
 * number in the application.
 *****************************************************************************/
public class GSNumberFormat {
	
	/**
	 * Starting capacity of the StringBuffer used by the Number overloads; it grows if the
	 * formatted text is longer than 50 characters.
	 */
	private static final int BUFFER_LEN = 50;
	
	public String numberWithDecimalStyle(double value) {
		try {
			return NumberFormat.getInstance().format(value);
		} catch (Exception e) {
			return String.valueOf(value);
		}
	}
	
	public String numberWithDecimalStyle(long value) {
		try {
			return NumberFormat.getInstance().format(value);
		} catch (Exception e) {
			return String.valueOf(value);
		}
	}
	
	public String numberWithDecimalStyle(Number value) {
		if (value == null) {
			return "";
		}
		try 
		{
			StringBuffer stringBuffer = new StringBuffer(BUFFER_LEN);
			// The three-argument format call needs a FieldPosition; the fraction offsets it
			// records are never read here.
			FieldPosition fieldPos = new FieldPosition(NumberFormat.FRACTION_FIELD);
			NumberFormat numberFormat = NumberFormat.getInstance(); 
			// format appends to the given buffer and returns that same buffer, so the reassignment
			// keeps one buffer.
			stringBuffer = numberFormat.format(value, stringBuffer, fieldPos);
			return stringBuffer.toString();
		} catch (Exception e) {
			return value.toString();
		}
	}
	
	public String numberWithCurrencyStyle(double value) {
		// The symbol, grouping and decimal places come from the default locale; for example,
		// 1234.5 in en_US gives "$1,234.50".
		try {
			return NumberFormat.getCurrencyInstance().format(value);
		} catch (Exception e) {
			return String.valueOf(value);
		}
	}
	
	public String numberWithCurrencyStyle(long value) {
		try {
			return NumberFormat.getCurrencyInstance().format(value);
		} catch (Exception e) {
			return String.valueOf(value);
		}
	}
	
	public String numberWithCurrencyStyle(Number value) {
		if (value == null) {
			return "";
		}
		try 
		{
			StringBuffer stringBuffer = new StringBuffer(BUFFER_LEN);
			FieldPosition fieldPos = new FieldPosition(NumberFormat.FRACTION_FIELD);
			NumberFormat numberFormat = NumberFormat.getCurrencyInstance(); 
			stringBuffer = numberFormat.format(value, stringBuffer, fieldPos);
			return stringBuffer.toString();
		} catch (Exception e) {
			return value.toString();
		}
	}
	
	public String numberWithPercentStyle(double value) {
		try {
			// The percent format multiplies by 100, so 0.25 gives "25%" in en_US.
			return NumberFormat.getPercentInstance().format(value);
		} catch (Exception e) {
			return String.valueOf(value);
		}
	}
	
	public String numberWithPercentStyle(long value) {
		try {
			// The same scaling applies to whole numbers, so a long 3 gives "300%", not "3%".
			return NumberFormat.getPercentInstance().format(value);
		} catch (Exception e) {
			return String.valueOf(value);
		}
	}
	
	public String numberWithPercentStyle(Number value) {
		if (value == null) {
			return "";
		}
		try 
		{
			StringBuffer stringBuffer = new StringBuffer(BUFFER_LEN);
			FieldPosition fieldPos = new FieldPosition(NumberFormat.FRACTION_FIELD);
			NumberFormat numberFormat = NumberFormat.getPercentInstance(); 
			stringBuffer = numberFormat.format(value, stringBuffer, fieldPos);
			return stringBuffer.toString();
		} catch (Exception e) {
			return value.toString();
		}
	}

}
