/*
 * Static factory methods that build request-parameter objects, use cases, API services, XML
 * document parsers and repository handles for loading and managing stores. The API request
 * builders all funnel into createApiParamRequest, which is the one place that attaches the auth
 * manager from InjectionFactory; the credential builders likewise chain down to a single
 * url-plus-store overload. The use-case, service and parser getters construct a new object on
 * every call, so nothing is shared between callers through them, while the three repository
 * getters return whatever their getInstance methods supply. The parser getters take an XML pull
 * parser from InjectionFactory and pass XmlPullParserException up to the caller. The class keeps
 * no fields of its own, so its methods may be called in any order.
 */
package com.pelvaro.client.Receiver.injection;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.params.CredentialParams;
import com.pelvaro.client.Receiver.params.DetectionParams;
import com.pelvaro.client.Receiver.params.FTAEnablerParams;
import com.pelvaro.client.Receiver.params.LoaderParams;
import com.pelvaro.client.Receiver.params.LogOffParams;
import com.pelvaro.client.Receiver.params.ManagerParams;
import com.pelvaro.client.Receiver.params.RefreshParams;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.parsers.AccountsDocumentParser;
import com.pelvaro.client.Receiver.repository.parsers.CParser;
import app.parse.DocumentParser;
import com.pelvaro.client.Receiver.repository.parsers.CasTicketParser;
import com.pelvaro.client.Receiver.repository.parsers.DiscoveryDocumentParser;
import com.pelvaro.client.Receiver.repository.parsers.EndPointDocumentParser;
import com.pelvaro.client.Receiver.repository.parsers.PNAConfigParser;
import com.pelvaro.client.Receiver.repository.parsers.PNAResourceDocumentParser;
import com.pelvaro.client.Receiver.repository.parsers.SFActiveSessionListParser;
import com.pelvaro.client.Receiver.repository.parsers.SFICADocumentParser;
import com.pelvaro.client.Receiver.repository.parsers.SFResourceDoumentParser;
import com.pelvaro.client.Receiver.repository.parsers.SFWebConfigParser;
import com.pelvaro.client.Receiver.repository.parsers.SFWebManifestParser;
import com.pelvaro.client.Receiver.repository.parsers.ServiceRecordParser;
import com.pelvaro.client.Receiver.repository.storage.CasTicketRepository;
import com.pelvaro.client.Receiver.repository.storage.ICasTicketRepository;
import com.pelvaro.client.Receiver.repository.storage.IPNAFavoritesRepository;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.PNAFavoritesRepository;
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.DemoRegisterService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import pna.api.IcaResourceService;
import pna.api.PnaConfigService;
import pna.api.PnaIcaService;
import pna.api.PnaResourceDocumentService;
import pna.api.PnaSubscriptionService;
import pna.api.PnaUrlService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.AccountsApiService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.CasTicketService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.StoreFrontDiscoveryService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.StoreFrontEndpointService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.StoreFrontIcaResourceService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.StoreFrontIcaLaunchService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.ImageService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.ResourceService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.SFGetActiveSessionsService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.SFGetSaasAppUrlService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.StoreFrontSubscriptionService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.WebAjaxService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.WebAuthenticationService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.WebCacheService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.WebConfigService;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.CasTicketDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.DiscoveryDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.EndPointDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAResourceDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.SFActiveSessionListDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;
import com.pelvaro.client.Receiver.repository.stores.documents.SFResourceDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.SFWebConfig;
import com.pelvaro.client.Receiver.usecases.LoginPromptUseCase;
import com.pelvaro.client.Receiver.usecases.FTAEnabler;
import com.pelvaro.client.Receiver.usecases.LogOffAllUseCase;
import com.pelvaro.client.Receiver.usecases.RefreshStore;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.downloaders.PnaConfigDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.PnaIcaDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.PnaResourceDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.PnaSubscriptionDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.RegisterDemo;
import com.pelvaro.client.Receiver.usecases.downloaders.AccountsDocumentDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SfActiveSessionListDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SfCasTicketDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.DiscoveryDocumentDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.EndpointDocumentDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SaasAppDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SFICADownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SfIcaDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.ImagesDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.ResourceDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SfSubscriptionDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SfWebAjaxDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SfWebAuthDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.WebCacheDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.WebConfigDownloader;
import com.pelvaro.client.Receiver.usecases.loaders.PNALoader;
import com.pelvaro.client.Receiver.usecases.loaders.StoreFrontLoader;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only static methods and no state; each call returns a result built from its arguments and
 * from the InjectionFactory or application singletons it reaches.
 */
