/*
 * Answers the store web screen's calls and looks the store up again in the store repository on
 * each call through storeId, so a store that is removed shows up at once as null. Launches and
 * installs pass through pending fields: launch keeps its arguments so that deleteResource can run
 * it again, and proceedWithInstall, installApp and openInSecureHub keep the callback that goBack
 * later completes through the controller. Shortcut launches wait in pendingActions and run only
 * while the UI is ready, visible and not destroyed, so they start once notifyUiReady has been
 * called and the screen resumes. Use-case results come back through callbacks that report to the
 * view under the callback ids the web UI gave.
 */
package com.pelvaro.client.Receiver.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Message;
import android.provider.Settings;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.contracts.MainScreenView;
import com.pelvaro.client.Receiver.contracts.StoreBrowserContract;
import com.pelvaro.client.Receiver.contracts.StoreBrowserView;
import com.pelvaro.client.Receiver.interactor.ServiceFactory2;
import com.pelvaro.client.Receiver.interactor.StoreWebInteractor;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.WebStorage;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.JavaScriptService;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.downloaders.SFAuthDomainRefreshUseCase;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.SettingsStore;

import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.params2.DetailedResponse;
import app.params2.EmptyRequest;
import app.params2.ResourceStoreRequest;
import app.params2.SessionRequest;

import io.reactivex.disposables.CompositeDisposable;

import java.security.cert.CertificateException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kotlin.Triple;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter of the store web screen (StoreWebActivity): answers the store's web UI through the
 * view, runs the store's use cases (authentication, subscription, launch, ajax, logoff) and hands
 * mobile app installs and launches to MobileAppController.
 */
public class BrowserPresenter implements MainScreenView {

    private static final String TAG = "BrowserPresenter";
    /**
     * Settings key of an install that waits for the user's return; the value is the store app id
     * and the callback id joined by a newline, which checkPendingLaunch splits.
     */
    private static final String PENDING_APP_INSTALL = "pendingAppInstall";

    /**
     * Id of the last resource that launch resolved or that onMobileAppLaunched reported.
     */
    public String resourceId;
    private Context context;
    private final StoreBrowserView view;
    private final Map<StoreBrowserContract.UseCases, UseCase> useCases;
    private final String storeId;
    private final StoreWebInteractor storeWebInteractor;
    private final ServiceFactory2 interactor = new ServiceFactory2();
    /**
     * Shortcut launches held until the UI is ready, visible and not destroyed;
     * processPendingActions runs them in arrival order.
     */
    private final Queue<Runnable> pendingActions = new ArrayDeque<>();
    /**
     * Made lazily by getController once the store is registered; setDestroyed cancels its work.
     */
    private MobileAppController controller;
    private Activity activity;
    private String authUrl;
    private String authCallbackId;
    /**
     * Kept so that deleteResource can repeat the last launch with the same callback id and
     * resource flag.
     */
    private String pendingLaunchParams;
    /**
     * Resource id that launch parsed or installApp was given; proceedWithInstall reads it back.
     */
    private String pendingResourceId;
    private String pendingLaunchCallbackId;
    private boolean pendingLaunchIsResource;
    /**
     * Callback of the install or Secure Hub request that goBack completes and then clears.
     */
    private String pendingInstallCallbackId;
    private boolean pendingInstallJavaScript;
    private boolean pendingInstallIsResource;
    /**
     * Set only by notifyUiReady and never cleared here; with visible and destroyed it decides
     * whether queued actions run.
     */
    private boolean uiReady;
    private boolean visible = true;
    private boolean destroyed;
    /**
     * Set by onHistoryChanged and never reset here.
     */
    private boolean backNavigationRecognized;

    public BrowserPresenter(Context context, StoreBrowserView view, Map<StoreBrowserContract.UseCases, UseCase> useCases,
                            String storeId, StoreWebInteractor storeWebInteractor) {
        this.context = context;
        this.view = view;
        this.useCases = useCases;
        this.storeId = storeId;
        this.storeWebInteractor = storeWebInteractor;
    }

