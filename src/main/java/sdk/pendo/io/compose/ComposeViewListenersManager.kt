/*
 * Turns draws of tracked view groups into events on a shared flow by keeping one draw listener on
 * each tracked view. Views are held in a map keyed by Int id. addComposeViewListenersTemp makes
 * that map match a supplied map: it detaches the listener from ids that are gone and attaches it
 * to new ids. removeAllViewsInListenersMap detaches the listener from every view and empties the
 * map. Both run their work in a coroutine on the main dispatcher, so the map changes after the
 * synchronized call returns.
 */
package sdk.pendo.io.compose

import android.view.ViewGroup
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import sdk.pendo.io.logging.PendoLogger

internal class ComposeViewListenersManager(
    private val drawEventsFlow: MutableSharedFlow<Unit>, // Accept events via constructor
    private val coroutineMainDispatcher: CoroutineDispatcher = Dispatchers.Main
) {
    private val drawListener = ViewTreeObserver.OnDrawListener {
        // tryEmit never suspends inside the draw pass, and whether an event is kept depends on the
        // flow's buffer settings.
        drawEventsFlow.tryEmit(Unit) // Emit into the shared flow
    }

    /**
     * Weak references let tracked views be garbage collected while their ids stay in the map.
     */
    private var composeViewMap: MutableMap<Int, WeakReference<ViewGroup>> = mutableMapOf()

    @Synchronized
    fun addComposeViewListenersTemp(androidComposeViewMap: Map<Int, WeakReference<ViewGroup>>) {
        CoroutineScope(coroutineMainDispatcher).launch {
            // update androidComposeViews map if the view is no longer in the map,
            // we remove the draw listener
            // Remove stale views
            val updatedMap = composeViewMap.filterKeys { viewId ->
                if (viewId !in androidComposeViewMap) {
                    PendoLogger.d("ComposeViewListenersManager", "androidComposeView is not in the map anymore, removing it - $viewId")
                    // If the view was already collected, get() is null and no removal happens.
                    composeViewMap[viewId]?.get()?.viewTreeObserver?.removeOnDrawListener(drawListener)
                    return@filterKeys false
                }
                true
            }
            // The filtered copy replaces the tracked map, so the putAll below writes into it.
            composeViewMap = updatedMap as MutableMap<Int, WeakReference<ViewGroup>>

            // Add new views
            val newViews = androidComposeViewMap.filterKeys { viewId ->
                !composeViewMap.containsKey(viewId)
            }
            // If ids {1,2} are tracked and {2,3} are supplied, 1 is detached, 3 is attached, 2 is
            // left alone, and the result is {2,3}.
            newViews.forEach { (viewId, viewRef) ->
                PendoLogger.d("ComposeViewListenersManager", "androidComposeView is new, adding it - $viewId for view ${viewRef.get()}")
                // A collected view gets no listener, but its id is still added to the map.
                viewRef.get()?.viewTreeObserver?.addOnDrawListener(drawListener)
            }
            composeViewMap.putAll(newViews)
            PendoLogger.d("ComposeViewListenersManager", "over all we now have - ${composeViewMap.size}")
        }
    }

    @Synchronized
    fun removeAllViewsInListenersMap() {
        CoroutineScope(coroutineMainDispatcher).launch {
            val allViewRef = composeViewMap.values
            allViewRef.forEach { viewRef ->
                // Views that were already collected have no listener left to remove
                val view = viewRef.get() ?: return@forEach
                view.viewTreeObserver.removeOnDrawListener(drawListener)
            }
            composeViewMap.clear()
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    fun getComposeViewMap(): MutableMap<Int, WeakReference<ViewGroup>> = composeViewMap
    /**
     * Replaces the map without adding or removing any listeners.
     */
    fun setComposeViewMap(composeViewMap: MutableMap<Int, WeakReference<ViewGroup>>) {
        this.composeViewMap = composeViewMap
    }

    fun getDrawListener() = drawListener

    companion object
}
