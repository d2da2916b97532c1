/*
 * Connects the connection strength bus to the toolbar's RecyclerView so matching toolbar items are
 * redrawn when an event arrives. subscribe registers the observer, and the bus hands the resulting
 * disposable back through onSubscribe so that unsubscribe can dispose it later. For each event,
 * the item whose id equals the event value is found. For notification events, that item's progress
 * is first copied from SessionConnectionStrength.csiScore. Then a change notification is posted to
 * the view's message queue.
 */
package com.pelvaro.hdx.client.gui.toolbar.csi.events

import io.reactivex.Observer as EventObserver
import io.reactivex.disposables.Disposable as Subscription
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.hdx.client.gui.toolbar.ToolbarAdapter
import com.pelvaro.hdx.client.gui.toolbar.ToolbarItem
import com.pelvaro.hdx.client.gui.toolbar.csi.api.SessionConnectionStrength
import com.pelvaro.util.LogFacade

internal class ConnectionStrengthEventHandler(
    private val adapter: ToolbarAdapter,
    private val recyclerView: RecyclerView
) {
    private var subscription: Subscription? = null

    private val observer = object : EventObserver<ConnectionStrengthEventBus.ConnectionStrengthEvent> {
        override fun onNext(event: ConnectionStrengthEventBus.ConnectionStrengthEvent) {
            updateToolbarItems(event)
        }

        override fun onComplete() {
            LogFacade.logger.logVerbose(TAG, "Toolbar observer onComplete")
        }

        override fun onError(e: Throwable) {
            LogFacade.logger.logError(TAG, "Toolbar observer onError: ${e.message}")
        }

        override fun onSubscribe(d: Subscription) {
            // The subject calls onSubscribe during the subscribe call, so the disposable is stored
            // before subscribe() returns.
            setSubscription(d)
        }
    }

    /**
     * Subscribes to connection strength events from the event bus.
     * This will start receiving connection strength updates and update the UI accordingly.
     */
    fun subscribe() {
        ConnectionStrengthEventBus.instance.getSubject().subscribe(observer)
    }

    /**
     * Keeps the subscription handed over by the event bus so it can be disposed later.
     */
    fun setSubscription(subscription: Subscription?) {
        this.subscription = subscription
    }

    /**
     * Unsubscribes from connection strength events and cleans up resources.
     */
    fun unsubscribe() {
        // Clearing the field after disposing makes a second unsubscribe, or one made before any
        // subscribe, a no-op.
        subscription?.dispose()
        subscription = null
    }

    private fun updateToolbarItems(event: ConnectionStrengthEventBus.ConnectionStrengthEvent) {
        adapter.getItems().forEachIndexed { index, baseItem ->
            val item = baseItem as ToolbarItem
            // The event value carries a toolbar item id, not a strength score.
            if (item.itemId == event.value) {
                if (event.type == ConnectionStrengthEventBus.EventType.CONNECTION_NOTIFICATION) {
                    // Only CONNECTION_NOTIFICATION events change progress; CONNECTION_STRENGTH
                    // events just trigger a redraw of the matching item.
                    if (item.progress != SessionConnectionStrength.csiScore) {
                        item.progress = SessionConnectionStrength.csiScore
                    }
                }
                // Posting defers the adapter call to the view's thread, because events run on
                // whichever thread called postEvent; the item is passed as the change payload.
                recyclerView.post {
                    adapter.notifyItemChanged(index, item)
                }
            }
        }
    }

    companion object {
        private const val TAG = "ConnectionStrengthEventHandler"
    }
}