    public StoreBrowserView getView() {
        return view;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Looked up on every call, so the result is null once the store is no longer registered.
     */
    private IStoreRepository.UserStoreInput getStoreInput() {
        return storeWebInteractor.getStoreRepository().getStoreWrapper(storeId);
    }

    private Store getStore() {
        IStoreRepository.UserStoreInput input = getStoreInput();
        return input == null ? null : input.getStore();
    }

    /**
     * Builds the use case's request from the store's user input and store; the wrapper is read
     * without a null check, so it needs a registered store.
     */
    private BaseRequest createRequest(UseCase useCase) {
        IStoreRepository.UserStoreInput input = getStoreInput();
        return app.factory.ServiceFactory2.createStoreUseCase(useCase, input.getUserInput(), input.getStore());
    }

    /**
     * Passes the id to findResourceByName for a StoreFrontStore; any other kind of store, or no
     * store, gives null, which launch reports as a rejected launch.
     */
    private Resource findResource(String id) {
        Store store = getStore();
        return store instanceof StoreFrontStore ? ((StoreFrontStore) store).findResourceByName(id) : null;
    }

    /**
     * Gives an empty string rather than null when there is no store or no URL.
     */
    public String getStoreUrl() {
        Store store = getStore();
        return store == null || store.getUrl() == null ? "" : store.getUrl().toString();
    }

    /**
     * The page of the store's web UI: StoreFront stores keep it under their web UI URL, other
     * stores show the store's own page.
     */
    private String getStoreWebUrl() {
        Store store = getStore();
        if (store instanceof CitrixStoreFront && ((CitrixStoreFront) store).getWebUIUrl() != null) {
            return ((CitrixStoreFront) store).getWebUIUrl().toExternalForm();
        }
        return getStoreUrl();
    }

    public void onMobileAppLaunched(Resource resource) {
        resourceId = resource.getId();
        view.showResourceLaunched(resource.getId(), resource.getResourceType(), System.currentTimeMillis());
    }

    /**
     * Saves storeAppId, a newline and callbackId under PENDING_APP_INSTALL: for "app1" and "cb7"
     * the value is "app1\ncb7", which checkPendingLaunch splits back apart.
     */
    public void savePendingAppInstall(Activity activity, String storeAppId, String callbackId) {
        interactor.getSettingsManager().putString(PENDING_APP_INSTALL, storeAppId + "\n" + callbackId);
    }

    public boolean isWorkProfileSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
    }

