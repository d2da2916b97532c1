/*
 * Passes Custom Tabs service connect and disconnect events to a listener held only weakly, so this
 * connection does not keep the listener alive; once the listener is collected, events are dropped.
 */
package app.customtab

import android.content.ComponentName
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import java.lang.ref.WeakReference

class WeakServiceConnection(connectionCallback: ServiceConnectionListener) : CustomTabsServiceConnection() {

    private val connectionCallbackRef: WeakReference<ServiceConnectionListener> = WeakReference(connectionCallback)

    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        connectionCallbackRef.get()?.onServiceConnected(client)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        connectionCallbackRef.get()?.onServiceDisconnected()
    }

}
