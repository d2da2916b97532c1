/*
 * Defines the keys of the per-handler dedupe map in HandleAnalyticsEvents, and the name, category
 * and attribute values handed to send_event. Apart from those keys, every value is a two-element
 * String[]: a label with spaces or punctuation, then an underscore form. The whole pair is passed,
 * so each send_event implementation chooses which element it uses. The device attribute arrays
 * double as form-factor tokens, which sendFormFactorEvent compares by content with Arrays.equals,
 * so an equal fresh array matches too.
 */
package com.pelvaro.client.analytics;

/**
 * The lower-case strings that open the class are keys of HandleAnalyticsEvents.eventmap.
 * initEventMap sets each to false, and it turns true once its form-factor event has gone out. Any
 * key that sendFormFactorEvent reads must also be put by initEventMap, because the map value is
 * unboxed there and a missing key throws NullPointerException.
 */
public class AnalyticsConstants {
    /*
        START: Event Values
     */
    public static final String phone_event = "phone_event";
    public static final String tablet_event = "tablet_event";
    public static final String dex_event = "dex_event";
    public static final String phone_dex_event = "phone_dex_event";
    public static final String tablet_dex_event = "tablet_dex_event";
    public static final String chromebook_event = "chromebook_event";
    public static final String secondScreen_event = "secondScreen_event";
    public static final String phone_secondScreen_event = "phone_secondScreen_event";
    public static final String tablet_secondScreen_event = "tablet_secondScreen_event";
    public static final String STB_event = "STB_event";
    public static final String dex_secondScreen_event = "dex_secondScreen_event";


    /*
        START: Device Related
     */
    public static final String[] DEVICE_EVENT = new String[] {"Device Information", "Device_Information"};
    /**
     * DEVICE_EVENT and this category are the name and category of every event sendFormFactorEvent
     * sends; the arrays that follow are its attributes.
     */
    public static final String[] DEVICE_CATEGORY = new String[] {"Form-factor", "Form_factor"};
    /**
     * checkFormFactor returns only PHONE, TABLET, DEX, CHROMEBOOK or STB. SECOND_SCREEN reaches
     * sendFormFactorEvent only when a caller passes it in.
     */
    public static final String[] DEVICE_PHONE = new String[] {"PHONE", "PHONE"};
    public static final String[] DEVICE_TABLET = new String[] {"TABLET", "TABLET"};
    public static final String[] DEVICE_DEX = new String[] {"DEX", "DEX"};
    public static final String[] DEVICE_CHROMEBOOK = new String[] {"CHROMEBOOK", "CHROMEBOOK"};
    public static final String[] DEVICE_STB = new String[] {"STB", "STB"};
    /**
     * Combined attributes, which sendFormFactorEvent sends only alongside a plain attribute within
     * the same call, never on their own.
     */
    public static final String[] DEVICE_PHONE_DEX = new String[] {"PHONE_DEX", "PHONE_DEX"};
    public static final String[] DEVICE_TABLET_DEX = new String[] {"TABLET_DEX", "TABLET_DEX"};
    public static final String[] DEVICE_SECOND_SCREEN = new String[] {"SECOND_SCREEN", "SECOND_SCREEN"};
    public static final String[] DEVICE_PHONE_SECOND_SCREEN = new String[] {"PHONE_SECOND_SCREEN", "PHONE_SECOND_SCREEN"};
    public static final String[] DEVICE_TABLET_SECOND_SCREEN = new String[] {"TABLET_SECOND_SCREEN", "TABLET_SECOND_SCREEN"};
    public static final String[] DEVICE_DEX_SECOND_SCREEN = new String[] {"DEX_SECOND_SCREEN", "DEX_SECOND_SCREEN"};
    /**
     * A second device category with the three ID-type attributes after it; its two elements differ
     * by punctuation, a hyphen against an underscore.
     */
    public static final String[] DEVICE_CATEGORY_2 = new String[] {"ID-type", "ID_type"};
    public static final String[] DEVICE_ID_TYPE_ANDROID_ID = new String[] {"ANDROID_ID", "ANDROID_ID"};
    public static final String[] DEVICE_ID_TYPE_BUILD_SERIAL = new String[] {"BUILD_SERIAL", "BUILD_SERIAL"};
    public static final String[] DEVICE_ID_TYPE_UUID = new String[] {"UUID", "UUID"};
    /*
        END: Device Related
     */

    /*
        START: Auth Related
     */
    public static final String[] AUTH_EVENT = new String[] {"Auth Type", "Auth_Type"};
    /**
     * Like most attribute arrays, this one holds the same text in both elements; the two forms
     * differ only where the label has spaces, hyphens or punctuation.
     */
    public static final String[] AUTH_CATEGORY = new String[] {"SCARD", "SCARD"};
    public static final String[] AUTH_SESSION_LAUNCH = new String[] {"Session Launches", "Session_Launches"};
    /*
        END: Auth Related
     */

