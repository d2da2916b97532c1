/*
 * Static factory that builds request objects, use-case instances, XML document parsers, API
 * service clients and storage handles, so callers never construct them directly. The request
 * builders copy the user input and the store from one request into the next request type, which
 * lets a flow hand one step's data to the next. Use cases, parsers and API services are built with
 * new on every call. Storage, repository and lease handlers come from each class's own
 * getInstance, INSTANCE or Companion accessor. Most XML parsers depend on
 * ServiceLocator.createXmlParser and pass on its XmlPullParserException.
 */
package app.factory;

import app.params2.AuthenticationRequest;
import app.params2.BaseRequest;
import app.params2.ConnectionRequest;
import app.params2.ClickedStoreRequest;
import app.params2.DetectStoreRequest;
import app.params2.DetectedStoreRequest;
import app.params2.EmptyRequest;
import app.params2.LoadedStoreRequest;
import app.params2.ResourceStoreRequest;
import app.params2.SessionRequest;
import app.params2.SimpleRequest;
import app.params2.StoreFlagRequest;

import app.parse.AccountDocumentParser;
import app.parse.AppDataSetParser;
import app.parse.ClaimsPrincipalParser;
import app.parse.ClientSettingsParser;
import app.parse.DiscoveryParser;
import app.parse.DocumentParser;
import app.parse.EndPointDocumentParser;
import app.parse.LaunchResponseParser;
import app.parse.LeaseEndpointsParser;
import app.parse.PNAgentConfigParser;
import app.parse.ResourcesParser;
import app.parse.ServicesParser;
import app.parse.SessionStateParser;
import app.parse.TicketResponseParser;

import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.parsers.SFWebManifestParser;
import com.pelvaro.client.Receiver.repository.storage.ConfigStorage;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.ResourceStorage;
import com.pelvaro.client.Receiver.repository.storage.ResourceStorageImpl;
import com.pelvaro.client.Receiver.repository.storage.ServiceEndpointRepository;
import com.pelvaro.client.Receiver.repository.storage.SessionEntryStorage;
import com.pelvaro.client.Receiver.repository.storage.StorageIndexImpl;
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl;
import com.pelvaro.client.Receiver.repository.storage.ThirdPartyConfiguredStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.AccountsApiService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.CasTicketService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.GacsEndpointDiscoveryServiceV2;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.GacsPrePostAuthSettingsService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.ImageService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.ResourceService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.SFGetActiveSessionsService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.SFGetSaasAppUrlService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.StoreFrontDiscoveryService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.StoreFrontEndpointService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.StoreFrontIcaLaunchService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.StoreFrontIcaResourceService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.StoreFrontSubscriptionService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.StoreFrontTokenService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.WebAjaxService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.WebAuthenticationService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.WebCacheService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.WebConfigService;
import com.pelvaro.client.Receiver.shield.init.LeaseCallHomeService;
import com.pelvaro.client.Receiver.shield.init.LeasePropertiesHandler;
import com.pelvaro.client.Receiver.shield.init.LeaseServiceEndpointsHandler;
import com.pelvaro.client.Receiver.usecases.FtaEnableUseCase;
import com.pelvaro.client.Receiver.usecases.LeaseWorkflowUseCase;
import com.pelvaro.client.Receiver.usecases.LogOffAllUseCase;
import com.pelvaro.client.Receiver.usecases.LoginPromptUseCase;
import com.pelvaro.client.Receiver.usecases.RefreshStoreUseCase;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.downloaders.AccountsDocumentDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.ImagesDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.DiscoveryDocumentDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.EndpointDocumentDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.PnaConfigDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.PnaIcaDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.PnaResourceDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.PnaSubscriptionDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.ResourceDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SFICADownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SFICAStatusDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SFTokenValidaterUseCase;
import com.pelvaro.client.Receiver.usecases.downloaders.SaasAppDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SettingsDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SfActiveSessionListDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SfCasTicketDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SfIcaDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SfSubscriptionDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SfWebAuthDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.WebCacheDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.WebConfigDownloader;
import com.pelvaro.client.Receiver.usecases.loaders.PNALoader;
import com.pelvaro.client.Receiver.usecases.loaders.StoreFrontLoader;

import org.xmlpull.v1.XmlPullParserException;