public class StoreInjectionFactory {

    /**
     * Builds an API request for a store found during detection, taking the URL from the detection
     * request's user input. It delegates to createApiParamRequest, so the auth manager is attached
     * there and not here.
     */
    public  static StoreParams.ApiParams.Request createApiParamsRequest(UseCase u,
                                                                        @NonNull DetectionParams.Request  request ,
                                                                        @NonNull Store store) {
        return createApiParamRequest(u, request.getUserInput(), store);
    }

    /**
     * Variant for the loader path: both the URL and the store come from the loader request, with
     * the store taken from getPreferredStore. Its name ends in "Params", while the shared builder
     * it calls ends in "Param".
     */
    public static StoreParams.ApiParams.Request createApiParamsRequest(UseCase u,@NonNull LoaderParams.Request request) {
        return createApiParamRequest(u,request.getUserInput(),request.getPreferredStore());
    }

    /**
     * Packs the demo registration inputs into one request with no validation or trimming here; the
     * use case is carried inside the request so the downstream service can report back to it.
     */
    public static StoreParams.DemoParams.Request createDemoParamsRequest(@NonNull UseCase useCase,
                                                                         @NonNull String url,
                                                                         @NonNull String firstName,
                                                                         @NonNull String lastName,
                                                                         @NonNull String email){
        return new StoreParams.DemoParams.Request(useCase, url, firstName, lastName, email);
    }

    /**
     * Core builder that every API request passes through. The store is the only argument marked
     * nullable here, while the two overloads above mark theirs as non-null.
     */
    public  static StoreParams.ApiParams.Request createApiParamRequest(UseCase u, @NonNull String url, @Nullable Store store) {

        // The auth manager is fetched from InjectionFactory on each call and handed to the
        // request, so a replaced auth manager is seen by the next request built.
        StoreParams.ApiParams.Request request = new StoreParams.ApiParams.Request(u, url, store, InjectionFactory.getAuthManager());
        return request;
    }

    /**
     * Wraps an existing API request rather than copying its fields, so the resource request
     * depends on the use case, URL and store that the API request already carries.
     */
    public static StoreParams.ResourceParams.Request createResourceParamsRequest(@NonNull StoreParams.ApiParams.Request request) {
        return new StoreParams.ResourceParams.Request(request);
    }

    /**
     * Like the resource request, it builds on an existing API request and adds the HTTP method,
     * target URL and callback id that an ajax call needs. The callback id is passed through
     * unchanged.
     */
    public static StoreParams.AjaxParams.Request createAjaxParamsRequest(@NonNull StoreParams.ApiParams.Request request,
                                                                         @NonNull String method,
                                                                         @NonNull String url,
                                                                         @NonNull String callbackId) {
        return new StoreParams.AjaxParams.Request(request, method, url, callbackId);
    }

    /**
     * Builds the plain credential request through the LoaderParams overload and then sets an error
     * display resource on it, so the prompt can show an error message. resId is set without any
     * check, so it must be a valid resource id.
     */
    public static CredentialParams.Request createCredentialRequest(@NonNull AuthType type, @NonNull LoaderParams.Request request, int resId) {
        CredentialParams.Request creq = createCredentialRequest(type,request);
        // This setter is the only difference from the two-argument overload, which leaves the
        // error display resource unset.
        creq.setErrorDisplayRes(resId);

        return creq;
    }

