/*
 * Keeps one process-wide manager that owns the configuration, schedules the background event
 * sending job and turns tracker authorization requests into calls on the host's CasCallback. The
 * host answers through requestAuthorization, which writes the token, endpoint, headers and
 * metadata onto the stored row off the main thread and then reschedules the send job. A new
 * configuration is compared with the one saved by EventSendJobService to decide whether to
 * reschedule.
 */
package com.pelvaro.cas;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.dao.AuthorizationDao;

import settings.SettingsStore;

import com.pelvaro.cas.database.AppDatabase;

import com.pelvaro.cas.database.entity.Authorization;
import com.pelvaro.cas.services.EventSendJobService;

import observers.EventSubscriber;
import schedulers.RxSchedulers;
import schedulers.SchedulerProvider;

import app.eventbus.ContextEventBus;
import app.eventbus.QueueNames;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;

import io.reactivex.disposables.Disposable;

import java.net.MalformedURLException;
import java.net.URL;

public class CasManager {
    private Context context;
    private CasConfiguration configuration;
    private CasCallback callback;
    private RxSchedulers scheduler;
    private AppDatabase authorizationStore;
    private SettingsStore networkMonitor;
    /**
     * Set once by createInstance and never cleared, so later calls keep the first callback and
     * configuration.
     */
    private static CasManager instance;

    private CasManager(Context context, CasCallback callback, RxSchedulers scheduler,
                       AppDatabase authorizationStore, CasConfiguration configuration) {
        Log.d("CAS", "Creating CAS instance");
        this.context = context;
        this.callback = callback;
        this.scheduler = scheduler;
        this.authorizationStore = authorizationStore;
        // Must be assigned before applyConfiguration runs, because that method reads
        // networkMonitor.isEnabled().
        this.networkMonitor = SettingsStore.getInstance(context);

        // The check comes before the event bus subscription, so a rejected instance never
        // subscribes, and since the exception leaves createInstance, the singleton stays null.
        if (this.callback == null) {
            throw new IllegalArgumentException("CAS Callback shouldn't be empty");
        }

        applyConfiguration(configuration);

        // Subscribes once per instance; Tracker publishes on the tracker authorization queue with the tracker
        // id whenever an authorization is new or still invalid.
        ContextEventBus.getInstance().subscribe(QueueNames.fetchTrackerAuthorizationQueue, new EventSubscriber() {
            @Override
            public void onNext(Object o) {
                handleTrackerId((Integer) o);
            }

            public void handleTrackerId(Integer trackerId) {
                if (trackerId != null) {
                    Log.i("CAS", "Requesting for authorization");
                    callback.onAuthorizationRequired(trackerId);
                }
            }
        }, scheduler);
    }

    public static synchronized CasManager getInstance(Context context, CasCallback casCallback, CasConfiguration casConfiguration) {
        Context context2 = context.getApplicationContext();
        return createInstance(context, casCallback, SchedulerProvider.get(), ComponentProvider.getDataRepository(context2), casConfiguration);
    }

    static synchronized CasManager createInstance(Context context, CasCallback callback, RxSchedulers scheduler,
                                                  AppDatabase authorizationStore, CasConfiguration configuration) {
        // Synchronized on the class so concurrent first calls build only one instance; the
        // application context is stored rather than the caller's context.
        if (instance == null) {
            Context applicationContext = context.getApplicationContext();
            instance = new CasManager(applicationContext, callback, scheduler, authorizationStore, configuration);
        }
        return instance;
    }

    public Tracker createTracker(int i, ProductInfo productInfo) {
        // Each call returns a new Tracker sharing this manager's context, scheduler, database and
        // current configuration object; a later applyConfiguration does not change trackers
        // already created.
        return new Tracker(context, i, productInfo, scheduler, authorizationStore, configuration);
    }

