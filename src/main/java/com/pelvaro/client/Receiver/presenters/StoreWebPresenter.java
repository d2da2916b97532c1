/*
 * Shows one store's web UI in a WebView and handles the page's calls back into native code:
 * authentication, user-name lookup, ajax, app and document launches, ICA downloads, favourites,
 * images and log-off. Each entry point re-reads the record for mStoreID from the repository and
 * takes its preferred store. It checks for nulls, and for an ID match where the page sends one,
 * then picks a use case from the injected map by store type. It builds a request through
 * StoreInjectionFactory, calls clearCancel, and runs the use case on the queue handler or the use
 * case handler; callbacks answer through the view.
 */
package com.pelvaro.client.Receiver.presenters;

import android.content.Context;
import android.net.http.SslCertificate;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.StoreBrowserContract;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.LogOffParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.managers.ServerCertManager;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.IWebStorage;
import com.pelvaro.client.Receiver.repository.stores.CitrixPNAServer;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.CitrixWIServer;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.QueueHandler;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.usecases.callbacks.DefaultCallBack;
import com.pelvaro.client.Receiver.usecases.callbacks.UseCaseCallBack;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.ScreenSize;
import com.pelvaro.client.Receiver.util.TestEnvironment;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.URI;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.pelvaro.client.Receiver.config.ErrorType.*;
import static com.pelvaro.client.Receiver.contracts.StoreBrowserContract.UseCases.*;

/**
 * The presenter keeps only the store ID, never a store object, so every call sees whatever
 * preferred store the repository holds for that ID at that moment.
 */
public class StoreWebPresenter implements StoreBrowserContract.WebViewPresenter {

    /**
     * Compared case-insensitively with the save-as-file argument in makeAjaxCall; a match means no
     * save-file key is set on the request.
     */
    private final static String UNDEFINED = "undefined";
    /**
     * Runs the use cases whose callbacks are wrapped in UseCaseCallBack: ICA download, SaaS URL
     * lookup, subscription change, image download and log-off.
     */
    private final UseCaseHandler mHandler;
    private final StoreBrowserContract.WebView mView;
    private final ServerCertManager mCertManager;
    private final IStoreRepository mStoreRepository;
    /**
     * Use cases keyed by contract enum; the per-type getters below return null when the store type
     * has no entry.
     */
    private final Map<StoreBrowserContract.UseCases, UseCase> mUseCaseMap;
    /**
     * Runs the web authentication, web config and ajax use cases; dismissAllRunningUseCases
     * empties it.
     */
    private final QueueHandler mQueueHandler;
    /**
     * True while an image download started by downloadWebResources is in flight; both of its
     * callbacks reset it, and imagesLoadedOrLoading reads it so a second download is not started
     * meanwhile.
     */
    private boolean mLoadingImages = false;
    /**
     * Key for every repository lookup in this class; it cannot change after construction.
     */
    private final String mStoreID;
    private static final String TAG = "BrowserPresenter";


    /**
     * The cert manager, queue handler and store repository come from the injection factories, so
     * callers can supply only the handler, view, use-case map and store ID.
     */
    public StoreWebPresenter(@NonNull UseCaseHandler usecaseHandler,
                             @NonNull StoreBrowserContract.WebView view,
                             @NonNull Map<StoreBrowserContract.UseCases, UseCase> usecaseMap,
                             @NonNull String storeID) {
        mHandler = usecaseHandler;
        mView = view;
        mUseCaseMap = usecaseMap;
        mCertManager = InjectionFactory.getServerCertManager();
        mQueueHandler = InjectionFactory.getQueueHandler();
        mStoreRepository = StoreInjectionFactory.getStoreRepository();
        mStoreID = storeID;
    }

