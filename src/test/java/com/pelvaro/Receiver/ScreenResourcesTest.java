/*
 * Inflates the app's layouts under AppTheme and checks that views and resource numbers line up
 * with what the code looks up. One test reads a field from each generated binding and builds the
 * views of two preference dialogs, one walks a table of layouts each followed by the view ids
 * expected inside it, one builds the session screen through ReceiverView.createContent, and one
 * checks fixed resource numbers held by id classes and inflates the sign-in card with them. All
 * four share one themed context and an inflater made from it.
 */
package com.pelvaro.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.test.core.app.ApplicationProvider;

import app.input.EventMapper;
import app.input2.ConnectionFactory;
import app.resources.ViewIds;
import app.session.input.InputEventListener;

import com.pelvaro.client.gui.ConnectionPropertiesDialog;
import com.pelvaro.client.pnagent.activities.AboutDialogPreference;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.gui.ReceiverView;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ReceiverViewFactories;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportRenderer;

import databinding.CoordinatorBinding;
import databinding.DetailPanelBinding;
import databinding.ItemCardBinding;
import databinding.ListItemBinding;
import databinding.RecyclerBinding;
import databinding.RecyclerListBinding;
import databinding.SettingsFormBinding;
import databinding.SettingsScrollBinding;
import databinding.WebViewBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens' layouts and the resources that the code holds as numbers, as aapt builds them from src/main/res. */
@RunWith(RobolectricTestRunner.class)
public class ScreenResourcesTest {

