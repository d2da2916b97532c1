/*
 * Static lookup points that hand out app-wide services, mostly by delegating to each type's
 * getInstance(), and that build fresh objects for use cases, executors and XML parsers. It holds
 * no state of its own, so any sharing comes from the getInstance() implementations it calls.
 * Several accessors return the same HdxLauncher.getInstance() result under different interface
 * types.
 */
package app.factory;

import app.auth2.AuthDependencies;
import app.auth2.AuthManagerWrapper;
import app.auth2.AuthServiceClient;
import app.auth2.CredentialCallback;
import app.detect.DetectionUseCase;
import app.hdx.launch.HdxLauncher;
import app.hdx.launch.LaunchPolicy;
import app.hdx.launch.SessionLauncher;
import app.validation.ValidatorRegistry;

import com.pelvaro.client.Receiver.interactor.InteractorFactory;
import com.pelvaro.client.Receiver.repository.authMan.api.ConnectionLeaseServiceApi;
import com.pelvaro.client.Receiver.repository.storage.ResourceFileStorage;
import com.pelvaro.client.Receiver.repository.storage.WebFileStorage;
import com.pelvaro.client.Receiver.shield.init.AccountDocumentRefreshService;
import com.pelvaro.client.Receiver.shield.init.LeaseCallHomeScheduler;
import com.pelvaro.client.Receiver.shield.init.LeaseEndpointService;
import com.pelvaro.client.Receiver.shield.init.LeasePropertiesScheduler;
import com.pelvaro.client.Receiver.shield.init.LeasePropertiesService;
import com.pelvaro.client.Receiver.shield.utils.CallHomePayloadBuilder;
import com.pelvaro.client.Receiver.shield.utils.LeasePropertiesUtils;
import com.pelvaro.client.Receiver.shield.utils.LeaseUtils;
import com.pelvaro.client.Receiver.usecases.ManageStoreUseCase;
import com.pelvaro.client.Receiver.usecases.QueueHandler;
import com.pelvaro.client.Receiver.usecases.ThreadPoolUseCaseExecutor;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseExecutor;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServiceLocator {

    public static CredentialCallback getSessionService() {
        return AuthDependencies.getInstance();
    }

    public static AccountDocumentRefreshService getAccountDocumentRefreshService() {
        return AccountDocumentRefreshService.getInstance();
    }

    public static AuthServiceClient getDataStore() {
        return AuthManagerWrapper.getInstance();
    }

    public static CallHomePayloadBuilder getShieldUtils() {
        return CallHomePayloadBuilder.getInstance();
    }

    public static InteractorFactory createInteractor() {
        return new InteractorFactory();
    }

    public static ConnectionLeaseServiceApi getConnectionLeaseService() {
        return ConnectionLeaseServiceApi.getInstance();
    }

    /**
     * Returns a new DetectionUseCase on each call; ComponentFactory registers it as the store
     * list's DETECTION_FACTORY handler.
     */
    public static UseCase createDefaultUseCase() {
        return new DetectionUseCase();
    }

    /**
     * getPreferenceStore, getSecureStore and getStorageHelper all return
     * HdxLauncher.getInstance(), typed as SessionLauncher or LaunchPolicy. Changing that one
     * object changes what all three callers receive.
     */
    public static SessionLauncher getPreferenceStore() {
        return HdxLauncher.getInstance();
    }

    public static LeaseCallHomeScheduler getLeaseInitializer() {
        return LeaseCallHomeScheduler.getInstance();
    }

    public static LeaseEndpointService getLeaseEndpointService() {
        return LeaseEndpointService.getInstance();
    }

    public static LeasePropertiesService getLeasePropertiesService() {
        return LeasePropertiesService.getInstance();
    }

    public static LeasePropertiesUtils getLeasePropertiesUtils() {
        return LeasePropertiesUtils.getInstance();
    }

    public static LeasePropertiesScheduler getLeaseRefresher() {
        return LeasePropertiesScheduler.getInstance();
    }

    public static LeaseUtils getShieldHelper() {
        return LeaseUtils.getInstance();
    }

    /**
     * Returns a new ManageStoreUseCase typed as the generic UseCase.
     */
    public static UseCase createHttpHelper() {
        return new ManageStoreUseCase();
    }

    public static LaunchPolicy getSecureStore() {
        return HdxLauncher.getInstance();
    }

    public static SessionLauncher getStorageHelper() {
        return HdxLauncher.getInstance();
    }

    public static QueueHandler getQueueHandler() {
        return QueueHandler.getInstance();
    }

    /**
     * Builds a handler around the given executor through UseCaseHandler.create. getUseCaseRunner
     * instead returns the instance from UseCaseHandler.getInstance(). createUseCaseInvoker
     * supplies a ThreadPoolUseCaseExecutor that can be passed here.
     */
    public static UseCaseHandler wrapUseCase(UseCaseExecutor useCaseExecutor) {
        return UseCaseHandler.create(useCaseExecutor);
    }

    public static ValidatorRegistry getEventBus() {
        return ValidatorRegistry.getInstance();
    }

    /**
     * Every presenter that ComponentFactory builds with a runner receives this value, fetched anew
     * on each call.
     */
    public static UseCaseHandler getUseCaseRunner() {
        return UseCaseHandler.getInstance();
    }

    public static UseCaseExecutor createUseCaseInvoker() {
        return new ThreadPoolUseCaseExecutor();
    }

    public static ResourceFileStorage getRepository() {
        return WebFileStorage.getInstance();
    }

    /**
     * A new factory and parser are created on each call, so parsers are never shared between
     * callers; creation failures surface as XmlPullParserException.
     */
    public static XmlPullParser createXmlParser() throws XmlPullParserException {
        return createXmlParserFactory().newPullParser();
    }

    private static XmlPullParserFactory createXmlParserFactory() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness makes the parser report namespace URIs and local names separately
        // instead of raw prefixed names, so callers can match elements by namespace.
        factory.setNamespaceAware(true);
        return factory;
    }
}
