/*
 * Watches navigation events from a custom tab and reports, at most once, that navigation has
 * settled. Starts and finishes adjust a counter. Each finish, and each tab-shown after the first,
 * schedules a delayed check on the main thread. That check calls onNavigationFinished only if no
 * navigation is active, one has started, none has been reported yet, and tabReady is false.
 */
package app.customtab

import android.os.Bundle
import androidx.browser.customtabs.CustomTabsCallback
import com.pelvaro.authmanagerlite.AMLKoinComponent
import logging.Logger2 as Logger
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableCompletableObserver
import java.util.concurrent.TimeUnit
import org.koin.core.inject

class NavigationCallback(val navigationFinishedCallback: NavigationFinishedCallback): CustomTabsCallback(), AMLKoinComponent{

    private val tag = "NavigationCallback"
    private val loggerLazy = inject<Logger>()
    private val logger
        get() = loggerLazy.value

    @Volatile private var activeNavigations = 0
    @Volatile private var firstNavigation = true
    @Volatile private var navigationStarted = false
    /**
     * Never cleared once set, so an instance reports completion at most once.
     */
    @Volatile private var navigationFinished = false
    @Volatile private var tabReady = false

    private fun delayNavigationFinished(seconds: Long) {
        logger.debug(tag, "!@ delayNavigationFinished starts...")

        Completable.timer(seconds, TimeUnit.SECONDS,
                AndroidSchedulers.mainThread()).subscribe(object : DisposableCompletableObserver() {

                    override fun onComplete() {
                        // State is read when the timer fires, not when it was scheduled. For
                        // example, START then FINISHED leaves the count at 0, but a new START
                        // within the 5 seconds raises it to 1 and this check does nothing.
                        if (activeNavigations == 0 && navigationStarted
                            && navigationFinished == false  && tabReady == false) {

                            navigationFinished = true
                            logger.debug(tag, "!@ delayNavigationFinished onComplete ..")
                            navigationFinishedCallback.onNavigationFinished()
                        }
                    }

                    override fun onError(e: Throwable) {
                        logger.error(tag, "!@ delayNavigationFinished error $e ..")
                    }
                })

    }

    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
        super.onNavigationEvent(navigationEvent, extras)

        logger.verbose(tag, "!@ onNavigationEvent " + navigationEvent + " ...")

        when(navigationEvent) {

            NAVIGATION_STARTED -> {
                navigationStarted = true
                activeNavigations++
            }
            NAVIGATION_FINISHED -> {
                activeNavigations--
                delayNavigationFinished(5)
            }
            TAB_SHOWN -> {
                // Showing the tab clears the tabReady flag that TAB_HIDDEN sets, so a pending or
                // newly scheduled check can report again.
                tabReady= false;
                // the first TAB_SHOWN event is ignored
                if(!firstNavigation) {
                    delayNavigationFinished(4)
                }
                firstNavigation = false;
            }
            TAB_HIDDEN -> {
                tabReady = true;
            }
        }
    }
}