    /**
     * Returns true when it rescheduled the send job. The new configuration, or a default one for
     * null, is stored first and then compared with the saved one: with nothing saved the job is
     * scheduled only if networkMonitor is enabled; with a saved one it is rescheduled only when
     * equals finds a difference, e.g. retry 900000 saved and 1800000 given.
     */
    public boolean applyConfiguration(CasConfiguration casConfiguration) {
        if (casConfiguration == null) {
            Log.d("CAS", "Configuration is null. Using default configuration");
            this.configuration = new CasConfiguration();
        } else {
            this.configuration = casConfiguration;
        }

        CasConfiguration oldConfiguration = EventSendJobService.loadSendConfig(context);
        Log.d("CAS", "Current configuration : " + oldConfiguration + ", New configuration : " + configuration);
        if (oldConfiguration == null && networkMonitor.isEnabled()) {
            Log.d("CAS", "Rescheduling EventSendService as the service is no more scheduled");
            scheduleEventSending();
            return true;
        } else if (oldConfiguration != null && !configuration.equals(oldConfiguration)) {
            Log.d("CAS", "Rescheduling EventSendService as the service retry time has changed");
            scheduleEventSending();
            return true;
        }
        return false;
    }

    public void scheduleEventSending() {
        EventSendJobService.scheduleJob(context, configuration);
    }


    public void requestAuthorization(int trackerId, AuthorizationParams authParams) {
        if (authParams == null) {
            Log.e("CAS", "AuthorizationParams is null");
            return;
        }

        if (!isValidCredentials(authParams.eventHubToken, authParams.endpointUrl)) {
            Log.e("CAS", "Invalid eventHubToken or endpointUrl received");
        } else {
            // updateAuthorization runs on the io scheduler and the job is scheduled on the main
            // scheduler only after it completes; errors are dropped by the empty onError, and the
            // job is still scheduled when no row was found, since that case is only logged.
            Completable.fromAction(() -> updateAuthorization(trackerId, authParams)).subscribeOn(scheduler.io()).observeOn(scheduler.main()).subscribe(new CompletableObserver() {
                @Override
                public void onComplete() {
                    EventSendJobService.scheduleJob(getContext(CasManager.this), getConfiguration(CasManager.this));
                }

                @Override
                public void onSubscribe(Disposable subscription) {
                }

                @Override
                public void onError(Throwable th) {
                }
            });
        }
    }

    private void updateAuthorization(int trackerId, AuthorizationParams authParams) {
        final AuthorizationDao authorizationDao = authorizationStore.authorizationDao();
        // Only updates an existing row; rows are inserted by Tracker.getOrCreateAuthorization, so
        // an id with no row is just logged.
        Authorization authorizationToUpdate = authorizationDao.getAuthorization(context, trackerId);
        if (authorizationToUpdate != null) {
            // The headers become the row's properties and the token is stored as the tenant;
            // marking the row valid stops Tracker from publishing this id again.
            authorizationToUpdate.setProperties(authParams.headers);
            authorizationToUpdate.setTenant(authParams.eventHubToken);
            authorizationToUpdate.setEventHubEndpointUrl(authParams.endpointUrl);
            authorizationToUpdate.setMetadata(authParams.metadata);
            authorizationToUpdate.setValid(true);
            authorizationDao.updateAuthorization(context, authorizationToUpdate);
            Log.i("CAS", "Authorization updated successfully for trackerId : " + trackerId + ", isValid : " + true);
        } else {
            Log.e("CAS", "Authorization not found for trackerId : " + trackerId);
        }
    }

    /**
     * Rejects a null or empty token or URL, then any URL that java.net.URL cannot parse, such as a
     * value with no protocol; it checks syntax only and never contacts the endpoint.
     */
    static boolean isValidCredentials(String eventHubToken, String endpointUrl) {
        if (TextUtils.isEmpty(eventHubToken)) {
            Log.e("CAS", "Invalid eventHubToken");
            return false;
        } else if (TextUtils.isEmpty(endpointUrl)) {
            Log.e("CAS", "Invalid endpointUrl");
            return false;
        }

        try {
            new URL(endpointUrl);
        } catch (MalformedURLException e) {
            Log.e("CAS", "Invalid endpointUrl : " + endpointUrl);
            return false;
        }
        return true;
    }

    /**
     * getConfiguration and getContext are used by the anonymous observer in requestAuthorization
     * and return the field values current at call time.
     */
    static CasConfiguration getConfiguration(CasManager casManager) {
        return casManager.configuration;
    }

    static Context getContext(CasManager casManager) {
        return casManager.context;
    }

    static CasCallback getCallback(CasManager casManager) {
        return casManager.callback;
    }


    public interface CasCallback {
        void onAuthorizationRequired(int i);
    }

}