import pna.api.IcaResourceService;
import pna.api.PnaConfigService;
import pna.api.PnaIcaService;
import pna.api.PnaResourceDocumentService;
import pna.api.PnaSubscriptionService;
import pna.api.PnaUrlService;

/**
 * Declared abstract so it is not instantiated directly; every member is static, and callers reach
 * them as ServiceFactory2.createX.
 */
public abstract class ServiceFactory2 {

    /**
     * Goes through the ResourceStorageImpl accessor instead of new, and returns the result typed
     * as the ResourceStorage interface so callers depend only on that interface.
     */
    public static ResourceStorage createStorageProvider() {
        return ResourceStorageImpl.getInstance();
    }

    /**
     * Pairs the raw url string with its Store; createAuthRequestFromInfo and
     * createStoreUseCaseFromInfo later read these back through getUserInput and getStore.
     */
    public static LoadedStoreRequest createStoreInfo(String url, Store store) {
        return new LoadedStoreRequest(url, store);
    }

    /**
     * Builds a new WebAjaxService on each call and exposes it only as the AjaxApi view.
     */
    public static IApiService.AjaxApi createAjaxApi() {
        return new WebAjaxService();
    }

    /**
     * Goes through the StoreRepositoryImpl accessor rather than constructing, and returns the
     * result as IStoreRepository.
     */
    public static IStoreRepository createStoreRepository() {
        return StoreRepositoryImpl.getInstance();
    }

    /**
     * Base builder for authentication requests; createAuthRequestFromInfo and
     * createAuthRequestWithIndex both end up calling it.
     */
    public static AuthenticationRequest createAuthRequest(AuthType authType, String url, Store store) {
        return new AuthenticationRequest(authType, url, store);
    }


    public static AuthenticationRequest createAuthRequestFromInfo(AuthType authType, LoadedStoreRequest reqInfo) {
        return ServiceFactory2.createAuthRequest(authType, reqInfo.getUserInput(), reqInfo.getStore());
    }

    /**
     * Wraps the given BaseRequest rather than copying fields out of it here; the
     * ResourceStoreRequest constructor decides what is kept.
     */
    public static ResourceStoreRequest createResourceRequest(BaseRequest request) {
        return new ResourceStoreRequest(request);
    }

    
    /**
     * Only the user input is taken from the detection event; the store always comes from the
     * parameter.
     */
    public static LoadedStoreRequest createStoreInfoFromData(DetectStoreRequest eventData, Store store) {
        return new LoadedStoreRequest(eventData.getUserInput(), store);
    }

    /**
     * A new RefreshStoreUseCase is built on each call, typed only as UseCase.
     */
    public static UseCase createRefreshStoreUseCase() {
        return new RefreshStoreUseCase();
    }

    /**
     * Builds through createAuthRequestFromInfo and then stores resourceIndex with setAttempt. The
     * value is therefore set on the returned request itself rather than passed to a constructor.
     */
    public static AuthenticationRequest createAuthRequestWithIndex(AuthType authType, LoadedStoreRequest reqInfo, int resourceIndex) {
        AuthenticationRequest req = ServiceFactory2.createAuthRequestFromInfo(authType, reqInfo);
        req.setAttempt(resourceIndex);
        return req;
    }

    /**
     * Reaches the store through the getStore of ServiceEndpointRepository's Companion object and
     * returns it as ConfigStorage.
     */
    public static ConfigStorage createStorageHelper() {
        return ServiceEndpointRepository.Companion.getStore();
    }

   
    /**
     * Packs the base request, url, user and token into one SessionRequest in constructor order;
     * all three strings share a type, so swapping user and token would still compile.
     */
    public static SessionRequest createStoreRequest(BaseRequest baseReq, String url, String user, String token) {
        return new SessionRequest(baseReq, url, user, token);
    }

    /**
     * Wraps the given base request in a SimpleRequest for token validation.
     */
    public static SimpleRequest createTokenValidationRequest(BaseRequest request) {
        return new SimpleRequest(request);
    }

    /**
     * Carries the store together with the isWebview flag in one StoreFlagRequest.
     */
    public static StoreFlagRequest createStoreSettings(Store store, boolean isWebview) {
        return new StoreFlagRequest(store, isWebview);
    }

