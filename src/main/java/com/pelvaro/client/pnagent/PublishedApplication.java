/*
 * Holds one published application record as read from the profile database, covering plain app
 * fields, DS launch data, workflow flags and MAM package details. createFromRowId fetches a cursor
 * for a row id and hands it to createFromCursor, which decodes the stored icon bytes into a Bitmap
 * and turns integer flag columns into booleans before calling the full constructor. The
 * three-argument constructor fills only the internal name and two flags, leaving both ids at -1
 * and every other field null or false. Most members are getters, with a few setters for ids,
 * description and launch settings, and two derived checks that combine fields.
 */
package com.pelvaro.client.pnagent;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pelvaro.client.profilemanager.ProfileDatabase;

public class PublishedApplication
{
	/**
	 * Copies each argument into its field unchanged; rowId arrives as an int and is widened into
	 * the long field, and the boolean flags must already be converted from their stored integers.
	 */
	public PublishedApplication(int rowId, String inName, String fName, String description, int profileRowId, Bitmap	icon, boolean bFavorite, boolean bMobileFriendly, boolean bUnikey, boolean bPublishedContent,
	                            boolean bDSApp,
	                            String dsResourceID,
	                            String publishedContentAddress,
	                            String launchURL,
	                            String resourceDetailURL,
	                            boolean isSSOEnabled,
	                            boolean isVPNRequired,
	                            String preLaunchServiceURL,
	                            boolean isWorkflowEnabled,
	                            boolean isWorkFlowWithoutClientInteraction,
	                            String subscriptionStatus, 
	                            boolean isMAMApp,
	                            String mamPkgName,
	                            String mamDownloadURL,
	                            String mamPublicStoreURL,
	                            String mamPkgId)
    {
		this.m_rowId				= rowId;
		this.m_inName				= inName;
		this.m_fName				= fName;
		this.m_description			= description;
		this.m_profileId			= profileRowId;
		this.m_bFavorite			= bFavorite;
		this.m_bMobileApp			= bMobileFriendly;
		this.m_bUnikeyApp			= bUnikey;
		this.m_icon				= icon;
		this.m_bPublishedContent	= bPublishedContent;
		this.m_publishedContentAddress = publishedContentAddress;
		this.m_bIsDSApp				= bDSApp;
		this.m_dsResourceId			= dsResourceID;
		this.m_dsLaunchUrl			= launchURL;
		this.m_dsResourceDetailUrl 	= resourceDetailURL;
		this.m_dsSSOEnabled			= isSSOEnabled;
		this.m_dsVPNRequired		= isVPNRequired;
		this.m_dsPreLaunchServiceURL = preLaunchServiceURL;
		this.m_bWorkflowEnabled		= isWorkflowEnabled;
		this.m_bWorkFlowWithoutClientInteraction = isWorkFlowWithoutClientInteraction;
		this.m_dsSubscriptionStatus = subscriptionStatus;
		this.m_isMAMApp				= isMAMApp;
		this.m_mamPkgName			= mamPkgName;
		this.m_mamDownloadURL		= mamDownloadURL;
		this.m_mamPublicStoreURL	= mamPublicStoreURL;
		this.m_mamPkgId             = mamPkgId;
    }
	
	/**
	 * Builds a partial record from the internal name and the mobile and unikey flags only, so
	 * getRowId and getProfileId return -1, other strings are null and other flags false.
	 */
	public PublishedApplication(String appInName, boolean bMobileFriendly, boolean bUnikey)
    {
		this.m_inName = appInName;
		this.m_bMobileApp = bMobileFriendly;
		this.m_bUnikeyApp = bUnikey;
	}

    public static PublishedApplication createFromRowId(ProfileDatabase db, long appRowId)
    {
        PublishedApplication app = null;
        // -1 is treated as no row, so the method returns null without querying the database.
        if (appRowId != -1)
        {
            Cursor c= db.getApplicationCursor(appRowId);
            // Only the first row is used; an empty cursor leaves the result null, and the cursor
            // is closed whether or not a row was found.
            if (c.moveToFirst())
            {
                app = createFromCursor(c);
            }

            c.close();
        }
        
        return app;
    }
    