    /**
     * Takes the URL from the loader's user input and the store from its preferred store, then
     * delegates to the url-and-store overload.
     */
    public static CredentialParams.Request createCredentialRequest(@NonNull AuthType type, @NonNull LoaderParams.Request request) {
        return createCredentialRequest(type,request.getUserInput(),request.getPreferredStore());
    }

    /**
     * End of the credential chain: all three createCredentialRequest overloads construct the
     * request here, with the auth type, URL and preferred store.
     */
    public static CredentialParams.Request createCredentialRequest(@NonNull AuthType type, @NonNull String url, @NonNull Store preferredStore) {
        return new CredentialParams.Request(type,url,preferredStore);
    }

    /**
     * Takes no arguments, so every log-off request is built the same way.
     */
    public static LogOffParams.Request createLogOffRequest() {
        return new LogOffParams.Request();
    }

    /**
     * Pairs the target store with the flag saying whether FTA is to be turned on or off for it.
     */
    public static FTAEnablerParams.Request createFTAEnablerRequest(@NonNull Store s,@NonNull boolean enableFTA) {
        return new FTAEnablerParams.Request(s, enableFTA);
    }

    /**
     * Refresh requests carry only the user input and the preferred store; no use case or auth
     * manager is attached here, unlike the API requests.
     */
    public  @NonNull static RefreshParams.Request createRefreshRequest(@NonNull String userInput, @NonNull Store preferredStore) {
        return new RefreshParams.Request(userInput,preferredStore);
    }

    /**
     * Each getter from here on returns a new instance on every call, typed as UseCase or as an
     * IApiService sub-interface, so callers depend only on that interface and never share an
     * object through these methods.
     */
    public  static UseCase  getRegisterDemoUseCase() {
        return new RegisterDemo();
    }

    public static UseCase getAccountDocumentDownloader(){
        return new AccountsDocumentDownloader();
    }

    public static UseCase getDiscoveryDocumentDownloader(){
        return new DiscoveryDocumentDownloader();
    }

    public static UseCase getSFResourceDocumentDownloader() {
        return new ResourceDownloader();
    }

    public static UseCase getEndPointDocumentDownloader() {
        return new EndpointDocumentDownloader();
    }

    public static UseCase getSFImageDownloader() {
        return new ImagesDownloader();
    }

    /**
     * Returns SfIcaDownloader; the next getter returns SFICADownloader, a separate class whose
     * name differs only in capitalisation, so check which one a caller needs.
     */
    public static UseCase getSFICADownloader() {
        return new SfIcaDownloader();
    }

    /**
     * Returns SFICADownloader, which differs from the SfIcaDownloader returned by
     * getSFICADownloader.
     */
    public static UseCase getSFICAURIDownloader() {
        return new SFICADownloader();
    }

    public static UseCase getSFWebCacheDownloader() {
        return new WebCacheDownloader();
    }

    /**
     * Returns a downloader use case for web authentication, despite the "Authenticator" name; the
     * matching service is getSFWebAuthService.
     */
    public static UseCase getSFWebAuthenticator() {
        return new SfWebAuthDownloader();
    }

    public static UseCase getSFAjaxDownloader() {
        return new SfWebAjaxDownloader();
    }

    public static UseCase getSFWebConfigDownloader() {
        return new WebConfigDownloader();
    }

    public static UseCase getSFSubscriptionUseCase() {
        return new SfSubscriptionDownloader();
    }

    /**
     * Returns a service, not a use case, even though it sits among the use-case getters; the PNA
     * subscription use case comes from getPNAUpdateSubscriptionUseCase.
     */
    public static IApiService.ResourceApi getPNASubscriptionService() {
        return  new PnaSubscriptionService();
    }

    public static UseCase getSFActiveSessionListUseCase() {
        return  new SfActiveSessionListDownloader();
    }

    public static UseCase getCasTicketUseCase() {
        return  new SfCasTicketDownloader();
    }

    public static UseCase getSFSaasAppUrlUseCase() {
        return new SaasAppDownloader();
    }

