/*
 * Binds layout resource ids to the field names the code inflates by, each taken from R.layout in
 * the R class that aapt generates from src/main/res. Every entry here is a layout; none is a view
 * id. Field names keep their own mixed casing, while the right side follows the file name in
 * res/layout.
 */
package app.resources2;

import com.pelvaro.Receiver.R;

/**
 * Layouts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class LayoutIds {
    /**
     * Private, so the holder cannot be created from other classes.
     */
    private LayoutIds() {
    }

    public static final int aboutContent = R.layout.about_content;
    public static final int accountDetailPreference = R.layout.account_detail_preference;
    /**
     * accountItem, addAccountItem and noAccountsItem are separate row layouts. A list that shows
     * more than one of them inflates a different view tree for each.
     */
    public static final int accountItem = R.layout.account_item;
    public static final int activity_support = R.layout.activity_support;
    public static final int addAccountItem = R.layout.add_account_item;
    public static final int appItem = R.layout.app_item;
    public static final int azureAdSsoDialog = R.layout.azure_ad_sso_dialog;
    public static final int calraNiaBottomSheet = R.layout.calra_nia_bottom_sheet;
    public static final int certificateListItem = R.layout.certificate_list_item;
    public static final int certify_details = R.layout.certify_details;
    public static final int coordinator_container = R.layout.coordinator_container;
    public static final int customToast = R.layout.custom_toast;
    public static final int detail_panel = R.layout.detail_panel;
    public static final int dialogActivity = R.layout.dialog_activity;
    public static final int dialogCalraNia = R.layout.dialog_calra_nia;
    public static final int dialogHubSettings = R.layout.dialog_hub_settings;
    public static final int dialogInstallApp = R.layout.dialog_install_app;
    public static final int dialogLaunching = R.layout.dialog_launching;
    public static final int dialogLocation = R.layout.dialog_location;
    public static final int dialogSecureHub = R.layout.dialog_secure_hub;
    public static final int dialogShareFile = R.layout.dialog_share_file;
    public static final int feedbackActivity = R.layout.feedback_activity;
    public static final int imageItem = R.layout.image_item;
    public static final int issuer_details_view = R.layout.issuer_details_view;
    public static final int item_app_name = R.layout.item_app_name;
    public static final int item_card = R.layout.item_card;
    public static final int item_description = R.layout.item_description;
    public static final int item_image_list = R.layout.item_image_list;
    public static final int item_issue_time = R.layout.item_issue_time;
    public static final int item_log_settings = R.layout.item_log_settings;
    public static final int item_screenshots = R.layout.item_screenshots;
    public static final int item_subject = R.layout.item_subject;
    /**
     * The RSA import success view and the show-PIN view are two distinct layouts, each inflated on
     * its own.
     */
    public static final int layoutRsaImportSuccess = R.layout.layout_rsa_import_success;
    public static final int layoutRsaShowPin = R.layout.layout_rsa_show_pin;
    public static final int leaseError = R.layout.lease_error;
    public static final int leaseLaunchProgress = R.layout.lease_launch_progress;
    /**
     * levelSpinnerItem and levelTextItem are separate layouts, so a spinner can use one for its
     * item view and the other for a text row.
     */
    public static final int levelSpinnerItem = R.layout.level_spinner_item;
    public static final int levelTextItem = R.layout.level_text_item;
    public static final int list_item = R.layout.list_item;
    public static final int manageAccountsSheet = R.layout.manage_accounts_sheet;
    public static final int noAccountsItem = R.layout.no_accounts_item;
    public static final int notificationViewer = R.layout.notification_viewer;
    public static final int ratingDialog = R.layout.rating_dialog;
    /**
     * recycler and recycler_list are two distinct layouts despite their close names; inflating the
     * wrong one gives a different view tree.
     */
    public static final int recycler = R.layout.recycler;
    public static final int recycler_list = R.layout.recycler_list;
    public static final int resourceItem = R.layout.resource_item;
    public static final int resourceListItem = R.layout.resource_list_item;
    /**
     * settings_form and settings_scroll are separate layouts; because their names differ, neither
     * is a qualifier variant of the other.
     */
    public static final int settings_form = R.layout.settings_form;
    public static final int settings_scroll = R.layout.settings_scroll;
    /**
     * smartcard_certlist and smartcard_certpassword are two separate layouts, each a distinct
     * resource.
     */
    public static final int smartcard_certlist = R.layout.smartcard_certlist;
    public static final int smartcard_certpassword = R.layout.smartcard_certpassword;
    public static final int spinnerItem = R.layout.spinner_item;
    public static final int storeEditContent = R.layout.store_edit_content;
    public static final int storeListItem = R.layout.store_list_item;
    public static final int web_view_page = R.layout.web_view_page;
    public static final int webContainerLayout = R.layout.web_container_layout;
    /**
     * Deleting or renaming any layout file in res breaks compilation on its line here, because the
     * generated R field goes away.
     */
    public static final int workProfileConsent = R.layout.work_profile_consent;
}
