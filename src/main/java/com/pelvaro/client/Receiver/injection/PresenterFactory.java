/*
 * Wires screen presenters to their dependencies and hands out screen classes and request objects,
 * keeping no state of its own between calls. Most presenter getters build an enum-keyed map of use
 * cases, then pass it to the presenter with a use-case handler from InjectionFactory and the
 * caller's view. The presenter then looks up each action by its enum key. Some presenters get no
 * map, and the store list presenter and preferences store come from ComponentFactory instead. The
 * request and response builders wrap caller values unchanged, so calls can come in any order.
 */
package com.pelvaro.client.Receiver.injection;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.pelvaro.client.Receiver.contracts.AccountView;
import com.pelvaro.client.Receiver.contracts.ErrorReportingView;
import com.pelvaro.client.Receiver.contracts.FeedbackContract;
import com.pelvaro.client.Receiver.contracts.LaunchCallback;
import com.pelvaro.client.Receiver.contracts.LoadingView;
import com.pelvaro.client.Receiver.contracts.ManagedConfigView;
import com.pelvaro.client.Receiver.contracts.PinnedAppsLaunchContract;
import com.pelvaro.client.Receiver.contracts.PreferencesStore;
import com.pelvaro.client.Receiver.contracts.ReceiverReviewContract;
import com.pelvaro.client.Receiver.contracts.ResourceFilterView;
import com.pelvaro.client.Receiver.contracts.ServiceRecordContract;
import com.pelvaro.client.Receiver.contracts.ServiceRecordPresenterContract;
import com.pelvaro.client.Receiver.contracts.SsoCallback;
import com.pelvaro.client.Receiver.contracts.StoreBrowserContract;
import com.pelvaro.client.Receiver.contracts.StoreEditContract;
import com.pelvaro.client.Receiver.contracts.StoreListContract;
import com.pelvaro.client.Receiver.contracts.StoreListView;
import com.pelvaro.client.Receiver.contracts.StoreRepositoryView;
import com.pelvaro.client.Receiver.contracts.UriHandlerView;
import com.pelvaro.client.Receiver.contracts.WelcomeContract;
import com.pelvaro.client.Receiver.params.LaunchParams;
import com.pelvaro.client.Receiver.params.LogDownloaderParams;
import com.pelvaro.client.Receiver.params.ManagerParams;
import com.pelvaro.client.Receiver.params.ServiceRecordParams;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.params.SwitchStoreParams;
import com.pelvaro.client.Receiver.presenters.FtaAppsLaunchPresenter;
import com.pelvaro.client.Receiver.presenters.FeedbackPresenter;
import com.pelvaro.client.Receiver.presenters.PinnedAppsLaunchPresenter;
import com.pelvaro.client.Receiver.presenters.ReceiverReviewPresenter;
import com.pelvaro.client.Receiver.presenters.ServiceRecordPresenter;
import com.pelvaro.client.Receiver.presenters.StoreBrowserPresenter;
import com.pelvaro.client.Receiver.presenters.StoreEditPresenter;
import com.pelvaro.client.Receiver.presenters.StoreListPresenter;
import com.pelvaro.client.Receiver.presenters.StoreWebPresenter;
import com.pelvaro.client.Receiver.presenters.WelcomePresenter;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.ui.activities.AboutActivity;
import com.pelvaro.client.Receiver.ui.activities.AddStoreActivity;
import com.pelvaro.client.Receiver.ui.activities.DemoActivity;
import com.pelvaro.client.Receiver.ui.activities.DemoFeaturesActivity;
import com.pelvaro.client.Receiver.ui.activities.FeedbackActivity;
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity;
import com.pelvaro.client.Receiver.ui.activities.StoreBrowserActivity;
import com.pelvaro.client.Receiver.ui.activities.StoreListActivity;
import com.pelvaro.client.Receiver.ui.activities.StoreWebActivity;
import com.pelvaro.client.Receiver.ui.activities.WebOnlineHelp;
import com.pelvaro.client.Receiver.ui.activities.WelcomeActivity;
import com.pelvaro.client.Receiver.usecases.LaunchDemo;
import com.pelvaro.client.Receiver.usecases.LaunchSession;
import com.pelvaro.client.Receiver.usecases.RegisterDemoAccount;
import com.pelvaro.client.Receiver.usecases.ServiceRecord.ServiceRecordHandler;
import com.pelvaro.client.Receiver.usecases.SwitchStore;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.downloaders.LogDownloader;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationService;

import java.util.Map;

import app.factory.ComponentFactory;

public class PresenterFactory {

