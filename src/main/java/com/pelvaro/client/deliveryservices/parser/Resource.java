/*
 * Models one resource entry as a set of mostly public fields that ResourcesContentHandler fills
 * while parsing, plus read-only accessors and a few derived checks. Keyword text goes through
 * addKeyWord, which records it and raises the mobile, featured, unikey or VPN flags; isMobile also
 * falls back to a pattern over the summary. Subscription checks compare the status string with
 * constants from ResourcesContentHandler, and getApplicationType ranks client type strings to pick
 * a single kind. String fields start as empty strings and lists start empty, so a resource that
 * lacks an element reports "" rather than null.
 */
package com.pelvaro.client.deliveryservices.parser;

import android.text.TextUtils;

import com.pelvaro.client.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Resource
{
	public enum ApplicationType
	{
		AppTypeUnknown,
		AppTypeIca,
		AppTypeContent,
		AppTypeMobileAndroid,
		AppTypeMobileIOS		
	}

	public String getImageURL()
	{
		return m_imageUrl;
	}

	public String getId()
	{
		return m_id;
	}

	public String getResourceDetailsUrl()
	{
		return m_link;
	}

	public String getSummary()
	{
		return m_summary;
	}

	public String getTitle()
	{
		return m_title;
	}

	public String getLaunchICAURL()
	{
		return m_launchIcaUrl;
	}

	public String getSubscriptionActionsURL()
	{
		return m_subscribeUrl;
	}

	public String getContentLocation()
	{
		return m_contentLocation;
	}

	/**
	 * Returns the field's own list, the one the parser appends to; getApplicationType reads the
	 * same list.
	 */
	public ArrayList<String> getClientTypes()
	{
		return m_clientTypes;
	}

	/**
	 * Matches the four flag keywords ignoring case, and stores every keyword, recognized or not,
	 * in its original spelling; a repeated keyword is stored again.
	 */
	public void addKeyWord( String keyWord )
	{
		if ( "mobile".equalsIgnoreCase( keyWord ) )
		{
			m_bMobile = true;
		}
		else if ( "featured".equalsIgnoreCase( keyWord ) )
		{
			m_bFeatured = true;
		}
		else if ( "unikey".equalsIgnoreCase( keyWord ) )
		{
			m_bUnikey = true;
		}
		else if ( "VPN".equalsIgnoreCase( keyWord ) )
		{
			m_bVPNRequired = true;
		}

		m_keywords.add( keyWord );
	}

	public ArrayList<String> getKeywords()
	{
		return m_keywords;
	}

	/**
	 * An explicit mobile keyword wins; otherwise the summary is tested, e.g. "Payroll tool
	 * KEYWORDS: Mobile" gives true, while "Mobile payroll tool" gives false because no KEYWORD
	 * label comes before the word.
	 */
	public boolean isMobile()
	{
		boolean setMobileFriendlyMode = m_bMobile;

		if ( m_summary != null && !m_bMobile )
		{
			Matcher matcher = MOBILE_KEYWORD_PATTERN.matcher( m_summary );
			// matches() requires the entire summary to fit the pattern, not just a substring of
			// it.
			setMobileFriendlyMode = matcher.matches();
		}

		return setMobileFriendlyMode;
	}

	public boolean isFeatured()
	{
		return m_bFeatured;
	}

	public boolean isUniKey()
	{
		return m_bUnikey;
	}

    public boolean isVPNRequired()
    {
        return m_bVPNRequired;
    }

    public String getPath()
	{
		return m_path;
	}

	public boolean getIsEnabled()
	{
		return m_bEnabled;
	}

	public String getSubscriptionPosition()
	{
		return m_subscriptionPosition;
	}

	public String getSubscriptionId()
	{
		return m_subscriptionId;
	}

	public String getsubscriptionStatus()
	{
		return m_subscriptionStatus;
	}

	/**
	 * Exact, case-sensitive comparison with the parser's status constant, so the empty default
	 * status is never denied.
	 */
	public boolean isSubscriptionDenied()
	{
		return ResourcesContentHandler.SubscriptionStatusDenied.equals( m_subscriptionStatus );
	}
	public boolean isSSOEnabled()
	{
		return m_bSSOEnabled;
	}
	public String getSSOPreLaunchServiceURL()
	{
		return m_preLaunchServiceURL;
	}
	public ArrayList<String> getSupportedFileTypeExtensions()
	{
		return m_fileTypeExtensions;
	}
	public String getFmdSamlUrl()
	{
		return m_fmdSAMLUrl;
	}
	/**
	 * True for exactly two statuses, approved or subscribed; pending and every other state yield
	 * false.
	 */
	public boolean isSubscribedOrApproved()
	{
		return ResourcesContentHandler.SubscriptionStatusApproved.equals( m_subscriptionStatus ) || ResourcesContentHandler.SubscriptionStatusSubscribed.equals( m_subscriptionStatus );
	}
	public boolean isDataSSOEnabled()
	{
		return m_bDataSSOEnabled;
	}
	public String getMAMPackage()
	{
		return m_mamPackage;
	}
	public String getMAMPkgId()
	{
		return m_mamPkgId;
	}
	public String getMAMDownloadURL()
	{
		return m_mamDownloadUrl;
	}
	/**
	 * Compares the resourcetype text exactly with the desktop type constant.
	 */
	public boolean isDesktop()
	{
		return ResourceTypeDesktop.equals( m_resourceType );
	}
	public String getResourceType()
	{
		return m_resourceType;
	}
	public String getMachinePowerOffURL()
	{
		return m_machinePowerOffUrl;
	}		
	public boolean isWorkFlowEnabled()
	{
		return m_bWorkFlowEnabled;
	}
	public boolean isWorkFlowWithoutClientInteraction()
	{
		return m_bWorkFlowWithoutClientInteraction;
	}
	
	/**
	 * Needs workflow enabled and the no-client-interaction flag clear; both flags come from exact
	 * "true" element text.
	 */
	public boolean isWorkFlowEnabledWithClientInteraction()
	{
		return ( m_bWorkFlowEnabled && !m_bWorkFlowWithoutClientInteraction );
	}	

	public String getSubscriptionQuestionURL()
	{
		return m_subscriptionQuestionURL;
	}
	public String getSubscriptionReason()
	{
		return m_subscriptionReason;
	}

	public String getSubscriptionResponseReason()
	{
		return m_subscriptionResponseReason;
	}
    //Path follows the format \path1\path2\path3\.. so on
    //As PN Agent needs it in the format path1\path2\path3 ... so on
    //It constructs the same and returns
    public String getPNAgentEquivalentPath() {
        String finalPath = null;
        // Splitting on a single backslash, "\Apps\Office\" yields "", "Apps", "Office" because
        // split drops trailing empty strings; the loop skips the leading empty token and adds a
        // separator only while i is below the token count, giving "Apps\Office".
        String[] tokens = getPath().split("\\\\");

        if (tokens != null) {
            finalPath = new String();

            int i = 1;
            int count = tokens.length;
            for (String s : tokens) {
                if (!s.equals("")) {
                    finalPath += s;
                    if (i < count)
                        finalPath += "\\";
                }
                ++i;
            }
        }

        // An empty path, or one made only of backslashes, leaves finalPath empty, and the method
        // then returns null instead of "".
        if (finalPath.equals(""))
            finalPath = null;

        return finalPath;
    }

	/**
	 * Client types are checked in a fixed order, so a resource listing both "ica30" and
	 * "application/android" counts as AppTypeIca; content type is chosen only when no client type
	 * is listed and the content location is non-empty and accepted by
	 * Util.isValidPublishedContentURI.
	 */
	public ApplicationType getApplicationType()
	{
	    ApplicationType appType = ApplicationType.AppTypeUnknown;
	    List<String> clientTypes = getClientTypes();
	    
	    if( clientTypes.contains( Resource.AppTypeIca ) )
	    {
	        appType = ApplicationType.AppTypeIca;
	    }
	    else if( clientTypes.contains( Resource.MobileAppTypeAndroid ) )
	    {
	        appType = ApplicationType.AppTypeMobileAndroid;
	    }
	    else if( clientTypes.contains( Resource.MobileAppTypeIos) )
	    {
	        appType = ApplicationType.AppTypeMobileIOS;
	    }
	    else if ( clientTypes.size() == 0)
	    {
	        if (!TextUtils.isEmpty(getContentLocation()))
	        {
    	        String contentAddress = getContentLocation();
    	        if (Util.isValidPublishedContentURI(contentAddress))	        
    	            appType = ApplicationType.AppTypeContent;	        
	        }
	    }
	    

	    return appType;
	}

	/**
	 * Whether the package the store offers for pkgName differs from the installed one and is not
	 * older: numeric package ids are compared as numbers, other ids only for a change.
	 */
	public static boolean isAppVersionNewer(String pkgName, String availablePkgId, String installedPkgId)
	{
	    // Example: available "12" against installed "9" gives true, which a string comparison
	    // would not; " 7" against "7" differ as strings but parse equal after trim, so false;
	    // "1.2" against "1.1" fails to parse and gives true, as does a null installed id.
	    if (TextUtils.isEmpty(availablePkgId) || availablePkgId.equals(installedPkgId))
	        return false;
	    try
	    {
	        return Long.parseLong(availablePkgId.trim()) > Long.parseLong(installedPkgId.trim());
	    }
	    catch (NumberFormatException | NullPointerException e)
	    {
	        return true;
	    }
	}
	
	
	// Matches summaries that list MOBILE among their keywords, e.g. "KEYWORDS: Mobile"
	private static final String MOBILE_KEYWORD_REG_EX = ".*\\s*KEYWORD[S]?:((\\s*\\w+\\s+)*|\\s*)MOBILE((\\s+\\w+\\s*)*|\\s*)$";
	/**
	 * Compiled once and shared; CASE_INSENSITIVE lets "keywords: mobile" match the upper-case
	 * literals.
	 */
	private static final Pattern MOBILE_KEYWORD_PATTERN = Pattern.compile( MOBILE_KEYWORD_REG_EX, Pattern.CASE_INSENSITIVE );

	private static final int INITIAL_ARRAYLIST_CAPACITY = 3;
	private static final String ResourceTypeDesktop = "Citrix.MPS.Desktop";

	/**
	 * Compared exactly with clienttype element text in getApplicationType.
	 */
	private static final String AppTypeIca = "ica30";
	private static final String MobileAppTypeAndroid = "application/android";
	private static final String MobileAppTypeIos = "application/ios"; 

	/**
	 * Public so ResourcesContentHandler can write these fields directly while parsing; the getters
	 * expose the same references.
	 */
	public ArrayList<String> m_clientTypes = new ArrayList<String>( INITIAL_ARRAYLIST_CAPACITY );
	private ArrayList<String> m_keywords = new ArrayList<String>( INITIAL_ARRAYLIST_CAPACITY );
	public String m_id = new String();
	public String m_link = new String();
	public String m_title = new String();
	public String m_launchIcaUrl = new String();
	public String m_imageUrl = new String();
	public String m_subscribeUrl = new String();
	public String m_machinePowerOffUrl = new String();
	public String m_summary = new String();
	public String m_path = new String();
	public String m_contentLocation = new String();
	/**
	 * Stays false when no enabled element is parsed.
	 */
	public boolean m_bEnabled;
	public String m_subscriptionId = new String();
	public String m_subscriptionPosition = new String();
	public String m_subscriptionStatus = new String();
	public String m_subscriptionQuestionURL = new String();
	public String m_subscriptionReason = new String();
	public String m_subscriptionResponseReason = new String();

	public ArrayList<String> m_fileTypeExtensions = new ArrayList<String>( INITIAL_ARRAYLIST_CAPACITY );

	// Properties second class identifiers
	public String m_resourceType = new String();
	
	public boolean m_bFeatured = false;
	public boolean m_bWorkFlowEnabled = false;
	public boolean m_bWorkFlowWithoutClientInteraction = false;

	// SSO attributes
	public boolean m_bSSOEnabled = false;
	public String m_preLaunchServiceURL = new String();

	// Data SSO
	public String m_fmdSAMLUrl = new String();
	public boolean m_bDataSSOEnabled = false;

	// MAM package properties
	public String m_mamPackage = new String();
	public String m_mamPkgId = new String();
	public String m_mamDownloadUrl = new String();

	// private attributes
	private boolean m_bMobile = false;
	/**
	 * Together with m_bMobile, these flags change only through addKeyWord.
	 */
	private boolean m_bUnikey = false;
	private boolean m_bVPNRequired = false;

}