    /**
     * Picks the page to load for the preferred store: SF stores get the local web UI URL with
     * queries and screen size added, WI stores their server URL, and any other store an error
     * dialog.
     */
    @Override
    public void loadWebView() {
        IStoreRepository.UserStoreInput obj = mStoreRepository.getStore(mStoreID);
        if (!checkForNonNull(obj)){
            mView.showErrorDialog(ERROR_SWEBVIEW_CURRENT_STORE_IS_NULL);
            return;
        }
        Store store = obj.getPreferredStore();
        // supportsWebUi is tested first, so a store that fails it shows this error even when its
        // type would match a branch below.
        if (!mStoreRepository.supportsWebUi(store)) {
            mView.showErrorDialog(ERROR_CURRENT_STORE_DOES_NOT_HAVE_WEBUI);
        }
        else if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT && store instanceof CitrixStoreFront) {
            // load SF web UI
            CitrixStoreFront storeFront = (CitrixStoreFront) store;
            loadWebView(storeFront);
        } else if (store.getStoreType() == Store.StoreType.CITRIX_WI_STORE && store instanceof CitrixWIServer) {
            Log.i(TAG, "WI store");
            loadWebView((CitrixWIServer) store);
        } else {
            // invalid flow
            mView.showErrorDialog(ERROR_SWEBVIEW_CURRENT_STORE_INVALID_STORES);
        }
    }

    /**
     * Returns true only when the validator chosen for the record's user input accepts the chain. A
     * CertificateException is printed and gives false; a missing record shows an error dialog and
     * also gives false.
     */
    @Override
    public boolean validateCertChain(@NonNull String hostname, @NonNull SslCertificate sslCertificate) {

        boolean ret = false;
        IStoreRepository.UserStoreInput obj = mStoreRepository.getStore(mStoreID);
        if (!checkForNonNull(obj)){
            mView.showErrorDialog(ERROR_SWEBVIEW_VALIDATE_CERT_USER_INPUT_IS_NULL);
            return false;
        }

        String userInput = obj.getUserInput();
        // The validator is chosen by the record's user input string, not by the hostname under
        // check.
        AMParams.IServerCertValidator certValidator = mCertManager.getValidator(userInput);

        try {
            certValidator.validate(hostname, sslCertificate);
            ret = true;
        } catch (CertificateException e) {
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }

    @NonNull
    @Override
    public String getCurrentStoreID() {
        IStoreRepository.UserStoreInput obj = mStoreRepository.getStore(mStoreID);
        if (obj == null) {
            return "";
        }
        Store preferredStore = obj.getPreferredStore();
        return (preferredStore != null) ? preferredStore.getID() : "";
    }

    @NonNull
    @Override
    public String getCurrentStoreWebUrl() {
        IStoreRepository.UserStoreInput obj = mStoreRepository.getStore(mStoreID);
        if (obj == null) {
            return "";
        }
        Store store = obj.getPreferredStore();
        String url = "";

        if (store != null && store instanceof CitrixStoreFront) {
            URL urlObject = (((CitrixStoreFront) store).getWebUIUrl());
            if (urlObject != null) {
                url = urlObject.toExternalForm();
                // keep only the base path of the web UI url, up to the last '/'
                if (!url.endsWith("/")) {
                    // The +1 keeps the final '/'; if the URL has no '/' at all, lastIndexOf gives
                    // -1 and the result is empty.
                    url = url.substring(0, url.lastIndexOf("/") + 1);
                }
            }
        }
        return url;
    }


    /**
     * Page-facing entry: the outcome goes to handleAuthenticationResponse, not to the user-name
     * path.
     */
    @Override
    public void authenticateWeb(@NonNull String storeId, @NonNull String callbackId) {
        authenticateWeb(storeId, callbackId, false);
    }

    /**
     * Invokes the Web Authentication Use case.
     * When called to get the user name, the result is delivered through the user name callback
     * instead of the authentication callback.
     */
    private void authenticateWeb(@NonNull final String storeId, @NonNull final String callbackId, final boolean callbackViaUserName) {
        IStoreRepository.UserStoreInput obj = mStoreRepository.getStore(mStoreID);
        if (!checkForNonNull(obj)){
            mView.showErrorDialog(ERROR_SWEBVIEW_AUTHENTICATE_WEB_STORE_IS_NULL);
            return;
        }

        Store store = obj.getPreferredStore();
        String userInput = obj.getUserInput();
        if (!checkForNonNull(userInput)){
            mView.showErrorDialog(ERROR_SWEBVIEW_AUTHENTICATE_WEB_USER_INPUT_IS_NULL);
            return;
        }
        // The ID sent by the page must equal the preferred store's ID, otherwise no request is
        // made and an error dialog is shown.
        if (!store.getID().equals(storeId)) {
            Log.e(TAG, "Store ID mismatch " + storeId + ": " + store.toString());
            mView.showErrorDialog(ERROR_SF_WEB_AUTHENTICATION_STORE_ID_MISMATCH);
            return;
        }

        // Only SF stores have a web auth use case, so other stores end here with an error dialog.
        final UseCase usecase = getWebAuthUseCase(store);
        if (usecase == null) {
            Log.e(TAG, "No usecase to provide web auth");
            mView.showErrorDialog(ERROR_SF_WEB_AUTHENTICATION_NO_USECASE);
            return;
        }
        final StoreParams.ApiParams.Request request = getApiRequest(usecase, userInput, store);

        // Called before every execution in this class; dismissAllRunningUseCases cancels use cases
        // through cancelExecution.
        usecase.clearCancel();
        mQueueHandler.execUseCase(usecase, request, new DefaultCallBack<StoreParams.ApiParams.Response>() {
            @Override
            public void handleResponse(@NonNull StoreParams.ApiParams.Response response) {
                // success and failure are both informed to webview
                if (response.getResult() == ResponseType.WEB_AUTH_SUCCESS ||
                        response.getResult() == ResponseType.WEB_AUTH_FAILED) {
                    // In user-name mode both success and failure lead on to getWebConfig. In
                    // normal mode the result goes straight back to the page under callbackId.
                    if (!callbackViaUserName) {
                        mView.handleAuthenticationResponse(callbackId, response.getResult());
                    }
                    if (callbackViaUserName) {
                        getWebConfig(callbackId);
                    }
                } else {
                    // notify failure to webview
                    if (!callbackViaUserName) {
                        // Any other result is shown as an error and reported to the page as
                        // WEB_AUTH_FAILED; in user-name mode the page gets no callback for it.
                        mView.showErrorDialog(ERROR_SF_WEB_AUTHENTICATION_USECASE_INVALID_RESPONSE);
                        mView.handleAuthenticationResponse(callbackId, ResponseType.WEB_AUTH_FAILED);
                    }
                }
            }

            @Override
            public void reportError(@NonNull StoreParams.ApiParams.Response response) {
                // An error is reported to the page only in user-name mode; in normal mode
                // reportError sends nothing back.
                if (callbackViaUserName) {
                    mView.handleAuthenticationResponse(callbackId, ResponseType.WEB_AUTH_FAILED);
                }
            }
        });
    }

    /**
     * Second step of the user-name lookup. It runs the web config use case and, on
     * WEB_CONFIG_FOUND, sends store.getUserName() to the page. The name is read from the store
     * object fetched before the request, once the use case has completed.
     */
    private void getWebConfig(@NonNull final String callbackId) {
        IStoreRepository.UserStoreInput obj = mStoreRepository.getStore(mStoreID);
        if (!checkForNonNull(obj)){
            mView.showErrorDialog(ERROR_SWEBVIEW_CONFIG_WEB_STORE_IS_NULL);
            return;
        }

        final Store store = obj.getPreferredStore();
        String userInput = obj.getUserInput();
        if (!checkForNonNull(userInput)){
            mView.showErrorDialog(ERROR_SWEBVIEW_CONFIG_WEB_USER_INPUT_IS_NULL);
            return;
        }

        // Only SF stores have a web config use case.
        final UseCase usecase = getWebConfigUseCase(store);
        if (usecase == null) {
            Log.e(TAG, "No usecase to provide web config");
            mView.showErrorDialog(ERROR_SF_WEB_CONFIG_NO_USECASE);
            return;
        }
        final StoreParams.ApiParams.Request request = getApiRequest(usecase, userInput, store);

        usecase.clearCancel();
        mQueueHandler.execUseCase(usecase, request, new DefaultCallBack<StoreParams.ApiParams.Response>() {
            @Override
            public void handleResponse(@NonNull StoreParams.ApiParams.Response response) {
                // Other results, and errors, are only logged, so the page's callback is not
                // answered on those paths.
                if (response.getResult() == ResponseType.WEB_CONFIG_FOUND) {
                    Log.i(TAG, "got user name for store id" + store.getID() + ";" + store.getUserName());
                    mView.handleUserNameResponse(callbackId, store.getUserName());
                }
            }

            @Override
            public void reportError(@NonNull StoreParams.ApiParams.Response response) {
                Log.e(TAG, "Error for Web Config user case" + store.getID());
            }
        });

    }

    /**
     * Sends an ajax request from the page through the ajax use case. Being synchronized,
     * concurrent calls build and queue their requests one at a time. Success and error both end in
     * handleAjaxResponse, which passes the response's callback ID, result, status code, data and
     * headers to the view.
     */
    @Override
    public synchronized void makeAjaxCall(@NonNull String method, @NonNull String url,
                                          @NonNull String headers, @NonNull String data,
                                          @NonNull String saveasfile, @NonNull String callbackId) {
        IStoreRepository.UserStoreInput obj = mStoreRepository.getStore(mStoreID);
        if (!checkForNonNull(obj)){
            mView.showErrorDialog(ERROR_SWEBVIEW_AJAX_STORE_IS_NULL);
            return;
        }

        Store store = obj.getPreferredStore();
        String userInput = obj.getUserInput();
        if (!checkForNonNull(userInput)){
            mView.showErrorDialog(ERROR_SWEBVIEW_AJAX_USER_INPUT_IS_NULL);
            return;
        }

        final UseCase useCase = getAjaxUseCase(store);
        if (useCase == null) {
            Log.e(TAG, "No usecase to make Ajax calls");
            mView.showErrorDialog(ERROR_SF_WEB_AJAX_NO_USECASE);
            return;
        }
        // The callbackId is put into the request; the response supplies the ID that
        // handleAjaxResponse hands to the view.
        StoreParams.AjaxParams.Request request = getAjaxRequest(useCase, userInput, store, method, url, callbackId);

        /**
         * Empty values are ignored; a save-as-file key of "false" or "undefined" is also ignored.
         */
        if (headers != null && (!headers.isEmpty())) {
            // Headers arrive as one newline-separated string and are turned into a map by
            // getHeadersMap.
            Map<String, String> headerMap = getHeadersMap(headers);
            request.setHeaders(headerMap);
        }

        if (data != null && !data.isEmpty()) {
            request.setData(data);
        }

        // With case-insensitive checks, "FALSE" and "Undefined" are skipped, while a value such as
        // "report1" becomes the save-file key, the same kind of key getFileUri takes.
        if (saveasfile != null && !saveasfile.isEmpty() &&
                !saveasfile.equalsIgnoreCase(Boolean.FALSE.toString()) && !saveasfile.equalsIgnoreCase(UNDEFINED)) {
            request.setSaveFileKey(saveasfile);
        }

        useCase.clearCancel();
        mQueueHandler.execUseCase(useCase, request, new DefaultCallBack<StoreParams.AjaxParams.Response>() {
            @Override
            public void handleResponse(@NonNull StoreParams.AjaxParams.Response response) {
                handleAjaxResponse(response);
            }

            @Override
            public void reportError(@NonNull StoreParams.AjaxParams.Response response) {
                handleAjaxResponse(response);
            }
        });
    }

    @Override
    public void launchApp(@NonNull String args, @NonNull final String callbackId) {
        // split takes a regex; "s1@@a7" gives "s1" and "a7", and any further "@@" parts after the
        // app ID are ignored.
        String[] tokens = args.split("\\@\\@");
        final String storeId = tokens[0];
        final String appId = tokens[1];
        Log.i(TAG, "Launch request for Store:" + storeId + " for App:" + appId);
        IStoreRepository.UserStoreInput obj = mStoreRepository.getStore(mStoreID);
        if (!checkForNonNull(obj)){
            mView.showErrorDialog(ERROR_SWEBVIEW_LAUNCH_APP_USER_INPUT_IS_NULL);
            return;
        }

        final Store store = obj.getPreferredStore();
        String userInput = obj.getUserInput();
        if (!checkForNonNull(userInput)){
            mView.showErrorDialog(ERROR_SWEBVIEW_LAUNCH_APP_STORE_IS_NULL);
            return;
        }

        if(!store.getID().equals(storeId)) {
            Log.e(TAG, "Store ID mismatch " + storeId + ": " + store.toString());
            mView.showErrorDialog(ERROR_SF_WEB_LAUNCH_STORE_ID_MISMATCH);
            return;
        }

        // getResourceFromId looks the app up only in SF stores and returns null for other store
        // types.
        final Resource resource = getResourceFromId(store,appId);

        if(resource.isOfType(Resource.ResourceType.DOCUMENT)){
            if (resource instanceof SfResource) {
                SfResource sfResource = (SfResource) resource;
                /**If its a document with a saas otp/whitelisted url, we need to launch the URL**/
                if (sfResource.getAccessOneTimeTicketUrl() != null) {
                    // The SaaS path returns here, so the page hears back through
                    // onLaunchSaasAppContent instead of onLaunchPublishedContent.
                    launchSaasApp(store,resource,obj.getUserInput(),callbackId);
                    return;
                }
            }
            mView.onLaunchPublishedContent(callbackId, resource);

        }else{
            // Non-document resources get an ICA download before launch: SF stores use
            // SF_DOWNLOAD_ICA, WI stores PNA_DOWNLOAD_ICA.
            UseCase usecase = getICADownloadUseCase(store);

            final StoreParams.ResourceParams.Request request = getResourceRequest(usecase, userInput, store, resource);

            usecase.clearCancel();
            mHandler.execute(usecase, request, new UseCaseCallBack<>(
                    new DefaultCallBack<StoreParams.ResourceParams.Response>() {
                        @Override
                        public void handleResponse(@NonNull StoreParams.ResourceParams.Response response) {
                            // received ICA for the above resource
                            Log.i(TAG, "ICA is downloaded:" + resource.toString());
                            mView.handleLaunchAppResponse(callbackId, resource);
                        }

                        @Override
                        public void reportError(@NonNull StoreParams.ApiParams.Response response) {
                            // On error the page's launch callback gets null first, then the error
                            // dialog is shown.
                            mView.handleLaunchAppResponse(callbackId, null);
                            mView.showErrorDialog(response.getError());
                        }
                    }
            ));
        }
    }

    /**
     * Asks the SaaS URL use case for the resource's launch URL and gives it, or null on error, to
     * the view. Only SF stores have this use case; for any other store a long toast is shown and
     * the page gets no callback. The view is cast to Context for the toast, so it has to be a
     * Context.
     */
    private void launchSaasApp(final Store store,final Resource resource,String userInput,@NonNull final String callbackId){

        UseCase useCase = getSFSaasAppUrlUseCase(store);

        /***WI store as of now doesn't have this use case**/
        if(useCase == null){
            Toast toast = Toast.makeText((Context)mView, "SaaS app lunach not yet supported for WI store..",Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        final StoreParams.ResourceParams.Request request = getResourceRequest(useCase, userInput, store, resource);

        useCase.clearCancel();
        mHandler.execute(useCase, request, new UseCaseCallBack<>(
                new DefaultCallBack<StoreParams.ResourceParams.Response>() {
                    @Override
                    public void handleResponse(@NonNull StoreParams.ResourceParams.Response response) {
                        Log.i(TAG, "Saas App Url is:" + response.getData());
                        mView.onLaunchSaasAppContent(callbackId, response.getData());
                    }

                    @Override
                    public void reportError(@NonNull StoreParams.ApiParams.Response response) {
                        mView.onLaunchSaasAppContent(callbackId, null);
                        mView.showErrorDialog(response.getError());
                    }
                }
        ));
    }

    /**
     * Downloads the ICA file at url for the preferred store and gives the downloaded data to the
     * view. Its request carries the URL instead of a Resource.
     */
    @Override
    public void loadIca(@NonNull final String url) {
        IStoreRepository.UserStoreInput obj = mStoreRepository.getStore(mStoreID);
        if (!checkForNonNull(obj)){
            mView.showErrorDialog(ERROR_SWEBVIEW_LOAD_ICA_USER_INPUT_IS_NULL);
            return;
        }

        Store store = obj.getPreferredStore();
        String userInput = obj.getUserInput();
        if (!checkForNonNull(userInput)){
            mView.showErrorDialog(ERROR_SWEBVIEW_LOAD_ICA_STORE_IS_NULL);
            return;
        }
        UseCase usecase = getICADownloadUseCase(store);

        StoreParams.ResourceParams.Request request = getResourceRequest(usecase, userInput, store, url);

        usecase.clearCancel();
        mHandler.execute(usecase, request, new UseCaseCallBack<>(
                new DefaultCallBack<StoreParams.ResourceParams.Response>() {
                    @Override
                    public void handleResponse(@NonNull StoreParams.ResourceParams.Response response) {
                        Log.i(TAG, "ICA is downloaded for:" + url);
                        mView.handleLoadIcaResponse(response.getData());
                    }

                    @Override
                    public void reportError(@NonNull StoreParams.ApiParams.Response response) {
                        mView.showErrorDialog(response.getError());
                    }
                }
        ));
    }

    @Override
    public void loadStoreMenu() {
    }

    @Override
    public void updateSubscription(final @NonNull String storeAppId, final @NonNull String callbackId, final boolean subscribe) {
        String[] tokens = storeAppId.split("\\@\\@");
        final String storeId = tokens[0];
        final String appId = tokens[1];
        Log.i(TAG, "Launch request fro Store:" + storeId + " for App:" + appId);
        IStoreRepository.UserStoreInput obj = mStoreRepository.getStore(mStoreID);
        if (obj == null){
            mView.showErrorDialog(ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return;
        }
        final Store store = obj.getPreferredStore();
        String userInput = obj.getUserInput();
        
        if (!checkForNonNull(store)){
            mView.showErrorDialog(ERROR_SWEBVIEW_LAUNCH_APP_USER_INPUT_IS_NULL);
            return;
        }
        if (!checkForNonNull(userInput)){
            mView.showErrorDialog(ERROR_SWEBVIEW_LAUNCH_APP_STORE_IS_NULL);
            return;
        }

        if(!store.getID().equals(storeId)) {
            Log.e(TAG, "Store ID mismatch " + storeId + ": " + store.toString());
            mView.showErrorDialog(ERROR_SF_WEB_LAUNCH_STORE_ID_MISMATCH);
            return;
        }

        final Resource resource = getResourceFromId(store,appId);


        // Only SF stores get a subscription use case from this getter.
        UseCase usecase = getUpdateSubscriptionUseCase(store);

        final StoreParams.ResourceParams.Request request = getResourceRequest(usecase, userInput, store, resource);

        // The same subscribe flag later picks the pin or unpin call in the success callback.
        request.setSubscribe(subscribe);

        usecase.clearCancel();
        mHandler.execute(usecase, request, new UseCaseCallBack<>(
                new DefaultCallBack<StoreParams.ResourceParams.Response>() {
                    @Override
                    public void handleResponse(@NonNull StoreParams.ResourceParams.Response response) {
                        Log.i(TAG, "Resource is added/removed as favorite:" + resource.toString());
                        mView.handleUpdateSubscriptionResponse(storeAppId,callbackId, subscribe, true);
                        if (subscribe == true) {
                            mView.addRemovePinnedApplication(resource, true);
                        } else {
                            mView.addRemovePinnedApplication(resource, false);
                        }

                    }

                    @Override
                    public void reportError(@NonNull StoreParams.ApiParams.Response response) {
                        mView.handleUpdateSubscriptionResponse(storeAppId,callbackId, subscribe, false);
                        mView.showErrorDialog(response.getError());
                    }
                }
        ));
    }


    /**
     * Order matters here. The UI is disabled, every use case is cancelled and the queue emptied,
     * the repository syncs its state, and only then does LOGOFF_ALL run. Both callbacks re-enable
     * the UI; only success calls LogOffSuccessful.
     */
    @Override
    public void logOffAll() {
        IStoreRepository storeRepository = StoreInjectionFactory.getStoreRepository();
        mView.disableUI();

        dismissAllRunningUseCases();

        // Sync the repository state before logging off.
        storeRepository.syncStateOnlogOffAll();


        final UseCase useCase = mUseCaseMap.get(LOGOFF_ALL);
        // The log-off request is built without a store or user input.
        final LogOffParams.Request request = StoreInjectionFactory.createLogOffRequest();

        useCase.clearCancel();
        mHandler.execute(useCase, request, new UseCaseCallBack<>(
                new DefaultCallBack<LogOffParams.Response>() {
                    @Override
                    public void handleResponse(@NonNull LogOffParams.Response response) {
                        Log.i(TAG, "LogOff All Successful");
                        mView.enableUI();
                        mView.LogOffSuccessful();
                    }

                    @Override
                    public void reportError(@NonNull LogOffParams.Response response) {
                        Log.i(TAG, "LogOff All UnSuccessful :" + response.toString());
                        mView.enableUI();
                    }


                }
        ));
    }

    /**
     * Returns the subscription use case for SF stores and null for every other type, WI included.
     */
    private UseCase getUpdateSubscriptionUseCase(@NonNull Store store) {

        UseCase useCase = null;

        if (store instanceof CitrixStoreFront) {
            useCase = mUseCaseMap.get(SF_UPDATE_SUBSCRIPTION);
        } else if (store instanceof CitrixWIServer) {
            // WI stores have no subscription use case
        }
        return useCase;
    }

    /**
     * SF stores map to SF_DOWNLOAD_ICA and WI stores to PNA_DOWNLOAD_ICA; any other type gets
     * null.
     */
    private UseCase getICADownloadUseCase(@NonNull Store store) {

        UseCase usecase = null;

        if (store instanceof CitrixStoreFront) {
            usecase = mUseCaseMap.get(SF_DOWNLOAD_ICA);
        } else if (store instanceof CitrixWIServer) {
            usecase = mUseCaseMap.get(PNA_DOWNLOAD_ICA);
        }
        return usecase;
    }

    /**
     * Only SF stores get a SaaS URL use case; a null here makes launchSaasApp show its toast.
     */
    private UseCase getSFSaasAppUrlUseCase(@NonNull Store store) {

        UseCase useCase = null;

        if (store instanceof CitrixStoreFront) {
            useCase = mUseCaseMap.get(SF_GET_SAAS_APP_URL);
        }
        return useCase;
    }

    /**
     * Package-private; looks the app ID up among the SF store's resources and returns null for any
     * other store type.
     */
    @Nullable
    Resource getResourceFromId(@NonNull Store store, @NonNull  String appId){

        return (store instanceof CitrixStoreFront) ?  ((CitrixStoreFront)store).getResourceFromAppId(appId): null;
    }
    /**
     * Returns the SF store's web UI favourites, or null with no record, no preferred store or a
     * non-SF store; instanceof is false for null, so one test covers the last two cases.
     */
    @Nullable
    @Override
    public List<Resource> getFavorites_WebUI() {
        IStoreRepository.UserStoreInput obj = mStoreRepository.getStore(mStoreID);
        Store store = null;
        if (obj != null){
            store = obj.getPreferredStore();
        }
        return (store instanceof CitrixStoreFront) ?  ((CitrixStoreFront)store).getfavorites_WebUI() : null;
    }

    /**
     * Reads the same getfavorites_WebUI list as getFavorites_WebUI, with the same null cases.
     */
    @Override
    public List<Resource> getResources_WebUI() {
        IStoreRepository.UserStoreInput obj = mStoreRepository.getStore(mStoreID);
        Store store = null;
        if (obj != null){
            store = obj.getPreferredStore();
        }
        return (store instanceof CitrixStoreFront) ?  ((CitrixStoreFront)store).getfavorites_WebUI() : null;
    }

    /**
     * Tells downloadWebResources whether to skip the download. It answers true for a null or empty
     * list, under Espresso, while a download is running, or when every resource already has an
     * image. Example: three resources, one with a null image, and no download running gives false,
     * so a download starts.
     */
    private boolean imagesLoadedOrLoading(@NonNull List<Resource> resList) {

        boolean loading = true;
        if (resList != null && !resList.isEmpty() && !TestEnvironment.isEspressoAvailable()) {
            /**
             * Image download is skipped while running espresso tests.
             */
            for (Resource resource : resList) {

                // One missing image is enough to make loading false; later resources with images
                // cannot set it back to true.
                if (resource.getImage() == null) {
                    loading = false;
                }
            }
            Log.i(TAG, "images loading or loaded:" + (mLoadingImages || loading) + " : " + mLoadingImages + ":" + loading);
            // A running download counts as loading even while some images are still missing.
            loading = mLoadingImages || loading;
        } else {
            // not worth downloading, so return loading
            loading = true;
        }

        return loading;
    }

    /**
     * SF stores use SF_DOWNLOAD_IMAGE and CitrixPNAServer stores PNA_DOWNLOAD_IMAGE; other types
     * get null and downloadWebResources returns after logging.
     */
    private UseCase getImageDownloadUseCase(@NonNull Store store) {

        UseCase usecase = null;

        if (store instanceof CitrixStoreFront) {
            usecase = mUseCaseMap.get(SF_DOWNLOAD_IMAGE);
        } else if (store instanceof CitrixPNAServer) {
            usecase = mUseCaseMap.get(PNA_DOWNLOAD_IMAGE);
        }
        return usecase;
    }

    /**
     * Starts one image download for the preferred store when some resources in resList lack images
     * and none is in flight. Once all images arrive, every favourite is pinned in the view, so
     * pinned apps are added only after the images load.
     */
    @Override
    public void downloadWebResources(List<Resource> resList, DisplayMetrics metric) {

        Store store = null;
        String userInput = null;

        IStoreRepository.UserStoreInput obj = mStoreRepository.getStore(mStoreID);
        if (obj != null){
            store = obj.getPreferredStore();
            userInput = obj.getUserInput();
        }
        if (store == null) {
            /**
             * No store is set, so there is no point in trying to download images.
             */
            mView.showErrorDialog(ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return;
        }
        // imagesLoadedOrLoading also answers true for null or empty lists; these checks just
        // return sooner.
        if (resList == null || resList.isEmpty() || imagesLoadedOrLoading(resList)) {
            return;
        }

        UseCase usecase = getImageDownloadUseCase(store);
        if (usecase == null) {
            Log.e(TAG, "No usecase to download images");
            return;
        }
        // The request holds only the use case, user input and store; resList only decides whether
        // to download and is not passed on.
        final StoreParams.ApiParams.Request request = getApiRequest(usecase, userInput, store);

        // Set before execute, so a call arriving before either callback finds a download in
        // progress and returns.
        mLoadingImages = true;
        usecase.clearCancel();
        mHandler.execute(usecase, request, new UseCaseCallBack<>(
                new DefaultCallBack<StoreParams.ResourceParams.Response>() {
                    @Override
                    public void handleResponse(@NonNull StoreParams.ResourceParams.Response response) {
                        // received all images
                        Log.i(TAG, "All Images Loaded");
                        mLoadingImages = false;
                        {
                            List<Resource> favList = getFavorites_WebUI();
                            /// adding pinned apps after images loaded
                            if (favList != null) {
                                for (Resource resource : favList) {
                                    mView.addRemovePinnedApplication(resource, true);
                                }
                            }
                        }
                    }

                    @Override
                    public void reportError(@NonNull StoreParams.ApiParams.Response response) {
                        ErrorType errorType = response.getError();
                        if (errorType != null) {
                            // A null error type resets the flag without showing a dialog.
                            mView.showErrorDialog(response.getError());
                        }
                        mLoadingImages = false;
                    }
                }
        ));
    }

    /**
     * Resolves a save-as-file key from an earlier ajax call to a path through the web cache for
     * the preferred store; returns null when there is no record.
     */
    @Nullable
    @Override
    public String getFileUri(@NonNull String saveAsFileKey) {
        IStoreRepository.UserStoreInput obj = mStoreRepository.getStore(mStoreID);
        String uri = null;
        if (obj == null){
            return uri;
        }
        Store store = obj.getPreferredStore();
        IWebStorage webCache = InjectionFactory.getWebCacheStorage();

        return webCache.getAjaxFilePath(store, saveAsFileKey);
    }

    /**
     * Sends the store's user name to the page at once when it is non-empty. Otherwise it runs web
     * authentication in user-name mode, which goes on to the web config use case and answers
     * through handleUserNameResponse. With no record nothing is sent back.
     */
    @Nullable
    @Override
    public void getUserName(String callbackId) {
        IStoreRepository.UserStoreInput obj = mStoreRepository.getStore(mStoreID);
        if (obj != null) {
            Store store = obj.getPreferredStore();
            if ((store.getUserName() != null) && !store.getUserName().isEmpty()) {
                mView.handleUserNameResponse(callbackId, store.getUserName());
            } else {
                // need to call web authentication to get user name
                authenticateWeb(store.getID(), callbackId, true);
            }
        }
    }

    /**
     * Passes the ajax response on to the web view.
     * @param response
     */
    private void handleAjaxResponse(@NonNull StoreParams.AjaxParams.Response response) {
        mView.handleAjaxResponse(response.getCallbackId(), response.getResult(), response.getStatusCode(), response.getData(), response.getHeaders());
    }

    /**
     * Method to convert all headers which is available as string (separated by "\n"
     *  in the form of map with each header (key, value) pair splited by regex ":"
     * @param strHeader : string which contains all headers separated by '\n'
     * @return headersMap : a map to all header with key, value wise splitted
     */
    @NonNull
    private Map<String,String> getHeadersMap(@NonNull String strHeader) {
        String[] headers = strHeader.split("\n");
        Map<String,String> headersMap = new HashMap<>(headers.length);
        for (String header: headers) {
            Log.d(TAG, "adding header" + header);
            // Split at every ':', so only a header with exactly one colon is kept:
            // "Accept:text/html" gives Accept to text/html, while "Host:a:80" gives three parts
            // and is skipped. Spaces around the colon stay in the key and value.
            String[] keyValue = header.split(":");
            if (keyValue.length != 2) {
                Log.w(TAG, "incorrect header" + header);
                continue;
            }
            // A repeated header name keeps only its last value.
            headersMap.put(keyValue[0], keyValue[1]);
        }
        return headersMap;
    }

    /**
     * Only SF stores have a web auth use case; null leads authenticateWeb to show
     * ERROR_SF_WEB_AUTHENTICATION_NO_USECASE.
     */
    private UseCase getWebAuthUseCase(@NonNull Store store) {
        UseCase usecase = null;
        if (store instanceof  CitrixStoreFront) {
            usecase = mUseCaseMap.get(SF_AUTHENTICATE_WEB);
        }
        return usecase;
    }

    /**
     * Only SF stores have a web config use case; null leads getWebConfig to show
     * ERROR_SF_WEB_CONFIG_NO_USECASE.
     */
    private UseCase getWebConfigUseCase(@NonNull Store store) {
        UseCase usecase = null;

        if (store instanceof  CitrixStoreFront) {
            usecase = mUseCaseMap.get(SF_DOWNLOAD_WEB_CONFIG);
        }
        return usecase;
    }

    /**
     * Only SF stores have an ajax use case; null leads makeAjaxCall to show
     * ERROR_SF_WEB_AJAX_NO_USECASE.
     */
    private UseCase getAjaxUseCase(@NonNull Store store) {
        UseCase useCase = null;

        if (store instanceof CitrixStoreFront) {
            useCase = mUseCaseMap.get(SF_AJAX_CALL);
        }
        return useCase;
    }

    /**
     * WI stores load their server URL as it is.
     */
    private void loadWebView(CitrixWIServer store) {
        mView.loadWebView(store.getUrl().toExternalForm());
    }

    /**
     * Builds the SF page URL from the local web UI location. The remote web UI URL's query and
     * fragment are appended, then the screen size in dp, then the query and fragment once more,
     * before the view loads it.
     */
    private void loadWebView(CitrixStoreFront store) {
        String webUIUrl;
        String localUrl = store.getLocalWebUIUrl();
        // Only the query and fragment of this URI are used; the page itself comes from localUrl.
        URI htmlUri = UrlUtil.getNativeUri(store.getWebUIUrl());
        if(localUrl == null) {
            mView.showErrorDialog(ERROR_SWEBVIEW_CURRENT_STORE_SF_WEBUI_URL_NULL);
            return;
        }

        ScreenSize screensize = AndroidUtil.getScreenSizeDp();
        webUIUrl = addQueries(localUrl, htmlUri);
        String url = addScreenSize(webUIUrl, screensize);

        url = addQueries(url, htmlUri);
        Log.i(TAG, "Loading Web from URL " + url);
        mView.loadWebView(url);
    }

    /**
     * Appends "?query" and "#fragment" from htmlUri when present: index.html with query a=1 and
     * fragment f gives index.html?a=1#f, and with neither the URL comes back unchanged.
     */
    @NonNull
    private String addQueries(@NonNull String localUrl, @NonNull URI htmlUri) {
        String url;
        StringBuilder sb = new StringBuilder(localUrl);

        if (htmlUri.getQuery() != null) {
            sb.append("?").append(htmlUri.getQuery());
        }

        if (htmlUri.getFragment() != null) {
            sb.append("#").append(htmlUri.getFragment());
        }

        url = sb.toString();
        return url;
    }

    /**
     * With width 360 and height 640, "p#" becomes "p#screenwidth=360&screenheight=640", "p?a=1"
     * becomes "p?a=1&screenwidth=360&screenheight=640", and "p" becomes
     * "p?screenwidth=360&screenheight=640". A URL with a query and a non-empty fragment gets the
     * "&" part at its very end, after the fragment.
     */
    @NonNull
    private String addScreenSize(@NonNull String localUrl, @NonNull ScreenSize screenSize) {

        // append directly after a trailing '#', otherwise as a query parameter
        String url;

        if (localUrl.endsWith("#")) {
            url = localUrl + String.format("screenwidth=%d&screenheight=%d", screenSize.getWidth(), screenSize.getHeight());
        } else if (localUrl.contains("?")) {
            url = localUrl + String.format("&screenwidth=%d&screenheight=%d", screenSize.getWidth(), screenSize.getHeight());
        } else {
            url = localUrl + String.format("?screenwidth=%d&screenheight=%d", screenSize.getWidth(), screenSize.getHeight());
        }

        return url;
    }

    /**
     * Every request in this class starts from this base, built from the use case, user input and
     * store.
     */
    @NonNull
    private StoreParams.ApiParams.Request getApiRequest(UseCase usecase, @NonNull String userInput, @NonNull Store currentStore) {
        return StoreInjectionFactory.createApiParamRequest(usecase, userInput, currentStore);
    }


    /**
     * Wraps the base API request with the HTTP method, ajax URL and callback ID.
     */
    @NonNull
    private StoreParams.AjaxParams.Request getAjaxRequest(UseCase usecase, @NonNull String userInput,
                                                          @NonNull Store currentStore, @NonNull String method, @NonNull String ajaxUrl,
                                                          @NonNull String id) {
        return StoreInjectionFactory.createAjaxParamsRequest(getApiRequest(usecase, userInput, currentStore), method, ajaxUrl, id);
    }

    /**
     * Of the two overloads, this one attaches a Resource, for launch and subscription requests;
     * the other attaches a URL, for loadIca.
     */
    @NonNull
    private StoreParams.ResourceParams.Request getResourceRequest(UseCase usecase, @NonNull String userInput, @NonNull Store currentStore, @NonNull Resource resource) {

        StoreParams.ResourceParams.Request request = StoreInjectionFactory.createResourceParamsRequest(getApiRequest(usecase, userInput, currentStore));
        request.setResource(resource);
        return request;
    }

    @NonNull
    private StoreParams.ResourceParams.Request getResourceRequest(UseCase usecase, @NonNull String userInput, @NonNull Store currentStore, @NonNull String url) {
        StoreParams.ResourceParams.Request request = StoreInjectionFactory.createResourceParamsRequest(getApiRequest(usecase, userInput, currentStore));
        request.setResourceUrl(url);
        return request;
    }

    /**
     * Same as obj != null; used by the checks that show an error dialog and return.
     */
    private boolean checkForNonNull(Object obj){
        return obj == null ? false : true;
    }

    /**
     * Calls cancelExecution on every use case in the map, running or idle, then clears the queue
     * handler. Each later execution in this class calls clearCancel first.
     */
    @Override
    public void dismissAllRunningUseCases() {
        // Locate and cancel the current running use cases.
        for (UseCase useCase: mUseCaseMap.values()) {
            useCase.cancelExecution();
        }
        mQueueHandler.clearQueue();
    }

}