    public PresenterFactory() {

    }

    @NonNull
    public static SsoCallback getWelcomePresenter(@NonNull ManagedConfigView view, ConfigurationService configurationService) {
        // The map's starting capacity is the number of enum constants, so it never has to grow
        // even if every key is filled; here only the two launch keys are put.
        Map<WelcomeContract.UseCases, UseCase> useCases = new ArrayMap<>(WelcomeContract.UseCases.values().length);
        useCases.put(WelcomeContract.UseCases.LAUNCH_SESSION, getLaunchSessionUsecase());
        useCases.put(WelcomeContract.UseCases.LAUNCH_DEMO, getLaunchDemoUsecase());

        // The handler is fetched on each call; whether it is one instance across presenters
        // depends on InjectionFactory, not on this class.
        return new WelcomePresenter(InjectionFactory.getUseCaseHandler(), view,
                useCases, configurationService);
    }

    /********************************************* LAUNCH USECASES **************************************************************/

    @NonNull
    public static LaunchDemo getLaunchDemoUsecase() {
        // Each call makes a new instance, so every presenter built from these getters gets its own
        // use case object rather than a shared one.
        return new LaunchDemo();
    }

    @NonNull
    public static RegisterDemoAccount getRegisterDemoUsecase() {
        return new RegisterDemoAccount();
    }

    @NonNull
    public static LaunchSession getLaunchSessionUsecase() {
        return new LaunchSession();
    }

    /**
     * The class-returning getters give callers a target to start, such as an intent, without
     * naming the activity type directly.
     */
    @NonNull
    public static Class<?> getWelcomeActivity() {
        return WelcomeActivity.class;
    }

    @NonNull
    public static Class<?> getDemoFeaturesActivity() {
        return DemoFeaturesActivity.class;
    }

    @NonNull
    public static Class<?> getAddStoreActivity() {
        return (Class<?>) AddStoreActivity.class;
    }

    @NonNull
    public static Class<?> getDemoActivity() {return (Class<?>) DemoActivity.class;}

    /**
     * Bundles the raw user input with the flag that decides whether an already known store counts
     * as a failure.
     */
    @NonNull
    public static LaunchParams.Request createRequest(@NonNull String userInput, @NonNull boolean failOnDuplicateStore) {
        return new LaunchParams.Request(userInput,failOnDuplicateStore);
    }

    @NonNull
    public static StoreParams.DemoParams.Request createDemoRequest(@NonNull UseCase usecase,@NonNull String userInput,String FirstName,String LastName) {
        // The user input and both names pass through unchanged, and a fixed base address string is
        // always supplied, so callers cannot choose the demo host.
        return StoreInjectionFactory.createDemoParamsRequest(usecase,userInput,FirstName,LastName,"https://demo.example");
    }

    /**
     * Copies only the user input out of the launch request, so this gives the same result as the
     * String overload when called with request.getUserInput().
     */
    @NonNull
    public static ManagerParams.Request createMSRequest(@NonNull LaunchParams.Request request, @NonNull Store detected, @NonNull boolean failOnDuplicateStore) {
        return new ManagerParams.Request( request.getUserInput(), detected, failOnDuplicateStore);
    }

    @NonNull
    public static ManagerParams.Request createMSRequest(@NonNull String request, @NonNull Store detected, @NonNull boolean failOnDuplicateStore) {
        return new ManagerParams.Request( request, detected, failOnDuplicateStore);
    }

    /**
     * Wraps the manager response so launch-level callers get a LaunchParams.Response without
     * handling ManagerParams types.
     */
    @NonNull
    public static LaunchParams.Response createLSResponse(@NonNull ManagerParams.Response mResponse) {
        return new LaunchParams.Response(mResponse);
    }

    /**************************************** STORE USECASES ***************************************************/

    @NonNull
    public static Class<?> getStoreBrowserActivity(){
        return  (Class<?>) StoreBrowserActivity.class;
    }

    @NonNull
    public static Class<?> getAboutActivity(){
        return  (Class<?>) AboutActivity.class;
    }

    @NonNull
    public static Class<?> getStoreWebActivity(){
        return  (Class<?>) StoreWebActivity.class;
    }

    /**
     * Despite the presenter name, this returns the preferences store that ComponentFactory
     * creates.
     */
    @NonNull
    public static PreferencesStore getSharedPreferencesPresenter(){
        return  ComponentFactory.createPreferencesStore();
    }


