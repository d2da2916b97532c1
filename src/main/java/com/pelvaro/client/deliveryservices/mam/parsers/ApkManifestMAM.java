package com.pelvaro.client.deliveryservices.mam.parsers;

import java.util.ArrayList;

/**
 * 
 * ApkManifestMAM has the list of all parsed elements of apk which includes
 * uses-feature, supports-screens, uses-configuration, uses-library
 * 
 * 
 */
public class ApkManifestMAM
{
	/**
	 * Every list below starts with room for three entries and grows as the handler adds more.
	 */
	private final static int INITIAL_ARRAYLIST_CAPACITY = 3;

	/**
	 * Filled by FilterContentHandler from one uses-feature element. With no attributes the name
	 * stays null, the GL ES version stays 0 and required stays true.
	 */
	public static final class ManifestUsesFeature
	{
		String m_attsName;
		int m_attsGlEsVersion = 0;
		boolean m_bRequired = true;
		
		public String geName(){
			return m_attsName;
		}
		
		public int getGlEsVersion(){
			return m_attsGlEsVersion;
		}
		
		public boolean getRequired(){
			return m_bRequired;
		}
	}
	// arraylist for the tag manifest uses-feature.
	public ArrayList<ManifestUsesFeature> m_feature = new ArrayList<ManifestUsesFeature>(
			INITIAL_ARRAYLIST_CAPACITY);

	// arraylist for the tag manifest supports-screens.
	public ArrayList<String> m_notsupportedscreens = new ArrayList<String>(INITIAL_ARRAYLIST_CAPACITY);

	// arraylist for the tag manifest uses-library.
	public ArrayList<String> m_library = new ArrayList<String>(INITIAL_ARRAYLIST_CAPACITY);

	// arraylist for the tag manifest uses-configuration.
	public ArrayList<String> m_configuration = new ArrayList<String>(INITIAL_ARRAYLIST_CAPACITY);
	
	public ArrayList<ManifestUsesFeature> getUsesFeatureList()
	{
		return m_feature;
	}

	public ArrayList<String> getNotSupportedScreenList()
	{
		return m_notsupportedscreens;
	}

	public ArrayList<String> getUsesLibraryList()
	{
		return m_library;
	};

	public ArrayList<String> getconfigurationList()
	{
		return m_configuration;
	}
}