    /*
        START: Session Related
     */
    public static final String[] SESSION_EVENT = new String[] {"Session Information", "Session_Information"};
    /**
     * The six arrays after this category are session-type attributes, and a field name can differ
     * from its text: PUBLISHED_APP carries "APPLICATION".
     */
    public static final String[] SESSION_CATEGORY = new String[] {"Session Type", "Session_Type"};
    public static final String[] CITRIX_FILES = new String[] {"CITRIX_FILES", "CITRIX_FILES"};
    public static final String[] XENMOBILE_APP = new String[] {"XENMOBILE_APP", "XENMOBILE_APP"};
    public static final String[] PUBLISHED_CONTENT = new String[] {"PUBLISHED_CONTENT", "PUBLISHED_CONTENT"};
    public static final String[] SAAS = new String[] {"SAAS", "SAAS"};
    public static final String[] PUBLISHED_APP = new String[] {"APPLICATION", "APPLICATION"};
    public static final String[] PUBLISHED_DESKTOP = new String[] {"DESKTOP", "DESKTOP"};
    /*
        END: Session Related
     */

    /*
        START: PROTOCOL Related
     */
    public static final String[] PROTOCOL_EVENT = new String[] {"ICA Connections", "ICA_Connections"};
    /**
     * Protocol group: PROTOCOL_EVENT as the name, this category, and two attributes, TCP and EDT.
     */
    public static final String[] PROTOCOL_CATEGORY = new String[] {"Protocol", "Protocol"};
    public static final String[] PROTOCOL_TCP = new String[] {"TCP", "TCP"};
    public static final String[] PROTOCOL_EDT = new String[] {"EDT", "EDT"};
    /*
        END: PROTOCOL Related
     */

    /*
        START: Store Type Related
     */
    public static final String[] STORE_TYPE_EVENT = new String[] {"Citrix Stores", "Citrix_Stores"};
    /**
     * Store-type group: this category and the six store-kind attributes after it, all with
     * identical elements.
     */
    public static final String[] STORE_TYPE_CATEGORY = new String[] {"Store Type", "Store_Type"};
    public static final String[] STORE_TYPE_ANONYMOUS = new String[] {"ANONYMOUS", "ANONYMOUS"};
    public static final String[] STORE_TYPE_FRONTDOOR = new String[] {"FRONTDOOR", "FRONTDOOR"};
    public static final String[] STORE_TYPE_CITRIX_SERVER = new String[] {"CITRIX_SERVER", "CITRIX_SERVER"};
    public static final String[] STORE_TYPE_STOREFRONT = new String[] {"STOREFRONT", "STOREFRONT"};
    public static final String[] STORE_TYPE_WI_STORE = new String[] {"WI_STORE", "WI_STORE"};
    public static final String[] STORE_TYPE_PNA = new String[] {"PNA", "PNA"};
    /*
        END: Store Type Related
     */

    /*
        START: CONTRACT Related
     */
    public static final String[] SEND_USAGE_STATS_EVENT = new String[] {"Send Usage Statistics", "Send_Usage_Statistics"};
    public static final String[] SEND_USAGE_STATS_CATEGORY = new String[] {"Setting Value", "Setting_Value"};
    /**
     * The usage-statistics group declares a single attribute, OFF.
     */
    public static final String[] SEND_USAGE_STATS_OFF = new String[] {"OFF", "OFF"};
    /*
        END: CONTRACT Related
     */

    /*
        START: REVIEW Related
     */
    public static final String[] PRODUCT_REVIEW_EVENT = new String[] {"Receiver Review", "Receiver_Review"};
    public static final String[] PRODUCT_REVIEW_CATEGORY = new String[] {"Customer Action", "Customer_Action"};
    /**
     * The review labels differ most between forms. This one keeps its final period only in the
     * first element, and the two store-review arrays name a different store in each element, so
     * neither form can be derived from the other.
     */
    public static final String[] NO_RATING = new String[] {"Closed with no rating.", "Closed_with_no_rating"};
    public static final String[] WITH_FEEDBACK = new String[] {"Sending Feedback", "Sending_Feedback"};
    public static final String[] PLAYSTORE_REVIEW = new String[] {"Going to AppStore Review", "Going_to_PlayStore_Review"};
    public static final String[] LOW_RATING_NO_FEEDBACK = new String[] {"Closed with low rating, and no feedback.", "Closed_with_low_rating_and_no_feedback"};
    public static final String[] HIGH_RATING_NO_REVIEW = new String[] {"Closed with high rating, and no AppStore review.", "Closed_with_high_rating_and_no_PlayStore_review"};
    /*
        END: REVIEW Related
     */

    /*
        START: CDM Related
     */
    public static final String[] CDM_EVENT = new String[] {"Client Drive Mapping", "Client_Drive_Mapping"};
    /**
     * The CDM group declares two categories, this one and EXTERNAL_STORAGE_CATEGORY.
     * CDM_FULL_ACCESS keeps the "&" in its underscore form.
     */
    public static final String[] ACCESS_LEVEL_CATEGORY = new String[] {"Storage Access Level", "Storage_Access_Level"};
    public static final String[] CDM_NO_ACCESS = new String[] {"No Access", "No_Access"};
    public static final String[] CDM_READ_ONLY_ACCESS = new String[] {"Read Only", "Read_Only"};
    public static final String[] CDM_FULL_ACCESS = new String[] {"Read & Write", "Read_&_Write"};
    public static final String[] EXTERNAL_STORAGE_CATEGORY = new String[] {"Use of external mass storage", "Use_of_external_mass_storage"};
    public static final String[] STATIC_CDM = new String[] {"Static", "Static"};
    public static final String[] DYNAMIC_CDM = new String[] {"Dynamic", "Dynamic"};
    /*
        END: CDM Related
     */
}