    @NonNull
    public static StoreBrowserContract.Presenter getStoreBrowserPresenter(@NonNull StoreBrowserContract.View view, @NonNull String storeID) {

        // The browser presenter gets eleven keys, covering subscription updates, image and ICA
        // downloads for both SF and PNA, logoff, search, refresh, the active session list and the
        // SaaS app URL.
        Map<StoreBrowserContract.UseCases, UseCase> useCases = new ArrayMap<>(StoreBrowserContract.UseCases.values().length);
        useCases.put(StoreBrowserContract.UseCases.SF_UPDATE_SUBSCRIPTION, StoreInjectionFactory.getSFSubscriptionUseCase());
        useCases.put(StoreBrowserContract.UseCases.PNA_UPDATE_SUBSCRIPTION, StoreInjectionFactory.getPNAUpdateSubscriptionUseCase());
        useCases.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_IMAGE, StoreInjectionFactory.getSFImageDownloader());
        useCases.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_ICA, StoreInjectionFactory.getSFICADownloader());
        useCases.put(StoreBrowserContract.UseCases.PNA_DOWNLOAD_IMAGE, StoreInjectionFactory.getPNAResourceDownloader());
        useCases.put(StoreBrowserContract.UseCases.PNA_DOWNLOAD_ICA, StoreInjectionFactory.getPNAICADownloader());
        useCases.put(StoreBrowserContract.UseCases.LOGOFF_ALL, StoreInjectionFactory.getLogOffAll());
        // SEARCH is put with a null value, so the key is present in the map but looking it up
        // returns null; ArrayMap accepts null values.
        useCases.put(StoreBrowserContract.UseCases.SEARCH, null);
        useCases.put(StoreBrowserContract.UseCases.REFRESH, StoreInjectionFactory.getRefreshUseCase());
        useCases.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_ACTIVE_SESSION_LIST, StoreInjectionFactory.getSFActiveSessionListUseCase());
        useCases.put(StoreBrowserContract.UseCases.SF_GET_SAAS_APP_URL, StoreInjectionFactory.getSFSaasAppUrlUseCase());

        return new StoreBrowserPresenter(InjectionFactory.getUseCaseHandler(), view,
                useCases, storeID);
    }

    @NonNull
    public static StoreBrowserContract.WebViewPresenter getStoreWebPresenter(@NonNull StoreBrowserContract.WebView view, @NonNull String storeID) {

        // The web presenter shares the same key enum but gets a different set of nine. It adds web
        // authentication, web config download and the AJAX call. It leaves out PNA subscription,
        // PNA image download, search, refresh and the active session list, so a lookup of those
        // returns null here.
        Map<StoreBrowserContract.UseCases, UseCase> useCases = new ArrayMap<>(StoreBrowserContract.UseCases.values().length);
        useCases.put(StoreBrowserContract.UseCases.SF_UPDATE_SUBSCRIPTION, StoreInjectionFactory.getSFSubscriptionUseCase());
        useCases.put(StoreBrowserContract.UseCases.SF_AUTHENTICATE_WEB, StoreInjectionFactory.getSFWebAuthenticator());
        useCases.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_WEB_CONFIG, StoreInjectionFactory.getSFWebConfigDownloader());
        useCases.put(StoreBrowserContract.UseCases.SF_AJAX_CALL, StoreInjectionFactory.getSFAjaxDownloader());
        useCases.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_ICA, StoreInjectionFactory.getSFICADownloader());
        useCases.put(StoreBrowserContract.UseCases.PNA_DOWNLOAD_ICA, StoreInjectionFactory.getPNAICADownloader());
        useCases.put(StoreBrowserContract.UseCases.LOGOFF_ALL, StoreInjectionFactory.getLogOffAll());
        useCases.put(StoreBrowserContract.UseCases.SF_GET_SAAS_APP_URL, StoreInjectionFactory.getSFSaasAppUrlUseCase());
        useCases.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_IMAGE, StoreInjectionFactory.getSFImageDownloader());

        return new StoreWebPresenter(InjectionFactory.getUseCaseHandler(), view,
                useCases, storeID);
    }


    @NonNull
    public static Class<?> getStoreListActivity(){
        return  (Class<?>) StoreListActivity.class;
    }

    /**
     * Unlike the other presenters, this one is built by ComponentFactory from the view alone, with
     * no use-case map assembled in this class.
     */
    @NonNull
    public static StoreRepositoryView getStoreListPresenter(@NonNull ResourceFilterView view) {
        return ComponentFactory.createStoreListPresenter(view);
    }

    /**
     * The path is passed as given; no check happens here, so a null path reaches the request
     * unchanged.
     */
    @NonNull
    public static LogDownloaderParams.Request createLogDownLoaderRequest(String logFilePath) {
        return new LogDownloaderParams.Request(logFilePath);
    }

    @NonNull
    public static UseCase getLogDownloaderUseCase(){
        return new LogDownloader();
    }
    /**
     * Each call to getLogDownloaderUseCase makes a new LogDownloader, so the feedback presenter
     * and the review presenter never hold the same downloader instance.
     */
    @NonNull
    public static com.pelvaro.client.Receiver.contracts.FeedbackPresenter getFeedbackPresenter(@NonNull UriHandlerView view) {
        Map<FeedbackContract.UseCases, UseCase> useCases = new ArrayMap<>(FeedbackContract.UseCases.values().length);
        useCases.put(FeedbackContract.UseCases.LOG_DOWNLOADER, getLogDownloaderUseCase());

        return new FeedbackPresenter(InjectionFactory.getUseCaseHandler(), view,useCases);
    }

    /**
     * Built the same way as the feedback presenter: a one-entry map under LOG_DOWNLOADER plus the
     * handler and view.
     */
    @NonNull
    public static ReceiverReviewContract.Presenter getReceiverReviewPresenter(@NonNull ReceiverReviewContract.View view) {
        Map<ReceiverReviewContract.UseCases, UseCase> useCases = new ArrayMap<>(ReceiverReviewContract.UseCases.values().length);
        useCases.put(ReceiverReviewContract.UseCases.LOG_DOWNLOADER, getLogDownloaderUseCase());
        return new ReceiverReviewPresenter(InjectionFactory.getUseCaseHandler(), view,useCases);
    }

    ////helpActivity
    public static Class<?> getSettingsActivity() {
        return PreferencesActivity.class;
    }
    public static Class<?> getWebOnlineHelpActivity() {
        return WebOnlineHelp.class;
    }
    public static Class<?> getFeedbackActivity() {
        return FeedbackActivity.class;
    }


    //Switcher stores
    @NonNull
    public static SwitchStore getSwitchStoreUsecase() {
        return new SwitchStore();
    }

    /**
     * Pairs the user's input with the store that was clicked in the switcher, passing both through
     * unchanged.
     */
    @NonNull
    public static SwitchStoreParams.Request createSwitchStoreRequest(@NonNull String userInput, @NonNull Store clickedStore) {
        return new SwitchStoreParams.Request(userInput,clickedStore);
    }

    
    //ServiceRecord
    @NonNull
    public static UseCase getServiceRecordHandlerUseCase(){
        return new ServiceRecordHandler();
    }

    /**
     * The URI, resolver and content type are stored together so the handler can read the content
     * later; nothing is opened or checked at this point.
     */
    @NonNull
    public static ServiceRecordParams.Request getServiceRecordRequest(Uri uriContentString,
                                                                                       ContentResolver contentResolver,
                                                                                       String contentType) {
        return new ServiceRecordParams.Request(uriContentString,contentResolver,contentType);
    }

    @NonNull
    public static ServiceRecordPresenterContract getServiceRecordPresenter(@NonNull AccountView view) {
        // The service record presenter's map holds one entry, PARSE_SERVICE_RECORD_POPULATE_DB,
        // tied to a fresh handler from the getter above.
        Map<ServiceRecordContract.UseCases, UseCase> useCases = new ArrayMap<>(ServiceRecordContract.UseCases.values().length);
        useCases.put(ServiceRecordContract.UseCases.PARSE_SERVICE_RECORD_POPULATE_DB, getServiceRecordHandlerUseCase());
        return new ServiceRecordPresenter(InjectionFactory.getUseCaseHandler(), view,useCases);
    }

    /**
     * Built from the handler and the view only, with no use-case map, and returned as a
     * StoreListView.
     */
    @NonNull
    public static StoreListView getStoreEditPresenter(@NonNull LoadingView view) {
        return new StoreEditPresenter(InjectionFactory.getUseCaseHandler(),view);

    }
    /**
     * The pinned apps presenter gets only the view, with no handler and no use cases from this
     * class.
     */
    @NonNull
    public static PinnedAppsLaunchContract.Presenter getPinnedAppsPresenter(@NonNull PinnedAppsLaunchContract.View view) {
        return new PinnedAppsLaunchPresenter(view);
    }
    /**
     * Gets the handler and the view but no use-case map, and is returned as a LaunchCallback.
     */
    @NonNull
    public static LaunchCallback getFTAAppsPresenter(@NonNull ErrorReportingView view) {
        return new FtaAppsLaunchPresenter(InjectionFactory.getUseCaseHandler(),view);
    }
}
