/*
 * Provides RxJava's main-thread scheduler as a HandlerScheduler on the main Looper with non-async
 * Messages. It is built through RxAndroidPlugins.initMainThreadScheduler from a Callable, and
 * getScheduler applies onMainThreadScheduler so installed hooks can replace it.
 */
package app.scheduler;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.Scheduler;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public abstract class AndroidSchedulers {
    private static final Scheduler lazyScheduler = RxAndroidPlugins.initMainThreadScheduler(new ScheduledExecutor());

    /**
     * The holder builds the Handler scheduler only when ScheduledExecutor.call first reads it.
     */
    private abstract static class MainSchedulerHolder {
        static final Scheduler mainScheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()), false);

        private MainSchedulerHolder() {
        }
    }

    public static Scheduler getScheduler() {
        return RxAndroidPlugins.onMainThreadScheduler(lazyScheduler);
    }

    static final class ScheduledExecutor implements Callable<Scheduler> {
        ScheduledExecutor() {
        }

        @Override
        public Scheduler call() throws Exception {
            return MainSchedulerHolder.mainScheduler;
        }
    }
}