    /**
     * Keeps the context for later lookups and, when it is an Activity, also as the one getActivity
     * returns; a context that is not an Activity leaves the earlier activity in place.
     */
    @Override
    public void attachContext(Context context) {
        this.context = context;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public ServiceFactory2 getInteractor() {
        return interactor;
    }

    @Override
    public MobileAppController getController() {
        // Built once, with the context of that moment, and only for a registered store; until then
        // null comes back, so callers that dereference it need a registered store.
        if (controller == null && getStoreInput() != null) {
            controller = new MobileAppController(context, this, getStoreInput());
        }
        return controller;
    }

    /**
     * The MDM SDK is built only for a controller made with an application context.
     */
    @Override
    public boolean canGoForward() {
        return getController() != null && context.getApplicationContext() != null;
    }

    @Override
    public String getCurrentStoreID() {
        return storeId;
    }

    @Override
    public void initializeWebView() {
        view.loadStoreUrl(getStoreWebUrl());
    }

    @Override
    public void resumeWebView() {
        // Marks the screen visible again; a pending install launch and queued shortcuts run only
        // if notifyUiReady came first.
        visible = true;
        if (uiReady) {
            checkPendingLaunch();
            processPendingActions();
        }
    }

    @Override
    public void onViewPaused() {
        visible = false;
    }

    @Override
    public void setDestroyed(boolean destroyed) {
        // On destroy every use case in the map is cancelled and the controller, if one was made,
        // cancels its work; processPendingActions then runs nothing more.
        this.destroyed = destroyed;
        if (destroyed) {
            for (UseCase useCase : useCases.values()) {
                useCase.cancelExecution();
            }
            if (controller != null) {
                controller.cancelAll();
            }
        }
    }

    @Override
    public void notifyUiReady() {
        uiReady = true;
    }

    @Override
    public void processPendingActions() {
        // The gates are checked again before each action, so an action that pauses or destroys the
        // screen stops the rest, and those stay queued.
        while (uiReady && visible && !destroyed && !pendingActions.isEmpty()) {
            pendingActions.poll().run();
        }
    }

    /**
     * A mobile app that was sent to the store for install is launched once the user is back.
     */
    @Override
    public void checkPendingLaunch() {
        // Nothing saved means no install is waiting.
        String pending = interactor.getSettingsManager().getString(PENDING_APP_INSTALL, null);
        if (pending == null) {
            return;
        }
        // The limit of 2 splits at the first newline only: "app1\ncb7" gives app1 and cb7; a value
        // without a newline gives one part and an empty callback id.
        String[] parts = pending.split("\n", 2);
        Resource resource = findResource(parts[0]);
        // The record is removed and the launch started only once the app's MAM package is
        // installed; otherwise the record stays for the next resume.
        if (resource instanceof SfResource && interactor.getXmAdapter().isPackageInstalled(context, ((SfResource) resource).getMamPackageId())) {
            interactor.getSettingsManager().remove(PENDING_APP_INSTALL);
            getController().launchResource(false, parts[0], resource, parts.length > 1 ? parts[1] : "", null, false);
        }
    }

    @Override
    public void launchShortcut(String appId) {
        // Queued rather than run at once, so a shortcut that arrives before the web UI is ready
        // launches later as an app launch with an empty callback id.
        pendingActions.add(() -> launch(appId, "", false));
        processPendingActions();
    }

    /**
     * Launches a resource of the store's web UI: launchParams is the resource id, or for a
     * resource launch the JSON whose resource.id names it. Mobile apps go to the controller,
     * SaaS apps to the view, everything else through the store's ICA download.
     */
    @Override
    public void launch(String launchParams, String callbackId, boolean isResource) {
        // Saved before any check can fail, so that deleteResource can repeat exactly this call.
        pendingLaunchParams = launchParams;
        pendingLaunchCallbackId = callbackId;
        pendingLaunchIsResource = isResource;
        String id = launchParams;
        // For {"resource":{"id":"r1"}} the id is r1; text that is not such JSON, such as plain
        // "r1", throws JSONException and is used as the id as it stands.
        try {
            id = new JSONObject(launchParams).getJSONObject("resource").getString("id");
        } catch (JSONException e) {
            AppLogger.verbose(TAG, "launch parameters are a resource id");
        }
        pendingResourceId = id;
        Resource resource = findResource(id);
        // An unknown id is rejected; the second argument is true for app launches and false for
        // resource launches.
        if (resource == null) {
            view.onResourceLaunchRejected(callbackId, !isResource);
            return;
        }
        resourceId = resource.getId();
        // The types are tested in this order, so a resource of several types takes the first
        // branch that matches.
        if (resource.isOfType(Resource.ResourceType.XENMOBILE_APP)) {
            getController().launchWithProfileCheck(false, id, resource, callbackId, null, isResource);
        } else if (resource.isOfType(Resource.ResourceType.SAAS)) {
            view.handleSaasLaunch(callbackId, resource.getId());
        } else if (resource.isOfType(Resource.ResourceType.PUBLISHED_CONTENT)) {
            view.handlePublishedContentLaunch(callbackId, resource);
        } else {
            downloadIca(resource, callbackId, isResource);
        }
    }

    private void downloadIca(Resource resource, String callbackId, boolean isResource) {
        // StoreFront stores use the SF download and all other stores the PNA one; the chosen use
        // case is used without a null check, so both must be in the map.
        UseCase useCase = useCases.get(getStore() instanceof StoreFrontStore
                ? StoreBrowserContract.UseCases.SF_DOWNLOAD_ICA : StoreBrowserContract.UseCases.PNA_DOWNLOAD_ICA);
        ResourceStoreRequest request = app.factory.ServiceFactory2.createResourceRequest(createRequest(useCase));
        request.setResource(resource);
        // Taken before the download starts, so that the view can measure the launch time.
        long startTime = System.currentTimeMillis();
        // Clears an earlier cancel so the use case can run again after cancelExecution.
        useCase.clearCancel();
        storeWebInteractor.getUseCaseHandler().execute(useCase, request, new UseCase.UseCaseCallback<UseCase.UseCaseResult>() {
            @Override
            public void onSuccess(UseCase.UseCaseResult result) {
                // Desktops are reported as DESKTOP; every other resource that reached the download
                // is reported as APPLICATION.
                Resource.ResourceType type = resource.isOfType(Resource.ResourceType.DESKTOP)
                        ? Resource.ResourceType.DESKTOP : Resource.ResourceType.APPLICATION;
                if (isResource) {
                    view.handleLaunchResourceResponse(callbackId, resource, type, startTime);
                } else {
                    view.handleLaunchAppResponse(callbackId, resource, type, startTime);
                }
            }

            @Override
            public void onError(UseCase.UseCaseResult result) {
                AppLogger.warn(TAG, "ICA download failed: " + result);
                // Resource launches are rejected with false and app launches with true as the
                // view's flag.
                if (isResource) {
                    view.onResourceLaunchRejected(callbackId, false);
                } else {
                    view.onAppLaunchRejected(callbackId, true);
                }
            }
        });
    }

    /**
     * The AAD sign-in that a launch waited for is over (an empty response when it failed): the
     * launch goes on.
     */
    @Override
    public void deleteResource(String aadResponse) {
        // The params field is read and nulled first, but launch saves the arguments again, so each
        // later call repeats the same launch.
        if (pendingLaunchParams != null) {
            String params = pendingLaunchParams;
            pendingLaunchParams = null;
            launch(params, pendingLaunchCallbackId, pendingLaunchIsResource);
        }
    }

    @Override
    public void proceedWithInstall(String callbackId, boolean javaScript, boolean isLaunchResource) {
        // Keeps the install details so that goBack can complete the request if the user turns the
        // install down.
        Resource resource = findResource(pendingResourceId);
        pendingInstallCallbackId = callbackId;
        pendingInstallJavaScript = javaScript;
        pendingInstallIsResource = isLaunchResource;
        // A resource that is not an SfResource has no mobile app link, so the waiting request is
        // completed through goBack.
        if (resource instanceof SfResource) {
            getController().launchResource(javaScript, resource.getId(), resource, callbackId,
                    ((SfResource) resource).getMobileAppLinkUrl(), isLaunchResource);
        } else {
            goBack();
        }
    }

    /**
     * The user turned down a Secure Hub or install dialog: the request that waited for it fails.
     */
    @Override
    public void goBack() {
        // Without a controller, as for a store that is no longer registered, the callback is only
        // dropped.
        if (pendingInstallCallbackId != null && getController() != null) {
            getController().completeInstallCallback(pendingInstallCallbackId, pendingInstallJavaScript, pendingInstallIsResource);
        }
        pendingInstallCallbackId = null;
    }

    @Override
    public XMAdapter.InstallAppResult installApp(String appId, String callbackId) {
        Resource resource = findResource(appId);
        // Only an SfResource carries the mobile app link that the install starts from.
        if (!(resource instanceof SfResource)) {
            return XMAdapter.InstallAppResult.RESULT_ERROR;
        }
        pendingResourceId = appId;
        pendingInstallCallbackId = callbackId;
        // Installs asked for by the web UI answer through JavaScript, so goBack completes them
        // that way.
        pendingInstallJavaScript = true;
        getController().launchWithProfileCheck(true, appId, resource, callbackId, ((SfResource) resource).getMobileAppLinkUrl(), false);
        return XMAdapter.InstallAppResult.RESULT_SUCCESS;
    }

    @Override
    public boolean isSecureHubAvailable(boolean showPrompt) {
        // The enroll dialog appears only when the caller asks for it and Secure Hub is not
        // enrolled.
        boolean enrolled = interactor.getXmAdapter().isSecureHubEnrolled(context);
        if (!enrolled && showPrompt) {
            view.showEnrollHubDialog();
        }
        return enrolled;
    }

    @Override
    public void connectSecureHub() {
        interactor.getXmAdapter().launchSecureHub();
    }

    @Override
    public void openInSecureHub(String storeId, String appId, String callbackId) {
        // Only the callback is kept here; the view's dialog follows, and goBack completes the
        // callback if the user turns it down.
        pendingInstallCallbackId = callbackId;
        view.showLaunchHubDialog();
    }

    @Override
    public boolean isSessionActive() {
        Store store = getStore();
        // A session counts as active only when the store has a non-empty session id.
        return store != null && store.getSessionId() != null && !store.getSessionId().isEmpty();
    }

    @Override
    public boolean isRegistered() {
        return getStoreInput() != null;
    }

    @Override
    public SettingsStore getStoreWrapper() {
        return getStoreWrapperFor(storeId);
    }

    @Override
    public SettingsStore getStoreWrapperFor(String storeId) {
        // Wraps the store's input in a new SettingsStore on each call; an unregistered store gives
        // null.
        IStoreRepository.UserStoreInput input = storeWebInteractor.getStoreRepository().getStoreWrapper(storeId);
        return input == null ? null : new SettingsStore(input);
    }

    @Override
    public void setAuthCallbackId(String callbackId) {
        authCallbackId = callbackId;
    }

    @Override
    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    @Override
    public String getAuthenticationUrl() {
        Store store = getStore();
        // An auth URL that was set wins; without one the store's login URL is used, and null comes
        // back when there is neither.
        if (authUrl == null && store != null && store.getLoginUrl() != null) {
            return store.getLoginUrl().toString();
        }
        return authUrl;
    }

    @Override
    public String getGoOnlineCallbackId() {
        return authCallbackId;
    }

    @Override
    public void startEarlyAuthentication(String authUrl) {
        // Uses the callback id given earlier through setAuthCallbackId.
        startWebAuth(authUrl, authCallbackId);
    }

    @Override
    public void startNativeAuth(String callbackId) {
        startWebAuth(getAuthenticationUrl(), callbackId);
    }

    @Override
    public void startWebAuth(String authUrl, String callbackId) {
        // Saved first, so that the callbacks below and getAuthenticationUrl see this request.
        this.authUrl = authUrl;
        authCallbackId = callbackId;
        UseCase useCase = useCases.get(StoreBrowserContract.UseCases.SF_AUTHENTICATE_WEB);
        // Fails at once with WEB_AUTH_FAILED when the map has no web-auth use case or the store is
        // not registered.
        if (useCase == null || getStoreInput() == null) {
            view.handleAuthenticationResponse(callbackId, ResponseType.WEB_AUTH_FAILED);
            return;
        }
        useCase.clearCancel();
        storeWebInteractor.getUseCaseHandler().execute(useCase, createRequest(useCase), new UseCase.UseCaseCallback<UseCase.UseCaseResult>() {
            @Override
            public void onSuccess(UseCase.UseCaseResult result) {
                // Answers under authCallbackId as it stands when the result arrives; a later
                // startWebAuth may have replaced the callbackId passed to this call.
                view.handleAuthenticationResponse(authCallbackId, ResponseType.WEB_AUTH_SUCCESS);
            }

            @Override
            public void onError(UseCase.UseCaseResult result) {
                // Only a BaseResponse marked USER_CANCELLED is reported as cancelled; every other
                // error is reported as WEB_AUTH_FAILED.
                boolean cancelled = result instanceof BaseResponse && ((BaseResponse) result).getResponseType() == ResponseType.USER_CANCELLED;
                view.handleAuthenticationResponse(authCallbackId, cancelled ? ResponseType.USER_CANCELLED : ResponseType.WEB_AUTH_FAILED);
            }
        });
    }

    @Override
    public void onAuthenticationHandled() {
        // Clears the callback, so getGoOnlineCallbackId returns null until the next auth request.
        authCallbackId = null;
    }

    @Override
    public void stopAuthRefresh() {
        UseCase useCase = useCases.get(StoreBrowserContract.UseCases.SF_AUTHENTICATE_WEB);
        if (useCase != null) {
            useCase.cancelExecution();
        }
    }

    /**
     * The organisation may have moved the store's sign-in to another domain: the store's
     * documents are read again and the page is loaded from the store's current web UI.
     */
    @Override
    public void refreshAuthDomain() {
        Store store = getStore();
        if (!(store instanceof CitrixStoreFront)) {
            return;
        }
        // On success authUrl is cleared, so getAuthenticationUrl falls back to the store's login
        // URL; a failure is only logged.
        interactor.createAuthDomainRefresh()
                .createResponse(new SFAuthDomainRefreshUseCase.RefreshRequest((CitrixStoreFront) store, true))
                .subscribeOn(interactor.getMainDispatcher())
                .observeOn(interactor.getIoDispatcher())
                .subscribe(result -> authUrl = null,
                        error -> AppLogger.warn(TAG, "auth domain refresh failed: " + error.getMessage()));
    }

    /**
     * The web UI did not come up in time but the store can work offline: its cached web UI is
     * shown.
     */
    @Override
    public void enterOfflineMode() {
        view.loadStoreUrl(getStoreWebUrl());
    }

    @Override
    public void startOfflineSync() {
        // Runs only with a refresh use case and a registered store, and its outcome is only
        // logged.
        UseCase useCase = useCases.get(StoreBrowserContract.UseCases.REFRESH);
        if (useCase != null && getStoreInput() != null) {
            useCase.clearCancel();
            storeWebInteractor.getUseCaseHandler().execute(useCase, createRequest(useCase), new UseCase.UseCaseCallback<UseCase.UseCaseResult>() {
                @Override
                public void onSuccess(UseCase.UseCaseResult result) {
                    AppLogger.verbose(TAG, "store synced for offline use");
                }

                @Override
                public void onError(UseCase.UseCaseResult result) {
                    AppLogger.warn(TAG, "offline sync failed: " + result);
                }
            });
        }
    }

    @Override
    public void startVpn() {
        interactor.getXmAdapter().launchSecureHub();
    }

    @Override
    public void subscribeStoreUpdates(String storeId, CompositeDisposable disposables) {
        UseCase useCase = useCases.get(StoreBrowserContract.UseCases.REFRESH);
        if (useCase == null || getStoreInput() == null) {
            return;
        }
        // The subscription joins the caller's disposables, so disposing them stops the refresh; on
        // success the view gets the store's resources as read after the refresh.
        disposables.add(interactor.getRxJavaUseCaseHandler().executeUseCase(useCase, createRequest(useCase), new UseCase.UseCaseCallback<UseCase.UseCaseResult>() {
            @Override
            public void onSuccess(UseCase.UseCaseResult result) {
                Store store = getStore();
                view.updateShortcuts(storeId, storeWebInteractor.getStoreRepository().getResources(store), store);
            }

            @Override
            public void onError(UseCase.UseCaseResult result) {
                AppLogger.warn(TAG, "store refresh failed: " + result);
            }
        }));
    }

    @Override
    public void logoff(String callbackId, JavaScriptService.LogoffReason reason) {
        // Needs a LOGOFF_ALL use case in the map; success reports onLogoffRequested and failure
        // onLogoff, both with the callback id and reason the web UI gave.
        UseCase useCase = useCases.get(StoreBrowserContract.UseCases.LOGOFF_ALL);
        EmptyRequest request = app.factory.ServiceFactory2.createEmptyModel();
        useCase.clearCancel();
        storeWebInteractor.getUseCaseHandler().execute(useCase, request, new UseCase.UseCaseCallback<UseCase.UseCaseResult>() {
            @Override
            public void onSuccess(UseCase.UseCaseResult result) {
                view.onLogoffRequested(callbackId, reason);
            }

            @Override
            public void onError(UseCase.UseCaseResult result) {
                view.onLogoff(callbackId, reason);
            }
        });
    }

    @Override
    public void setConfigValue(String resourceId, String callbackId, boolean subscribe) {
        // The subscribe flag goes to the request as its remembered flag; an unknown resource, or
        // no subscription use case, answers false at once.
        Resource resource = findResource(resourceId);
        UseCase useCase = useCases.get(StoreBrowserContract.UseCases.SF_UPDATE_SUBSCRIPTION);
        if (resource == null || useCase == null) {
            view.respondLaunchData(resourceId, callbackId, subscribe, false);
            return;
        }
        ResourceStoreRequest request = app.factory.ServiceFactory2.createResourceRequest(createRequest(useCase));
        request.setResource(resource);
        request.setRemembered(subscribe);
        useCase.clearCancel();
        storeWebInteractor.getUseCaseHandler().execute(useCase, request, new UseCase.UseCaseCallback<UseCase.UseCaseResult>() {
            @Override
            public void onSuccess(UseCase.UseCaseResult result) {
                view.respondLaunchData(resourceId, callbackId, subscribe, true);
                // The view hears of the favourite change only on success.
                view.onFavoriteChanged(resource, subscribe);
            }

            @Override
            public void onError(UseCase.UseCaseResult result) {
                view.respondLaunchData(resourceId, callbackId, subscribe, false);
            }
        });
    }

    /**
     * The web UI's ajax request, run by the store's ajax use case: headers come one a line as
     * "name:value", and a file key other than false/undefined saves the answer to a file.
     */
    @Override
    public void addAccount(String method, String url, String packedHeaders, String data, String saveFileKey, String callbackId) {
        // Each ajax request gets its own download use case from the factory, not one from the map.
        UseCase useCase = interactor.createDownloadUseCase();
        SessionRequest request = new SessionRequest(createRequest(useCase), method, url, callbackId);
        Map<String, String> headers = new HashMap<>();
        for (String header : packedHeaders == null ? new String[0] : packedHeaders.split("\n")) {
            // Splits at every colon, so only lines with exactly one colon are kept:
            // "Accept:text/html" is kept, while "Host:a:443" gives three parts and is dropped.
            String[] keyValue = header.split(":");
            if (keyValue.length == 2) {
                headers.put(keyValue[0], keyValue[1]);
            }
        }
        request.setHeaders(headers);
        // The request data goes in through setAuthCode, and a save-file key below through
        // setSessionId.
        request.setAuthCode(data);
        // Null, empty, false and undefined (in any case) all mean no file; a key such as
        // "report.csv" is passed on.
        if (saveFileKey != null && !saveFileKey.isEmpty() && !saveFileKey.equalsIgnoreCase("false") && !saveFileKey.equalsIgnoreCase("undefined")) {
            request.setSessionId(saveFileKey);
        }
        storeWebInteractor.getUseCaseHandler().execute(useCase, request, new UseCase.UseCaseCallback<UseCase.UseCaseResult>() {
            @Override
            public void onSuccess(UseCase.UseCaseResult result) {
                respondAjax(callbackId, ResponseType.WEB_AJAX_SUCCESS, result);
            }

            @Override
            public void onError(UseCase.UseCaseResult result) {
                respondAjax(callbackId, ResponseType.WEB_AJAX_FAILED, result);
            }
        });
    }

    private void respondAjax(String callbackId, ResponseType responseType, UseCase.UseCaseResult result) {
        // Only a DetailedResponse carries the retry count, message and headers; any other result
        // is reported as WEB_AJAX_FAILED with none of them, even from onSuccess.
        if (result instanceof DetailedResponse) {
            DetailedResponse response = (DetailedResponse) result;
            view.handleAjaxResponse(callbackId, responseType, response.getRetryCount(), response.getMessage(), response.getHeaders());
        } else {
            view.handleAjaxResponse(callbackId, ResponseType.WEB_AJAX_FAILED, 0, null, null);
        }
    }

    @Override
    public String getResourceName(String fileName) {
        Store store = getStore();
        // The path that WebStorage gives for the file under the store; null without a store.
        return store == null ? null : WebStorage.getInstance().getAjaxFilePath(store, fileName);
    }

    @Override
    public void setLanguage(String callbackId) {
        Store store = getStore();
        // Answers with the store's full user name, or with empty text when there is no store.
        view.respondWithUrl(callbackId, store == null ? "" : store.getFullUserName());
    }

    @Override
    public String getAppName(String request) {
        // Returns the adapter's store apps for this context as JSON array text.
        return new JSONArray(interactor.getXmAdapter().getStoreApps(context)).toString();
    }

    @Override
    public String getStoreName(String request) {
        // Returns the adapter's managed apps for this context as JSON array text.
        return new JSONArray(interactor.getXmAdapter().getManagedApps(context)).toString();
    }

    @Override
    public String getDeviceId() {
        // The device's Android ID from the secure settings.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public void postMessage(String storeId, String ids, String callbackId) {
        List<Resource> resources = new ArrayList<>();
        // Ids are comma-separated and trimmed, and unknown ids are skipped: "a, b,x" with x
        // unknown updates the shortcuts for a and b.
        for (String id : ids.split(",")) {
            Resource resource = findResource(id.trim());
            if (resource != null) {
                resources.add(resource);
            }
        }
        view.updateShortcuts(storeId, resources, getStore());
    }

    @Override
    public void setPreference(String jsonParameters, String callbackId) {
        // Unreadable JSON is logged, and the ShareFile launch goes ahead with an empty map.
        Map<String, String> parameters = new HashMap<>();
        try {
            JSONObject json = new JSONObject(jsonParameters);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns each value into text, nested objects and arrays included.
                parameters.put(key, json.optString(key));
            }
        } catch (JSONException e) {
            AppLogger.warn(TAG, "ShareFile parameters unreadable: " + e.getMessage());
        }
        view.launchShareFile(parameters, callbackId, true, false);
    }