    /**
     * Reads the row the cursor is currently on without moving or closing it, so the caller must
     * position it first; each column index is looked up by name on every call.
     */
    public static PublishedApplication createFromCursor(Cursor c)
    {
    	byte[] appIcon = c.getBlob(c.getColumnIndex("icon"));
    	
    	Bitmap iconBitmap;
    	
    	// A null blob gives a null icon, and decodeByteArray also returns null for bytes it cannot
    	// decode, so getIcon may return null either way.
    	if (appIcon != null)
    	{
    	    iconBitmap = BitmapFactory.decodeByteArray(appIcon, 0, appIcon.length);
    	}
    	else
    	{
    	    iconBitmap = null;
    	}
    	
    	// Integer flag columns become true for any nonzero value, so 1 or 2 give true and 0 gives
    	// false. Argument order must match the constructor exactly, since many neighbouring
    	// parameters share the type String or boolean.
    	return new PublishedApplication(c.getInt(c.getColumnIndex("_id")), 
							    		c.getString(c.getColumnIndex("inName")), 
							    		c.getString(c.getColumnIndex("fName")), 
							    		c.getString(c.getColumnIndex("description")), 
							    		c.getInt(c.getColumnIndex("ProfileId")), 
							    		iconBitmap,
							    		(c.getInt(c.getColumnIndex("favorite")) != 0), 
							    		(c.getInt(c.getColumnIndex("mobile")) != 0),
							    		(c.getInt(c.getColumnIndex("unikey")) != 0),
							    		(c.getInt(c.getColumnIndex("isContent")) != 0),
							    		(c.getInt(c.getColumnIndex("isDsApp")) != 0),
							    		c.getString(c.getColumnIndex("dsResourceId")), 
										c.getString(c.getColumnIndex("contentAddress")),
										c.getString(c.getColumnIndex("dsLaunchUrl")),
										c.getString(c.getColumnIndex("dsResourceDetailsURL")),
										(c.getInt(c.getColumnIndex("isSSOEnabled")) != 0),
										(c.getInt(c.getColumnIndex("isVPNRequired")) != 0),
										c.getString(c.getColumnIndex("preLaunchServiceURL")),
										(c.getInt(c.getColumnIndex("dsIsWorkFlowEnabled")) != 0),
										(c.getInt(c.getColumnIndex("dsIsWorkFlowWithoutClientInteraction")) != 0),
										c.getString(c.getColumnIndex("DSSubscriptionStatus")),
										(c.getInt(c.getColumnIndex("isMAMApp")) != 0),
										c.getString(c.getColumnIndex("mamPackage")),
										c.getString(c.getColumnIndex("appDownloadUrl")),
										c.getString(c.getColumnIndex("publicStoreUrl")),
										c.getString(c.getColumnIndex("mampkgId")));
    }

	public String getInName()
	{
	    return m_inName;
	}
	
    public String getFName()
    {
    	return m_fName;
    }

    public boolean isFavorite()
    {    	
    	return m_bFavorite;
    }

    public boolean isMobileFriendly()
    {
    	return m_bMobileApp;
    }

    public boolean isUnikey()
	{
		return m_bUnikeyApp;
	}

    public Bitmap getIcon()
    {
    	return m_icon;
    }
    
    public int getProfileId()
    {
    	return m_profileId;
    }

    public long getRowId()
    {
    	return m_rowId;
    }

    public String getDescription()
    {
    	return m_description;
    }
    
    public void setDescription(String description)
    {
    	m_description = description;
    }

	public void setRowId(long applicationRowId)
    {
		m_rowId = applicationRowId;
    }
	
    public boolean	isPublishedContent()
    {
    	return m_bPublishedContent;
    }
    
    public String	getPublishedContentAddress()
    {
    	return m_publishedContentAddress;
    }

