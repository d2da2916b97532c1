/*
 * Runs a persisted, periodic platform job that sends stored events for each authorization.
 * scheduleJob packs a CasConfiguration into the job extras. onStartJob unpacks it, builds the
 * EventSender and starts an Rx chain that lists authorizations, loads each one's events into an
 * (authorization, events) pair, and sends each pair. The work runs on the io scheduler and the
 * results arrive on the main scheduler, where the observer ORs them into anySent and ends the job
 * through jobFinished. loadSendConfig reads the same extras back from the pending job, so the
 * three keys must match in scheduleJob, onStartJob and loadSendConfig.
 */
package com.pelvaro.cas.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;
import android.util.Pair;

import com.pelvaro.cas.CasConfiguration;
import com.pelvaro.cas.database.entity.Authorization;

import com.pelvaro.cas.ComponentProvider;
import com.pelvaro.cas.database.AppDatabase;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.observers.DisposableObserver;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import com.pelvaro.cas.RetryStrategy;

import schedulers.RxSchedulers;
import schedulers.SchedulerProvider;

import com.pelvaro.cas.EventSender;

import settings.SettingsStore;

public class EventSendJobService extends JobService {
    private static final String TAG = "CAS-EventSendService";
    /**
     * Fixed job id: scheduling again with the same id replaces the earlier job, and loadSendConfig
     * looks up the pending job by this id.
     */
    private static final int SEND_JOB_ID = 1000002;
    private static final String KEY_RETRY_TIME = "EventSendJobService.KEY_RETRY_TIME";
    private static final String KEY_MAX_LIMIT = "EventSendJobService.KEY_MAX_LIMIT";
    private static final String KEY_SEND_DEVICE_INFO = "EventSendJobService.KEY_SEND_DEVICE_INFO";
    /**
     * Becomes true when any send in the chain returns true, and decides whether onComplete asks
     * for a reschedule.
     */
    boolean anySent;
    /**
     * These three are set in onStartJob before startSending runs, and the chain's lambdas and
     * observer read them.
     */
    EventSender eventSender;
    AppDatabase repository;
    RxSchedulers schedulers;
    /**
     * Holds the running send chain so that onStopJob can cancel it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Schedules the periodic send job with the configuration stored in its extras, using default
     * CasConfiguration values when none is given. The scheduled flag in SettingsStore is set only
     * when the scheduler reports success.
     */
    public static void scheduleJob(Context context, CasConfiguration casConfiguration) {
        Log.d(TAG, "Scheduling EventSendJobService, " + casConfiguration);
        ComponentName componentName = new ComponentName(context, EventSendJobService.class);
        if (casConfiguration == null) {
            casConfiguration = new CasConfiguration();
        }
        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putLong(KEY_RETRY_TIME, casConfiguration.getRetryTimeInMillis());
        persistableBundle.putInt(KEY_MAX_LIMIT, casConfiguration.getMaxEventCount());
        // Stored as an int: true becomes 1, and both readers treat only 1 as true.
        persistableBundle.putInt(KEY_SEND_DEVICE_INFO, casConfiguration.getSendDeviceInfo() ? 1 : 0);
        JobInfo.Builder builder = new JobInfo.Builder(SEND_JOB_ID, componentName);
        // Network type 1 means any network, and backoff policy 1 is exponential starting at 120000
        // ms. The period equals the retry time, so a retry time of 3600000 ms runs the job about
        // once an hour, and setPersisted keeps the job across reboots.
        builder.setRequiredNetworkType(1).setBackoffCriteria(120000L, 1).setPeriodic(casConfiguration.getRetryTimeInMillis()).setPersisted(true).setExtras(persistableBundle);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService("jobscheduler");
        if (jobScheduler != null) {
            int schedule = jobScheduler.schedule(builder.build());
            // 1 is JobScheduler.RESULT_SUCCESS; any other result leaves the scheduled flag
            // unchanged.
            if (schedule != 1) {
                Log.e(TAG, "Schedule periodic failed");
                return;
            } else {
                Log.d(TAG, "EventSendJobService scheduled successfully");
                SettingsStore.getInstance(context).setEventJobScheduled(true);
                return;
            }
        }
        Log.e(TAG, "JobScheduler is null");
    }

    /**
     * Static bridge that the observer in startSending uses to end the job.
     */
    static void finish(EventSendJobService eventSendJobService, JobParameters jobParameters, boolean reschedule) {
        eventSendJobService.finishJob(jobParameters, reschedule);
    }

    /**
     * jobFinished is skipped for null parameters; with reschedule true, the platform reruns the
     * job using the backoff criteria.
     */
    private void finishJob(JobParameters jobParameters, boolean reschedule) {
        if (jobParameters != null) {
            jobFinished(jobParameters, reschedule);
        }
    }

    /**
     * Wraps one authorization's event lookup, emitting at most one pair and then completing.
     */
    Observable fetchEventsFor(final Authorization authorization) {
        return Observable.create(emitter -> emitEventsFor(authorization, emitter));
    }

    private void emitEventsFor(Authorization authorization, ObservableEmitter observableEmitter) {
        // The query runs on the subscribing thread, which startSending sets to the io scheduler.
        List forUserTracker = this.repository.eventDao().findEventsByTrackerId(authorization.getUserTrackerId());
        // A disposed emitter gets neither an item nor completion, so a cancelled chain stops here.
        if (!observableEmitter.isDisposed()) {
            // An authorization with no events emits nothing, so nothing is sent for it and anySent
            // is left alone.
            if (forUserTracker != null && forUserTracker.size() > 0) {
                Log.i(TAG, "Fetched events for authorization,  id : " + authorization.getId() + ", count : " + forUserTracker.size());
                observableEmitter.onNext(new Pair<>(authorization, forUserTracker));
            } else {
                Log.i(TAG, "No events available for authorization,  id : " + authorization.getId());
            }
            observableEmitter.onComplete();
        }
    }

