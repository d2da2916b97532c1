/*
 * Mirrors toolbar visibility onto two notch buttons: subscribe() attaches one observer to the
 * ToolbarEventBus event stream, and each event's isVisible() value goes to
 * ToolbarUtil.updateNotchImages, which swaps both images on the main thread. The observer's
 * onSubscribe stores the Disposable, so unsubscribe() only has something to cancel after
 * subscribe() has run.
 */
package com.pelvaro.hdx.client.gui.toolbar

import io.reactivex.Observer
import io.reactivex.disposables.Disposable as Subscription
import androidx.appcompat.widget.AppCompatImageButton
import com.pelvaro.util.LogFacade

class ToolbarNotchHandler(
    private val toolbarNotchLandscape: AppCompatImageButton,
    private val toolbarNotchPortrait: AppCompatImageButton
) {
    var disposable: Subscription? = null

    fun subscribe() {
        ToolbarEventBus.getInstance().getEvents().subscribe(observer)
    }

    fun unsubscribe() {
        disposable?.dispose()
        disposable = null
    }

    companion object {
        private const val TAG = "ToolbarNotificationEventHandler"
    }

    private fun applyNotchImages(visible: Boolean) {
        ToolbarUtil.updateNotchImages(toolbarNotchLandscape, toolbarNotchPortrait, visible)
    }

    private val observer: Observer<Any> = object : Observer<Any> {
        override fun onSubscribe(d: Subscription) {
            this@ToolbarNotchHandler.disposable = d
        }

        override fun onNext(o: Any) {
           // Every item must be a ToolbarEventBus.ToolbarEvent; an item of any other type makes
           // this cast throw ClassCastException.
           onNotificationEvent(o as ToolbarEventBus.ToolbarEvent)
        }

        fun onNotificationEvent(event: ToolbarEventBus.ToolbarEvent) {
            applyNotchImages(event.isVisible())
        }

        override fun onError(e: Throwable) {
            LogFacade.logger.logError(TAG, "Toolbar observer onError " + e.message)
        }

        override fun onComplete() {
            LogFacade.logger.logError(TAG, "Toolbar observer onComplete")
        }
    }
}
