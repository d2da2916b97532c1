/*
 * Static factory methods that the app's screens call to get their Activity classes, fully wired
 * presenters and small request parameter objects. Most presenters are built with the use-case
 * runner from ServiceLocator.getUseCaseRunner() and a map from their contract's UseCases enum
 * constants to UseCase handlers. Those handlers come from ServiceFactory2 or from the
 * create...Handler methods here. No fields are kept, so each presenter call builds a new presenter
 * and a new map. TlsSocketFactory also calls createPreferencesStore to read its TLS and
 * certificate settings.
 */
package app.factory;

import app.resources2.ResourceIds;

import android.content.ContentResolver;
import android.net.Uri;

import androidx.collection.ArrayMap;

import com.pelvaro.client.Receiver.contracts.AccountView;
import com.pelvaro.client.Receiver.contracts.ConfigView;
import com.pelvaro.client.Receiver.contracts.ErrorReportingView;
import com.pelvaro.client.Receiver.contracts.FeedbackContract;
import com.pelvaro.client.Receiver.contracts.FileSelectionListener;
import com.pelvaro.client.Receiver.contracts.FileStorage;
import com.pelvaro.client.Receiver.contracts.ResourceListener;
import com.pelvaro.client.Receiver.contracts.SessionView;
import com.pelvaro.client.Receiver.contracts.PreferencesStore;
import com.pelvaro.client.Receiver.contracts.ReviewPresenterContract;
import com.pelvaro.client.Receiver.contracts.ServiceRecordPresenterContract;
import com.pelvaro.client.Receiver.contracts.ResourceListView2;
import com.pelvaro.client.Receiver.contracts.ResourceListView;
import com.pelvaro.client.Receiver.contracts.StoreListView;
import com.pelvaro.client.Receiver.contracts.LoadingView;
import com.pelvaro.client.Receiver.contracts.StoreRepositoryView;
import com.pelvaro.client.Receiver.contracts.ResourceFilterView;
import com.pelvaro.client.Receiver.contracts.SelectionCallback;
import com.pelvaro.client.Receiver.contracts.ResourceSelectionView;
import com.pelvaro.client.Receiver.contracts.StoreBrowserView;
import com.pelvaro.client.Receiver.contracts.ManagedConfigView;
import com.pelvaro.client.Receiver.contracts.LaunchCallback;
import com.pelvaro.client.Receiver.contracts.MainScreenView;
import com.pelvaro.client.Receiver.contracts.ProtocolHandlerContract;
import com.pelvaro.client.Receiver.contracts.ProtocolHandlerView;
import com.pelvaro.client.Receiver.contracts.ReceiverReviewContract;
import com.pelvaro.client.Receiver.contracts.ServiceRecordContract;
import com.pelvaro.client.Receiver.contracts.SmartCardContract;
import com.pelvaro.client.Receiver.contracts.SsoCallback;
import com.pelvaro.client.Receiver.contracts.StoreBrowserContract;
import com.pelvaro.client.Receiver.contracts.StoreListContract;
import com.pelvaro.client.Receiver.contracts.StoreView;
import com.pelvaro.client.Receiver.contracts.UriHandlerView;
import com.pelvaro.client.Receiver.contracts.WelcomeContract;
import com.pelvaro.client.Receiver.interactor.CommonInteractorFactory;
import com.pelvaro.client.Receiver.interactor.SplashUtils;
import com.pelvaro.client.Receiver.interactor.StoreWebInteractor;
import com.pelvaro.client.Receiver.logger.views.SupportActivity;
import com.pelvaro.client.Receiver.presenters.BrowserPresenter;
import com.pelvaro.client.Receiver.presenters.BrowserPresenter2;
import com.pelvaro.client.Receiver.presenters.FeedbackPresenter;
import com.pelvaro.client.Receiver.presenters.FtaAppsLaunchPresenter;
import com.pelvaro.client.Receiver.presenters.LogDownloadPresenter;
import com.pelvaro.client.Receiver.presenters.PinnedAppsPresenter;
import com.pelvaro.client.Receiver.presenters.PreferencesPresenter;
import com.pelvaro.client.Receiver.presenters.ProtocolHandlerPresenter;
import com.pelvaro.client.Receiver.presenters.ReviewPresenter;
import com.pelvaro.client.Receiver.presenters.ServiceRecordPresenter;
import com.pelvaro.client.Receiver.presenters.SplashPresenter;
import com.pelvaro.client.Receiver.presenters.StoreEditPresenter;
import com.pelvaro.client.Receiver.presenters.StoreListPresenter;
import com.pelvaro.client.Receiver.presenters.StoreSetForwarder;
import com.pelvaro.client.Receiver.presenters.WelcomePresenter;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.configuredstoreprovider.ConfiguredStore;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.ui.activities.AboutActivity;
import com.pelvaro.client.Receiver.ui.activities.AddStoreActivity;
import com.pelvaro.client.Receiver.ui.activities.FeedbackActivity;
import com.pelvaro.client.Receiver.ui.activities.ModernizedSettingsActivity;
import com.pelvaro.client.Receiver.ui.activities.NetworkFailureActivity;
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity;
import com.pelvaro.client.Receiver.ui.activities.ReRequestSecondaryTokenActivity;
import com.pelvaro.client.Receiver.ui.activities.SplashActivity;
import com.pelvaro.client.Receiver.ui.activities.StoreBrowserActivity;
import com.pelvaro.client.Receiver.ui.activities.StoreListActivity;
import com.pelvaro.client.Receiver.ui.activities.StoreWebActivity;
import com.pelvaro.client.Receiver.ui.activities.WebViewActivity;
import com.pelvaro.client.Receiver.ui.activities.WelcomeActivity;
import com.pelvaro.client.Receiver.usecases.LaunchSessionUseCase;
import com.pelvaro.client.Receiver.usecases.RequestSecondaryTokenUseCase;
import com.pelvaro.client.Receiver.usecases.SwitchStoreUseCase;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.downloaders.LogDownloader;
import com.pelvaro.client.Receiver.util.autoconfig.CemUtils;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationService;

