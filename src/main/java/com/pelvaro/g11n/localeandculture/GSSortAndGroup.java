package com.pelvaro.g11n.localeandculture;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/********************************************************************************
 * Contains API for sort and group for string list.
 * Sorting according to the locale specific rules. 
 *********************************************************************************/
public class GSSortAndGroup {
	
	public List<String> localizedSort(List<String> listOfString) 
	{
		try 
		{
			Collator stringCollator = Collator.getInstance();
			// PRIMARY strength ignores case and accents, so "a", "A" and "á" compare equal and
			// keep their input order.
			stringCollator.setStrength(Collator.PRIMARY); 
			// Sorts in place and returns the same list. If sorting throws, for example on an
			// unmodifiable list, the list comes back unchanged and no error is raised.
			Collections.sort(listOfString, stringCollator);
		} catch (Exception e) {
			// Do nothing
		}
		
		return listOfString;
	}
	
	public String[] localizedSort(String[] listOfString) 
	{
		try 
		{
			Collator stringCollator = Collator.getInstance();
			stringCollator.setStrength(Collator.PRIMARY); 
			// Sorts the array in place. If sorting throws, for example on a null array, the
			// exception is swallowed and the argument is returned as given.
			Arrays.sort(listOfString, stringCollator);
		} catch (Exception e) {
			// Do nothing
		}	
		
		return listOfString;
	}
}
