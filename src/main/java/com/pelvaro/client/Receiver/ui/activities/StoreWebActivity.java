/*
 * Hosts a store's web UI in a web view and connects it to native features: launching resources,
 * authentication, logoff, downloads, file upload, pop-up windows and device events. Page requests
 * come in through WorkspaceBridgeImpl, which is exposed to the page as the "external" JavaScript
 * interface via JavaScriptService. Most work is handed to mainView, and results go back through
 * javaScriptService keyed by the page's callback id. A timeout timer, the uiReady flag and a
 * network listener together decide whether a slow load ends in the web UI, offline mode or the
 * network failure screen. WindowStack keeps the pop-up window fragments in open order, with the
 * newest one on top.
 */
package com.pelvaro.client.Receiver.ui.activities;

import app.analytics.AnalyticsTracker;
import app.factory.ComponentFactory;
import app.factory.ServiceLocator;
import app.factory.ServiceFactory2;
import flags.FeatureFlags;
import hdxresources.HdxStringIds;
import app.store.launch.StoreResourceLauncher;
import app.talmeren.ManagedConfigManager;
import app.talmeren.MdmPolicy;
import app.hdx.launch.SessionLauncher;
import com.pelvaro.hdx.client.shield.LeaseLaunchInfo;
import launcher.ActivityLauncher;
import com.pelvaro.client.Receiver.util.ctxnetworkevents.CtxNetworkChangeEvent;
import app.payload.CasEventHandler;
import app.payload.LaunchResultInfo;
import app.payload.IcaDownloadMessages;
import app.resources2.ColorIds;
import app.resources2.DimenIds;
import resources.IntegerIds;
import app.resources2.LayoutIds;
import app.resources2.MenuIds;
import app.resources4.StringIds;
import resources.ViewIds;
import io.reactivex.disposables.CompositeDisposable;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import app.sharefile.ShareFileLauncher;
import selvevio.SelveVioConfig;
import uicommon.CommonStringIds;
import uicommon.CommonViewIds;
import org.apache.http.client.utils.URIBuilder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.common.PlayStoreHelper;
import com.pelvaro.client.Receiver.contracts.MainScreenView;
import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.contracts.StoreBrowserView;
import com.pelvaro.client.Receiver.contracts.WorkspaceBridge;
import com.pelvaro.client.Receiver.calraNia.CalraNiaErrorStateManager;
import com.pelvaro.client.Receiver.calraNia.CalraNiaHelper;
import com.pelvaro.client.Receiver.calraNia.SharedComponentHolder;
import com.pelvaro.client.Receiver.mdm.MDMHelper;
import com.pelvaro.client.Receiver.mdm.TalmeRen;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.android.webview.CWebView;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.PreferencesStorage;
import com.pelvaro.client.Receiver.repository.storage.StorageModules;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.JavaScriptService;
import com.pelvaro.client.Receiver.shield.launch.LeaseLaunchErrorType;
import com.pelvaro.client.Receiver.ui.cloudmigration.util.CloudMigrationHelper;
import com.pelvaro.client.Receiver.ui.dialogs.BaseDialog;
import com.pelvaro.client.Receiver.ui.dialogs.ErrorDialog;
import com.pelvaro.client.Receiver.ui.dialogs.LeaseErrorDialog;
import com.pelvaro.client.Receiver.ui.dialogs.ProgressDialog;
import com.pelvaro.client.Receiver.ui.dialogs.RepeatingDialog;
import com.pelvaro.client.Receiver.ui.downloads.DownloadData;
import com.pelvaro.client.Receiver.ui.downloads.WebViewDownloadManager;
import com.pelvaro.client.Receiver.ui.fragments.AzureADSSODialogFragment;
import com.pelvaro.client.Receiver.ui.fragments.FragmentCallbacks;
import com.pelvaro.client.Receiver.ui.fragments.OpenWindowFragment;
import com.pelvaro.client.Receiver.ui.fragments.WorkProfileConsent;
import com.pelvaro.client.Receiver.ui.utils.AndroidPermissionHelper;
import com.pelvaro.client.Receiver.ui.utils.FileUploadHelper;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.FileLoggerService;
import com.pelvaro.client.Receiver.util.ReceiverUtils;
import com.pelvaro.client.Receiver.util.SettingsStore;
import com.pelvaro.client.Receiver.util.ShortcutUpdateHelper;
import com.pelvaro.client.Receiver.util.UserAgent;
import com.pelvaro.common.uihdx.util.PipController;
import com.pelvaro.client.pasdk.beacon.HubView;
import com.pelvaro.client.pasdk.beacon.HubViewFactory;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.mdm.api.MdmSdkFactory;
import com.pelvaro.mdm.api.MdmUtils;
import com.pelvaro.mdm.api.models.EnrollmentTokens;

import io.reactivex.subjects.PublishSubject;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Triple;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.java.KoinJavaComponent;

public class StoreWebActivity extends BaseActivity implements StoreBrowserView, FragmentCallbacks, DownloadListener {

	private static final String TAG = "SWebActivity";
	public static final String STORE_ID = "storeID";
	/**
	 * Short load timeout of 60,000 ms (60 s). getTimeoutMs uses it only for roaming stores that
	 * have the short-timeout feature flag.
	 */
	private static final int TIMEOUT_WHITELISTED_TENANT = 60 * 1000;
	/**
	 * Default load timeout of 3 × 60 × 1000 = 180,000 ms (3 minutes), used by getTimeoutMs in
	 * every other case.
	 */
	private static final int TIMEOUT_DEFAULT = 3 * 60 * 1000;
	/**
	 * Fragment tag under which showSsoDialog shows the SSO dialog.
	 */
	private static final String TAG_MANAGE_ACCOUNT_DIALOG = "WebPageDialog";