    public static UseCase getFTAEnablerUseCase() {
        return  new FTAEnabler();
    }

    /**
     * The service getters below are grouped by the IApiService sub-interface they return:
     * StoreApi, ResourceApi, AjaxApi or DemoApi. A caller must use the matching request type, such
     * as the ajax request built by createAjaxParamsRequest for getSFWebAjaxService.
     */
    public static IApiService.DemoApi getRegisterDemoService() {
        return new DemoRegisterService();
    }

    public static IApiService.StoreApi getAccountService() {
        return new AccountsApiService();
    }

    public static IApiService.StoreApi getDiscoveryService() {
        return new StoreFrontDiscoveryService();
    }

    public static IApiService.StoreApi getEndPointService() {
        return new StoreFrontEndpointService();
    }

    public static IApiService.ResourceApi getSFResourceService() {
        return new ResourceService();
    }

    public static IApiService.ResourceApi getSFImageService() {
        return new ImageService();
    }

    public static IApiService.ResourceApi getSFICAService() {
        return new StoreFrontIcaResourceService();
    }

    public static IApiService.ResourceApi getSFWebCacheService() {
        return new WebCacheService();
    }

    public static IApiService.StoreApi getSFWebAuthService() {
        return new WebAuthenticationService();
    }

    public static IApiService.AjaxApi getSFWebAjaxService() {
        return new WebAjaxService();
    }

    public static IApiService.StoreApi getSFWebConfigService() {
        return new WebConfigService();
    }

    public static IApiService.ResourceApi getSFSubscriptionService() {
        return new StoreFrontSubscriptionService();
    }

    public static IApiService.StoreApi getSFActiveSessionListService() {
        return new SFGetActiveSessionsService();
    }

    public static IApiService.StoreApi getCasTicketService() {
        return  new CasTicketService();
    }

    public static IApiService.ResourceApi getSFSaasAppUrlService() {
        return new SFGetSaasAppUrlService();
    }

    /**
     * The PNA getters mirror the StoreFront ones: a downloader use case paired with a service,
     * such as getPNAConfigDownloader with getPNAConfigService and getPNAResourceDownloader with
     * getPNAResourceService.
     */
    public static UseCase getPNAConfigDownloader() {
        return new PnaConfigDownloader();
    }

    public static UseCase getPNAResourceDownloader() {
        return new PnaResourceDownloader();
    }

    public static UseCase getPNAICADownloader() {
        return new PnaIcaDownloader();
    }

    public static UseCase getLogOffAll() {
        return new LogOffAllUseCase();
    }

    public static UseCase getRefreshUseCase() {
        return new RefreshStore();
    }

    public static IApiService.StoreApi getPNAConfigService() {
        return new PnaConfigService();
    }

    public static IApiService.ResourceApi getPNAResourceService() {
        return new PnaResourceDocumentService();
    }

    public static IApiService.ResourceApi getPNAICAService() {
        return new PnaIcaService();
    }

    /**
     * The two ICA URL services are different classes: this one returns PnaUrlService, and the next
     * returns IcaResourceService.
     */
    public static IApiService.ResourceApi getPNAICAUrlService() {
        return new PnaUrlService();
    }

    public static IApiService.ResourceApi getPNAICAUrlResIDService() {
        return new IcaResourceService();
    }

    public static UseCase getPNAUpdateSubscriptionUseCase() {
        return new PnaSubscriptionDownloader();
    }

    /**
     * Only the user input is read from the manager request; the preferred store is taken from the
     * separate argument, so the caller chooses the store.
     */
    public @NonNull static LoaderParams.Request createLoaderRequest(@NonNull ManagerParams.Request request, @NonNull Store preferredStore) {
        return new LoaderParams.Request(request.getUserInput(),preferredStore);

    }

    /**
     * Same result as the overload above, for callers that already have the user input as a string.
     */
    public @NonNull static LoaderParams.Request createLoaderRequest(@NonNull String userInput, @NonNull Store preferredStore) {
        return new LoaderParams.Request(userInput,preferredStore);
    }