    /**
     * This and each UseCase factory after it returns a new object on every call, so two callers
     * never share a use-case instance obtained here.
     */
    public static UseCase createStoreFrontLoader() {
        return new StoreFrontLoader();
    }

    public static UseCase createPnaLoader() {
        return new PNALoader();
    }

    /**
     * Returns an SfWebAuthDownloader.
     */
    public static UseCase createFromStoreUseCase() {
        return new SfWebAuthDownloader();
    }

    /**
     * Returns a DiscoveryDocumentDownloader.
     */
    public static UseCase createSessionUseCase() {
        return new DiscoveryDocumentDownloader();
    }

    public static UseCase createWebConfigUseCase() {
        return new WebConfigDownloader();
    }

    /**
     * Builds the same type as createWebManifestDownloader: both return a new WebCacheDownloader.
     */
    public static UseCase createWebStoreResourcesDownloader() {
        return new WebCacheDownloader();
    }

    public static UseCase createSFICAStatusDownloader() {
        return new SFICAStatusDownloader();
    }

    public static UseCase createLeaseWorkflowUseCase() {
        return new LeaseWorkflowUseCase();
    }

    /**
     * Reads the context from the application object's getInstance at call time and hands it to
     * LoginPromptUseCase's constructor.
     */
    public static UseCase createAuthenticationUseCase() {
        return new LoginPromptUseCase(CitrixApplication.getInstance().getContext());
    }

    public static UseCase createEndpointDownloader() {
        return new EndpointDocumentDownloader();
    }

    public static UseCase createSFICADownloader() {
        return new SFICADownloader();
    }

    /**
     * Same WebCacheDownloader type as createWebStoreResourcesDownloader.
     */
    public static UseCase createWebManifestDownloader() {
        return new WebCacheDownloader();
    }

    public static UseCase createSettingsDownloader() {
        return new SettingsDownloader();
    }

    public static UseCase createSaasAppDownloader() {
        return new SaasAppDownloader();
    }

    public static UseCase createFtaEnabler() {
        return new FtaEnableUseCase();
    }

    /**
     * Returns an SFTokenValidaterUseCase.
     */
    public static UseCase createDownloader() {
        return new SFTokenValidaterUseCase();
    }

    public static UseCase createSfSubscriptionDownloader() {
        return new SfSubscriptionDownloader();
    }

    public static UseCase createSfIcaDownloader() {
        return new SfIcaDownloader();
    }

    /**
     * Same ResourceDownloader type as createStoreResourcesDownloader.
     */
    public static UseCase createResourceListDownloader() {
        return new ResourceDownloader();
    }

    public static UseCase createPnaResourcesDownloader() {
        return new PnaResourceDownloader();
    }

    public static UseCase createSfCasTicketDownloader() {
        return new SfCasTicketDownloader();
    }

    public static UseCase createAccountsDocumentDownloader() {
        return new AccountsDocumentDownloader();
    }

    public static UseCase createPnaIcaDownloader() {
        return new PnaIcaDownloader();
    }

    public static UseCase createSfActiveSessionListDownloader() {
        return new SfActiveSessionListDownloader();
    }

    /**
     * Same ResourceDownloader type as createResourceListDownloader.
     */
    public static UseCase createStoreResourcesDownloader() {
        return new ResourceDownloader();
    }

    public static UseCase createImagesDownloader() {
        return new ImagesDownloader();
    }

    public static UseCase createLogOffAllUseCase() {
        return new LogOffAllUseCase();
    }

    public static UseCase createPnaUpdateSubscriptionUseCase() {
        return new PnaSubscriptionDownloader();
    }

    public static UseCase createPnaConfigDownloader() {
        return new PnaConfigDownloader();
    }

    /**
     * Each XML-backed parser factory asks ServiceLocator.createXmlParser for a parser on every
     * call and passes it to the document parser's constructor. If that call throws
     * XmlPullParserException, the exception propagates and no document parser is returned.
     */
    public static DocumentParser createStoreParser() throws XmlPullParserException {
        return new DiscoveryParser(ServiceLocator.createXmlParser());
    }

    public static DocumentParser createEndpointParser() throws XmlPullParserException {
        return new EndPointDocumentParser(ServiceLocator.createXmlParser());
    }