    @Override
    public void launchMSTeams(String jsonParameters, String callbackId) {
        try {
            // A missing url key gives empty text, which is still handed to the view; only
            // unreadable JSON answers the session with false.
            view.launchTeams(new JSONObject(jsonParameters).optString("url"), callbackId, false);
        } catch (JSONException e) {
            view.respondSession(callbackId, false);
        }
    }

    @Override
    public void noteRefreshStart() {
        view.showLoading();
    }

    @Override
    public void refreshDone(String resourceId) {
        view.hideLoading();
    }

    @Override
    public void onConfigLoaded(Triple<String, String, Boolean> config) {
        // Stores the triple's second value in the settings under its first value as the key.
        interactor.getSettingsManager().putString(config.getFirst(), config.getSecond());
    }

    /**
     * An ICA file that the page loads launches the store's resource whose launch URL it is.
     */
    @Override
    public void loadUrl(String icaUrl) {
        Store store = getStore();
        // Scans the store's resources for one whose URL equals the ICA URL exactly; the first
        // match is launched as a resource with an empty callback id.
        for (Object item : store == null ? new ArrayList<>() : storeWebInteractor.getStoreRepository().getResources(store)) {
            Resource resource = (Resource) item;
            if (resource.getUrl() != null && icaUrl.equals(resource.getUrl().toString())) {
                launch(resource.getId(), "", true);
                return;
            }
        }
        AppLogger.warn(TAG, "no resource of the store launches " + icaUrl);
    }