    public static UseCase getStoreFrontLoader() {
        return new StoreFrontLoader();
    }

    public static UseCase getPNALoader() {
        return new PNALoader();
    }

    /**
     * Despite the name, returns a LoginPromptUseCase rather than a factory. It reads the context
     * from the application singleton, so that singleton must already have been created when this
     * is called.
     */
    public static UseCase getCredentialFactory() {
        return new LoginPromptUseCase(CitrixApplication.getInstance().getContext());
    }

    /**
     * Each parser getter hands the pull parser returned by InjectionFactory.getXmlPullParser to a
     * new parser. XmlPullParserException is declared and propagated rather than caught, so callers
     * must handle a parser that cannot be set up.
     */
    public static CParser<AccountDocument> getAccountDocumentParser() throws XmlPullParserException {
        return new AccountsDocumentParser(InjectionFactory.getXmlPullParser());
    }

    public static CParser<DiscoveryDocument> getDiscoveryDocumentParser() throws XmlPullParserException {
        return new DiscoveryDocumentParser(InjectionFactory.getXmlPullParser());
    }

    public static CParser<PNAConfig> getPNAgentConfigParser() throws XmlPullParserException {
        return  new PNAConfigParser(InjectionFactory.getXmlPullParser());
    }

    public static CParser<EndPointDocument> getEndPointDocumentParser() throws XmlPullParserException {
        return new EndPointDocumentParser(InjectionFactory.getXmlPullParser());
    }

    public static CParser<SFResourceDocument> getSFResourceDocumentParser() throws XmlPullParserException {
        return new SFResourceDoumentParser(InjectionFactory.getXmlPullParser());
    }

    public static CParser<SFActiveSessionListDocument> getSFActiveSessionListParser() throws XmlPullParserException {
        return new SFActiveSessionListParser(InjectionFactory.getXmlPullParser());
    }

    public static CParser<CasTicketDocument> getCasTicketParser() throws XmlPullParserException {
        return new CasTicketParser(InjectionFactory.getXmlPullParser());
    }

    public static CParser<SFICADocument> getSFICADocumentParser() throws XmlPullParserException {
        return  new SFICADocumentParser(InjectionFactory.getXmlPullParser());
    }

    /**
     * The one parser getter that takes no pull parser and declares no exception; it returns the
     * general DocumentParser type instead of a typed CParser.
     */
    public static DocumentParser getSFWebManifestParser() {
        return new SFWebManifestParser();
    }

    public static CParser<SFWebConfig> getSFWebConfigParser() throws XmlPullParserException {
        return new SFWebConfigParser(InjectionFactory.getXmlPullParser());
    }

    public static CParser<PNAResourceDocument> getPNAResourceDocumentParser() throws XmlPullParserException {
        return new PNAResourceDocumentParser(InjectionFactory.getXmlPullParser());
    }

    /**
     * Produces AccountDocument, the same result type as getAccountDocumentParser, but through
     * ServiceRecordParser, so either can be used where a CParser of AccountDocument is expected.
     */
    public static CParser<AccountDocument> getServiceRecordParser() throws XmlPullParserException {
        return new ServiceRecordParser(InjectionFactory.getXmlPullParser());
    }

    /**
     * Unlike the other getters, the three repository getters call getInstance instead of new, so
     * whether callers share one repository depends on what getInstance returns.
     */
    public static IStoreRepository getStoreRepository() {
        return StoreRepositoryImpl.getInstance();
    }

    public static IPNAFavoritesRepository getPNAFavoritesRepository() {
        return PNAFavoritesRepository.getInstance();
    }

    public static ICasTicketRepository getCasTicketRepository() {
        return CasTicketRepository.getInstance();
    }

    /**
     * Returns the concrete StoreFrontIcaLaunchService type rather than an IApiService interface,
     * and builds a new one on each call.
     */
    public static StoreFrontIcaLaunchService getICAURIService() {
        return new StoreFrontIcaLaunchService();
    }
}