import app.detect.GatewayDetector;
import app.params2.ClickedStoreRequest;
import app.params2.ContentUriRequest;
import app.params2.DetectStoreRequest;
import app.params2.LogFileRequest;
import app.params2.MParamsResponse;
import app.params2.PersonNameRequest;
import app.params2.StoreResponse;
import app.params2.StoreWrapperRequest;
import app.params2.UserInputRequest;
import app.servicerecord.ServiceRecordUseCase;
import flags.FeatureFlags;

import java.util.Map;

import io.reactivex.disposables.CompositeDisposable;
import kotlinx.coroutines.CoroutineScope;

public abstract class ComponentFactory {

    /**
     * The flag is read on every call, so callers get ModernizedSettingsActivity or
     * PreferencesActivity according to the flag's state at that moment.
     */
    public static Class getPreferencesActivityClass() {
        if (FeatureFlags.getInstance().isEnabled(ResourceIds.MODERNIZED_SETTINGS)) {
            return ModernizedSettingsActivity.class;
        } else {
            return PreferencesActivity.class;
        }
    }

    /**
     * Builds a fresh PreferencesPresenter on each call from the application context and the
     * service returned by CemUtils.newPreferencesService(). TlsSocketFactory calls this each time
     * it needs a stored setting, and nothing is cached here.
     */
    public static PreferencesStore createPreferencesStore() {
        return new PreferencesPresenter(
                CitrixApplication.getInstance().getContext(),
                CemUtils.newPreferencesService());
    }

    public static Class getSplashActivityClass() {
        return SplashActivity.class;
    }

    /**
     * The caller supplies the disposable container and coroutine scope; nothing here creates or
     * clears them.
     */
    public static SmartCardContract createSplashPresenter(StoreView view, CompositeDisposable disposables, CoroutineScope scope, ConfiguredStore configuredStore, SplashUtils splashUtils) {
        return new SplashPresenter(view, disposables, scope, configuredStore, splashUtils);
    }

    public static Class getStoreBrowserActivityClass() {
        return StoreBrowserActivity.class;
    }

