/*
 * Base class for an item a store lists, such as an application, desktop or document. Subclasses
 * supply the access link and URL. This class keeps the shared descriptive fields, parses client
 * types and resource types from loose strings, and holds the icon in a MutableLiveData. setImage
 * posts a new bitmap and notifies Observable observers; getMaxImageSize picks the largest icon
 * size on offer.
 */
package com.pelvaro.client.Receiver.repository.stores;

import android.graphics.Bitmap;

import androidx.lifecycle.MutableLiveData;

import com.pelvaro.client.Receiver.util.AndroidUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

public abstract class Resource extends Observable
{
    /**
     * While false, getMaxImageSize skips building its debug string of sizes.
     */
    protected static final boolean DETAILED_DEBUG = false;
    protected static final String PropertyIdAttrMamAppID = "MamAppID";
    protected static final String PropertyIdAttrPackageAppID = "MamAppID";
    protected static final String PropertyIdAttrMamBundleID = "MamBundleID";
    protected static final String PropertyMamPackageID = "MamPackageID";
    protected static final String PropertyIdAttrPackageDownloadurl = "MamDownloadURL";
    protected static final String PropertyMobileAppLinkUrl = "MobileAppLinkURL";
    private ResourceType mResType;
    private String mContentLocation;
    private String mId;
    private String mTitle;
    private String mSummary;
    /**
     * Filled by parsing through ClientType.fromString. Duplicates are kept, and text that is not
     * recognised adds UNKOWN.
     */
    private List<ClientType> mClientTypes = new ArrayList<>();
    private List<Integer> mImageSizes = new ArrayList<>();
    private MutableLiveData mImage = new MutableLiveData();
    private boolean mIsEnabled;
    private boolean mIsFavourite;
    protected boolean mIsCalraNiaSupported = false;

    public Resource()
    {
    }

    public Resource(String id)
    {
        mId = id;
    }

    public void addClientType(String clientType)
    {
        mClientTypes.add(ClientType.fromString(clientType));
    }

    /**
     * An empty list returns at once; a null list throws NullPointerException.
     */
    public void addClientTypes(List<String> clientTypes)
    {
        if (clientTypes.isEmpty())
        {
            return;
        }

        for (String clientType : clientTypes)
        {
            addClientType(clientType);
        }
    }

    /**
     * Integer.parseInt turns "48" into 48 and throws NumberFormatException for text that is not a
     * number.
     */
    public void addImageSize(String imageSize)
    {
        mImageSizes.add(Integer.parseInt(imageSize));
    }

    public String getContentLocation()
    {
        return mContentLocation;
    }

    /**
     * Gives 32 when no sizes were added. Otherwise it gives the largest one: sizes 16, 48 and 32
     * give 48.
     */
    public Integer getMaxImageSize()
    {
        if (mImageSizes.isEmpty())
        {
            return 32;
        }

        StringBuilder dbgMsg = null;
        if (DETAILED_DEBUG)
        {
            dbgMsg = new StringBuilder();
            for (int imgSize : mImageSizes)
            {
                dbgMsg.append(" ").append(imgSize);
            }
        }

        Integer i = Collections.max(this.mImageSizes);
        if (DETAILED_DEBUG)
        {
            dbgMsg.append(" Max:").append(i);
        }

        return i;
    }

    public abstract String getAccessLink();

    public abstract URL getUrl();

    public String getId()
    {
        return mId;
    }

    /**
     * Returns the LiveData's current value. postValue applies a new image later on the main
     * thread, so a read straight after setImage can still see the old bitmap.
     */
    public synchronized Bitmap getImage()
    {
        return (Bitmap) mImage.getValue();
    }

    public ResourceType getResourceType()
    {
        return mResType;
    }

