package com.rsa.jsafe;

import java.util.StringTokenizer;

public class JA_ParseList {

	/**
	 * Splits on "-", skips the first token and parses the rest as ints; "0x"/"0X" means hex, so
	 * "X-0x10-8" gives {16, 8}. An empty string makes the array size -1 and throws.
	 */
	protected static int[] getParameterList(String classString) {
		int [] paramList;
		StringTokenizer stk = new StringTokenizer(classString, "-");
		paramList = new int[stk.countTokens()-1];

		/* skip over the factory string */
		stk.nextToken();

		/* get parameter list */
		for (int i=0; i<paramList.length;i++) {
			String paramString;
			int radix=10;

			paramString = stk.nextToken();
			// Only a lowercase or uppercase "0x" prefix switches to base 16; a bad digit throws
			// NumberFormatException.
			if(paramString.startsWith("0x") ||
			   paramString.startsWith("0X")) {				
				paramString = paramString.substring(2, paramString.length());
				radix=16;	
			}

			paramList[i] =
			Integer.parseInt(paramString,radix);
		}
		
		return paramList;
	}
	
	/* separate transformation string into elements and return the array */	
	static String[] parseElements(String module) {
 		// Empty tokens are dropped, so "A//B" gives {"A", "B"} and an empty string gives an empty
 		// array.
 		StringTokenizer stk = new StringTokenizer(module, "/");
 		int indx = stk.countTokens();
 		String[] names = new String[indx];

		/* store the elements of the transform into the array */
 		for (int i=0; i < indx; i++) {
 			String str = stk.nextToken();
 			names[i]=str;
 		}
  		return names; 
 	}

}
