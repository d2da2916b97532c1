package com.pelvaro.client.pnagent.publishedcontent;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One published application as stored in the application database for a profile.
 */
public class PublishedApplication
{
    /**
     * Row ID in the database.
     */
    private long m_rowId = -1;

    /**
     * The objectID as far as the XenApp webservice is concerned.
     */
    private String m_inName;

    /**
     * This is possibly the application display name.  
     * This is not guaranteed to be unique, as in certain cases multiple applications have the same display name, but different object IDs.
     */
    private String m_fName;

    /**
     * The short description set by the publisher of the application on the XenApp server.
     */
    private String m_description;

    /**
     * The profile ID. Used to link with the profile database.
     */
    private int m_profileId;

    /**
     * This may be null.
     */
    private Bitmap m_icon;

    /**
     * Whether the application is marked as a favorite.
     */
    private boolean m_bFavorite;

    /**
     * Whether the application is mobile friendly.
     */
    private boolean m_bMobileApp;
    
    /**
     * boolean value of whether the application requires task switcher.
     */
    private boolean m_bRequiresTaskSwitcher;

    /**
     * rowId widens to the long field; icon may be null.
     */
    public PublishedApplication(int rowId, String inName, String fName, String description, int profileId, Bitmap icon, boolean bFavorite,
            boolean bMobileFriendly, boolean bRequiresTaskSwitcher)
    {
        super();
        m_rowId = rowId;
        m_inName = inName;
        m_fName = fName;
        m_description = description;
        m_profileId = profileId;
        m_bFavorite = bFavorite;
        m_bMobileApp = bMobileFriendly;
        m_bRequiresTaskSwitcher = bRequiresTaskSwitcher;
        m_icon = icon;
    }

    /**
     * Lightweight form with only the name and mobile flag; row id stays -1 and other fields null
     * or false.
     */
    public PublishedApplication(String appInName, boolean bMobileFriendly)
    {
        super();
        m_inName = appInName;
        m_bMobileApp = bMobileFriendly;
    }

    /**
     * Moves the cursor to position; the columns named here must exist, since a missing column
     * gives index -1.
     */
    public static PublishedApplication createFromPositionInCursor(Cursor c, int position)
    {
        c.moveToPosition(position);

        byte[] appIcon = c.getBlob(c.getColumnIndex("icon"));
        Bitmap iconBitmap;
        // Stored icons are encoded image bytes decoded by BitmapFactory, which may also yield
        // null.
        if (appIcon != null)
        {
            // Extract the icon data
            iconBitmap = BitmapFactory.decodeByteArray(appIcon, 0, appIcon.length);
        }
        else
        {
            iconBitmap = null;
        }
        
        return new PublishedApplication(c.getInt(c.getColumnIndex("_id")),
                c.getString(c.getColumnIndex("inName")), c.getString(c
                        .getColumnIndex("fName")), c.getString(c
                        .getColumnIndex("description")), c.getInt(c
                        .getColumnIndex("ProfileId")), iconBitmap, c.getInt(c
                        .getColumnIndex("favorite")) != 0, c.getInt(c
                        .getColumnIndex("mobile")) != 0, c.getInt(c
                        .getColumnIndex("taskswitch")) != 0);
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

    public boolean requiresTaskSwitcher()
    {
        return m_bRequiresTaskSwitcher;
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
}