    public String getSummary()
    {
        return mSummary;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public boolean hasClientType(ClientType type)
    {
        for (ClientType clientType : mClientTypes)
        {
            if (clientType == type)
            {
                return true;
            }
        }
        return false;
    }

    public boolean isEnabled()
    {
        return mIsEnabled;
    }

    public boolean isFavourite()
    {
        return mIsFavourite;
    }

    public boolean isOfType(ResourceType type)
    {
        // A DOCUMENT whose content location is set but is not an HTTP URL matches no type at all,
        // not even DOCUMENT. A null location falls through to the plain comparison.
        if (mResType == ResourceType.DOCUMENT && getContentLocation() != null && !AndroidUtil.isHttpUrl(getContentLocation()))
        {
            return false;
        }
        return mResType == type;
    }

    public void setContentLocation(String contentLocation)
    {
        mContentLocation = contentLocation;
    }

    public void setEnabled(boolean enable)
    {
        mIsEnabled = enable;
    }

    public void setFavourite(boolean favourite)
    {
        mIsFavourite = favourite;
    }

    /**
     * Observers are notified at once, while the LiveData value changes only when the main thread
     * processes the post.
     */
    public synchronized void setImage(Bitmap image)
    {
        mImage.postValue(image);
        setChanged();
        notifyObservers();
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("mId=").append(mId).append('\n');
        if (mTitle != null)
        {
            builder.append("mTitle=").append(mTitle).append('\n');
        }

        if (mResType != null)
        {
            builder.append("mResType=").append(mResType).append('\n');
        }

        return builder.toString();
    }

    public void setCalraNiaSupported(boolean supported)
    {
        mIsCalraNiaSupported = supported;
    }

    public void setResourceType(String resourceType)
    {
        mResType = ResourceType.fromString(resourceType);
    }

    public void setSummary(String summary)
    {
        mSummary = summary;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public enum ClientType
    {
        ICA,

        ANDROID,

        CONTENT,

        UNKOWN;

        /**
         * Checks by case-insensitive substring in the order ANDROID, ICA, CONTENT, and the first
         * match wins, so "ica-android" gives ANDROID. A null string throws.
         */
        public static ClientType fromString(String str)
        {
            if (str.toLowerCase().contains(ANDROID.name().toLowerCase()))
            {
                return ANDROID;
            }

            if (str.toLowerCase().contains(ICA.name().toLowerCase()))
            {
                return ICA;
            }

            if (str.toLowerCase().contains(CONTENT.name().toLowerCase()))
            {
                return CONTENT;
            }

            return UNKOWN;
        }
    }

    /**
     * Outcome kinds for actions on a resource; this file only declares them.
     */
    public enum ResourceResponseType
    {
        LAUNCH,

        ADD_FAVOURITE,

        REMOVE_FAVOURITE,

        DISMISS,

        INVALID_REQUEST,

        APPLICATION_ERROR_OCCURRED,

        PIN_HOMESCREEN
    }

    public enum ResourceType
    {
        APPLICATION,

        DESKTOP,

        DOCUMENT,

        SESSION,

        UNKNOWN,

        SAAS,

        PUBLISHED_CONTENT,

        XENMOBILE_APP,

        CITRIX_FILES;

        /**
         * Order matters. DESKTOP is checked before APPLICATION, so "DesktopApplication" gives
         * DESKTOP. "app" and "session" match only as whole words, ignoring case. Anything else
         * gives UNKNOWN, and no input here ever yields SAAS, PUBLISHED_CONTENT, XENMOBILE_APP or
         * CITRIX_FILES.
         */
        public static ResourceType fromString(String res)
        {
            if (res.toLowerCase(Locale.ENGLISH).contains(DESKTOP.name().toLowerCase(Locale.ENGLISH)))
            {
                return DESKTOP;
            }

            if (res.toLowerCase(Locale.ENGLISH).contains(APPLICATION.name().toLowerCase(Locale.ENGLISH)))
            {
                return APPLICATION;
            }

            if (res.equalsIgnoreCase("app"))
            {
                return APPLICATION;
            }

            if (res.equalsIgnoreCase("session"))
            {
                return SESSION;
            }

            if (res.toLowerCase(Locale.ENGLISH).contains(DOCUMENT.name().toLowerCase(Locale.ENGLISH)))
            {
                return DOCUMENT;
            }

            return UNKNOWN;
        }
    }
}
