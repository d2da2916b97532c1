/*
 * Builds and caches the concrete services the autoconfig code depends on, from one application
 * Context and the store repository singleton. Most getters are synchronized and create their
 * object on the first call, then return that same instance; the logger and the async operation
 * provider are new on each call. The preference repository combines saved shared preferences, XML
 * defaults and two writers (the default preferences file and the "HDX" file through
 * HdxPreferenceAdapter) into one data source. The network provider is built only when the utility
 * provider first asks its supplier for it.
 */
package com.pelvaro.client.Receiver.util.autoconfig.external;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.NetworkProvider;
import com.pelvaro.client.Receiver.util.autoconfig.PlatformServicesProvider;
import com.pelvaro.client.Receiver.util.autoconfig.PreferenceWriter;
import com.pelvaro.client.Receiver.util.autoconfig.async.AsyncJobOperationProvider;
import com.pelvaro.client.Receiver.util.autoconfig.data.ConfigurationRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.DefaultConfigurationDataSource;
import com.pelvaro.client.Receiver.util.autoconfig.data.LocalPreferenceRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.LocalStoreDataSource;
import com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceDataSource;
import com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.StoreDataSource;
import com.pelvaro.client.Receiver.util.autoconfig.data.StoreListRepository;
import com.pelvaro.client.Receiver.util.autoconfig.utils.DefaultUriProcessor;
import com.pelvaro.client.Receiver.util.autoconfig.utils.DefaultUtilityProvider;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Application specific services
 */
public class PlatformServicesProviderImpl implements PlatformServicesProvider {
    private final Context applicationContext;
    /**
     * Created on the first get() with the shared SSL socket factory and a logger, then reused for
     * later calls.
     */
    private Supplier<NetworkProvider> networkProviderSupplier = new Supplier<NetworkProvider>() {
        private NetworkProvider networkProvider;

        @Override
        public NetworkProvider get() {
            if (networkProvider == null) {
                networkProvider = new NetworkProviderImpl(CitrixSSLSocketFactory.getSocketFactory(), getLogger());
            }
            return networkProvider;
        }
    };
    private ConfigurationRepository configurationRepository;
    private PreferenceRepository preferenceRepository;
    private UtilityProvider utilityProvider;
    private StoreListRepository storeListRepository;
    private final IStoreRepository storeRepository;
    private LocalStoreDataSource storeDataSource;

    /**
     * Private; instances come only from newInstance.
     */
    private PlatformServicesProviderImpl(Context applicationContext, IStoreRepository storeRepository) {
        this.applicationContext = applicationContext;
        this.storeRepository = storeRepository;
    }

    /**
     * Creates the utility provider too on the first call if it doesn't exist yet, since the data
     * source is built with it.
     */
    private synchronized StoreDataSource getStoreDataSource() {
        if (storeDataSource == null) {
            storeDataSource = new LocalStoreDataSource(storeRepository, getUtilityProvider(), getLogger());
        }

        return storeDataSource;
    }

    public static PlatformServicesProvider newInstance(Context applicationContext) {
        // Stores the application context rather than the one passed in, so a passed Activity is
        // not retained.
        return new PlatformServicesProviderImpl(applicationContext.getApplicationContext(), StoreRepositoryImpl.getInstance());
    }

    @Override
    public AsyncJobOperationProvider getAsynchronousOperationProvider() {
        // A new provider per call; nothing is cached.
        return new AsyncJobOperationProvider();
    }

    @Override
    public Context getApplicationContext() {
        return applicationContext;
    }

    @Override
    public synchronized ConfigurationRepository getConfigurationRepository() {
        if (configurationRepository == null) {
            final DefaultConfigurationDataSource configRemoteDataSource = new DefaultConfigurationDataSource(utilityProvider);

            configurationRepository = new ConfigurationRepository(configRemoteDataSource, getLogger(), utilityProvider, getStoreDataSource());
        }

        return configurationRepository;
    }

    @Override
    public Logger getLogger() {
        // Each call returns a fresh LogcatLogger; it has no fields, so separate instances behave
        // the same.
        return new LogcatLogger();
    }

    @Override
    public synchronized PreferenceRepository getPreferenceRepository() {
        if (preferenceRepository == null) {

            // Values already saved in the default shared preferences.
            SharedPreferenceReader sharedPreferenceReader = new SharedPreferenceReader(PreferenceManager.getDefaultSharedPreferences(applicationContext));

            PreferenceParser preferenceParser = new PreferenceParser();
            // Fallback values from the preferences XML; parsing waits until the first read.
            AlternativeDefaultsReader defaultsReader = new AlternativeDefaultsReader(applicationContext, preferenceParser, getLogger());
            PreferenceDataSource preferenceDataSource = new PreferenceDataSource(getPreferenceWriters(), sharedPreferenceReader, defaultsReader);

            // Repository work is given AsyncTask's shared thread pool executor.
            preferenceRepository = new LocalPreferenceRepository(getUtilityProvider(), AsyncTask.THREAD_POOL_EXECUTOR, preferenceDataSource);
        }

        return preferenceRepository;
    }

    /**
     * Returns a list of editable SPs, is a responsibility of the caller to commit.
     *
     * @return Writers that wil be used to apply given configuration
     */
    @SuppressLint("CommitPrefEdits")
    List<PreferenceWriter> getPreferenceWriters() {
        // The two writers edit different files: the default shared preferences with a null
        // adapter, and the private "HDX" file with an HdxPreferenceAdapter. Each call opens new
        // editors, so the caller must commit the ones from the list it applied changes to.
        PreferenceWriter sharedPreferenceWriter = new SharedPreferenceWriter(PreferenceManager.getDefaultSharedPreferences(applicationContext).edit(), null);
        PreferenceWriter hdxPreferenceWriter = new SharedPreferenceWriter(applicationContext.getSharedPreferences("HDX", Context.MODE_PRIVATE).edit(), new HdxPreferenceAdapter(getLogger()));

        // Arrays.asList returns a fixed-size list; add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(sharedPreferenceWriter, hdxPreferenceWriter);
    }

    @Override
    public synchronized StoreListRepository getStoreListRepository() {
        if (storeListRepository == null) {
            storeListRepository = new StoreListRepository(storeDataSource, getLogger(), getUtilityProvider());
        }

        return storeListRepository;
    }

    @Override
    public synchronized UtilityProvider getUtilityProvider() {
        if (utilityProvider == null) {
            // The supplier is passed instead of a built NetworkProvider, so the network provider
            // and its socket factory are created only when first requested.
            utilityProvider = new DefaultUtilityProvider(networkProviderSupplier, new DefaultUriProcessor(getLogger()));
        }

        return utilityProvider;
    }
}
