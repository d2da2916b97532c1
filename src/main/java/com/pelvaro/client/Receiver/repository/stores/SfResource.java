/*
 * Holds one resource's launch, image, power-off, ticket, SSO and record-launch URLs, its lease
 * metadata, an ICA document, keywords, MIME types and a map of named multi-valued properties, all
 * filled by setters and read back by getters. Subscription details are forwarded to a Subscription
 * object. Marking the resource mandatory, or setting a status that counts as subscribed, also
 * marks it as a favourite, and clearing either never unmarks it. Keyword checks ignore case except
 * hasAutoStartKeyword, and the Mam and mobile-link getters read the first value of a property
 * list.
 */
package com.pelvaro.client.Receiver.repository.stores;

import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;

import app.analytics.AnalyticsTracker;
import app.cache.ClientLeaseMetadata;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SfResource extends Resource {
    private static final String TAG = "SFResource";

    private ClientLeaseMetadata mCLMetadata = null;
    private ClientLeaseMetadata mOriginCLMetadata = null;
    private String              mOriginLaunchPreference = null;
    /**
     * Receives the subscription id, reason, status and action URL from the setters below, and is
     * never replaced.
     */
    private Subscription mSubscription = new Subscription();

    private boolean             mIsFeatured;
    private boolean             mIsMandatory;

    private URL                 mLinkUrl = null;
    private URL                 mLaunchICAUrl = null;
    private URL                 mImageUrl = null;

    private URL                 mPowerOffUrl = null;
    private URL                 mAccessOneTimeTicketUrl = null;
    private URL                 mRecordLaunchUrl = null;

    private SFICADocument       mICADocument = null;

    /**
     * addKeyWords appends to this list without removing duplicates, and the TreatAsApp,
     * SHAREFILEUI and auto-start checks search it.
     */
    private List<String>        mKeyWords = new ArrayList<>();
    /**
     * Maps a property name to its values; putProperty replaces any earlier list stored under the
     * same name.
     */
    private Map<String, List<String>> mProperties = new HashMap<>();
    private String              TREATASAPP = "TreatAsApp";
    private String              SHAREFILEUI = "SHAREFILEUI";
    private String              AUTO_START_KEYWORD = "AutoStartPrimaryApp";

    private String              mAccessSSOData;
    private URL                 mAccessSSODataUrl = null;
    private String              mAccessSSOTargetName;
    private String              mAccessSSOTargetType;

    private List<String>        mMimeTypes = new ArrayList<>();
    private String mPath;

    private String              mIcaFileFromWSUI = null;

    public SfResource(String resourceId) {
        super(resourceId);
    }

    /**
     * Stores the list as given; the Mam and link getters later read its index 0.
     */
    public void putProperty(String name, List values) {
        mProperties.put(name, values);
    }

    public void addSubscriptionProperty(String name, List values) { mSubscription.putAttribute(name, values); }

    public URL getAccessOneTimeTicketUrl() {
        return mAccessOneTimeTicketUrl;
    }

    public String getAccessSSOData() {
        return mAccessSSOData;
    }

    public URL getAccessSSODataUrl() {
        return mAccessSSODataUrl;
    }

    public ClientLeaseMetadata getCLMetadata() {
        return mCLMetadata;
    }

    public SFICADocument getICADocument() {
        return mICADocument;
    }

    public String getIcaFileFromWSUI() {
        return mIcaFileFromWSUI;
    }

    public URL getImageUrl() {
        return mImageUrl;
    }

    public URL getLaunchICAUrl() {
        return mLaunchICAUrl;
    }

    public List getMimeTypes() {
        return mMimeTypes;
    }

    public ClientLeaseMetadata getOriginCLMetadata() {
        return mOriginCLMetadata;
    }

    public String getOriginLaunchPreference() {
        return mOriginLaunchPreference;
    }

    public URL getPowerOffUrl() {
        return mPowerOffUrl;
    }

    /**
     * Returns null when MamAppID was never put; a stored list must hold at least one value because
     * index 0 is read directly.
     */
    public String getMamAppId() {
        List<String> mamAppIds = mProperties.get("MamAppID");
        if(mamAppIds != null) {
            return mamAppIds.get(0);
        }
        return null;
    }

    public String getMamBundleId() {
        List<String> bundleIds = mProperties.get("MamBundleID");
        if(bundleIds != null) {
            return bundleIds.get(0);
        }
        return null;
    }

    /**
     * Unlike getMamAppId and getMamBundleId, an absent property yields an empty string rather than
     * null.
     */
    public String getMamPackageId() {
        if(mProperties.get("MamPackageID") != null) {
            return mProperties.get("MamPackageID").get(0);
        }
        return "";
    }

    public String getMobileAppLinkUrl() {
        if(mProperties.get("MobileAppLinkURL") != null) {
            return mProperties.get("MobileAppLinkURL").get(0);
        }
        return "";
    }

    public URL getRecordLaunchUrl() {
        return mRecordLaunchUrl;
    }

    public URL getSubscriptionUrl() {
        return mSubscription.getActionUrl();
    }

    public String getMamDownloadUrl() {
        if(mProperties.get("MamDownloadURL") != null) {
            return mProperties.get("MamDownloadURL").get(0);
        }
        return "";
    }

    /**
     * Does the same lookup as getMamAppId but returns an empty string instead of null when
     * MamAppID is absent.
     */
    public String getMamAppIdOrEmpty() {
        if(mProperties.get("MamAppID") != null) {
            return mProperties.get("MamAppID").get(0);
        }
        return "";
    }

    /**
     * Uses an exact, case-sensitive match, unlike isTreatAsApp and isShareFileUi.
     */
    public boolean hasAutoStartKeyword() {
        return mKeyWords.contains(AUTO_START_KEYWORD);
    }

    public boolean isCalraNiaSupported() {
        return mIsCalraNiaSupported;
    }

    public boolean isMandatory() {
        return mIsMandatory;
    }

    /**
     * Compares keywords ignoring case, so "sharefileui" matches; the boxed result is always true
     * or false.
     */
    public Boolean isShareFileUi() {
        for (String keyword : mKeyWords) {
            if (keyword.equalsIgnoreCase(SHAREFILEUI)) {
                return true;
            }
        }
        return false;
    }

    public boolean isShareFilePlugin() {
        // All four SSO fields must be set: a data URL, a target name equal to sharefileplugin and
        // a target type equal to uiPlugin (both ignoring case), and non-empty data.
        if (mAccessSSODataUrl != null &&
                mAccessSSOTargetName != null && mAccessSSOTargetName.equalsIgnoreCase("sharefileplugin") &&
                mAccessSSOTargetType != null && mAccessSSOTargetType.equalsIgnoreCase("uiPlugin") &&
                mAccessSSOData != null && !mAccessSSOData.isEmpty()) {
            return true;
        }
        return false;
    }

    public Boolean isTreatAsApp() {
        for (String keyword : mKeyWords) {
            if(keyword.equalsIgnoreCase(TREATASAPP)) {
                return true;
            }
        }
        return false;
    }

    public void saveAutoStartSetting() {
        // Sends an analytics event named after the auto-start keyword, carrying the enum name of
        // the resource type; nothing is stored on this object.
        AnalyticsTracker.getInstance().trackEvent("AutoStartPrimaryApp", getResourceType().name());
    }

    public void setAccessOneTimeTicketUrl(URL url) {
        mAccessOneTimeTicketUrl = url;
    }


    public void setAccessSSOData(String data) { mAccessSSOData = data; }

    @Override
    public String getAccessLink() {
        // Without an ICA document there is no access link, so null is returned.
        if (mICADocument == null)
            return null;

        return mICADocument.getIca();
    }

    public void setAccessSSODataUrl(URL url) {
        mAccessSSODataUrl = url;
    }

    @Override
    public URL getUrl() {
        // The launch ICA URL doubles as this resource's URL.
        return getLaunchICAUrl();
    }

    public void setAccessSSOTargetName(String name) { mAccessSSOTargetName = name; }

    public void setAccessSSOTargetType(String type) { mAccessSSOTargetType = type; }

    public void setCLMetadata(ClientLeaseMetadata cl) {
        mCLMetadata = cl;
    }

    public void setFeatured(boolean featured) { mIsFeatured = featured; }

    public void setICADocument(SFICADocument doc) {
        mICADocument = doc;
    }

    public void setIcaFileFromWSUI(String value) { mIcaFileFromWSUI = value; }

    public void setImageUrl(URL url) { mImageUrl = url; }

    public void setLaunchICAUrl(URL url) {
        mLaunchICAUrl = url;
    }

    public void setLinkUrl(URL url) { mLinkUrl = url; }

    public void setMandatory(boolean mandatory) {
        mIsMandatory = mandatory;
        // Only true propagates, so setMandatory(false) after setMandatory(true) leaves the
        // favourite flag set.
        if(mandatory) {
            setFavourite(mandatory);
        }
    }

    public void setOriginCLMetadata(ClientLeaseMetadata clMetadata) {
        mOriginCLMetadata = clMetadata;
    }

    public void setOriginLaunchPreference(String originLaunchPreference) {
        mOriginLaunchPreference = originLaunchPreference;
    }

    public void setPath(String path) { mPath = path; }

    public void setPowerOffUrl(URL url) {
        mPowerOffUrl = url;
    }

    @Override
    public String toString() {
        return "SFResource{" + super.toString() + "}";
    }

    public void setRecordLaunchUrl(URL url) {
        mRecordLaunchUrl = url;
    }

    public void setSubscriptionIdentifier(String guid) { mSubscription.setSubscriptionId(guid); }

    public void setSubscriptionLabel(String label) { mSubscription.setReason(label); }

    public void setSubscriptionState(String state) {
        // Subscription interprets the status string; the favourite flag is set to true only when
        // that status counts as subscribed.
        mSubscription.setStatus(state);
        if(mSubscription.isSubscribed()) {
            setFavourite(mSubscription.isSubscribed());
        }
    }

    public void addKeyWords(List keyWords) {
        // Appends in order, so repeated calls can leave duplicates, which the contains check and
        // keyword loops tolerate.
        mKeyWords.addAll(keyWords);
    }

    public void setSubscriptionUrl(URL url) { mSubscription.setActionUrl(url); }

    public void addMimeTypes(List strings) {
        // Treats the raw list as strings; each value is lower-cased and added only if it is not
        // already present, so ["Text/Plain", "text/plain"] adds one entry.
        List<String> mimeTypes = strings;
        for (String mimeType : mimeTypes) {
            String lowerCaseType = mimeType.toLowerCase();
            if (!mMimeTypes.contains(lowerCaseType)) {
                mMimeTypes.add(lowerCaseType);
            }
        }
    }
}