    /**
     * Unlike its neighbours, it takes no XML parser from ServiceLocator and declares no checked
     * exception.
     */
    public static DocumentParser createManifestParser() {
        return new SFWebManifestParser();
    }

    public static DocumentParser createWebConfigParser() throws XmlPullParserException {
        return new ClientSettingsParser(ServiceLocator.createXmlParser());
    }

    public static DocumentParser createServicesParser() throws XmlPullParserException {
        return new ServicesParser(ServiceLocator.createXmlParser());
    }

    public static DocumentParser createClaimsPrincipalParser() throws XmlPullParserException {
        return new ClaimsPrincipalParser(ServiceLocator.createXmlParser());
    }

    public static DocumentParser createAppDataSetParser() throws XmlPullParserException {
        return new AppDataSetParser(ServiceLocator.createXmlParser());
    }

    public static DocumentParser createLeaseEndpointsParser() throws XmlPullParserException {
        return new LeaseEndpointsParser(ServiceLocator.createXmlParser());
    }

    public static DocumentParser createResourceDocumentParser() throws XmlPullParserException {
        return new ResourcesParser(ServiceLocator.createXmlParser());
    }

    public static DocumentParser createAccountDocumentParser() throws XmlPullParserException {
        return new AccountDocumentParser(ServiceLocator.createXmlParser());
    }

    public static DocumentParser createCasTicketParser() throws XmlPullParserException {
        return new TicketResponseParser(ServiceLocator.createXmlParser());
    }

    public static DocumentParser createLaunchResponseParser() throws XmlPullParserException {
        return new LaunchResponseParser(ServiceLocator.createXmlParser());
    }

    public static DocumentParser createPNAgentConfigParser() throws XmlPullParserException {
        return new PNAgentConfigParser(ServiceLocator.createXmlParser());
    }

    public static DocumentParser createActiveSessionListParser() throws XmlPullParserException {
        return new SessionStateParser(ServiceLocator.createXmlParser());
    }

    /**
     * API clients are built with new on each call and returned through the narrow IApiService
     * interface that callers need, either StoreApi or ResourceApi.
     */
    public static IApiService.StoreApi createWebStoreApi() {
        return new WebAuthenticationService();
    }

    /**
     * Returns the shared INSTANCE field instead of constructing a new repository.
     */
    public static ThirdPartyConfiguredStoreRepository createThirdPartyStoreRepository() {
        return ThirdPartyConfiguredStoreRepository.INSTANCE;
    }

    public static IApiService.StoreApi createStoreApi() {
        return new StoreFrontDiscoveryService();
    }

    /**
     * This and createPrePostAuthSettingsService return their concrete types rather than an
     * IApiService view.
     */
    public static GacsEndpointDiscoveryServiceV2 createEndpointDiscoveryService() {
        return new GacsEndpointDiscoveryServiceV2();
    }

    public static GacsPrePostAuthSettingsService createPrePostAuthSettingsService() {
        return new GacsPrePostAuthSettingsService();
    }

    public static IApiService.StoreApi createStoreFrontApi() {
        return new StoreFrontEndpointService();
    }

    /**
     * Returns a StoreFrontIcaLaunchService, typed as that concrete class.
     */
    public static StoreFrontIcaLaunchService createSettingsApi() {
        return new StoreFrontIcaLaunchService();
    }

    /**
     * Lease helpers come from each class's getInstance, not from new.
     */
    public static LeaseCallHomeService createLeaseCallHomeService() {
        return LeaseCallHomeService.getInstance();
    }

    public static LeasePropertiesHandler createLeasePropertiesHandler() {
        return LeasePropertiesHandler.getInstance();
    }

    public static IApiService.StoreApi createAccountsDocumentApi() {
        return new AccountsApiService();
    }

    public static IApiService.StoreApi createTokenValidationService() {
        return new StoreFrontTokenService();
    }

    public static LeaseServiceEndpointsHandler createLeaseServiceEndpointsHandler() {
        return LeaseServiceEndpointsHandler.getInstance();
    }

    public static IApiService.StoreApi createAjaxWebApi() {
        return new WebConfigService();
    }

    public static IApiService.StoreApi createCasTicketApi() {
        return new CasTicketService();
    }

    public static IApiService.ResourceApi createResourceWebApi() {
        return new WebCacheService();
    }