    public boolean isDSApp() 
    {
		return m_bIsDSApp;
	}

    public String getDSLaunchURL()
	{
		return m_dsLaunchUrl;
	}
    
    public String getDSResourceDetailURL()
	{
		return m_dsResourceDetailUrl;
	}


	public String getDSResourceId() 
	{
		return m_dsResourceId;
	}

	public void setProfileRowId(int profileId)
    {
		m_profileId = profileId;
    }

	public boolean isSSOEnabled()
   	{
       	return m_dsSSOEnabled;
   	}

	public boolean isVPNRequired()
   	{
       	return m_dsVPNRequired;
   	}

	public String getPreLaunchServiceURL()
   	{
       	return m_dsPreLaunchServiceURL;
   	}
	
	public void setSSOEnabled(boolean isSSO)
   	{
       	m_dsSSOEnabled = isSSO;
   	}

	public void setVPNRequired(boolean isVPN)
   	{
       	m_dsVPNRequired = isVPN;
   	}

	public void setPreLaunchServiceURL(String preLaunchServiceURL)
   	{
       	m_dsPreLaunchServiceURL = preLaunchServiceURL;
   	}
	
	public boolean isWorkflowEnabled()
   	{
       	return m_bWorkflowEnabled;
   	}

	/**
	 * True only when workflow is enabled and the without-client-interaction flag is off: enabled
	 * true with without false gives true, while enabled false gives false whatever the second flag
	 * holds.
	 */
	public boolean isWorkflowEnabledWithClientInteraction()
	{
		return m_bWorkflowEnabled && !m_bWorkFlowWithoutClientInteraction;
	}

	public String getSubscriptionStatus()
   	{
       	return m_dsSubscriptionStatus;
   	}
    
	public boolean isMAMApp()
	{
		return m_isMAMApp;
	}
	
	/**
	 * TextUtils.isEmpty treats null and the empty string alike, so a MAM app with a missing or
	 * empty public store URL returns false, and a non-MAM app returns false regardless of the URL.
	 */
	public boolean isPublicStoreApp()
	{
		return isMAMApp() && !TextUtils.isEmpty(m_mamPublicStoreURL);
	}

	public String getMAMPkgName()
	{
		return m_mamPkgName;
	}
	
	public String getMAMDownloadURL()
	{
		return m_mamDownloadURL;
	}
	
	public String getMAMPublicStoreURL()
	{
		return m_mamPublicStoreURL;
	}

	/**
	 * @return the m_mamPkgId
	 */
	public String getMAMPkgId() {
		return m_mamPkgId;
	}

	private String m_inName;
    private String	m_fName;
    private String	m_description;
    private boolean m_bFavorite;
    private boolean m_bMobileApp;
    private boolean m_bUnikeyApp;

    /**
     * -1 marks no profile; it remains only until a constructor or setProfileRowId assigns another
     * value.
     */
    private int m_profileId = -1;
    
    private Bitmap	m_icon;

    /**
     * -1 marks no row, the same sentinel createFromRowId checks before querying.
     */
    private long m_rowId = -1;
    
    private boolean	m_bPublishedContent;
    private String	m_publishedContentAddress;
    
    private boolean	m_bIsDSApp;
    
    private String m_dsResourceId;
    private String m_dsLaunchUrl;
    private String m_dsResourceDetailUrl;

	private boolean m_dsSSOEnabled;
	private boolean m_dsVPNRequired;
	private String  m_dsPreLaunchServiceURL;

	/**
	 * These two flags are read together by isWorkflowEnabledWithClientInteraction.
	 */
	private boolean	m_bWorkflowEnabled;
	private boolean	m_bWorkFlowWithoutClientInteraction;
	
	private String m_dsSubscriptionStatus;
	
	private boolean m_isMAMApp;
	private String m_mamPkgName;
	private String m_mamDownloadURL;
	private String m_mamPublicStoreURL;
	private String m_mamPkgId;
}