	FeatureFlags featureFlags;
	private AndroidPermissionHelper permissionHelper;
	StoreFrontStore storeFrontStore;
	XMAdapter xmAdapter;
	ShareFileLauncher shareFileLauncher;
	PlayStoreHelper playStoreHelper;
	/**
	 * Presenter that most page requests are passed to. It is fetched from Koin in onCreate and
	 * must exist before any web view is wired, because setMainScreenView is called with it.
	 */
	MainScreenView mainView;
	/**
	 * Snapshot of the configuration taken at the end of onCreate. onConfigurationChanged compares
	 * densityDpi against it to decide whether to rebuild after a dock change.
	 */
	Configuration initialConfiguration;
	public JavaScriptService javaScriptService;
	private ShortcutHelper shortcutHelper;
	private Button primaryButton;
	private Button secondaryButton;
	private AlertDialog.Builder alertBuilder;
	private LayoutInflater inflater;
	private View dialogView;
	/**
	 * Load timer created by startTimeoutTimer. It is cancelled in onStop, in onDestroy and when it
	 * fires while the UI is not ready.
	 */
	Timer timeoutTimer;
	ViewGroup webContainer;
	/**
	 * Overlay web view that shows the local loading page on top of the real web view until
	 * onWebUiReady removes it.
	 */
	CWebView loadingWebView;
	private Handler uiHandler;
	/**
	 * Stops the auth refresh. It is set only when the auth-domain-refresh flag is off, and
	 * scheduleAuthRefreshStop posts it 60 s after the UI is ready.
	 */
	private Runnable delayedTask;
	private FragmentManager fragmentManager;
	private PreferencesStorage preferencesStorage;
	CWebView webView = null;
	private HubView hubView = null;
	private AlertDialog alertDialog = null;
	/**
	 * Becomes true when the page calls onWebUiReady. recreateWebViews replaces it with a new false
	 * instance, so code must read the field each time rather than keep a reference to it.
	 */
	AtomicBoolean uiReady = new AtomicBoolean(false);
	/**
	 * Taken from the store in onCreate for storefront stores. It selects native or web
	 * authentication, the short timeout and the cache-clearing rule, and decides whether closing a
	 * window collapses the action bar.
	 */
	boolean roaming = false;
	/**
	 * Time in epoch ms of the last launch that was accepted. launchDirect and launchResource share
	 * it to drop repeated launches.
	 */
	long lastLaunchTime = 0L;
	private CtxNetworkChangeEvent networkListener = null;
	private final String loadingUrl = "file:///android_asset/loading.html#locale=" + Locale.getDefault().getLanguage();
	/**
	 * Set by the network listener on connect and disconnect. onRestart reads it to send a stalled
	 * load to the network failure screen.
	 */
	private AtomicBoolean networkAvailable = new AtomicBoolean();
	/**
	 * When both this and roaming are true, web history and cache survive a reload and onDestroy.
	 * In every other combination they are cleared.
	 */
	boolean keepWebCache = true;
	WindowStack windowStack = null;
	/**
	 * Pop-up fragment that most recently opened. onBackPressed offers it the back press first, and
	 * closing a window clears it.
	 */
	Fragment currentWindowFragment = null;
	/**
	 * Push payload that arrived before the UI was ready. Only the latest one is kept, and
	 * completeUiReady sends it once the UI is ready.
	 */
	private String pendingPushPayload = null;
	private String storeId;
	private boolean authDomainRefresh = false;
	private boolean vpnEnabled = false;
	/**
	 * Mirrors the shield feature flag for this store. It gates isOfflineReady and the offline sync
	 * started in onWebUiReady.
	 */
	AtomicBoolean shieldEnabled = new AtomicBoolean(false);
	/**
	 * This field is declared but is not read or written anywhere in the code shown.
	 */
	boolean initialLoad = true;
	private CompositeDisposable disposables = new CompositeDisposable();
	private AnalyticsTracker analytics = AnalyticsTracker.getInstance();
	/**
	 * Emits the work-profile consent result. onInstallConfirmed subscribes to it before showing
	 * the consent dialog, because a PublishSubject does not replay values sent before a
	 * subscription.
	 */
	private PublishSubject consentSubject = PublishSubject.create();
	private RepeatingDialog repeatingDialog = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Download waiting to be queued. It is cleared once queued, or when the permission request is
	 * denied.
	 */
	DownloadData pendingDownload = null;
	/**
	 * True while authentication has ended in offline mode. While it is set, onWebUiReady skips
	 * completeUiReady, so pending launches and store updates are not started.
	 */
	AtomicBoolean offlineAuthPending = new AtomicBoolean(false);
	LeaseErrorDialog leaseLaunchDialog = null;
	/**
	 * Page callback waiting for the file chooser result. It is filled only after the chooser
	 * starts, and onActivityResult clears it after handling request code 100.
	 */
	ValueCallback filePathCallback = null;
	public CloudMigrationHelper cloudMigrationHelper = (CloudMigrationHelper) KoinJavaComponent.get(CloudMigrationHelper.class,
			QualifierKt.named("cloudMigrationHelper"));
	private View bottomBar = null;
	private Intent stickyDockIntent = null;
	/**
	 * undocked and docked are set only by dockReceiver on the devices that
	 * DeviceEdgeCase.isZebraDevice reports. onConfigurationChanged needs both to be true: state 1
	 * sets docked and clears undocked, and a later state 0 sets undocked.
	 */
	protected boolean undocked = false;
	protected boolean docked = false;
	/**
	 * Bundle passed to the last onCreate. onConfigurationChanged passes it back into onCreate when
	 * it rebuilds after a dock change.
	 */
	private Bundle savedState = null;
	private Store.StoreType storeType = Store.StoreType.CITRIX_STOREFRONT;
	/**
	 * Receives dock broadcasts and records the dock state for onConfigurationChanged. On other
	 * devices it does nothing.
	 */
	protected BroadcastReceiver dockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (DeviceEdgeCase.isZebraDevice()) {
				// 1 = docked, 0 = undocked
				int state = intent.getIntExtra("android.intent.extra.DOCK_STATE", 0);
				if (state == 1) {
					docked = true;
					undocked = false;
					AppLogger.verbose(TAG, "Zebra device dock happened, save state to reload url to refresh CWA UI: "
							+ getResources().getDisplayMetrics().toString());
				} else if (state == 0) {
					undocked = true;
				}
			}
		}
	};
	private final WorkspaceBridgeImpl workspaceBridge = new WorkspaceBridgeImpl();

	/**
	 * Hub settings button on the hub settings dialog: closes the dialog and opens the hub
	 * settings.
	 */
	private void onHubSettingsClick(View v) {
		alertDialog.dismiss();
		xmAdapter.openHubSettings(CitrixApplication.getInstance().getContext());
	}

	/**
	 * Cancel button on the hub settings dialog: cancels the dialog and steps mainView back.
	 */
	private void onHubCancelClick(View v) {
		alertDialog.cancel();
		mainView.goBack();
	}

	private void openHelp() {
		startActivity(new Intent(this, WebOnlineHelp.class));
	}

	/**
	 * Asks the user about a server's certificate; the web UI's request is answered with the choice.
	 */
	private void showAuthPrompt(String callbackId, String message) {
		// OK reports succeeded and Cancel reports canceled, both for the same callbackId. Closing
		// the dialog any other way sends no answer.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, (dialog, which) ->
						javaScriptService.sendAttemptLogoffResult(callbackId, JavaScriptService.nativeResponseType.succeeded))
				.setNegativeButton(android.R.string.cancel, (dialog, which) ->
						javaScriptService.sendAttemptLogoffResult(callbackId, JavaScriptService.nativeResponseType.canceled))
				.show();
	}

	private void openShareFile(String shareFilePackageName) {
		// Tries an explicit component inside the given package first. If no activity resolves for
		// it, the package's default launch intent is started instead.
		PackageManager packageManager = getPackageManager();
		Intent requestIntent = new Intent();
		requestIntent.setComponent(new ComponentName(shareFilePackageName, "com.sharefile.mobile.tablet.activities.WorkspaceViewAllFilesActivity"));
		if (packageManager.resolveActivity(requestIntent, PackageManager.MATCH_ALL) != null) {
			AppLogger.verbose(TAG, "Starting explicit intent for Sharefile");
			startActivity(requestIntent);
		} else {
			AppLogger.verbose(TAG, "Starting default intent for Sharefile");
			startActivity(packageManager.getLaunchIntentForPackage(shareFilePackageName));
		}
	}

	/**
	 * Push payloads come from the "PushPayload" extra. JSONObject.quote turns the payload into an
	 * escaped string literal, so it is passed to ctxs_dispatch_event as one string argument.
	 * Before the UI is ready the payload is queued instead.
	 */
	private void handlePushPayload(Intent intent) {
		String payload = intent.getStringExtra("PushPayload");
		if (payload != null) {
			if (uiReady.get()) {
				AppLogger.debug(TAG, "Push notification clicked, UI ready, loading data");
				workspaceBridge.evaluateScript("window.ctxs_dispatch_event(" + JSONObject.quote(payload) + ")");
			} else {
				AppLogger.debug(TAG, "Push notification clicked, UI not ready, queuing data");
				pendingPushPayload = payload;
			}
		}
	}

	/**
	 * registerReceiver returns the current sticky dock broadcast, or null if there is none;
	 * onDestroy checks this value before unregistering. Failures are only logged, so the activity
	 * keeps working without dock tracking.
	 */
	private void registerDockReceiver() {
		try {
			IntentFilter dockIntentFilter = new IntentFilter("android.intent.action.DOCK_EVENT");
			stickyDockIntent = registerReceiver(dockReceiver, dockIntentFilter);
		} catch (Exception e) {
			AppLogger.info(TAG, "Exception while registering for dock/undock events : " + e.getMessage());
		}
	}

	/**
	 * Looks up the store by id and wraps it in a SettingsStore. That object goes into the bundle
	 * as a binder under "StoreWrapperBeanKey", then the store list activity is started and this
	 * activity finishes.
	 */
	private void launchStoreRecord(String id) {
		IStoreRepository.UserStoreInput userStoreInput = ServiceFactory2.createStoreRepository().findStore(id);
		SettingsStore settingsStore = new SettingsStore(userStoreInput);
		Intent nextIntent = new Intent(this, ComponentFactory.getStoreListActivityClass());
		Bundle bundle = new Bundle();
		bundle.putBinder("StoreWrapperBeanKey", settingsStore);
		nextIntent.putExtras(bundle);
		ActivityLauncher.startActivityWithExtras(this, ComponentFactory.getStoreListActivityClass(), nextIntent);
		finish();
	}

	/**
	 * The web UI calls onWebUiReady off the main thread, so view removal is posted to the UI
	 * thread.
	 */
	private void removeLoadingViewOnUi() {
		runOnUiThread(this::removeLoadingView);
	}

	private void stopNetworkWatchOnUi() {
		runOnUiThread(this::stopNetworkWatch);
	}

	/**
	 * The WebViewDownloadManager comes from Koin. The pending download is queued together with
	 * this activity and the store repository, then cleared so a later permission result cannot
	 * queue it again. When nothing is pending, nothing happens.
	 */
	private void startPendingDownload() {
		WebViewDownloadManager downloadManager = (WebViewDownloadManager) KoinJavaComponent.get(WebViewDownloadManager.class,
				QualifierKt.named("webviewDownloadManager"));
		DownloadData download = pendingDownload;
		if (download != null) {
			downloadManager.enqueueDownload(download.getUrl(), pendingDownload.getMimeType(), pendingDownload.getUserAgent(),
					pendingDownload.getContentDisposition(), this, ServiceFactory2.createStoreRepository(), false, pendingDownload.getContentLength());
			pendingDownload = null;
		}
	}

	/**
	 * True for roaming stores, and for storefront stores that report a mobile web UI. This gates
	 * the network listener and the timeout recovery in onRestart.
	 */
	private boolean usesMobileWebUi() {
		return roaming || (storeFrontStore != null && storeFrontStore.isMobileWebUi());
	}

	/**
	 * Turns off the long-press callout and text selection on the page's root element once the UI
	 * is ready.
	 */
	private void disableTouchCallout() {
		final String js = "(function() {document.documentElement.style.webkitTouchCallout='none';"
				+ "document.documentElement.style.webkitUserSelect='none';"
				+ "})()";
		workspaceBridge.evaluateScript(js);
	}

	/**
	 * Any earlier consent dialog with the same tag is removed in the same transaction, so only one
	 * is shown. The transaction is added to the back stack.
	 */
	private void showWorkProfileConsent() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("consentDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		WorkProfileConsent consentDialog = new WorkProfileConsent();
		consentDialog.setListener(consentSubject);
		consentDialog.show(ft, "consentDialog");
	}

	private Activity asActivity() {
		return this;
	}

	/**
	 * Creates the listener, stores it in networkListener so stopNetworkWatch can unregister it,
	 * and returns it for registration.
	 */
	private CtxNetworkChangeEvent createNetworkListener() {
		return networkListener = new CtxNetworkChangeEvent() {
			// Reconnecting while the UI has not become ready rebuilds both web views and restarts
			// the load timer.
			private void reloadIfNotReady() {
				if (!uiReady.get()) {
					recreateWebViews();
				}
			}

			// Runs 4000 ms after a disconnect. It opens the network failure screen only if the UI
			// is still not ready, the device is still offline, and isMdmGatewayEnabled returns
			// TRUE. A null result counts as not enabled.
			private void checkConnectionLost() {
				if (!uiReady.get() && !ReceiverUtils.PlatformHelper.isNetworkConnected(StoreWebActivity.this)) {
					Boolean isMDMGatewayEnabled = CitrixApplication.isMdmGatewayEnabled(StoreWebActivity.this);
					if (isMDMGatewayEnabled != null && isMDMGatewayEnabled.equals(Boolean.TRUE)) {
						openNetworkFailure();
					}
				}
			}

			@Override
			public void onNetworkConnected() {
				networkAvailable.set(true);
				runOnUiThread(this::reloadIfNotReady);
			}

			@Override
			public void onNetworkDisconnected() {
				networkAvailable.set(false);
				new Handler(Looper.getMainLooper()).postDelayed(this::checkConnectionLost, 4000L);
			}
		};
	}

	/**
	 * Builds a full-size main web view with an always-visible inside-overlay scroll bar. This
	 * activity is set as its download listener, so downloads reach onDownloadStart.
	 */
	private CWebView createWebView() {
		CWebView webView = new CWebView(this);
		webView.setId(ViewIds.storeWebView);
		webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setScrollBarSize(getResources().getInteger(IntegerIds.scrollBarSize));
		webView.setVerticalScrollBarEnabled(true);
		webView.setScrollbarFadingEnabled(false);
		webView.setDownloadListener(this);
		return webView;
	}

	/**
	 * isApp selects the app launch result. Otherwise the result is sent as the Teams launch
	 * result.
	 */
	private void respondLaunchResult(boolean success, String callbackId, boolean isApp) {
		if (isApp)
			javaScriptService.sendLaunchAppResult(callbackId, success);
		else
			javaScriptService.sendLaunchMsTeamsResult(callbackId, success);
	}

	/**
	 * Routes the result by type: apps that are mandatory get the resource result, other apps get
	 * the app result, and anything else goes through respondResourceLaunch, which sends the
	 * file-app result.
	 */
	private void respondSessionResult(boolean success, String callbackId, boolean isApp, boolean isMandatory) {
		if (isApp)
			if (isMandatory)
				javaScriptService.sendLaunchResourceResult(callbackId, success);
			else
				javaScriptService.sendLaunchAppResult(callbackId, success);
		else
			respondResourceLaunch(callbackId, success);
	}

	/**
	 * HubViewFactory may return null. When it returns a hub view, the hub starts fetching the ICA
	 * file for this store. The bottom bar is tinted, and gets an extra bottom margin only on
	 * phones for stores that are not of the WI type.
	 */
	private void setupBottomBar(String targetStoreId, Store store) {
		hubView = HubViewFactory.createHubView(this);
		if (hubView != null) {
			StoreResourceLauncher.fetchIcaFile(hubView, targetStoreId);
		}

		bottomBar = findViewById(CommonViewIds.bottomBar);
		if (bottomBar != null) {
			bottomBar.setBackgroundTintList(ColorStateList.valueOf(this.getColor(ColorIds.bottomBarTint)));
			if (store != null && (store.getStoreType() != Store.StoreType.CITRIX_WI_STORE) && !isTablet()) {
				ViewGroup.MarginLayoutParams params = (CoordinatorLayout.LayoutParams) bottomBar.getLayoutParams();
				params.bottomMargin = (int) getResources().getDimension(DimenIds.bottomBarMargin);
				bottomBar.setLayoutParams(params);
			}
		}
	}

	/**
	 * Records the launch callback id as the trigger, marks the resource ready, and shows the
	 * inspection component's fragment.
	 */
	private void startInspection(String callbackId) {
		CalraNiaErrorStateManager.updateTriggerId(callbackId);
		CalraNiaHelper.setResourceReady(true);
		SharedComponentHolder.acquire().getComponent().show(getSupportFragmentManager());
	}

	/**
	 * Runs only when there is no active session. If the hub is available, it connects on a new
	 * background thread; otherwise mainView steps back.
	 */
	private void ensureOnlineSession() {
		if (!mainView.isSessionActive()) {
			if (mainView.isSecureHubAvailable(false)) {
				new Thread(this::connectSecureHub).start();
			} else {
				mainView.goBack();
			}
		}
	}

	/**
	 * Uses the active network's NetworkInfo. A missing ConnectivityManager or no active network
	 * gives false.
	 */
	public static boolean isNetworkAvailable(final Context context) {
		final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		boolean result = false;
		if (connectivityManager != null) {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if ((info != null) && (info.isConnected())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Launch button on the hub dialog: dismisses the dialog and asks xmAdapter to start the hub.
	 */
	private void onLaunchHubClick(View v) {
		alertDialog.dismiss();
		xmAdapter.launchSecureHub();
	}

	private void onCancelHubClick(View v) {
		alertDialog.cancel();
		mainView.goBack();
	}

	/**
	 * The consent observer is subscribed first, then the consent dialog is shown. A result of 1
	 * continues the install; any other value steps back and reports USER_CANCELLED to the page.
	 * The observer is kept in disposables so onDestroy disposes it.
	 */
	private void onInstallConfirmed(String appId, boolean launchUrl, boolean sessionType, View v) {
		alertDialog.dismiss();
		io.reactivex.observers.DisposableObserver observer = (io.reactivex.observers.DisposableObserver) consentSubject.subscribeWith(new io.reactivex.observers.DisposableObserver() {
			void handleResult(Integer result) {
				if (result.intValue() == 1) {
					mainView.proceedWithInstall(appId, launchUrl, sessionType);
				} else {
					mainView.goBack();
					onInstallResult(appId, XMAdapter.InstallAppResult.USER_CANCELLED);
				}
			}

			@Override
			public void onComplete() {
			}

			@Override
			public void onError(Throwable e) {
			}

			@Override
			public void onNext(Object result) {
				handleResult((Integer) result);
			}
		});
		disposables.add(observer);
		showWorkProfileConsent();
	}

	/**
	 * Cancelling the install dialog steps back and reports USER_CANCELLED for the app, the same as
	 * refusing consent.
	 */
	private void onInstallCancel(String appId, View v) {
		alertDialog.cancel();
		mainView.goBack();
		onInstallResult(appId, XMAdapter.InstallAppResult.USER_CANCELLED);
	}

	/**
	 * Opens the store list with "StoreIDToLoad" set to the target store, then finishes this
	 * activity.
	 */
	private void openStoreById(String id) {
		Intent intent = new Intent(this, StoreListActivity.class);
		intent.putExtra("StoreIDToLoad", id);
		ActivityLauncher.startIntent(this, intent);
		finish();
	}

	private void connectSecureHub() {
		mainView.connectSecureHub();
	}

	/**
	 * Opens the Play Store page of the hard-coded package. If no activity can handle that, the
	 * error is only logged.
	 */
	private void openTeamsInPlayStore(DialogInterface dialog, int which) {
		try {
			playStoreHelper.openPlayStore(getApplicationContext(), "com.microsoft.teams");
		} catch (ActivityNotFoundException exception) {
			AppLogger.error(TAG, exception.getMessage(), exception);
		}
	}

	/**
	 * Logs the enrolment event and the analytics event, then opens the hub settings so the user
	 * can enrol.
	 */
	private void onEnrollHubClick(View v) {
		alertDialog.dismiss();
		CasEventHandler.logDeviceEnrolment(storeId, "Secure_Hub");
		AnalyticsTracker.getInstance().trackEvent("Device_Enrolment", "Enrolment", "Secure_Hub");
		xmAdapter.openHubSettings(CitrixApplication.getInstance().getContext());
	}

	private void onEnrollCancel(View v) {
		alertDialog.cancel();
		mainView.goBack();
	}

	private void onOpenShareFileClick(View v) {
		alertDialog.dismiss();
		shareFileLauncher.openShareFile();
	}

	private void onCancelClick(View v) {
		alertDialog.cancel();
	}

	private void onCloseClick(View v) {
		alertDialog.dismiss();
	}

	/**
	 * The Koin parameter builders pass storeId, or the activity plus storeId, to the definitions
	 * that need them. storeId must already be set when Koin calls them.
	 */
	private DefinitionParameters storeParamsForOptional() {
		return new DefinitionParameters(storeId);
	}

	private DefinitionParameters activityParams() {
		return new DefinitionParameters(this, storeId);
	}

	private void stopAuthRefresh() {
		mainView.stopAuthRefresh();
	}

	private DefinitionParameters storeParamsForMenu() {
		return new DefinitionParameters(storeId);
	}

	/**
	 * Opens a pop-up window from a WebView window-creation message under a random UUID id. It also
	 * becomes currentWindowFragment even when no window stack exists yet.
	 */
	private void openWindowFromMessage(Message resultMsg) {
		if (fragmentManager != null) {
			String windowId = UUID.randomUUID().toString();
			OpenWindowFragment fragment = (OpenWindowFragment) (currentWindowFragment = OpenWindowFragment.newInstance(null, resultMsg, roaming, true));
			if (windowStack != null) {
				windowStack.openWindow(windowId, fragment);
			}
		}
	}

	private DefinitionParameters storeParamsForIntent() {
		return new DefinitionParameters(storeId);
	}

	/**
	 * Destroys the loading overlay and removes it from the container. The bottom bar, hidden in
	 * onCreate for non-WI stores, is shown again here.
	 */
	private void removeLoadingView() {
		loadingWebView.destroy();
		webContainer.removeView(loadingWebView);
		if (bottomBar != null)
			bottomBar.setVisibility(View.VISIBLE);
	}

	private void stopNetworkWatch() {
		ReceiverUtils.PlatformHelper.unregisterNetworkEvents(networkListener, this);
		networkListener = null;
	}

	private void startFileChooser(Intent intent, Integer requestCode) {
		startActivityForResult(intent, requestCode.intValue());
	}

	/**
	 * Maps the status code to a LeaseLaunchErrorType and shows it in the lease dialog.
	 * leaseLaunchDialog is created in onCreate.
	 */
	private void showLeaseError(int status, String resultObject) {
		leaseLaunchDialog.showLeaseLaunchError(LeaseLaunchErrorType.Companion.fromCode(status), resultObject);
	}

	/**
	 * Shows the result object with the numeric code from the download error info.
	 */
	private void showLaunchResult(String resultObject, LaunchResultInfo launchInfo) {
		leaseLaunchDialog.showErrorCode(resultObject, String.valueOf(launchInfo.getCode()));
	}

	private static void closeDialog(DialogInterface dialog, int id) {
		dialog.cancel();
	}

	@Override
	public void handleMobileAppLaunchResponse(String callbackId, String appId, Resource resource, String appName, boolean isXenMobileApp, boolean isMandatory) {
		if (isXenMobileApp) {
			AnalyticsTracker.getInstance().resetSession(null);
			AnalyticsTracker.getInstance().trackEvent("Session_Information", "Session_Type", "XENMOBILE_APP");
		}
		if (isMandatory) {
			javaScriptService.sendLaunchResourceResult(callbackId, isXenMobileApp);
		} else {
			javaScriptService.sendLaunchAppResult(callbackId, isXenMobileApp);
		}
		if (mainView.isSecureHubAvailable(false)) {
			if (!isXenMobileApp) {
				// If the launchable list has entries, a matching package shows the launching
				// dialog; with no match nothing more happens. If the list is empty or null, a
				// match in the store list shows a failure toast, and no match starts an install
				// for the app.
				List launchableApps = XMAdapter.getInstance().getManagedApps(CitrixApplication.getInstance().getContext());
				List installedApps = XMAdapter.getInstance().getStoreApps(CitrixApplication.getInstance().getContext());
				if (launchableApps != null && !launchableApps.isEmpty()) {
					for (String app : (List<String>) launchableApps) {
						if (app.equals(((SfResource) resource).getMamPackageId())) {
							showLaunchingDialog(appName);
							return;
						}
					}
				} else {
					if (installedApps != null && !installedApps.isEmpty()) {
						for (String app : (List<String>) installedApps) {
							if (app.equals(((SfResource) resource).getMamPackageId())) {
								AppLogger.info(TAG, "MobileAppLaunchResponse : App is installed but not able to launch");
								Toast.makeText(this, getResources().getString(StringIds.appLaunchFailed), Toast.LENGTH_SHORT).show();
								return;
							}
						}
					}
					workspaceBridge.installApp(appId, callbackId);
				}
			}
		} else {
			mainView.openInSecureHub(storeId, appId, callbackId);
		}
	}

	@Override
	public void loadStoreUrl(String url) {
		if (roaming) {
			AppLogger.warn(TAG, "Starting early authentication!!");
			MainScreenView view = mainView;
			view.startEarlyAuthentication(view.getAuthenticationUrl());
		}
		if (!keepWebCache || !roaming) {
			webView.clearHistory();
			webView.clearCache(true);
		}
		webView.loadUrl(appendBranch(url));
		FileLoggerService.Companion.logEvent(getApplicationContext(), "LoadingPage_WSUI_HandOff");
	}

	@Override
	public void onResourceLaunchRejected(String callbackId, boolean isApp) {
		javaScriptService.sendLaunchResourceResult(callbackId, false);
	}

	@Override
	public void handleSaasLaunch(String callbackId, String resourceId) {
		if (resourceId != null) {
			ServiceLocator.getStorageHelper().launchWithStartTime(this, resourceId, storeId, Resource.ResourceType.SAAS, 0L);
			AnalyticsTracker.getInstance().resetSession(null);
			AnalyticsTracker.getInstance().trackEvent("Session_Information", "Session_Type", "SAAS");
		}
	}

	@Override
	public void showTeamsNotInstalledDialog() {
		alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(StringIds.teamsNotInstalledTitle);
		alertBuilder.setMessage(StringIds.teamsNotInstalledMessage);
		alertBuilder.setNegativeButton(CommonStringIds.cancel, null);
		alertBuilder.setPositiveButton(CommonStringIds.install, this::openTeamsInPlayStore);
		alertBuilder.show();
	}

	/**
	 * Called on the Timer's thread when the load timeout expires. It acts only if the UI is still
	 * not ready: offline mode if isOfflineReady, otherwise the network failure screen.
	 */
	void stopTimeoutCheck() {
		if (!uiReady.get()) {
			AppLogger.verbose(TAG, "UI is not ready until time out");
			timeoutTimer.cancel();
			if (isOfflineReady()) {
				mainView.enterOfflineMode();
				AnalyticsTracker.getInstance().trackEvent("CL_OFFLINE_BANNER", "Failure_Reason", "Timer_Expires");
			} else {
				openNetworkFailure();
			}
		}
	}

	@Override
	public void respondResourceLaunch(String callbackId, boolean success) {
		javaScriptService.sendShareFileResult(callbackId, success);
	}

	@Override
	public void showLoading() {
		setLoadingState(true, true);
	}

	@Override
	public void respondSession(String callbackId, boolean success) {
		javaScriptService.sendLaunchMsTeamsResult(callbackId, success);
	}

	@Override
	public void handleAuthenticationResponse(String callbackId, ResponseType responseType) {
		AppLogger.warn(TAG, "Inside handleAuthenticationResponse(), callbackId : " + callbackId + ", ResponseType : " + responseType);
		// Both offline markers are reset at the start and set again only on the offline paths. A
		// later onWebUiReady then runs completeUiReady only after a non-offline reply.
		offlineAuthPending.set(false);
		storeFrontStore.setDevicePostureFlag(false);
		String result = "cloud-offline";
		String status;
		if (responseType == ResponseType.WEB_AUTH_SUCCESS) {
			status = "success";
		} else if (isOfflineReady()) {
			offlineAuthPending.set(true);
			storeFrontStore.setDevicePostureFlag(true);
			AnalyticsTracker.getInstance().trackEvent("CL_OFFLINE_BANNER", "Failure_Reason", responseType.toString());
			status = "cloud-offline";
		} else {
			if (responseType == ResponseType.USER_CANCELLED) {
				ActivityLauncher.startActivityOf(this, ComponentFactory.getStoreListActivityClass());
				finish();
				return;
			}
			status = "failure";
		}
		// Example: a successful web auth on a store with shield on, offline mode ready and the
		// OFFLINE setting at 1 sets status to "success", but the reply is still "cloud-offline"
		// and offlineAuthPending becomes true.
		if (FeatureFlags.getInstance().isEnabledFor(StringIds.featureShield, storeId) && isOfflineReady()
				&& ComponentFactory.createPreferencesStore().getSetting(PreferencesContract.SettingType.OFFLINE) == 1) {
			offlineAuthPending.set(true);
			storeFrontStore.setDevicePostureFlag(true);
		} else {
			result = status;
		}
		MDMHelper.setEnrollmentProfileForUser(javaScriptService, callbackId, result, mainView);
		mainView.onAuthenticationHandled();
	}

	/**
	 * Sets the toolbar view's layout height from the dimension resource and passes the same pixel
	 * value to setToolbarHeight.
	 */
	protected void configureToolbarHeight() {
		int toolbarHeight = getResources().getDimensionPixelOffset(DimenIds.toolbarHeight);
		View toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
		layoutParams.height = toolbarHeight;
		toolbar.setLayoutParams(layoutParams);
		setToolbarHeight(toolbarHeight);
	}

	@Override
	public void onAuthDataReceived(String data) {
		javaScriptService.sendAadAuthCode(data);
	}

	/**
	 * Adds a "branch" query parameter when the app preference "wsuiBranchName" is not empty. A URL
	 * without a query gains "?branch=name"; one that has "?a=1" becomes "?a=1&branch=name". If the
	 * URL cannot be parsed, it is returned unchanged.
	 */
	String appendBranch(String initialUrl) {
		String finalUrl = initialUrl;
		String branchName = CitrixApplication.getInstance().getAppPrefs().getString("wsuiBranchName", "");

		if (!TextUtils.isEmpty(branchName)) {
			try {
				URIBuilder b = new URIBuilder(initialUrl);
				b.addParameter("branch", branchName);
				finalUrl = b.build().toString();

				AppLogger.verbose(TAG, "Using WSUI feature branch");
			} catch (URISyntaxException e) {
				AppLogger.info(TAG, "Exception " + e);
			}
		}
		return finalUrl;
	}

	/**
	 * True only when several things hold: go-online has been called, the store is a storefront
	 * store, shield is enabled, cached resources are loaded and CAS was requested. Stores set to
	 * always bypass auth for cached resources then return true. Other stores also need the
	 * previous logout not to have been explicit and bypass-auth-for-cached-resources to be on.
	 */
	boolean isOfflineReady() {
		String goOnlineCallbackId = mainView.getGoOnlineCallbackId();
		if (goOnlineCallbackId == null) {
			AppLogger.verbose("Shield:" + TAG, "Go online is not called, goOnlineCallbackId is null");
			return false;
		}

		if (storeFrontStore != null && shieldEnabled.get()) {
			boolean isCacheReady = storeFrontStore.isResourcesLoaded();
			boolean isAdvancedWorkspaceResiliencyEnabled = storeFrontStore.isCasRequested();
			boolean isCachedStore = ServiceLocator.getLeasePropertiesUtils().isAlwaysBypassAuthForCachedResources(storeFrontStore.getStoreId());

			if (isCacheReady && isAdvancedWorkspaceResiliencyEnabled) {
				if (!isCachedStore) {
					boolean isPreviousLogoutExplicit = storeFrontStore.isInProgress();
					boolean bypassAuthForCachedResources = ServiceLocator.getLeasePropertiesUtils().isBypassAuthForCachedResources(storeFrontStore.getStoreId());

					AppLogger.verbose("Shield:" + TAG, "isPreviousLogoutExplicit is " + isPreviousLogoutExplicit + "; bypassAuthForCachedResources is " + bypassAuthForCachedResources);

					return !isPreviousLogoutExplicit && bypassAuthForCachedResources;
				}
				return true;
			}
			AppLogger.verbose("ShieldSWebActivity", "isCacheReady is " + isCacheReady + "; isAdvancedWorkspaceResiliencyEnabled is " + isAdvancedWorkspaceResiliencyEnabled);
			return false;
		}
		AppLogger.verbose("ShieldSWebActivity", "Is this CitrixStoreFront store? " + (storeFrontStore != null) + "; Is feature Shield enabled? " + shieldEnabled.get());
		return false;
	}

	/**
	 * Rebuilds the page from scratch. The old web view is destroyed (its cache is cleared under
	 * the same rule as loadStoreUrl), the load timer restarts, uiReady is replaced, and a new web
	 * view and JavaScriptService are wired. A new loading overlay is then added on top.
	 */
	void recreateWebViews() {
		if (webView != null) {
			if ((!keepWebCache) || (!roaming)) {
				webView.clearHistory();
				webView.clearCache(true);
			}
			webView.destroy();
		}
		startTimeoutTimer();

		uiReady = new AtomicBoolean(false);

		webView = createWebView();
		webContainer.removeView(webView);
		webContainer.removeView(loadingWebView);
		webContainer.addView(webView);
		webView.setMainScreenView(mainView);

		// The new JavaScriptService is tied to the new web view and is also passed to
		// CalraNiaErrorStateManager, so later replies reach the page that is currently live.
		javaScriptService = new JavaScriptService(this, workspaceBridge, webView);
		CalraNiaErrorStateManager.INSTANCE.updateJavaScriptService(javaScriptService);
		webView.addJavascriptInterface(javaScriptService, "external");
		mainView.initializeWebView();
		mainView.resumeWebView();

		loadingWebView = new CWebView(this);
		loadingWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		loadingWebView.getSettings().setJavaScriptEnabled(true);
		loadingWebView.setMainScreenView(mainView);
		webContainer.addView(loadingWebView);
		loadingWebView.loadUrl(loadingUrl);
		// When the current store is not registered, the loading page's footer element is hidden as
		// soon as the page starts loading.
		loadingWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (!mainView.isRegistered()) {
					loadingWebView.loadUrl("javascript:(function() { document.getElementById('footer').style.display='none';})()");
				}
			}
		});
	}

	@Override
	public void closeTopWindow() {
		windowStack.closeTopWindow();
	}

	@Override
	public void startTimeoutTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		timeoutTimer = new Timer(true);
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				stopTimeoutCheck();
			}
		}, getTimeoutMs());
	}

	void returnToStoreList() {
		ActivityLauncher.startActivityOf(this, ComponentFactory.getStoreListActivityClass());
		finish();
	}

	/**
	 * Opens the network failure activity with this store's id under STORE_ID and finishes this
	 * activity.
	 */
	void openNetworkFailure() {
		Intent intent = new Intent(this, ComponentFactory.getNetworkFailureActivityClass());
		intent.putExtra(STORE_ID, storeId);
		ActivityLauncher.startIntent(this, intent);
		finish();
	}

	/**
	 * Marks the user agent as VPN-capable only for roaming stores that have a non-empty
	 * description. It reads storeFrontStore, so it must run after that field is set.
	 */
	protected void enableVpnIfNeeded() {
		if (roaming && !TextUtils.isEmpty(storeFrontStore.getDescription())) {
			UserAgent.enableVpnCapable();
		}
	}

	@Override
	public void switchToStore(String id) {
		runOnUiThread(() -> openStoreById(id));
	}

	/**
	 * Example: a roaming store with the short-timeout flag gets 60,000 ms; a roaming store without
	 * the flag, or any non-roaming store, gets 180,000 ms.
	 */
	long getTimeoutMs() {
		return (roaming && featureFlags.isEnabledFor(StringIds.featureShortTimeout, storeId).booleanValue()) ? TIMEOUT_WHITELISTED_TENANT : TIMEOUT_DEFAULT;
	}

	/**
	 * Creates a new dialog on each call and keeps the latest one so onDestroy can dismiss it.
	 * getProgressDialog works the same way.
	 */
	@Override
	public RepeatingDialog getLoadingDialog() {
		return repeatingDialog = new RepeatingDialog(this, getLayoutInflater());
	}

	public MainScreenView getMainView() {
		return mainView;
	}

	@Override
	public void sendAuthParams(String username, String domain,
							   String password, String vendor, String deviceType, String deviceId,
							   String cgfEndpoint, String checkConfigEndpoint) {
		javaScriptService.handleAadToken(username, domain, password, vendor,
				deviceType, deviceId, cgfEndpoint, checkConfigEndpoint);
	}

	@Override
	public void showEnrollHubDialog() {
		alertBuilder = new AlertDialog.Builder(this);
		inflater = getLayoutInflater();
		dialogView = inflater.inflate(LayoutIds.dialogSecureHub, null);
		alertBuilder.setView(dialogView);
		primaryButton = (Button) dialogView.findViewById(ViewIds.positiveButton);
		secondaryButton = (Button) dialogView.findViewById(ViewIds.negativeButton);
		alertDialog = alertBuilder.create();
		primaryButton.setOnClickListener(this::onEnrollHubClick);
		secondaryButton.setOnClickListener(this::onEnrollCancel);
		alertDialog.show();
	}

	/**
	 * Converts display density into a WebView scale percent, truncated. Example: density 2.625
	 * gives 262.5, which becomes 262.
	 */
	protected int getInitialScalePercent() {
		return (int) (getResources().getDisplayMetrics().density * 100.0F);
	}

	@Override
	public void onLogoff(String callbackId, JavaScriptService.LogoffReason reason) {
		if (JavaScriptService.LogoffReason.logoff != reason) {
			javaScriptService.sendAttemptLogoffResult(callbackId, JavaScriptService.nativeResponseType.failed);
		}
	}

	@Override
	public void showHubSettingsDialog() {
		alertBuilder = new AlertDialog.Builder(this);
		inflater = getLayoutInflater();
		dialogView = inflater.inflate(LayoutIds.dialogHubSettings, null);
		alertBuilder.setView(dialogView);
		View settingsButton = (Button) dialogView.findViewById(ViewIds.hubSettingsButton);
		secondaryButton = (Button) dialogView.findViewById(ViewIds.hubCancelButton);
		alertDialog = alertBuilder.create();
		settingsButton.setOnClickListener(this::onHubSettingsClick);
		secondaryButton.setOnClickListener(this::onHubCancelClick);
		alertDialog.show();
	}

	@Override
	public void onLogoffRequested(String callbackId, JavaScriptService.LogoffReason reason) {
		if (JavaScriptService.LogoffReason.logoff == reason) {
			javaScriptService.sendNoteLogoff();
		} else {
			javaScriptService.sendAttemptLogoffResult(callbackId, JavaScriptService.nativeResponseType.succeeded);
		}
		Intent nextIntent = new Intent(this, ComponentFactory.getStoreListActivityClass());
		nextIntent.putExtra("dontLaunchActivityFromList", true);
		ActivityLauncher.startActivityWithExtras(this, ComponentFactory.getStoreListActivityClass(), nextIntent);
		finish();
	}

	@Override
	public ProgressDialog getProgressDialog() {
		return progressDialog = new ProgressDialog(this, getLayoutInflater());
	}

	/**
	 * A launch succeeds when launchResource returns 0; a null resource counts as a failure. While
	 * the inspection feature is enabled, no result is sent to the page here and the inspection
	 * component is given the banner text instead.
	 */
	void handleLaunchResult(String callbackId, Resource resource, Resource.ResourceType resourceType, long launchTime, LaunchType launchType) {
		boolean launchResult;
		if (resource != null) {
			if (CalraNiaHelper.isCalraNiaEnabled()) {
				SharedComponentHolder.acquire().getComponent().onLaunchStatus(getApplicationContext().getString(StringIds.calraNiaBanner));
			}
			launchResult = ServiceLocator.getStorageHelper().launchResource(this, resource, storeId, resourceType, launchTime) == 0;
		} else {
			launchResult = false;
		}
		if (!CalraNiaHelper.isCalraNiaEnabled()) {
			if (launchType == LaunchType.APP) {
				javaScriptService.sendLaunchAppResult(callbackId, launchResult);
			} else {
				javaScriptService.sendLaunchResourceResult(callbackId, launchResult);
			}
		}
	}

	@Override
	public void showLaunchHubDialog() {
		alertBuilder = new AlertDialog.Builder(this);
		inflater = getLayoutInflater();
		dialogView = inflater.inflate(LayoutIds.dialogSecureHub, null);
		alertBuilder.setView(dialogView);
		primaryButton = (Button) dialogView.findViewById(ViewIds.positiveButton);
		secondaryButton = (Button) dialogView.findViewById(ViewIds.negativeButton);
		alertDialog = alertBuilder.create();
		primaryButton.setOnClickListener(this::onLaunchHubClick);
		secondaryButton.setOnClickListener(this::onCancelHubClick);
		alertDialog.show();
	}

	@Override
	public void updateShortcuts(String s, List storeDict, Store store) {
		new ShortcutUpdateHelper().updateShortcutsInBackground(this, s, storeDict, store);
	}

	@Override
	protected boolean isDeferredSignOut() {
		return true;
	}

	@Override
	public void showInstallAppDialog(String appId, boolean launchUrl, boolean sessionType) {
		alertBuilder = new AlertDialog.Builder(this);
		inflater = getLayoutInflater();
		dialogView = inflater.inflate(LayoutIds.dialogInstallApp, null);
		alertBuilder.setView(dialogView);
		primaryButton = (Button) dialogView.findViewById(ViewIds.positiveButton);
		secondaryButton = (Button) dialogView.findViewById(ViewIds.negativeButton);
		alertDialog = alertBuilder.create();
		primaryButton.setOnClickListener(v -> onInstallConfirmed(appId, launchUrl, sessionType, v));
		secondaryButton.setOnClickListener(v -> onInstallCancel(appId, v));
		alertDialog.show();
	}

	@Override
	public void showShareFileDialog() {
		alertBuilder = new AlertDialog.Builder(this);
		inflater = getLayoutInflater();
		dialogView = inflater.inflate(LayoutIds.dialogShareFile, null);
		alertBuilder.setView(dialogView);
		View openButton = (Button) dialogView.findViewById(ViewIds.shareFileOpenButton);
		secondaryButton = (Button) dialogView.findViewById(ViewIds.shareFileCancelButton);
		alertDialog = alertBuilder.create();
		openButton.setOnClickListener(this::onOpenShareFileClick);
		secondaryButton.setOnClickListener(this::onCancelClick);
		alertDialog.show();
	}

	public void showLaunchingDialog(String action) {
		// The message reads the localized "launching" text, a space, the action and "...".
		alertBuilder = new AlertDialog.Builder(this);
		inflater = getLayoutInflater();
		dialogView = inflater.inflate(LayoutIds.dialogLaunching, null);
		alertBuilder.setView(dialogView);
		View okButton = (Button) dialogView.findViewById(ViewIds.launchingOkButton);
		((TextView) dialogView.findViewById(ViewIds.launchingMessage)).setText(getResources().getString(StringIds.launching) + " " + action + "...");
		alertDialog = alertBuilder.create();
		okButton.setOnClickListener(this::onCloseClick);
		alertDialog.show();
	}

	@Override
	public void showFileChooser(ValueCallback callback) {
		AppLogger.debug(TAG, "showFileChooser called");
		try {
			((FileUploadHelper) KoinJavaComponent.get(FileUploadHelper.class, new StringQualifier("handleIntentUtils")))
					.launchFileChooser(100, (intent, requestCode) -> {
						startFileChooser(intent, requestCode);
						return kotlin.Unit.INSTANCE;
					});
			filePathCallback = callback;
		} catch (ActivityNotFoundException e) {
			AppLogger.warn(TAG, "Error while showing file chooser: " + e.getMessage());
			callback.onReceiveValue(null);
		}
	}

	@Override
	public void respondLaunchData(String callbackId, String data, boolean isApp, boolean isMandatory) {
		javaScriptService.sendSubscriptionResult(callbackId, data, isApp, isMandatory);
	}

	@Override
	public void onInstallResult(String appId, XMAdapter.InstallAppResult installAppResult) {
		javaScriptService.sendInstallAppResult(appId, installAppResult);
	}

	/**
	 * Looks up resource.id from the launch JSON. Only applications and desktops report true. If
	 * the JSON cannot be parsed, this also returns true.
	 */
	boolean isLaunchedResourceSupported(String launchParam) {
		try {
			String resourceId = new JSONObject(launchParam).getJSONObject("resource").getString("id");
			Resource launchedResource = storeFrontStore.findResourceByName(resourceId);
			if (launchedResource != null &&
					(launchedResource.isOfType(Resource.ResourceType.APPLICATION) ||
							launchedResource.isOfType(Resource.ResourceType.DESKTOP))) {
				AppLogger.verbose(TAG, "Launched Resource Supported for Inspect Connection");
				return true;
			}
			AppLogger.verbose(TAG, "Launched Resource Not Supported for Inspect Connection");
			return false;
		} catch (JSONException e) {
			AppLogger.info(TAG, "JSONException happens when parser resource from launch parameters. " + e.getMessage());
			return true;
		}
	}

	@Override
	public void handleAjaxResponse(String callbackId, ResponseType responseType, int statusCode, String body, Map headers) {
		AppLogger.warn(TAG, "Inside handleAjaxResponse(), callbackId : " + callbackId + ", ResponseType : " + responseType);
		String result = responseType == ResponseType.WEB_AJAX_SUCCESS ? JavaScriptService.nativeResponseType.success.name()
				: JavaScriptService.nativeResponseType.error.name();
		String responseBody = body == null ? "" : body;
		StringBuilder headerBuilder = new StringBuilder();
		if (headers != null && !headers.isEmpty()) {
			int remaining = headers.size();
			for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
				headerBuilder.append((String) entry.getKey());
				headerBuilder.append(":");
				headerBuilder.append((String) entry.getValue());
				// remaining starts at the header count, so the separator is skipped after the last
				// entry.
				if (--remaining > 0) {
					headerBuilder.append("\n");
				}
			}
		} else {
			headerBuilder.append("");
		}
		javaScriptService.respondAjax(callbackId, result, statusCode, responseBody, headerBuilder.toString());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		HubView hub = hubView;
		return hub != null && hub.onTouchEvent(event) || super.dispatchTouchEvent(event);
	}

	@Override
	public void handleLaunchResourceResponse(String callbackId, Resource resource, Resource.ResourceType resourceType, long launchTime) {
		AppLogger.verbose(TAG, "handleLaunchResourceResponse called with callbackId: " + callbackId);
		handleLaunchResult(callbackId, resource, resourceType, launchTime, LaunchType.RESOURCE);
	}

	@Override
	public void hideLoading() {
		setLoadingState(false, true);
	}

	@Override
	public void launchTeams(String url, String callbackId, boolean isApp) {
		try {
			startActivity(!url.isEmpty() ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
					: getPackageManager().getLaunchIntentForPackage("com.microsoft.teams"));
			respondLaunchResult(true, callbackId, isApp);
		} catch (Exception e) {
			respondLaunchResult(false, callbackId, isApp);
			AppLogger.warn("Launch App", "Teams Launch  failed!");
		}
	}

	@Override
	public void launchWithLease(String callbackId, String resourceId, LeaseLaunchInfo info, Resource.ResourceType preferredResourceType) {
		AppLogger.verbose(TAG, "Call engine to launch with transactionId: " + info.getTransactionId());
		boolean launchWasSuccessful = ServiceLocator.getStorageHelper().launchWithLease(this, resourceId, storeId, info, preferredResourceType) == 0;
		javaScriptService.sendLaunchResourceResult(callbackId, launchWasSuccessful);
	}

	@Override
	public void onAppLaunchRejected(String callbackId, boolean isApp) {
		javaScriptService.sendLaunchAppResult(callbackId, false);
	}

	@Override
	public void onFavoriteChanged(Resource resource, boolean favorite) {
		if (ShortcutHelper.canPinShortcut(this, storeId) && ComponentFactory.createPreferencesStore().getSetting(PreferencesContract.SettingType.PinToHomeScreen) == 1) {
			if (favorite) {
				shortcutHelper.pinShortcut(resource);
			} else {
				shortcutHelper.unpinShortcut(resource);
			}
		}
	}

	@Override
	public void onSessionEnded() {
		javaScriptService.sendNoteLogoff();
		Intent nextIntent = new Intent(this, ComponentFactory.getStoreListActivityClass());
		Bundle bundle = new Bundle();
		bundle.putBinder("StoreWrapperBeanKey", mainView.getStoreWrapper());
		bundle.putBoolean("dontLaunchActivityFromList", true);
		nextIntent.putExtras(bundle);
		ActivityLauncher.startActivityWithExtras(this, ComponentFactory.getStoreListActivityClass(), nextIntent);
		finish();
	}

	@Override
	public void launchShareFile(Map mapData, String callbackId, boolean isApp, boolean isMandatory) {
		String shareFilePackage = "com.sharefile.xenmobile";
		if (!ShareFileLauncher.getInstance().isAppInstalled("com.sharefile.xenmobile")) {
			shareFilePackage = "com.pelvaro.sharefile";
		}

		try {
			if (mapData == null) {
				openShareFile(shareFilePackage);
				AnalyticsTracker.getInstance().resetSession(null);
				AnalyticsTracker.getInstance().trackEvent("Session_Information", "Session_Type", "CITRIX_FILES");
				respondSessionResult(true, callbackId, isApp, isMandatory);
				return;
			}
			String action = (String) mapData.get("command");
			String uriPath = (String) mapData.get("itemUrl");

			// A map without a "command" entry skips this block and falls through to the failure
			// reply at the end.
			if (action != null) {
				Uri uri = uriPath != null ? Uri.parse(uriPath) : null;
				if (action.equalsIgnoreCase("launch")) {
					openShareFile(shareFilePackage);
				} else {
					Intent intent = new Intent(action, uri);
					intent.setComponent(new ComponentName(shareFilePackage, "com.sharefile.mobile.tablet.activities.WorkspaceEntryPointActivity"));
					startActivity(intent);
				}
				AnalyticsTracker.getInstance().resetSession(null);
				AnalyticsTracker.getInstance().trackEvent("Session_Information", "Session_Type", "CITRIX_FILES");
				respondSessionResult(true, callbackId, isApp, isMandatory);
				AppLogger.warn(TAG, "Sharefile Launch  succeded.");
				return;
			}
		} catch (Exception e) {
			respondSessionResult(false, callbackId, isApp, isMandatory);
			AppLogger.error("Launch App", "Sharefile Launch  failed with error: ", e);
			return;
		}

		respondSessionResult(false, callbackId, isApp, isMandatory);
		AppLogger.info("Launch App", "Sharefile Launch  failed!");
	}

	@Override
	public void onCloseWindow(WebView window) {
		if (windowStack != null && windowStack.closeTopWindow()) {
			currentWindowFragment = null;
			if (roaming) {
				onRetry();
			}
			AppLogger.warn(TAG, "close window");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 6002) {
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult == null) {
				super.onActivityResult(requestCode, resultCode, intent);
				return;
			}
			hubView.setMessage(scanResult.getContents());
		} else if (requestCode == 100) {
			((FileUploadHelper) KoinJavaComponent.get(FileUploadHelper.class, new StringQualifier("handleIntentUtils")))
					.handleActivityResult(resultCode, intent, filePathCallback);
			filePathCallback = null;
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onBackPressed() {
		if (currentWindowFragment != null && ((OpenWindowFragment) currentWindowFragment).onBackPressedInternal()) {
			AppLogger.warn(TAG, "back press used to go back in webView");
		} else if (windowStack != null && windowStack.closeTopWindow()) {
			if (roaming) {
				onRetry();
			}
			currentWindowFragment = null;
			AppLogger.warn(TAG, "back press used to close window");
		} else if (webView.canGoBack()) {
			webView.goBack();
		} else if (mainView.canNavigateBack(webView.copyBackForwardList(), roaming)) {
			mainView.onHistoryChanged(webView.copyBackForwardList(), roaming);
		} else if (PipController.isAnyAppInPipMode(this)) {
			PipController.confirmAndRun(this, getResources().getString(StringIds.pipExitMessage), storeFlagEnabled, new PipController.PipCallback() {
				@Override
				public void onConfirm() {
					returnToStoreList();
				}
			});
		} else {
			returnToStoreList();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
		if (DeviceEdgeCase.isZebraDevice() && undocked && docked && newConfiguration.densityDpi != initialConfiguration.densityDpi) {
			onCreate(savedState);
			docked = false;
		} else if (DeviceEdgeCase.isZebraWorkstation(getApplicationContext())) {
			webView.getSettings().setUseWideViewPort(false);
			webView.setInitialScale(getInitialScalePercent());
			webView.invalidate();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		savedState = savedInstanceState;
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			launchStoreRecord(getIntent().getStringExtra(STORE_ID));
			return;
		}
		preferencesStorage = new PreferencesStorage(getApplicationContext());
		Intent intent = getIntent();
		storeId = intent.getStringExtra(STORE_ID);
		CalraNiaHelper.INSTANCE.setFeatureFlagName(storeId);
		AndroidUtil.applyJailbreakPolicy(this, storeId);

		featureFlags = FeatureFlags.getInstance();
		// The store comes from Koin as an Optional keyed by storeId. If it is absent, the activity
		// finishes before any views or services are created.
		Optional optionalUserStoreInput = (Optional) KoinJavaComponent.get(Optional.class, new StringQualifier(StorageModules.STORE_WRAPPER_OPTIONAL_KEY), this::storeParamsForOptional);
		IStoreRepository.UserStoreInput userStoreInput = optionalUserStoreInput.isPresent() ? (IStoreRepository.UserStoreInput) optionalUserStoreInput.get() : null;
		if (userStoreInput == null) {
			finish();
			return;
		}

		Store s = userStoreInput.getStore();
		storeType = s.getStoreType();
		if (storeType == Store.StoreType.CITRIX_WI_STORE) {
			featureFlags.setCurrentStore(s.getAddress());
		}

		xmAdapter = XMAdapter.getInstance();
		shareFileLauncher = ShareFileLauncher.getInstance();
		playStoreHelper = PlayStoreHelper.INSTANCE;
		authDomainRefresh = featureFlags.isEnabledFor(StringIds.featureAuthDomainRefresh, storeId);
		vpnEnabled = featureFlags.isEnabledFor(StringIds.featureVpn, storeId);
		shieldEnabled.set(featureFlags.isEnabledFor(StringIds.featureShield, storeId));
		CalraNiaHelper.setPowerOffAllowed(shieldEnabled.get());
		AppLogger.warn(TAG, String.format("AuthDomain refresh enabled: %s, VPN enabled: %s, back press enabled: %s, shield enabled: %s",
				Boolean.valueOf(authDomainRefresh),
				Boolean.valueOf(vpnEnabled),
				Boolean.TRUE,
				Boolean.valueOf(shieldEnabled.get())));

		// A payload in the launch intent is queued here, because uiReady is still false until the
		// page reports ready.
		handlePushPayload(intent);
		fragmentManager = getSupportFragmentManager();
		windowStack = new WindowStack(fragmentManager, ViewIds.webContainer);

		FrameLayout frameLayout = (FrameLayout) findViewById(ViewIds.frameLayout);
		getLayoutInflater().inflate(LayoutIds.webContainerLayout, frameLayout);
		webContainer = (ViewGroup) findViewById(ViewIds.webContainer);

		setupBottomBar(storeId, s);
		// For stores other than the WI type, the bottom bar stays hidden until removeLoadingView
		// shows it.
		if (bottomBar != null && storeType != Store.StoreType.CITRIX_WI_STORE) {
			bottomBar.setVisibility(View.GONE);
		}
		mainView = (MainScreenView) KoinJavaComponent.get(MainScreenView.class, null, this::activityParams);

		// Only WI stores get a web view and JavaScriptService here. For storefront stores the web
		// view is built later, by recreateWebViews.
		if (storeType == Store.StoreType.CITRIX_WI_STORE) {
			webView = createWebView();
			webContainer.addView(webView);
			webView.setMainScreenView(mainView);

			javaScriptService = new JavaScriptService(this, workspaceBridge, webView);
			CalraNiaErrorStateManager.INSTANCE.updateJavaScriptService(javaScriptService);
			webView.addJavascriptInterface(javaScriptService, "external");
			mainView.initializeWebView();
		}

		preferencesStorage.setRecreateFlag(false);
		// Storefront stores set roaming and storeFrontStore here. usesMobileWebUi,
		// enableVpnIfNeeded and getTimeoutMs read these, so this must come before them.
		if (storeType == Store.StoreType.CITRIX_STOREFRONT) {
			resetContentTopMargin();
			collapseActionBar();
			roaming = s.isRoaming();
			storeFrontStore = (StoreFrontStore) s;
			enableVpnIfNeeded();
		} else {
			setupToolbar();
			configureToolbarHeight();
		}

		// An "appID" extra comes from a dynamic shortcut: its "type" extra is tracked and the app
		// is launched through mainView.
		if (intent.getStringExtra("appID") != null) {
			Map<String, String> mapParams = new HashMap<>();
			mapParams.put(" Dynamic_shortcut_type", intent.getStringExtra("type"));
			AnalyticsTracker.getInstance().trackEvent(" Dynamic_shortcut_event", mapParams);
			mainView.launchShortcut(intent.getStringExtra("appID"));
		}

		setDialog(new ErrorDialog(this, getLayoutInflater()));
		leaseLaunchDialog = new LeaseErrorDialog(this, getLayoutInflater());
		// With no network at start-up this opens the failure screen and finishes, but the rest of
		// onCreate still runs.
		if (!isNetworkAvailable(this)) {
			openNetworkFailure();
		}

		shortcutHelper = new ShortcutHelper(this, storeId);
		permissionHelper = (AndroidPermissionHelper) KoinJavaComponent.get(AndroidPermissionHelper.class, QualifierKt.named("androidPermissionHelper"));

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		ensureOnlineSession();
		// The network listener is registered only for the mobile web UI. onWebUiReady or onDestroy
		// unregisters it.
		if (usesMobileWebUi()) {
			ReceiverUtils.PlatformHelper.registerNetworkEvents(this, createNetworkListener());
			CitrixApplication.trackActivity(this);
		}

		mainView.attachContext(this);
		keepWebCache = featureFlags.isEnabledFor(StringIds.featureKeepWebCache, storeId);

		// When auth-domain refresh is off, the handler and stop task are prepared for
		// scheduleAuthRefreshStop. onStop removes them.
		if (!authDomainRefresh) {
			uiHandler = new Handler(Looper.getMainLooper());
			delayedTask = this::stopAuthRefresh;
		}
		analytics.trackEvent("HTTP_HTTPS_Connection", "HttpHttps", URLUtil.isHttpsUrl(s.getAddress()) ? "HTTPS" : "HTTP");

		if (cloudMigrationHelper.getCloudFlag()) {
			cloudMigrationHelper.setExpiryFlag(true);
		}

		cloudMigrationHelper.showStoreExpiryDialog(this, getString(StringIds.storeExpiryTitle),
				getString(StringIds.storeExpiryMessage), getString(StringIds.storeExpiryButton), storeId);

		// The configuration is copied, so later changes to the live configuration do not change
		// this snapshot.
		initialConfiguration = new Configuration(getResources().getConfiguration());
		registerDockReceiver();

		AndroidUtil.setActiveStoreId(storeId);
		boolean antiKeyLogging = MdmPolicy.isAntiKeyLoggingForAuthEnabled(ManagedConfigManager.getRestrictionsManager());
		boolean antiScreenCapture = MdmPolicy.isAntiScreenCaptureForAuthEnabled(ManagedConfigManager.getRestrictionsManager());
		AndroidUtil.logAppProtectionEvent("Protection_For_Auth", AndroidUtil.getAppProtectionState(antiScreenCapture, antiKeyLogging));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Optional optionalUserStoreInput = (Optional) KoinJavaComponent.get(Optional.class, new StringQualifier(StorageModules.STORE_WRAPPER_OPTIONAL_KEY), this::storeParamsForMenu);
		IStoreRepository.UserStoreInput userStoreInput = optionalUserStoreInput.isPresent() ? (IStoreRepository.UserStoreInput) optionalUserStoreInput.get() : null;
		if (userStoreInput == null) {
			finish();
			return true;
		}
		if (userStoreInput.getStore().getStoreType() != Store.StoreType.CITRIX_STOREFRONT) {
			super.onCreateOptionsMenu(menu);
			getMenuInflater().inflate(MenuIds.storeMenu, menu);
			return true;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		if (mainView != null)
			mainView.setDestroyed(true);
		if (webView != null) {
			if ((!keepWebCache) || (!roaming)) {
				webView.clearHistory();
				webView.clearCache(true);
			}
			webView.destroy();
		}
		if (hubView != null)
			hubView.dismiss();

		ServiceFactory2.createStoreRepository().clearActiveStore();
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		if (usesMobileWebUi()) {
			stopNetworkWatchOnUi();
		}
		if (windowStack != null) {
			windowStack.closeAll();
		}
		if (disposables != null) {
			disposables.dispose();
		}
		if (repeatingDialog != null) {
			repeatingDialog.dismissDialog();
		}
		BaseDialog leaseDialog = leaseLaunchDialog;
		if (leaseDialog != null) {
			leaseDialog.dismissDialog();
		}
		BaseDialog progress = progressDialog;
		if (progress != null) {
			progress.dismissDialog();
		}
		if (stickyDockIntent != null) {
			unregisterReceiver(dockReceiver);
		}
		AndroidUtil.unregisterNetworkCallbacks();
		super.onDestroy();
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
		pendingDownload = new DownloadData(url, mimeType, userAgent, contentDisposition, contentLength);
		startPendingDownload();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (SelveVioConfig.instance.isSsoEnabled() && intent != null && intent.getData() != null) {
			String uriString = intent.getDataString();
			if (uriString.contains("ctxaadsso")) {
				javaScriptService.sendAadAuthCode(uriString);
			}
		} else {
			String callingStoreId = intent != null ? intent.getStringExtra(STORE_ID) : null;
			if (callingStoreId != null) {
				handlePushPayload(intent);
				if (callingStoreId.equalsIgnoreCase(storeId)) {
					Optional optionalUserStoreInput = (Optional) KoinJavaComponent.get(Optional.class, new StringQualifier(StorageModules.STORE_WRAPPER_OPTIONAL_KEY), this::storeParamsForIntent);
					IStoreRepository.UserStoreInput userStoreInput = optionalUserStoreInput.isPresent() ? (IStoreRepository.UserStoreInput) optionalUserStoreInput.get() : null;
					Store store = null;
					if (userStoreInput != null) {
						store = userStoreInput.getStore();
					}

					setupBottomBar(storeId, store);
					ensureOnlineSession();
					return;
				}
				SettingsStore settingsStore = mainView.getStoreWrapperFor(callingStoreId);
				if (settingsStore != null) {
					Intent nextIntent = new Intent(this, ComponentFactory.getStoreListActivityClass());
					Bundle bundle = new Bundle();
					bundle.putBinder("StoreWrapperBeanKey", settingsStore);
					nextIntent.putExtras(bundle);
					ActivityLauncher.startActivityWithExtras(this, ComponentFactory.getStoreListActivityClass(), nextIntent);
					finish();
					return;
				}
			}

			ActivityLauncher.startActivityOf(this, ComponentFactory.getStoreListActivityClass());
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppLogger.warn(TAG, "Menu Item selected:" + item.toString());
		if (item.getItemId() != ViewIds.menuHome && item.getItemId() != ViewIds.menuBack) {
			if (item.getItemId() == ViewIds.menuSettings) {
				openStoreSettings(storeId);
				return true;
			}
			if (item.getItemId() == ViewIds.menuLogoff) {
				mainView.logoff("", JavaScriptService.LogoffReason.logoff);
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
		return handleMenuItem(item.getItemId());
	}

	@Override
	protected void onPause() {
		super.onPause();
		mainView.onViewPaused();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		FeedbackActivity.showRatingPrompt(this, false, AndroidUtil.getAppVersion());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == permissionHelper.getRequestCode() && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startPendingDownload();
		} else {
			pendingDownload = null;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (usesMobileWebUi()) {
			if (uiReady.get()) return;
			startTimeoutTimer();
			if (!networkAvailable.get()) {
				openNetworkFailure();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mainView != null && javaScriptService != null) {
			mainView.resumeWebView();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		// A recreate flag left set in preferences recreates the activity. onCreate clears the flag
		// on every full run.
		super.onStart();
		if (preferencesStorage.isRecreateFlagSet()) {
			AppLogger.warn("BeaconRanger", "ready to recreate.");
			recreate();
		}
		if (hubView != null) {
			hubView.setHandFree(false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (hubView != null) {
			hubView.setHandFree(true);
		}
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		if (!authDomainRefresh && uiHandler != null) {
			uiHandler.removeCallbacks(delayedTask);
			uiHandler = null;
		}
	}

	@Override
	public void onRetry() {
		collapseActionBar();
	}

	@Override
	public void onDismissRequested() {
		onCloseWindow(null);
	}

	@Override
	protected void onSignOutFromSettings() {
		super.onSignOutFromSettings();
		mainView.logoff("", JavaScriptService.LogoffReason.logoff);
	}

	@Override
	public void onCreateWindow(Message resultMsg) {
		runOnUiThread(() -> openWindowFromMessage(resultMsg));
	}

	@Override
	public void showResourceLaunched(String resourceId, Resource.ResourceType resourceType, long launchTime) {
		if (resourceId != null) {
			SessionLauncher sessionLauncher = ServiceLocator.getStorageHelper();
			Resource.ResourceType resolvedResourceType = super.resolveResourceType(resourceId, resourceType);
			if (sessionLauncher.launchWithStartTime(this, resourceId, storeId, resolvedResourceType, launchTime) != 0) {
				AppLogger.info(TAG, "Cannot launch engine");
			}
		}
	}

	@Override
	public void handleLaunchAppResponse(String callbackId, Resource resource, Resource.ResourceType resourceType, long launchTime) {
		AppLogger.verbose(TAG, "handleLaunchAppResponse called with callbackId: " + callbackId);
		handleLaunchResult(callbackId, resource, resourceType, launchTime, LaunchType.APP);
	}

	@Override
	public void respondWithUrl(String callbackId, String url) {
		javaScriptService.sendUserDisplayName(callbackId, url);
	}

	@Override
	public void setStoreOptions(String id, boolean appSession, boolean isMandatory) {
		if (isMandatory)
			javaScriptService.sendLaunchResourceResult(id, appSession);
		else
			javaScriptService.sendLaunchAppResult(id, appSession);
	}

	@Override
	public void showStoreInfo(String storeName, String storeDescription) {
		alertBuilder = new AlertDialog.Builder(this);
		String message = storeDescription.trim().isEmpty()
				? String.format(getResources().getString(StringIds.storeInfoMessage), storeName)
				: String.format(getResources().getString(StringIds.storeInfoMessageWithDescription), storeName, storeDescription);
		alertBuilder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(StringIds.ok), StoreWebActivity::closeDialog);
		AlertDialog alert = alertBuilder.create();
		alert.setTitle(getResources().getString(StringIds.storeInfoTitle));
		alert.show();
	}

	@Override
	public void startMdmEnrollment(EnrollmentTokens tokens) {
		AppLogger.warn(TAG, "MDM Enrollment started");
		MdmUtils mdmUtils = new MdmSdkFactory().createMdmUtils(getApplicationContext(), TalmeRen.INSTANCE);
		AppLogger.warn(TAG, "Finishing Activity");
		mdmUtils.launchAndroidEnrollment(this, tokens);
		finishAffinity();
	}

	@Override
	public void navigateHistory(int deltaOfHistory) {
		webView.goBackOrForward(deltaOfHistory);
	}

	@Override
	public void handlePublishedContentLaunch(String callbackId, Resource resource) {
		ServiceLocator.getStorageHelper().launchResource(this, resource, storeId, Resource.ResourceType.PUBLISHED_CONTENT, 0L);
		AnalyticsTracker.getInstance().resetSession(null);
		AnalyticsTracker.getInstance().trackEvent("Session_Information", "Session_Type", "PUBLISHED_CONTENT");
	}

	@Override
	public void updateLeaseStatus(String resultObject, int status, boolean forIca) {
		if (leaseLaunchDialog != null) {
			if (forIca) {
				runOnUiThread(() -> showLeaseError(status, resultObject));
			} else {
				LaunchResultInfo launchInfo = IcaDownloadMessages.Companion.getErrorMessage(status);
				runOnUiThread(() -> showLaunchResult(resultObject, launchInfo));
			}
		}
	}

	/**
	 * Keeps pop-up window fragments by id, with windowOrder holding the open order and the visible
	 * window on top. Each change is committed at once with commitNow and kept off the back stack,
	 * so the system back button does not undo it.
	 */
	static class WindowStack {
		Map<String, Fragment> fragments = new HashMap<>();
		Stack<String> windowOrder = new Stack<>();
		final FragmentManager fragmentManager;
		final int containerId;

		WindowStack(FragmentManager fm, int containerId) {
			this.fragmentManager = fm;
			this.containerId = containerId;
		}

		private static void removeFromTransaction(FragmentTransaction transaction, String id, Fragment f) {
			transaction.remove(f);
		}

		/**
		 * Pops the top id, removes its fragment and shows the window below it, if there is one. It
		 * returns false when the stack is empty or the popped id has no fragment; in the second
		 * case the id is popped anyway.
		 */
		boolean closeTopWindow() {
			String closingWindowId = windowOrder.isEmpty() ? null : windowOrder.pop();
			Fragment f = closingWindowId == null ? null : fragments.get(closingWindowId);
			String seenWindowId = windowOrder.isEmpty() ? null : windowOrder.peek();
			Fragment seenFragment = seenWindowId == null ? null : fragments.get(seenWindowId);

			if (closingWindowId != null && f != null) {
				FragmentTransaction transaction = fragmentManager.beginTransaction().disallowAddToBackStack();
				transaction.remove(f);
				if (seenFragment != null) {
					transaction.show(seenFragment);
				}
				transaction.commitNow();
				fragments.remove(closingWindowId);
				return true;
			} else {
				return false;
			}
		}

		/**
		 * The top window is closed through closeTopWindow, so the window below is shown again. Any
		 * other id is removed without changing what is visible.
		 */
		void closeWindow(String windowId) {
			String lastWindowId = windowOrder.isEmpty() ? null : windowOrder.peek();
			if (windowId.equals(lastWindowId)) {
				closeTopWindow();
			} else {
				Fragment fragment = fragments.get(windowId);
				if (fragment != null) {
					FragmentTransaction transaction = fragmentManager.beginTransaction().disallowAddToBackStack();
					transaction.remove(fragment);
					transaction.commitNow();
				}
				windowOrder.remove(windowId);
				fragments.remove(windowId);
			}
		}

		/**
		 * Removes every tracked fragment in a single transaction, then empties both the map and
		 * the order.
		 */
		void closeAll() {
			if (!fragments.isEmpty()) {
				FragmentTransaction transaction = fragmentManager.beginTransaction().disallowAddToBackStack();
				fragments.forEach((id, f) -> removeFromTransaction(transaction, id, f));
				transaction.commitNow();
				fragments.clear();
				windowOrder.clear();
			}
		}

		/**
		 * Only when the target is not already on top: the target is shown, the current top is
		 * hidden, and the target id moves to the top of the order. The reorder happens even when
		 * no fragment is found for the target.
		 */
		void focusWindow(String windowToFocusId) {
			String seenWindowId = windowOrder.isEmpty() ? null : windowOrder.peek();
			Fragment seenFragment = seenWindowId != null ? fragments.get(seenWindowId) : null;
			if (seenWindowId != null && !seenWindowId.equals(windowToFocusId) && seenFragment != null) {
				Fragment focusFragment = fragments.get(windowToFocusId);
				if (focusFragment != null) {
					AppLogger.debug(TAG, "lastWindowId:" + seenWindowId + ", idToFocus:" + windowToFocusId);
					FragmentTransaction transaction = fragmentManager.beginTransaction().disallowAddToBackStack();
					transaction.show(focusFragment);
					transaction.hide(seenFragment);
					transaction.commitNow();
				}
				windowOrder.remove(windowToFocusId);
				windowOrder.push(windowToFocusId);
			}
		}

		/**
		 * A window counts as closed when its id is no longer in the map, and also for ids that
		 * were never opened.
		 */
		boolean isClosed(String windowId) {
			return fragments.containsKey(windowId) == false;
		}

		/**
		 * The current top window is hidden and the new fragment is added to the container under
		 * its id as a tag. The new window is then recorded on top.
		 */
		void openWindow(String windowId, Fragment fragment) {
			String lastWindowId = windowOrder.isEmpty() ? null : windowOrder.peek();
			Fragment lastWindow = lastWindowId != null ? fragments.get(lastWindowId) : null;

			FragmentTransaction transaction = fragmentManager.beginTransaction().disallowAddToBackStack();
			if (lastWindow != null) {
				transaction.hide(lastWindow);
			}
			transaction.add(containerId, fragment, windowId);
			transaction.commitNow();
			fragments.put(windowId, fragment);
			windowOrder.push(windowId);
		}
	}

	/**
	 * Receives the page's calls to the host. Calls that touch views are posted to the UI thread,
	 * results go back through javaScriptService, and most other calls are passed straight to
	 * mainView.
	 */
	class WorkspaceBridgeImpl implements WorkspaceBridge {
		/**
		 * Runs the post-ready work in a set order: VPN if enabled, ready notice, pending launch,
		 * any queued push payload, store update subscription, then pending actions. The store
		 * subscription is added to disposables so onDestroy disposes it.
		 */
		private void completeUiReady() {
			if (vpnEnabled) {
				mainView.startVpn();
			}
			mainView.notifyUiReady();
			mainView.checkPendingLaunch();
			if (pendingPushPayload != null) {
				AppLogger.debug(TAG, "Web UI ready, notification data queued, loading in UI");
				workspaceBridge.evaluateScript("window.ctxs_dispatch_event(" + JSONObject.quote(pendingPushPayload) + ")");
				pendingPushPayload = null;
			}
			mainView.subscribeStoreUpdates(storeId, disposables);
			mainView.processPendingActions();
		}

		private void closeWindowById(String windowId) {
			if (windowStack != null) {
				windowStack.closeWindow(windowId);
			}
		}

		private void focusWindowById(String windowId) {
			if (windowStack != null) {
				windowStack.focusWindow(windowId);
			}
		}

		private void launchNow(String launchParams, String callbackId) {
			mainView.launch(launchParams, callbackId, false);
		}

		private void runScript(String script) {
			webView.evaluateJavascript(script, null);
		}

		/**
		 * Opens a pop-up window for the URL under a random id. The id is sent back to the page
		 * only when the window stack exists.
		 */
		private void openNewWindow(String url, String callbackId) {
			if (fragmentManager != null) {
				currentWindowFragment = OpenWindowFragment.newInstance(url, null, roaming, true);
				String windowId = UUID.randomUUID().toString();
				if (windowStack != null) {
					windowStack.openWindow(windowId, currentWindowFragment);
					AppLogger.verbose(TAG, "opened new window with id:" + windowId);
					javaScriptService.sendOpenWindowResult(callbackId, windowId);
				}
			}
		}

		/**
		 * The dialog's result subject delivers either an auth URL, sent to the page as the auth
		 * code, or an error, whose message is sent as the SSO error.
		 */
		private void showSsoDialog(String message, String callbackId) {
			AzureADSSODialogFragment ssoDialog = AzureADSSODialogFragment.newInstance(message, callbackId);
			ssoDialog.show(getSupportFragmentManager(), TAG_MANAGE_ACCOUNT_DIALOG);
			ssoDialog.getResultSubject().subscribeWith(new io.reactivex.observers.DisposableObserver() {
				void handleUrl(String url) {
					javaScriptService.sendAadAuthCode(url);
				}

				@Override
				public void onComplete() {
				}

				@Override
				public void onError(Throwable e) {
					javaScriptService.sendAadError(e.getMessage());
				}

				@Override
				public void onNext(Object response) {
					handleUrl((String) response);
				}
			});
		}

		/**
		 * The stop task runs 60,000 ms (60 s) later. It is posted only when onCreate prepared the
		 * handler and task, meaning auth-domain refresh is off.
		 */
		private void scheduleAuthRefreshStop() {
			if (uiHandler != null && delayedTask != null) {
				uiHandler.postDelayed(delayedTask, 60000L);
			}
		}

		private void startInspectionIfEnabled(String callbackId) {
			if (CalraNiaHelper.isCalraNiaEnabled()) {
				startInspection(callbackId);
			} else {
				AppLogger.verbose(TAG, "Inspect Connection is not enabled, proceeding with launch action");
			}
		}

		@Override
		public void clearSession() {
		}

		@Override
		public void authenticate(String authUrl, String callbackId) {
			if (roaming) {
				if (storeFrontStore.isSecure()) {
					mainView.setAuthCallbackId(callbackId);
					mainView.setAuthUrl(authUrl);
				} else {
					mainView.startNativeAuth(callbackId);
				}
			} else {
				mainView.startWebAuth(authUrl, callbackId);
			}
		}

		@Override
		public void logoff(String callbackId, JavaScriptService.LogoffReason reason) {
			// While an app is in picture-in-picture, a "finish_pip_activity" broadcast is sent,
			// limited to this app's package, before the logoff goes to mainView.
			if (PipController.isAnyAppInPipMode(getApplicationContext())) {
				Intent intent = new Intent("finish_pip_activity");
				intent.setPackage(getApplicationContext().getPackageName());
				asActivity().sendBroadcast(intent);
			}
			AppLogger.warn(TAG, "LogOff");
			mainView.logoff(callbackId, reason);
		}

		@Override
		public void evaluateScript(String script) {
			runOnUiThread(() -> runScript(script));
		}

		@Override
		public void launchDirect(String launchParams, String callbackId) {
			long now = System.currentTimeMillis();
			// ignore launches that follow the previous one within 3 seconds
			if (now - lastLaunchTime < 3000L) {
				return;
			}
			lastLaunchTime = now;
			startInspectionIfEnabled(callbackId);
			// The launch is handed to the base class's setPendingAndRun and runs without the
			// picture-in-picture confirmation that launchResource uses.
			StoreWebActivity.super.setPendingAndRun(() -> launchNow(launchParams, callbackId));
		}

		@Override
		public void openHelp() {
			StoreWebActivity.this.openHelp();
		}

		@Override
		public void onWebUiReady() {
			uiReady.set(true);
			if (shieldEnabled.get()) {
				mainView.startOfflineSync();
			}
			if (keepWebCache && roaming && !authDomainRefresh) {
				scheduleAuthRefreshStop();
			}
			if (authDomainRefresh) {
				mainView.refreshAuthDomain();
			}
			removeLoadingViewOnUi();
			if (usesMobileWebUi()) {
				stopNetworkWatchOnUi();
			}
			disableTouchCallout();
			AppLogger.verbose(TAG, "skipCallNeedsAuth? " + offlineAuthPending.get());
			if (!offlineAuthPending.get()) {
				completeUiReady();
			}
		}

		@Override
		public void isWindowClosed(String id, String callbackId) {
			AppLogger.verbose(TAG, "isWindowClosed called, id =" + id + ". callbackId valid=" + (callbackId != null));
			// A missing window stack reports every id as closed.
			javaScriptService.sendIsWindowClosed(callbackId, windowStack == null || windowStack.isClosed(id));
		}

		@Override
		public void showSettings() {
			AppLogger.warn(TAG, "Show settings menu request");
			openStoreSettings(storeId);
		}

		@Override
		public void showAbout() {
			AppLogger.warn(TAG, "Show about box request");
			showAboutBox();
		}

		@Override
		public void launchResource(String launchParams, String callbackId) {
			long now = System.currentTimeMillis();
			// ignore launches that follow the previous one within 3 seconds
			if (now - lastLaunchTime < 3000L) {
				return;
			}
			lastLaunchTime = now;

			CalraNiaHelper.setFeatureFlagAllowed(isLaunchedResourceSupported(launchParams));
			startInspectionIfEnabled(callbackId);

			PipController.confirmAndRun(asActivity(), getResources().getString(HdxStringIds.pipLaunchMessage), storeFlagEnabled, new PipController.PipCallback() {
				private void launchConfirmed(String params, String id) {
					mainView.launch(params, id, true);
				}

				@Override
				public void onConfirm() {
					StoreWebActivity.super.setPendingAndRun(() -> launchConfirmed(launchParams, callbackId));
				}

				@Override
				public void onCancel() {
					javaScriptService.sendLaunchResourceCanceled(callbackId);
				}
			});
		}

		@Override
		public void openWindow(String url, String target, String callbackId) {
			AppLogger.verbose(TAG, "openWindow called");
			runOnUiThread(() -> openNewWindow(url, callbackId));
		}

		@Override
		public String getAuthenticationUrl() {
			return mainView.getAuthenticationUrl();
		}

		@Override
		public boolean isCloudMigrationEnabled() {
			Boolean featureEnabled = FeatureFlags.getInstance().isEnabledFor(StringIds.featureCloudMigration, storeId);
			// True only when the migration helper's cloud flag and this store's cloud-migration
			// feature flag are both set.
			return cloudMigrationHelper.getCloudFlag() && featureEnabled;
		}

		@Override
		public void showCertificatePrompt(String callbackId, String action, String commonName, String port) {
			String server = getResources().getString(StringIds.certificateServer, commonName);
			String portSection = getResources().getString(StringIds.certificatePort, port);
			StringBuilder buffer = new StringBuilder(action).append("\n")
					.append(server).append("\n").append(portSection);
			showAuthPrompt(callbackId, buffer.toString());
		}

		@Override
		public void postMessage(String first, String second, String third) {
			mainView.postMessage(first, second, third);
		}

		@Override
		public void setLanguage(String language) {
			mainView.setLanguage(language);
		}

		@Override
		public void setPreference(String callbackId, String message) {
			mainView.setPreference(callbackId, message);
		}

		@Override
		public void launchMSTeams(String jsonParameters, String callbackId) {
			AppLogger.warn(TAG, "launchMSTeams called, jsonParameters=" + jsonParameters + ". callbackId=" + callbackId);
			mainView.launchMSTeams(jsonParameters, callbackId);
		}

		@Override
		public String getResourceName(String callbackId) {
			return mainView.getResourceName(callbackId);
		}

		@Override
		public void setConfigValue(String key, String value, boolean enable) {
			mainView.setConfigValue(key, value, enable);
		}

		@Override
		public XMAdapter.InstallAppResult installApp(String appId, String callbackId) {
			return mainView.installApp(appId, callbackId);
		}

		@Override
		public void noteRefreshStart() {
			AppLogger.warn(TAG, "noteRefreshStart");
			mainView.noteRefreshStart();
		}

		@Override
		public String getDeviceId() {
			return mainView.getDeviceId();
		}

		@Override
		public void refreshDone(String id) {
			AppLogger.warn(TAG, "refreshDone");
			mainView.refreshDone(id);
		}

		@Override
		public void deleteResource(String id) {
			mainView.deleteResource(id);
		}

		@Override
		public String getStoreName(String callbackId) {
			return mainView.getStoreName(callbackId);
		}

		@Override
		public String getAppName(String callbackId) {
			return mainView.getAppName(callbackId);
		}

		@Override
		public void addAccount(String first, String second, String third, String fourth, String fifth, String sixth) {
			mainView.addAccount(first, second, third, fourth, fifth, sixth);
		}

		@Override
		public boolean isRoaming() {
			return roaming;
		}

		@Override
		public void closeWindow(String windowId) {
			AppLogger.verbose(TAG, "closeWindow called, id:" + windowId);
			runOnUiThread(() -> closeWindowById(windowId));
		}

		@Override
		public void showAzureSso(String message, String callbackId, String account) {
			runOnUiThread(() -> showSsoDialog(message, callbackId));
		}

		@Override
		public void handleResponse(Triple responseInfo) {
			mainView.onConfigLoaded(responseInfo);
		}

		@Override
		public void focusWindow(String windowId) {
			AppLogger.verbose(TAG, "focusWindow called with id:" + windowId);
			runOnUiThread(() -> focusWindowById(windowId));
		}

		@Override
		public void showStoreList() {
			AppLogger.warn(TAG, "Show store list menu request");
		}

		@Override
		public String getStoreId() {
			return storeId;
		}
	}

	/**
	 * Chooses which result handleLaunchResult sends: APP sends the app result, RESOURCE sends the
	 * resource result.
	 */
	enum LaunchType {
		APP,
		RESOURCE
	}
}