    /**
     * Returns StorageIndexImpl's getInstance result viewed as SessionEntryStorage.
     */
    public static SessionEntryStorage createStorageRepository() {
        return StorageIndexImpl.getInstance();
    }

    /**
     * Pairs url and store like createStoreInfo, but as a DetectedStoreRequest.
     */
    public static DetectedStoreRequest createStoreModel(String url, Store store) {
        return new DetectedStoreRequest(url, store);
    }

    /**
     * Builds a new EmptyRequest on each call.
     */
    public static EmptyRequest createEmptyModel() {
        return new EmptyRequest();
    }

    /**
     * This group uses three BaseRequest constructors: (useCase, url, store), the same plus an id,
     * or the same plus isWebView. The FromConfig and FromInfo variants only unpack url and store,
     * then delegate.
     */
    public static BaseRequest createStoreUseCase(UseCase useCase, String url, Store store) {
        return new BaseRequest(useCase, url, store);
    }

    public static BaseRequest createStoreUseCaseWithId(UseCase useCase, String url, Store store, String id) {
        return new BaseRequest(useCase, url, store, id);
    }

    /**
     * The url comes from the ConnectionRequest's user input, but the store comes from the
     * parameter, not from the request.
     */
    public static BaseRequest createStoreUseCaseFromConfig(UseCase useCase, ConnectionRequest request, Store store) {
        return ServiceFactory2.createStoreUseCase(useCase, request.getUserInput(), store);
    }

    public static BaseRequest createStoreUseCaseFlag(UseCase useCase, String url, Store store, boolean isWebView) {
        return new BaseRequest(useCase, url, store, isWebView);
    }

    /**
     * Matches createStoreUseCaseFromConfig, with isWebView passed through to the four-argument
     * constructor via createStoreUseCaseFlag.
     */
    public static BaseRequest createStoreUseCaseFromConfigFlag(UseCase useCase, ConnectionRequest request,
            Store store, boolean isWebView) {
        return ServiceFactory2.createStoreUseCaseFlag(useCase, request.getUserInput(), store, isWebView);
    }

    /**
     * Both url and store are read from reqInfo, so its user input becomes the request's url.
     */
    public static BaseRequest createStoreUseCaseFromInfo(UseCase useCase, LoadedStoreRequest reqInfo) {
        return ServiceFactory2.createStoreUseCase(useCase, reqInfo.getUserInput(), reqInfo.getStore());
    }

    
    /**
     * Like createStoreInfoFromData but sourced from a clicked entry; only getUserInput is read
     * from clickedRequest.
     */
    public static LoadedStoreRequest createStoreInfoFromEntry(ClickedStoreRequest clickedRequest, Store store) {
        return new LoadedStoreRequest(clickedRequest.getUserInput(), store);
    }


    /**
     * The pna.api services here and below are built with new on each call and returned as the
     * IApiService view their callers use.
     */
    public static IApiService.ResourceApi createPnaResourceApi() {
        return new PnaResourceDocumentService();
    }

    public static IApiService.ResourceApi createPnaIcaApi() {
        return new PnaIcaService();
    }

    public static IApiService.ResourceApi createSfIcaApi() {
        return new StoreFrontIcaResourceService();
    }

    public static IApiService.ResourceApi createPnaSubscriptionService() {
        return new PnaSubscriptionService();
    }

    public static IApiService.StoreApi createPnaConfigApi() {
        return new PnaConfigService();
    }

    public static IApiService.StoreApi createActiveSessionListApi() {
        return new SFGetActiveSessionsService();
    }

    /**
     * Builds a new ResourceService on each call, returned as ResourceApi.
     */
    public static IApiService.ResourceApi createResourcesService() {
        return new ResourceService();
    }

    public static IApiService.ResourceApi createSaasAppApi() {
        return new SFGetSaasAppUrlService();
    }

    public static IApiService.ResourceApi createPnaIcaLinkApi() {
        return new IcaResourceService();
    }

    public static IApiService.ResourceApi createPnaIcaUrlApi() {
        return new PnaUrlService();
    }

    public static IApiService.ResourceApi createSubscriptionApi() {
        return new StoreFrontSubscriptionService();
    }

    /**
     * Builds a new ImageService on each call, returned as ResourceApi.
     */
    public static IApiService.ResourceApi createImagesService() {
        return new ImageService();
    }

}