    // Sends the events of one (authorization, events) pair on behalf of the given service.
    public static Boolean sendPair(EventSendJobService service, Pair pair) {
        return service.sendEvents(pair);
    }

    /**
     * Returns EventSender.send's result, with pair.first cast to the Authorization and pair.second
     * to its event list.
     */
    private Boolean sendEvents(Pair pair) {
        return this.eventSender.send((Authorization) pair.first, (List) pair.second);
    }

    /**
     * Each authorization is flat-mapped to its event pair, each pair is sent, and each Boolean
     * result reaches the observer. Because flatMap merges the inner streams, onComplete fires only
     * after every lookup has completed; an error from any lookup or send skips the rest and goes
     * to onError.
     */
    DisposableObserver startSending(JobParameters jobParameters) {
        return (DisposableObserver) authorizations(this).flatMap(authorization -> fetchEventsFor((Authorization) authorization)).map(pair -> sendPair(this, (Pair) pair)).subscribeOn(this.schedulers.io()).observeOn(this.schedulers.main()).subscribeWith(new DisposableObserver() {
            public void accumulate(Boolean bool) {
                // The OR keeps anySent true once any pair is sent, so results false, true, false
                // leave it true.
                EventSendJobService.this.anySent |= bool.booleanValue();
            }

            @Override
            public void onError(Throwable error) {
                Log.e(EventSendJobService.TAG, "Error while sending events : \n" + error.getMessage());
                // An error always asks the platform for a retry with backoff.
                EventSendJobService.this.finishJob(jobParameters, true);
            }

            @Override
            public void onComplete() {
                Log.d(EventSendJobService.TAG, "Event send complete!!");
                EventSendJobService eventSendJobService = EventSendJobService.this;
                boolean sent = eventSendJobService.anySent;
                // The reschedule flag equals anySent: true when at least one send returned true,
                // false when none did or there was nothing to send.
                finish(eventSendJobService, jobParameters, sent);
            }

            @Override
            public void onNext(Object obj) {
                accumulate((Boolean) obj);
            }
        });
    }

    /**
     * Emits every authorization the DAO returns, then completes. A null or empty list completes
     * with no items, so the whole chain completes and the job finishes without sending.
     */
    private void emitAuthorizations(Context context, ObservableEmitter observableEmitter) {
        if (!observableEmitter.isDisposed()) {
            List<Authorization> valid = this.repository.authorizationDao().getAllAuthorizations(context);
            if (valid != null && valid.size() > 0) {
                for (Authorization authorization : valid) {
                    observableEmitter.onNext(authorization);
                }
            } else {
                Log.i(TAG, "No valid authorization");
            }
            observableEmitter.onComplete();
        }
    }

    /**
     * Reads the configuration stored with the pending send job. Returns null when there is no
     * scheduler, no pending job, or any of the three keys is missing, so callers must handle null.
     */
    public static CasConfiguration loadSendConfig(Context context) {
        JobInfo jobInfo;
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService("jobscheduler");
        if (jobScheduler != null) {
            jobInfo = jobScheduler.getPendingJob(SEND_JOB_ID);
        } else {
            jobInfo = null;
        }
        CasConfiguration casConfiguration = null;
        if (jobInfo != null) {
            PersistableBundle extras = jobInfo.getExtras();
            if (extras.containsKey(KEY_MAX_LIMIT) && extras.containsKey(KEY_RETRY_TIME) && extras.containsKey(KEY_SEND_DEVICE_INFO)) {
                casConfiguration = new CasConfiguration(extras.getInt(KEY_MAX_LIMIT), extras.getLong(KEY_RETRY_TIME), extras.getInt(KEY_SEND_DEVICE_INFO) == 1);
            }
        }
        return casConfiguration;
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.d(TAG, "onStartJob called");
        this.schedulers = SchedulerProvider.get();
        this.repository = ComponentProvider.getDataRepository(this);
        PersistableBundle extras = jobParameters.getExtras();
        // If any key is missing, default CasConfiguration values are used instead of failing the
        // job.
        CasConfiguration casConfiguration = extras.containsKey(KEY_RETRY_TIME) && extras.containsKey(KEY_MAX_LIMIT) && extras.containsKey(KEY_SEND_DEVICE_INFO) ? new CasConfiguration(extras.getInt(KEY_MAX_LIMIT), extras.getLong(KEY_RETRY_TIME), extras.getInt(KEY_SEND_DEVICE_INFO) == 1) : new CasConfiguration();
        this.eventSender = new EventSender(this, casConfiguration, new RetryStrategy(), this.repository);
        this.disposables.add(startSending(jobParameters));
        // Returning true tells the platform that the work goes on in the background until
        // jobFinished is called.
        return true;
    }

    /**
     * Cancels the send chain when the platform stops the job; both branches return true, which
     * asks the platform to reschedule the job.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(TAG, "On Stop Called");
        if (!this.disposables.isDisposed()) {
            this.disposables.dispose();
            return true;
        }
        return true;
    }

    /**
     * Defers the authorization query until subscription, so it runs on the io scheduler chosen in
     * startSending.
     */
    Observable authorizations(final Context context) {
        return Observable.create(emitter -> emitAuthorizations(context, emitter));
    }
}
