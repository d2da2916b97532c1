package com.pelvaro.client.module.vd.twi;

import java.util.Hashtable;

public class TWIIconV2Data {

	/**
	 * Shared static table for all sessions; Hashtable synchronizes each call but not
	 * check-then-act sequences.
	 */
	public static Hashtable<String, TWIIconV2Data> iconTable = new Hashtable<String, TWIIconV2Data> ();
	public int nIconBufferSize = 0;
	public int nCurrentOffset = 0;
	public boolean bDefragCompleted = false; 
	public boolean bCacheIcon = false;
	public byte[] dataBuffer = null;
	
	//------------------------------------------------------------
	// add the icon data to a Hashtable. Key made up from host window ID,
	// host process id and icon type.
	
	public static void AddIconDataToMap(int nHostWID, int nHostPID, int nIconType, TWIIconV2Data iconData)
	{
		// The key joins the decimal ids with no separator, so different triples can share a key,
		// such as 1,23,4 and 12,3,4.
		String szKey = "" + nHostWID + nHostPID + nIconType;
		// Redundant with put, which already replaces an existing entry for the key.
		RemoveIconDataFromMap(nHostWID, nHostPID, nIconType);
		iconTable.put(szKey, iconData);
	}	
	
	//------------------------------------------------------------
	// remove the icon data from the Hashtable. 
	
	public static void RemoveIconDataFromMap(int nHostWID, int nHostPID, int nIconType)
	{
		String szKey = "" + nHostWID + nHostPID + nIconType;
		if (iconTable.containsKey(szKey))
		{
			iconTable.remove(szKey);
		}		  
	}	
	
	//------------------------------------------------------------
	// checks if the icon is being defragmented i.e has an entry in 
	// the hashtable with defragment not completed.
	
	public static boolean IsIconBeingDefragmented(int nHostWID, int nHostPID, int nIconType)
	{
		boolean bReturn = false;
		
		TWIIconV2Data iconData = GetIconDataFromMap(nHostWID, nHostPID, nIconType);
		if (iconData != null)
		{
			// An entry with defragmentation still open counts as in progress; a missing entry does
			// not.
			if(iconData.bDefragCompleted != true)
			{
				bReturn = true;
			}
			else
			{
				//if it is defrag comp then icon is not being defragmented.
				bReturn = false;
			}	
		}
		
	    return bReturn;
	}	
		
	//------------------------------------------------------------
	// get the icon data from the Hashtable and return it. 
	
	public static TWIIconV2Data GetIconDataFromMap(int nHostWID, int nHostPID, int nIconType)
	{
		String szKey = "" + nHostWID + nHostPID + nIconType;
		TWIIconV2Data pReturn = null;
		if (iconTable.containsKey(szKey))
		  {
		  	pReturn = (TWIIconV2Data) iconTable.get(szKey);
		  }		  
		  return pReturn;
	}	
	
	//------------------------------------------------------------
	// clears the hashtable. 

	public static void ClearIconDataMap()
	{
		iconTable.clear();
	}	
}
