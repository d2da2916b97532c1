/*
 * Helpers for token strings made of octal digits and for token dates. parseOctalDigit checks and
 * converts one ASCII digit, and expandToBits packs a whole digit string into bits, three per
 * digit. dayNumberToMillis turns a day count from 2000-01-01 into a UTC timestamp. macsMatch
 * compares a MAC from CmacGenerator with a supplied one on fifteen bits. The methods share no
 * state and can be called in any order.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.crypto2.CmacGenerator;
import com.rsa.securidlib.util.BitArray;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class CtfUtils {
	/**
	 * Takes the raw ASCII byte, so '0'..'7' map to 0..7, and any other byte, such as '8' or a
	 * letter, throws InvalidCtfFormatException.
	 */
	public static int parseOctalDigit(byte digit) throws InvalidCtfFormatException {
		if((digit < '0') || (digit > '7'))
			throw new InvalidCtfFormatException();
		
		return digit - '0';
	}

	public static long dayNumberToMillis(int dayNumber) {
		int year;
		int month = 0;
		int day = 0;
		
		long millis = 0;
		
		int daysInMonth [] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		
		// Start on January 1, 2000 (Day #0)
		year = 2000;
		
		// From here the count is 1-based, so day 0 becomes day 1, which is January 1 of the year
		// the loop settles on.
		long remainingDays = dayNumber + 1;
		
		while(true) {
			int days;
			
			// Every fourth year counts as leap, with no century rule. For example, dayNumber 366
			// gives 367, which exceeds the 366 days of 2000 and leaves day 1 of 2001.
			if((year % 4) == 0)
				days = 366;
			else
				days = 365;
			
			if(remainingDays > days) {
				remainingDays -= days;
				year++;
			} else {
				break;
			}
		}
		
		// Check for leap year!
		if((year % 4) == 0)
			daysInMonth[1] = 29;
		
		for(int i = 0 ; i < 12 ; i++) {
			if(remainingDays <= daysInMonth[i]) {
				month = i + 1;
				day = (int) remainingDays;
				break;
			} else {
				remainingDays -= daysInMonth[i];
			}
		}

		// Create a date object for that date
		
		try {
			DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
			
			// Parsing in GMT makes the result midnight UTC of the computed date, whatever the JVM
			// default time zone is.
			fmt.setTimeZone(TimeZone.getTimeZone("GMT-0"));
			
			NumberFormat yearFmt = new DecimalFormat("#0000");
			NumberFormat fmt2 = new DecimalFormat("#00");
			
			Date d = fmt.parse(yearFmt.format(year) + "-" + fmt2.format(month) + "-" + fmt2.format(day));
			
			millis = d.getTime();
		} catch(ParseException e) {
		}
		
		// Stays 0 if the built date string could not be parsed.
		return millis;
	}
	
	public static BitArray expandToBits(byte[] bytes) throws InvalidCtfFormatException {
		int i;
		// Each octal digit adds exactly three bits, most significant first. For example, "5" sets
		// bits 0 and 2 and leaves bit 1 clear.
		BitArray bits = new BitArray(bytes.length * 3);
		
		int idx = 0;
		
		for(i = 0 ; i < bytes.length ; i++) {
			int val = parseOctalDigit(bytes[i]);
			int bitval = 4;
			
			while(bitval > 0) {
				if(val >= bitval) {
					bits.set(idx);
					val -= bitval;
				}
				
				idx++;
				
				bitval /= 2;
			}
		}
		
		return bits;
	}
	
	public static boolean macsMatch(byte [] dk, byte[] mac) {
		CmacGenerator fac = new CmacGenerator();
		
		byte [] computedMac = fac.computeCmac(dk);
		
		// Only the first byte and the upper seven bits of the second byte are compared, so both
		// arrays need at least two bytes.
		if(computedMac[0] != mac[0])
			return false;
		
		computedMac[1] &= 0xfe;
		
		// Clears the low bit inside the caller's own mac array, so that array is changed by the
		// call.
		mac[1] &= 0xfe;
		
		if(computedMac[1] != mac[1])
			return false;
		
		return true;
	}
}