    /**
     * Wrapping the application context in AppTheme lets attributes that the layouts take from the
     * theme resolve when they are inflated.
     */
    private final Context context = new ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme);
    /**
     * Built from the themed context, so every view this inflater creates gets AppTheme; JUnit
     * makes a new test instance, and so new fields, for each test.
     */
    private final LayoutInflater inflater = LayoutInflater.from(context);

    /** Each binding's own bind() looks up every child by id and casts it; a missing or wrong view throws. */
    @Test
    public void screensInflateAndFindEveryViewTheirCodeLooksUp() {
        // Each binding is inflated with no parent and not attached; reading one field per binding
        // is enough to show the inflate succeeded and returned a binding.
        assertNotNull(CoordinatorBinding.inflate(inflater, null, false).container);
        assertNotNull(DetailPanelBinding.inflate(inflater, null, false).thirdValue);
        assertNotNull(ItemCardBinding.inflate(inflater, null, false).actionButton);
        assertNotNull(ListItemBinding.inflate(inflater, null, false).recyclerView);
        assertNotNull(RecyclerBinding.inflate(inflater, null, false).recyclerView);
        // For RecyclerListBinding only the root is read.
        assertNotNull(RecyclerListBinding.inflate(inflater, null, false).getRoot());
        // SettingsFormBinding is built through its one-argument inflate, which takes no parent.
        assertNotNull(SettingsFormBinding.inflate(inflater).contentLayout);
        assertNotNull(SettingsScrollBinding.inflate(inflater, null, false).spinner);
        assertNotNull(WebViewBinding.inflate(inflater, null, false).webView);

        // A local subclass reaches the protected onCreateDialogView of the dialog preference,
        // built on the themed context.
        class Properties extends ConnectionPropertiesDialog {
            Properties() {
                super(context, null);
            }

            View dialogView() {
                return onCreateDialogView();
            }
        }
        Properties properties = new Properties();
        // The address and the CGP flag are set before the dialog view exists, so the view is
        // expected to show them: store.example in serverAddress and, with CGP on, the cgpEnabled
        // string in srEnabled.
        properties.setServerAddresss("store.example");
        properties.setCgp(true);
        View view = properties.dialogView();
        assertEquals("store.example", ((TextView) view.findViewById(R.id.serverAddress)).getText().toString());
        // Comparing with the string resource rather than a literal keeps the check independent of
        // the text's translation.
        assertEquals(context.getString(R.string.cgpEnabled), ((TextView) view.findViewById(R.id.srEnabled)).getText().toString());

        // Same pattern as Properties: the subclass exposes the protected dialog-view factory.
        class About extends AboutDialogPreference {
            About() {
                super(context, null);
            }

            View dialogView() {
                return onCreateDialogView();
            }
        }
        View about = new About().dialogView();
        assertEquals(context.getString(R.string.copyRightDesc), ((TextView) about.findViewById(R.id.copyRightDesc)).getText().toString());
    }

    /** Each layout that a compiled screen, dialog or list row inflates holds every view that its code looks up. */
    @Test
    public void compiledScreensLayoutsHoldTheViewsTheirCodeLooksUp() {
        // Each row holds a layout id first and then the ids of views that must be found inside it;
        // a row with only a layout, such as activity_splash, checks just that it inflates. For
        // example, the actionbar row inflates actionbar and requires actionBarTitle. The same view
        // id may appear in several rows, as appSwitcherLayout does in the four app switcher
        // variants.
        int[][] layouts = {
            {R.layout.about, R.id.mainPcscVersion},
            {R.layout.about_content, R.id.aboutText, R.id.acknowledgementText, R.id.contentFrame, R.id.logoImage,
                    R.id.policiesText, R.id.versionNumberText},
            {R.layout.account_detail_preference, R.id.storeInitial, R.id.storeName, R.id.storeUserName},
            {R.layout.account_item},
            {R.layout.actionbar, R.id.actionBarTitle},
            {R.layout.activity_add_store},
            {R.layout.activity_csilayout, R.id.client_info_layout, R.id.client_tips_icon, R.id.close_layout_button,
                    R.id.copy_log_button, R.id.copy_transaction_id_button, R.id.csi_content_layout,
                    R.id.csi_header_layout, R.id.csi_network_quality_chart, R.id.csi_notification_toggle_layout,
                    R.id.csi_scroll_view, R.id.download_log_button, R.id.network_info_layout, R.id.network_tips_icon,
                    R.id.recommendation_container, R.id.recommendation_item_layout, R.id.recommendation_title,
                    R.id.session_duration_text, R.id.tips_container, R.id.tips_content, R.id.tips_image,
                    R.id.tips_section_layout, R.id.tips_title, R.id.transaction_id_text,
                    R.id.turn_on_csi_notifications_button, R.id.vda_info_layout},
            {R.layout.activity_demo_registration_success, R.id.SuccessText, R.id.demo_continue,
                    R.id.demo_register_success_layout, R.id.mailText},
            {R.layout.activity_manage_usb_devices, R.id.snackbarContainer, R.id.usbDevicesRecycler, R.id.usbToolbar},
            {R.layout.activity_mediaplayer, R.id.videoLayout},
            {R.layout.activity_network_failure},
            {R.layout.activity_notification_dialog, R.id.cancel_select_button, R.id.close_button,
                    R.id.csi_notification_dialog_container, R.id.notification_dialog_layout, R.id.progress_bar,
                    R.id.snooze_list_layout, R.id.snooze_list_view, R.id.snooze_spinner, R.id.view_detail_button},
            {R.layout.activity_rooted_device},
            {R.layout.activity_splash},
            {R.layout.activity_store_list},
            {R.layout.activity_support, R.id.toolbar},
            {R.layout.activity_web_online_help, R.id.webViewOnlineHelp},
            {R.layout.add_account_item},
            {R.layout.advanced_pref_layout},
            {R.layout.alert_dialog_layout, R.id.alertCancel, R.id.alertMessage, R.id.alertOk, R.id.compliance_page_wv,
                    R.id.decline, R.id.heading, R.id.ok, R.id.webview_progress},
            {R.layout.app_item},
            {R.layout.app_switcher_layout_landscape, R.id.appSwitcherLayout, R.id.appSwitcherScrollView},
            {R.layout.app_switcher_layout_phone_landscape, R.id.appSwitcherLayout, R.id.appSwitcherScrollView},
            {R.layout.app_switcher_layout_phone_portrait, R.id.appSwitcherLayout, R.id.appSwitcherScrollView},
            {R.layout.app_switcher_layout_portrait, R.id.appSwitcherLayout, R.id.appSwitcherScrollView},
            {R.layout.auth_webview_form, R.id.webview_button, R.id.webview_view},
            {R.layout.autoreconnect, R.id.cancelButton, R.id.connectButton, R.id.reconnectMessage,
                    R.id.reconnectProgressBar},
            {R.layout.azure_ad_sso_dialog},
            {R.layout.base_activity, R.id.toolbar},
            {R.layout.beacon_preference_dialog, R.id.autoLaunchSpinner, R.id.handFreeSwitch, R.id.rssiSeekBars},
            {R.layout.browser_error_view},
            {R.layout.browser_view, R.id.backwardBtn, R.id.forwardBtn},
            {R.layout.calra_nia_bottom_sheet, R.id.designBottomSheet},
            {R.layout.calra_nia_phone, R.id.bottomSheet},
            {R.layout.calra_nia_tablet},
            {R.layout.cdm_preference_dialog, R.id.choiceGroup, R.id.choiceThreeButton, R.id.oldPromptText,
                    R.id.promptText, R.id.rememberCheckBox},
            {R.layout.certificate_details, R.id.certDetailsScrollHorizontal, R.id.certDetailsScrollVertical,
                    R.id.textViewCertDetails},
            {R.layout.certificate_list_item, R.id.certificateRadio, R.id.issuedByName, R.id.issuedToName},
            {R.layout.certify_details, R.id.tv_cert_msg},
            {R.layout.certlist, R.id.certslist, R.id.incorrectPinText},
            {R.layout.certlistrow, R.id.certSelectRadio, R.id.issuedBy, R.id.issuedTo},
            {R.layout.certpassword, R.id.certName, R.id.incorrectPinText, R.id.passwordField, R.id.viewCertificateBtn},
            {R.layout.clear_data_message},
            {R.layout.close_session_dialog, R.id.cancel_button, R.id.confirm_button, R.id.dialog_icon,
                    R.id.dialog_message, R.id.dialog_title, R.id.dismiss_button, R.id.do_not_ask_again},
            {R.layout.custom_snackbar, R.id.snackbarAction, R.id.snackbarClose, R.id.snackbarMessage},
            {R.layout.custom_toast, R.id.toastText},
            {R.layout.dialog_activity},
            {R.layout.dialog_calra_nia},
            {R.layout.dialog_hub_settings, R.id.hubCancelButton, R.id.hubSettingsButton},
            {R.layout.dialog_install_app, R.id.negativeButton, R.id.positiveButton},
            {R.layout.dialog_launching, R.id.frameLayout, R.id.launchingMessage, R.id.launchingOkButton},
            {R.layout.dialog_location, R.id.cancelButton, R.id.locationRadioGroup},
            {R.layout.dialog_secure_hub, R.id.bottomBar, R.id.negativeButton, R.id.positiveButton, R.id.toolbar},
            {R.layout.dialog_share_file, R.id.shareFileCancelButton, R.id.shareFileOpenButton},
            {R.layout.doubleinput, R.id.caption},
            {R.layout.fab_layout, R.id.fabRoot, R.id.scanFab},
            {R.layout.feedback_activity},
            {R.layout.fourinput, R.id.caption},
            {R.layout.fragment_iputil_player, R.id.match_count, R.id.menu, R.id.next, R.id.open_search, R.id.previous,
                    R.id.search, R.id.search_bar, R.id.small_navigation_back, R.id.small_navigation_forward,
                    R.id.webviewplayer},
            {R.layout.fragment_openwindow, R.id.browser_view},
            {R.layout.gesture_phone, R.id.gestureSwitch},
            {R.layout.gesture_phone_multitouch, R.id.gestureSwitch},
            {R.layout.gesture_tablet, R.id.gestureSwitch},
            {R.layout.gesture_tablet_multitouch, R.id.gestureSwitch},
            {R.layout.gesture_toolbar, R.id.gestureSwitch},
            {R.layout.gesture_toolbar_multitouch, R.id.gestureSwitch},
            {R.layout.gesturesguide},
            {R.layout.gesturesguide_no_multitouch},
            {R.layout.help_tool_bottom_sheet, R.id.collapseAll, R.id.gestureGuideButton,
                    R.id.gestureGuideLaunchStateButton, R.id.helpGestureGuide, R.id.helpTitleLabel, R.id.titleText,
                    R.id.toolbarGuideButton, R.id.toolbarGuideRecyclerView},
            {R.layout.honeycomb_gesturesguide},
            {R.layout.honeycomb_no_multitouch_gesturesguide},
            {R.layout.hub_list_item, R.id.favoriteMark, R.id.scanHubsButton, R.id.settingsButton, R.id.stopScanButton},
            {R.layout.image_item},
            {R.layout.interface_detail_usage, R.id.textViewUsage},
            {R.layout.interface_details, R.id.progressBar, R.id.tableLayoutTokens, R.id.textViewCertStoreStatusField,
                    R.id.textViewCertStoreTypeField, R.id.textViewInterfaceFromField, R.id.textViewInterfaceModelField,
                    R.id.textViewInterfaceName, R.id.textViewInterfaceSerialNumberField,
                    R.id.textViewInterfaceTypeField},
            {R.layout.interface_details_cert, R.id.tableLayoutUsages, R.id.textViewCertCommonName},
            {R.layout.interface_details_token, R.id.tableLayoutCertificates, R.id.textViewTokenLabel},
            {R.layout.issuer_details_view, R.id.expires_on_view, R.id.fingerprints_sha1_view,
                    R.id.fingerprints_sha256_view, R.id.issued_by_cn_view, R.id.issued_by_o_view,
                    R.id.issued_by_ou_view, R.id.issued_on_view, R.id.issued_to_cn_view, R.id.issued_to_o_view,
                    R.id.issued_to_ou_view, R.id.serial_number_view},
            {R.layout.item_app_name},
            {R.layout.item_description},
            {R.layout.item_image_list},
            {R.layout.item_issue_time},
            {R.layout.item_log_settings},
            {R.layout.item_recommendation, R.id.recommendation_item_content, R.id.recommendation_item_title},
            {R.layout.item_screenshots},
            {R.layout.item_subject},
            {R.layout.layout_rsa_show_pin, R.id.viewPin, R.id.viewTimer},
            {R.layout.lease_error},
            {R.layout.lease_launch_progress, R.id.messageText},
            {R.layout.level_spinner_item},
            {R.layout.level_text_item},
            {R.layout.license, R.id.licenseTitleOpenSSL, R.id.licenseTitlePcsc},
            {R.layout.logondialog, R.id.appName, R.id.appicon, R.id.logonProgressBar},
            {R.layout.magnifier_overlay, R.id.magnifiedContent, R.id.magnifierImage},
            {R.layout.main},
            {R.layout.manage_accounts_sheet, R.id.accountsList, R.id.bottomSheet, R.id.storeInitial, R.id.storeSubtitle,
                    R.id.storeTitle},
            {R.layout.media_player_layout, R.id.playerContainer},
            {R.layout.metric_row, R.id.labelView, R.id.valueView},
            {R.layout.no_accounts_item},
            {R.layout.notification_viewer, R.id.contentFrame},
            {R.layout.option_five_layout},
            {R.layout.option_four_layout},
            {R.layout.option_one_layout},
            {R.layout.option_three_layout},
            {R.layout.option_two_layout},
            {R.layout.option_zero_layout},
            {R.layout.phone_landscape_item, R.id.appCurrentScreenThumbnail, R.id.appCurrentScreenWindowName,
                    R.id.appIconImageView, R.id.appNameTextView},
            {R.layout.phone_portrait_item, R.id.appCurrentScreenThumbnail, R.id.appCurrentScreenWindowName,
                    R.id.appIconImageView, R.id.appNameTextView},
            {R.layout.profilelistrow, R.id.androidAccountImage, R.id.profileName},
            {R.layout.profilelistrow_tablet, R.id.androidAccountImage, R.id.profileName},
            {R.layout.rapid_scan_item},
            {R.layout.rating_dialog},
            {R.layout.ratingpopup},
            {R.layout.resizing_dialog},
            {R.layout.resource_item, R.id.actionButton, R.id.favoriteButton, R.id.resourceIcon, R.id.resourceSummary,
                    R.id.resourceTitle},
            {R.layout.resource_list_item},
            {R.layout.resource_view_item},
            {R.layout.rssi_seek_bars, R.id.enterDecrease, R.id.enterIncrease, R.id.enterSeekBar, R.id.exitDecrease,
                    R.id.exitIncrease, R.id.exitSeekBar, R.id.restoreDefaults},
            {R.layout.scanner_activity, R.id.rootLayout, R.id.storeButton, R.id.storeLabel},
            {R.layout.second_screen},
            {R.layout.securitycertinfo, R.id.issuedBy_commonName, R.id.issuedBy_organization,
                    R.id.issuedBy_organizationalUnit, R.id.issuedTo_commonName, R.id.issuedTo_organization,
                    R.id.issuedTo_organizationalUnit, R.id.validity_expiresOn, R.id.validity_issuedOn},
            {R.layout.session_toolbar_item, R.id.checkIcon, R.id.constraintLayoutIcon, R.id.iconButton,
                    R.id.primaryLabel, R.id.secondaryLabel, R.id.toolbarLabel},
            {R.layout.simple_spinner_item},
            {R.layout.singleinput, R.id.caption},
            {R.layout.smartcard_certlist, R.id.certMessage, R.id.listCerts},
            {R.layout.smartcard_certpassword, R.id.certMessage, R.id.certSubName, R.id.certpass, R.id.detail},
            {R.layout.snackbar_custom_layout, R.id.cancelButton, R.id.snackbarContainer},
            {R.layout.snackbar_view, R.id.snackbar_disconnect, R.id.snackbar_hub_name, R.id.snackbar_res_title},
            {R.layout.spinner_item},
            {R.layout.store_edit_content, R.id.categorySelector, R.id.contentFrame, R.id.editStoreButton,
                    R.id.smartCardToggle, R.id.storeBadge, R.id.storeDetail, R.id.storeEditRoot, R.id.storeLabel,
                    R.id.storeSelector, R.id.storeTitle},
            {R.layout.store_select_dialog, R.id.barcodeView, R.id.hubsList, R.id.storeList},
            {R.layout.store_view_item},
            {R.layout.submenu, R.id.linearLayoutPopupMenu},
            {R.layout.submenu_item, R.id.submenuCheckIcon, R.id.submenuItemText},
            {R.layout.tablet_landscape_item, R.id.appCurrentScreenThumbnail, R.id.appCurrentScreenWindowName,
                    R.id.appIconImageView, R.id.appNameTextView},
            {R.layout.tablet_portrait_item, R.id.appCurrentScreenThumbnail, R.id.appCurrentScreenWindowName,
                    R.id.appIconImageView, R.id.appNameTextView},
            {R.layout.thumb_label, R.id.thumbLabelText},
            {R.layout.toolbar, R.id.column_changer, R.id.horizontal_scroll_view, R.id.scroll_further_arrow,
                    R.id.toolbar_recycler_view},
            {R.layout.toolbar_vertical, R.id.column_changer, R.id.horizontal_scroll_view, R.id.scroll_further_arrow,
                    R.id.toolbar_recycler_view},
            {R.layout.tripleinput, R.id.caption},
            {R.layout.usb_device_item_layout},
            {R.layout.web_container_layout, R.id.webContainer},
            {R.layout.webview_layout, R.id.AuthManWebView, R.id.AuthManWebViewCancelButton},
            {R.layout.wi_app_store_activity, R.id.tablet_wi_app_store_webview},
            {R.layout.wireless_controls, R.id.buttonWirelessControlsPairing, R.id.listViewPairedBtReaders,
                    R.id.textViewWirelessControlsInterfaceName},
            {R.layout.wireless_paired_list, R.id.progressBarPairedListConnectionProgress,
                    R.id.textViewPairedListConnectState, R.id.textViewPairedListConnectionProgress,
                    R.id.textViewPairedListDeviceID, R.id.textViewPairedListFriendlyName},
            {R.layout.work_profile_consent},
        };
        // Resources are used only to turn ids into entry names for the failure messages.
        Resources res = context.getResources();
        for (int[] layout : layouts) {
            // A throwaway FrameLayout parent lets the root's layout parameters from the XML be
            // applied, while attach false keeps it out of that parent, so the returned view is the
            // layout's own root.
            View root = inflater.inflate(layout[0], new FrameLayout(context), false);
            // Starts at 1 because index 0 holds the layout id.
            for (int i = 1; i < layout.length; i++) {
                // findViewById searches the root and all its descendants; a missing view fails
                // with a message such as "actionbar lacks actionBarTitle".
                assertNotNull(res.getResourceEntryName(layout[0]) + " lacks " + res.getResourceEntryName(layout[i]),
                        root.findViewById(layout[i]));
            }
        }
    }

    /** The session screen hands its views' arguments over in createContent, which then inflates receiver_view by its finder. */
    @Test
    public void sessionScreenInflatesItsReceiverView() {
        // The SessionManager singleton is given the application context before the session view is
        // built.
        SessionManager.getInstance().setContext(context.getApplicationContext());
        // The same renderer goes to both createContent and the EventMapper, so both refer to one
        // canvas.
        ViewportRenderer canvas = new ViewportRenderer(null);
        // The finder lambda inflates whatever layout id createContent asks for, with no parent;
        // the other arguments are a connection factory, the renderer and an event mapper whose
        // listener is an empty anonymous ForwardingInputListener, with null for the rest.
        ReceiverViewFactories.ReceiverViewHandle handle = ReceiverView.createContent(id -> inflater.inflate(id, null),
                ConnectionFactory.createConnectionFactory(null, false, 0), canvas, null,
                new EventMapper(context, new InputEventListener.ForwardingInputListener(null) { }, null, null, canvas,
                        null, null, null, 0, 0, false, false), null, null);
        // assertSame requires the handle's view to be the very instance found under
        // ViewIds.receiverView in the inflated layout, not a second copy.
        assertSame(handle.getView(), handle.getLayout().findViewById(ViewIds.receiverView));
        // An input connection must exist once the content is built.
        assertNotNull(handle.getInputConnection());
    }

    /** public.xml pins these numbers: the sign-in dialog inflates its card by number and finds its parts by number. */
    @Test
    public void numbersTheCodeHoldsNameResourcesOfTheirType() {
        // getResourceTypeName gives the type part of a resource number, for example "string" for a
        // string; a number that names no resource throws.
        Resources res = context.getResources();
        assertEquals("string", res.getResourceTypeName(themes.ThemeStyleIds.themeStyleSeven));
        // themeStyleFour is used as a format string: "Keys" is passed as its argument and must
        // appear in the result.
        assertTrue(context.getString(themes.ThemeStyleIds.themeStyleFour, "Keys").contains("Keys"));
        // The layout, style and drawable numbers below are checked the same way, each against its
        // stated type.
        assertEquals("string", res.getResourceTypeName(app.resources.ResourceIds.resIdx));
        assertEquals("layout", res.getResourceTypeName(com.pelvaro.udtlibrary.LayoutIds.contentLayoutId));
        assertEquals("style", res.getResourceTypeName(citrix.auth.api.StyleIds.styleId02));
        assertEquals("drawable", res.getResourceTypeName(citrix.auth.api.DrawableIds.drawableId01));
        // getColor and getDimension throw when the number names no resource of a fitting type;
        // their values are not used, so only the lookup is checked.
        res.getColor(citrix.auth.api.ColorIds.colorId02, null);
        res.getDimension(citrix.auth.api.DimenIds.dimenId02);

        // stringId01 is inflated as a layout whose root must be a ScrollView, or the cast throws
        // ClassCastException.
        ScrollView card = (ScrollView) inflater.inflate(citrix.auth.api.StringIds.stringId01, null);
        // The card is looked up inside the scroll view and its content inside the card, so
        // viewId17 must be nested in viewId16.
        CardView cardView = card.findViewById(citrix.auth.api.ViewIds.viewId16);
        LinearLayout content = cardView.findViewById(citrix.auth.api.ViewIds.viewId17);
        // The content layout must hold at least two children.
        assertTrue(content.getChildCount() >= 2);
        // The assignment casts the found view to the androidx Toolbar; setTitle with an int
        // resolves it as a string resource, so textId03 must name one.
        Toolbar toolbar = card.findViewById(citrix.auth.api.ViewIds.viewId18);
        toolbar.setTitle(citrix.auth.api.TextIds.textId03);
        // stringId16 and stringId19 are likewise inflated as layouts, each of which must contain
        // the view looked up in it.
        View link = inflater.inflate(citrix.auth.api.StringIds.stringId16, null);
        assertNotNull(link.findViewById(citrix.auth.api.ViewIds.viewId01));
        View label = inflater.inflate(citrix.auth.api.StringIds.stringId19, null);
        assertNotNull(label.findViewById(citrix.auth.api.ViewIds.viewId02));
    }
}
