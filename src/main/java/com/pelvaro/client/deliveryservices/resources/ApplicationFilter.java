/*
 * Decides whether an app described by parsed manifest data can run on this device by checking its
 * required hardware features, then its shared libraries, then its input configuration against what
 * the device reports. DoFiltering stops at the first check that fails, so the later checks and the
 * system services they query are skipped once the app is rejected. Each check passes on an empty
 * list, so an app that declares nothing passes. The screen-support list is accepted but never
 * consulted.
 */
package com.pelvaro.client.deliveryservices.resources;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.pelvaro.client.deliveryservices.mam.parsers.ApkManifestConstants;
import com.pelvaro.client.deliveryservices.mam.parsers.ApkManifestMAM;

import java.util.ArrayList;

public class ApplicationFilter
{
	public static boolean DoFiltering(Context context, ArrayList<String> notsupportedscreens, ArrayList<ApkManifestMAM.ManifestUsesFeature> feature, ArrayList<String> library,ArrayList<String> configuration)
	{
		PackageManager pkgManager = context.getPackageManager();

		boolean m_ballowfilter = DoFilterFeature(feature, pkgManager);

		if (true == m_ballowfilter)
		{
			m_ballowfilter = DoFilterLibrary(library, pkgManager);
			
			if(m_ballowfilter)
				m_ballowfilter = DoConfiguration(configuration,context);
		}
		return m_ballowfilter;
	}

	private static boolean DoFilterLibrary(ArrayList<String> library, PackageManager pkgManager)
	{
		boolean m_blibrary = true;

		if (library.size() > 0)
		{
			String[] strSharedLibrary = pkgManager.getSystemSharedLibraryNames();

			// Every requested library must equal some system library name, ignoring case and
			// spaces around the requested name; the first one with no match returns false at once.
			for (int i = 0; i < library.size(); i++)
			{
				boolean bFoundIt = false;
				for (String sharedLib : strSharedLibrary)
				{
					if (library.get(i).trim().equalsIgnoreCase(sharedLib))
					{
						bFoundIt = true;
						break;
					}
				}
				if (!bFoundIt)
				{
					return false;
				}
			}
		}
		return m_blibrary;
	}

	private static boolean DoFilterFeature(ArrayList<ApkManifestMAM.ManifestUsesFeature> featureList, PackageManager pkgManager)
	{
		boolean boolfeature = true;

		// Only features marked required count; optional ones and entries with no name are skipped,
		// and the first required feature the device lacks ends the loop with false.
		for (ApkManifestMAM.ManifestUsesFeature feature : featureList)
		{
			if (!feature.getRequired())
				continue;

			String featureName = feature.geName();

			if (null == featureName)
				continue;

			// Orientation features get their own rule instead of a plain hasSystemFeature call, so
			// a device that reports no orientation at all does not reject them.
			if ("android.hardware.screen.landscape".equals(featureName) || "android.hardware.screen.portrait".equals(featureName))
			{
				if (!CheckOrientationRequired(featureName, pkgManager))
				{
					boolfeature = false;
					break;
				}
				else
					continue;
			}

			if (!pkgManager.hasSystemFeature(featureName))
			{
				boolfeature = false;
				break;
			}
		}

		return boolfeature;
	}

	private static boolean CheckOrientationRequired(String featureName, PackageManager pkgManager)
	{
		// For a required landscape feature, a device reporting landscape passes and one reporting
		// only portrait fails.
		boolean boolfeature = pkgManager.hasSystemFeature(featureName);
		if (!boolfeature)
		{
			// A device that reports neither orientation is treated as supporting both
			if (!pkgManager.hasSystemFeature("android.hardware.screen.landscape")
					&& !pkgManager.hasSystemFeature("android.hardware.screen.portrait"))
			{
				boolfeature = true;
			}
		}
		return boolfeature;
	}
	
	private static boolean DoConfiguration(ArrayList<String> configuration,Context context)
	{
		boolean m_bconf = true;
		 
		// With no entries the ActivityManager is never queried and the result is true.
		if(configuration.size() > 0)
		{
			 ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
		     ConfigurationInfo info = am.getDeviceConfigurationInfo();
		     
		     for(String config : configuration)
		     {
	    			// Only the first matching branch runs; the first two test whether the
	    			// attribute name contains the entry, the later ones whether the entry contains
	    			// the attribute name.
	    			if("android:reqFiveWayNav".contains(config)) 
	    			{	
	    				if(Configuration.NAVIGATIONHIDDEN_YES != info.reqInputFeatures)
	    				{
	    					return false;
	    				}
	    			}
	    			else if("android:reqHardKeyboard".contains(config)) 
					{
	    				if(Configuration.KEYBOARDHIDDEN_YES != info.reqInputFeatures)
	    				{
	    					return false;
	    				}
					}
	    			else if(config.contains("android:reqKeyboardType")) 
					{
	    				String strkey = config;
	    				// The value follows the first "|": "android:reqKeyboardType|qwerty" yields
	    				// "qwerty", and with no "|" indexOf gives -1, so the whole entry is used.
	    				strkey = strkey.substring(strkey.indexOf("|") + 1, strkey.length());
	    				// The value is compared case-insensitively with the enum constant names; a
	    				// value matching no constant adds no constraint, while a match must equal
	    				// the device's reported keyboard type.
	    				for(ApkManifestConstants.KeyBoardType key : ApkManifestConstants.KeyBoardType.values()) 
		    			{
	    					if(strkey.trim().equalsIgnoreCase(key.name()))
	    					{
	    						if(key.getKbType() != info.reqKeyboardType)
	    						{
	    							return false;
	    						}
	    					}
		    			}
					}
	    			else if(config.contains("android:reqNavigation")) 
					{
	    				String strNav = config;
	    				strNav = strNav.substring(strNav.indexOf("|") + 1, strNav.length());
	    				// Same name|value parsing, checked against the device's navigation type.
	    				for(ApkManifestConstants.NavigationType nav : ApkManifestConstants.NavigationType.values()) 
		    			{
	    					if(strNav.trim().equalsIgnoreCase(nav.name()))
	    					{
	    						if(nav.getNavType() != info.reqNavigation)
	    						{
	    							return false;
	    						}
	    					}
		    			}
					}
	    			else if(config.contains("android:reqTouchScreen")) 
	    			{
	    				String strTouch = config;
	    				strTouch = strTouch.substring(strTouch.indexOf("|") + 1, strTouch.length());
	    				// Same parsing again, checked against the device's touchscreen type.
	    				for(ApkManifestConstants.TouchScreenReq touch : ApkManifestConstants.TouchScreenReq.values()) 
		    			{
	    					if(strTouch.trim().equalsIgnoreCase(touch.name()))
	    					{
	    						if(touch.getTouchScreen() != info.reqTouchScreen)
	    						{
	    							return false;
	    						}
	    					}
		    			}
	    			}
		     }	   
		}
		
		return m_bconf;
	}
}