    /**
     * Builds the presenter for the native store browser. Its handler map is keyed by
     * StoreBrowserContract.UseCases and receives eleven entries. getStoreWebPresenter uses the
     * same enum but a different subset, so a use case added to the enum must be registered in each
     * presenter that needs it.
     */
    public static ResourceListView2 createStoreBrowserPresenter(ResourceListView view,
                                                  String apiVersion,
                                                  ConfigurationService configurationService) {
        // Initial capacity equals the enum's constant count. SF_AUTHENTICATE_WEB and
        // SF_DOWNLOAD_WEB_CONFIG, which the web presenter uses, are not put here, so this map
        // never reaches that size.
        Map useCaseHandlerMap = new ArrayMap(StoreBrowserContract.UseCases
                .values().length);
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.SF_UPDATE_SUBSCRIPTION,
                ServiceFactory2.createSfSubscriptionDownloader());
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.PNA_UPDATE_SUBSCRIPTION,
                ServiceFactory2.createPnaUpdateSubscriptionUseCase());
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_IMAGE,
                ServiceFactory2.createImagesDownloader());
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_ICA,
                ServiceFactory2.createSfIcaDownloader());
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.PNA_DOWNLOAD_IMAGE,
                ServiceFactory2.createPnaResourcesDownloader());
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.PNA_DOWNLOAD_ICA,
                ServiceFactory2.createPnaIcaDownloader());
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.LOGOFF_ALL,
                ServiceFactory2.createLogOffAllUseCase());
        // SEARCH is present as a key with a null handler, so containsKey reports true while get
        // returns null.
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.SEARCH, null);
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.REFRESH,
                ServiceFactory2.createRefreshStoreUseCase());
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_ACTIVE_SESSION_LIST,
                ServiceFactory2.createSfActiveSessionListDownloader());
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.SF_GET_SAAS_APP_URL,
                ServiceFactory2.createSaasAppDownloader());

        // Unlike getStoreWebPresenter, this presenter takes the runner from ServiceLocator and the
        // ConfigurationService, and it receives no application context.
        return new BrowserPresenter2(
                ServiceLocator.getUseCaseRunner(),
                view,
                useCaseHandlerMap,
                apiVersion,
                configurationService);
    }

    /**
     * Editing a store needs no handler map; the presenter gets only the use-case runner and the
     * view.
     */
    public static StoreListView createStorePresenter(LoadingView view) {
        return new StoreEditPresenter(ServiceLocator.getUseCaseRunner(), view);
    }

    public static Class getStoreListActivityClass() {
        return StoreListActivity.class;
    }

    /**
     * Registers two handlers: a new SwitchStoreUseCase for SWITCH_STORE, and for DETECTION_FACTORY
     * the DetectionUseCase returned by ServiceLocator.createDefaultUseCase().
     */
    public static StoreRepositoryView createStoreListPresenter(ResourceFilterView view) {
        Map useCaseHandlerMap =
                new ArrayMap(StoreListContract.UseCases.values().length);
        useCaseHandlerMap.put(StoreListContract.UseCases.SWITCH_STORE,
                createSwitchStoreHandler());
        useCaseHandlerMap.put(StoreListContract.UseCases.DETECTION_FACTORY,
                ServiceLocator.createDefaultUseCase());
        return new StoreListPresenter(ServiceLocator.getUseCaseRunner(), view,
                useCaseHandlerMap);
    }

    public static SelectionCallback createStoreListInteractor(ResourceSelectionView view) {
        return new StoreSetForwarder(ServiceLocator.getUseCaseRunner(), view);
    }

    public static Class getStoreWebActivityClass() {
        return StoreWebActivity.class;
    }

    /**
     * Builds the presenter for the web-based store screen. Compared with
     * createStoreBrowserPresenter, its map adds SF_AUTHENTICATE_WEB and SF_DOWNLOAD_WEB_CONFIG and
     * leaves out PNA_UPDATE_SUBSCRIPTION, PNA_DOWNLOAD_IMAGE and SEARCH, giving ten entries.
     */
    public static MainScreenView getStoreWebPresenter(StoreBrowserView view,
                                                              String apiVersion) {
        Map useCaseHandlerMap = new ArrayMap(StoreBrowserContract.UseCases
                .values().length);

        useCaseHandlerMap.put(StoreBrowserContract.UseCases.SF_UPDATE_SUBSCRIPTION,
                ServiceFactory2.createSfSubscriptionDownloader());
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.SF_AUTHENTICATE_WEB,
                ServiceFactory2.createFromStoreUseCase());
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_WEB_CONFIG,
                ServiceFactory2.createWebConfigUseCase());
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_ICA,
                ServiceFactory2.createSfIcaDownloader());
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.PNA_DOWNLOAD_ICA,
                ServiceFactory2.createPnaIcaDownloader());
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.LOGOFF_ALL,
                ServiceFactory2.createLogOffAllUseCase());
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.REFRESH,
                ServiceFactory2.createRefreshStoreUseCase());
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.SF_GET_SAAS_APP_URL,
                ServiceFactory2.createSaasAppDownloader());
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_ACTIVE_SESSION_LIST,
                ServiceFactory2.createSfActiveSessionListDownloader());
        useCaseHandlerMap.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_IMAGE,
                ServiceFactory2.createImagesDownloader());
        // BrowserPresenter is given the application context and a new StoreWebInteractor instead
        // of the use-case runner, so its dependencies differ from those of BrowserPresenter2.
        return new BrowserPresenter(CitrixApplication.getInstance().getContext(), view,
                useCaseHandlerMap, apiVersion,
                new StoreWebInteractor());
    }

    public static Class getSupportActivityClass() {
        return SupportActivity.class;
    }

    /**
     * Returns a new instance on each call; createStoreListPresenter uses this for its SWITCH_STORE
     * entry.
     */
    public static SwitchStoreUseCase createSwitchStoreHandler() {
        return new SwitchStoreUseCase();
    }

    public static Class getWebViewActivityClass() {
        return WebViewActivity.class;
    }

    public static Class getWelcomeActivityClass() {
        return WelcomeActivity.class;
    }

    /**
     * Only LAUNCH_SESSION is registered, with a new LaunchSessionUseCase from
     * createLaunchHandler().
     */
    public static SsoCallback createWelcomePresenter(ManagedConfigView view,
                                                     ConfigurationService configurationService) {
        Map useCaseHandlerMap =
                new ArrayMap(WelcomeContract.UseCases.values().length);
        useCaseHandlerMap.put(WelcomeContract.UseCases.LAUNCH_SESSION,
                createLaunchHandler());
        return new WelcomePresenter(ServiceLocator.getUseCaseRunner(), view,
                useCaseHandlerMap, configurationService);
    }

    /**
     * Wraps an MParamsResponse in a StoreResponse; RequestFactory.newHandler builds the same type
     * from a FullResponse instead.
     */
    public static StoreResponse createTokenRequest(MParamsResponse tokenRequest) {
        return new StoreResponse(tokenRequest);
    }

    public static LogFileRequest createUrlRequest(String url) {
        return new LogFileRequest(url);
    }

    /**
     * The URL, store and manual flag are passed through unchanged; createStoreRequestFromConfig
     * builds the same type from stored credentials instead.
     */
    public static DetectStoreRequest createStoreRequest(String url, Store store, boolean isManual) {
        return new DetectStoreRequest(url, store, isManual);
    }

    /**
     * Copies the user input, alternate input and password out of the PersonNameRequest. Its
     * gateway and auto-login flags, set by createRequest, are not carried into the
     * DetectStoreRequest. A null request throws NullPointerException at the first getter.
     */
    public static DetectStoreRequest createStoreRequestFromConfig(PersonNameRequest request, Store store, boolean isManual) {
        return new DetectStoreRequest(request.getUserInput(), request.getAltInput(), request.getPassword(), store, isManual);
    }

    /**
     * The record must also implement IStoreRepository.UserStoreInput; any other StoreRecord makes
     * this cast throw ClassCastException.
     */
    public static StoreWrapperRequest createMultiSiteFailOverRequest(IStoreRepository.StoreRecord requestedStore) {
        return new StoreWrapperRequest((IStoreRepository.UserStoreInput) requestedStore);
    }

    /**
     * Argument order matters: the three strings are user name, alternate input and password,
     * followed by the gateway flag and then the auto-login flag. RequestFactory.newQueuedRequest
     * later reads the auto-login flag through isAutoLogin().
     */
    public static PersonNameRequest createRequest(String storedUserName, String altInput, String password, boolean isGateway, boolean isAutoLogin) {
        return new PersonNameRequest(storedUserName, altInput, password, isGateway, isAutoLogin);
    }

    /**
     * Takes the same arguments as createStoreRequest but produces a ClickedStoreRequest, so
     * callers choose the request type by the method they call, not by the parameters.
     */
    public static ClickedStoreRequest createStoreQuery(String url, Store store, boolean isManual) {
        return new ClickedStoreRequest(url, store, isManual);
    }

    public static Class getAboutActivityClass() {
        return AboutActivity.class;
    }

    public static Class getAddStoreActivityClass() {
        return AddStoreActivity.class;
    }

    public static LaunchCallback createLaunchPresenter(ErrorReportingView view) {
        return new FtaAppsLaunchPresenter(ServiceLocator.getUseCaseRunner(), view);
    }

    public static Class getFeedbackActivityClass() {
        return FeedbackActivity.class;
    }

    /**
     * The return type is the FeedbackPresenter contract, fully qualified because the presenter
     * class with the same simple name is imported. Its single LOG_DOWNLOADER entry gets its own
     * LogDownloader.
     */
    public static com.pelvaro.client.Receiver.contracts.FeedbackPresenter createFeedbackPresenter(UriHandlerView view) {
        Map useCaseHandlerMap =
                new ArrayMap(FeedbackContract.UseCases.values().length);
        useCaseHandlerMap.put(FeedbackContract.UseCases.LOG_DOWNLOADER,
                ComponentFactory.createLogDownloader());
        return new FeedbackPresenter(ServiceLocator.getUseCaseRunner(),
                view, useCaseHandlerMap);
    }

    /**
     * Builds a new GatewayDetector on each call; RequestFactory.createHandlerQueue places its own
     * separate instance in the detector queue.
     */
    public static GatewayDetector getGatewayDetectorUsecase() {
        return new GatewayDetector();
    }

    public static LaunchSessionUseCase createLaunchHandler() {
        return new LaunchSessionUseCase();
    }

    /**
     * Returns a new LogDownloader typed as the generic UseCase, so the feedback and review
     * presenters each receive a separate instance.
     */
    public static UseCase createLogDownloader() {
        return new LogDownloader();
    }

    public static Class getNetworkFailureActivityClass() {
        return NetworkFailureActivity.class;
    }

    /**
     * Builds a PinnedAppsPresenter with a new CommonInteractorFactory and the disposable container
     * supplied by the caller.
     */
    public static ResourceListener createNetworkFailurePresenter(SessionView view,
                                                    CompositeDisposable disposables) {
        return new PinnedAppsPresenter(view, new CommonInteractorFactory(),
                disposables);
    }

    /**
     * ProtocolHandlerPresenter is built from the view alone, without the use-case runner or a
     * handler map.
     */
    public static ProtocolHandlerContract createSecondaryTokenPresenter(ProtocolHandlerView view) {
        return new ProtocolHandlerPresenter(view);
    }

    public static Class getReRequestSecondaryTokenActivityClass() {
        return ReRequestSecondaryTokenActivity.class;
    }

    /**
     * Mirrors createFeedbackPresenter, but keys the map by
     * ReceiverReviewContract.UseCases.LOG_DOWNLOADER and returns a LogDownloadPresenter; the two
     * maps never share a LogDownloader.
     */
    public static FileStorage createReviewPresenter(FileSelectionListener view) {
        Map useCaseHandlerMap =
                new ArrayMap(ReceiverReviewContract.UseCases.values().length);
        useCaseHandlerMap.put(ReceiverReviewContract.UseCases.LOG_DOWNLOADER,
                ComponentFactory.createLogDownloader());
        return new LogDownloadPresenter(ServiceLocator.getUseCaseRunner(),
                view, useCaseHandlerMap);
    }

    /**
     * ReviewPresenter takes the runner and the view but no handler map.
     */
    public static ReviewPresenterContract createReRequestPresenter(ConfigView view) {
        return new ReviewPresenter(ServiceLocator.getUseCaseRunner(), view);
    }

    public static UserInputRequest createOpenUrlRequest(String url) {
        return new UserInputRequest(url);
    }

    public static RequestSecondaryTokenUseCase createRefreshHandler() {
        return new RequestSecondaryTokenUseCase();
    }

    /**
     * Returns a new ServiceRecordUseCase typed as the generic UseCase;
     * createServiceRecordPresenter registers it as its only handler.
     */
    public static UseCase createPopulateDbHandler() {
        return new ServiceRecordUseCase();
    }

    public static ServiceRecordPresenterContract createServiceRecordPresenter(AccountView view) {
        Map useCaseHandlerMap =
                new ArrayMap(ServiceRecordContract.UseCases.values().length);
        useCaseHandlerMap.put(ServiceRecordContract.UseCases.PARSE_SERVICE_RECORD_POPULATE_DB,
                                createPopulateDbHandler());
        return new ServiceRecordPresenter(ServiceLocator.getUseCaseRunner(),
                                        view, useCaseHandlerMap);
    }

    /**
     * Bundles the content Uri, the ContentResolver used to read it and its MIME type into one
     * request object; nothing here checks them for null.
     */
    public static ContentUriRequest createContentRequest(Uri data, ContentResolver cResolver, String mimeType) {
        return new ContentUriRequest(data, cResolver, mimeType);
    }
}
