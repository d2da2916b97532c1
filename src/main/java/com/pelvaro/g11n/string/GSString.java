package com.pelvaro.g11n.string;

import com.pelvaro.g11n.localeandculture.GSCharacter;

public class GSString {

	private GSCharacter gsCharacter;
	
	GSString() {
		gsCharacter=new GSCharacter();
	}
	
	public int caseInsentiveSearchWithLocale(String needle, String haystack) {
		if(needle==null)
			return 0;
		if(haystack==null)
			return -1;
		return haystack.toLowerCase().indexOf(needle.toLowerCase());	
	}
	
	/**
	 * This method returns the uppercase version of the string as per the default locale.
	 */
	public String upperCaseWithLocale(String str) {
		if(str==null)
			return null;
		return str.toUpperCase();
	}
	
	/**
	 * This method returns the lowercase version of the string as per the default locale.
	 */
	public String lowerCaseWithLocale(String str) {
		if(str==null)
			return null;
		return str.toLowerCase();
	}
	
	/**
	 * This method will Check whether the string contains only 
	 * ASCII characters (0-127).
	 */
	public boolean isASCIIString(String str){
		if(str== null) {
			return false;
		}
		
		try {
			for (int i = 0; i < str.length(); i++) {
				if(!gsCharacter.isASCIICharacter(str.charAt(i))) {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * This method will Check whether the string contains only 
	 * Latin characters.
	 */
	public boolean isLatinString(String str) {
		if(str== null){
			return false;
		}
		
		try {
			for (int i = 0; i < str.length(); i++) {
				if(!gsCharacter.isLatinCharacter(str.charAt(i))){
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

}