    @Override
    public boolean isValidUrl(String currentUrl, String redirectUrl) {
        // Only a redirect that is not an http or https URL counts as valid.
        return !URLUtil.isNetworkUrl(redirectUrl);
    }

    @Override
    public boolean verifyCertificate(String host, SslCertificate certificate) {
        // Without a registered store there is no user input for the validator, so the certificate
        // is refused.
        IStoreRepository.UserStoreInput input = getStoreInput();
        if (input == null) {
            return false;
        }
        try {
            // The validator refuses by throwing CertificateException; returning normally means the
            // certificate is accepted.
            interactor.getAnalytics().getValidator(input.getUserInput()).verifyCertificate(host, certificate);
            return true;
        } catch (CertificateException e) {
            AppLogger.warn(TAG, "certificate of " + host + " refused: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void attachWebView(WebView window) {
        view.onCloseWindow(window);
    }

    @Override
    public void sendMessage(Message resultMsg) {
        view.onCreateWindow(resultMsg);
    }

    @Override
    public boolean runScript(ValueCallback<Uri[]> filePathCallback) {
        view.showFileChooser(filePathCallback);
        // Returning true tells the web view that the chooser is handled and that the view will
        // answer the callback.
        return true;
    }

    @Override
    public boolean canNavigateBack(WebBackForwardList history, boolean webViewBackStackModified) {
        // Back stays within the web view only when the app has not changed its stack and a page
        // lies behind the current one (index above 0).
        return !webViewBackStackModified && history.getCurrentIndex() > 0;
    }

    @Override
    public void onHistoryChanged(WebBackForwardList history, boolean webViewBackStackModified) {
        // Every history change is taken as a back navigation: the flag is set and the view moves
        // one entry back.
        backNavigationRecognized = true;
        view.navigateHistory(-1);
    }

    @Override
    public boolean isBackNavigationRecognized() {
        return backNavigationRecognized;
    }
}
