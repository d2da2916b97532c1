/*
 * Shows a store account row on an AndroidX preference screen, with a capital initial, the store
 * name and the user name. Tapping the row asks for confirmation through PipController and then
 * opens StoreEditActivity. Details given to setStoreDetails are kept in fields and copied into the
 * views at once if the row is already bound, or later in onBindViewHolder. The confirmed action
 * runs on the handler given to setUiThreadHandler, so if no handler is set, confirming does
 * nothing.
 */
package com.pelvaro.client.Receiver.ui.customcomponents.preferences

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.pelvaro.client.Receiver.ui.activities.StoreEditActivity
import com.pelvaro.client.Receiver.util.ReceiverUtils.PlatformHelper
import com.pelvaro.common.uihdx.util.PipController
import app.factory.ServiceFactory2
import flags.FeatureFlags
import app.resources2.ColorIds
import app.resources2.LayoutIds
import resources.ResourceIds
import app.resources2.ViewIds
import java.util.Locale

class AccountDetailPreference: Preference {
    /**
     * The name fields outlive view binding, so each rebind of a recycled row can refill it from
     * them.
     */
    private var storeName: String? = null
    private var storeUserName: String? = null
    /**
     * These view references come from the latest bind and stay null until the first bind.
     * setStoreDetails treats a non-null initialView as meaning the row is bound.
     */
    private var initialView: TextView? = null
    private var nameView: TextView? = null
    private var userNameView: TextView? = null
    private var uiHandler: Handler? = null
    private val clickListener: View.OnClickListener
    var storeKey: String? = null

    /**
     * This is the callback handed to confirmAndRun. It reads storeKey and storeName from the
     * preference when the user confirms, not when the callback is created.
     */
    class StoreEditLauncher(val preference : AccountDetailPreference) : PipController.PipCallback() {
        override fun onConfirm() {
            preference.uiHandler?.post {
                // The edit screen opens only when the feature is enabled for this storeKey. The
                // code then forces storeKey, the repository record and storeName with !!, so all
                // three must be present, and storeName must be non-empty.
                if (FeatureFlags.getInstance().isFeatureEnabled(ResourceIds.storeEditFeature, preference.storeKey)) {
                    val repository = ServiceFactory2.createStoreRepository()
                    val record = repository.getStoreWrapper(preference.storeKey!!)
                    val intent = Intent(preference.context, StoreEditActivity::class.java)
                    // The cached state is set before the activity starts. It holds the record, the
                    // initial colour, the first character as typed (not upper-cased here, so
                    // "north" gives "n") and the full name.
                    repository.setCachedState(record!!, PlatformHelper.getColorCompat(preference.context, ColorIds.storeInitialColor), preference.storeName!![0].toString(), preference.storeName)
                    preference.context.startActivity(intent)
                }
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setLayoutResource(LayoutIds.accountDetailPreference)
        // The listener is built once and reused on every bind. The prompt text falls back to an
        // empty string if resources can't be read, and the account prompt flag is forced non-null.
        clickListener = View.OnClickListener {
            PipController.confirmAndRun(this.context, context?.resources?.getString(ResourceIds.accountPromptText)?:"", FeatureFlags.getInstance().isFeatureEnabled(ResourceIds.accountPromptFeature, storeKey)!!, StoreEditLauncher(this))
        }
    }

    fun setStoreDetails(storeName : String, storeUserName : String?) {
        this.storeName = storeName
        this.storeUserName = storeUserName
        if (initialView != null) {
            // For example, "north store" shows "N". An empty name throws here because character 0
            // is read.
            initialView?.text = storeName[0].toString().uppercase(Locale.getDefault())
            userNameView?.text = storeUserName
            nameView?.text = storeName
        }
    }

    fun setUiThreadHandler(uiThreadHandler: Handler?) {
        uiHandler = uiThreadHandler
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // These casts fail if the layout lacks TextViews with these ids.
        initialView = holder.findViewById(ViewIds.storeInitial) as TextView
        nameView = holder.findViewById(ViewIds.storeName) as TextView
        userNameView = holder.findViewById(ViewIds.storeUserName) as TextView

        holder.itemView.setOnClickListener(null)
        // The holder's item view can be reused, so the listener is attached again on every bind.
        holder.itemView.setOnClickListener(clickListener)

        // This applies details that were set before the view existed.
        if(storeName!=null){
            initialView?.text = storeName!![0].toString().uppercase(Locale.getDefault())
            userNameView?.text = storeUserName
            nameView?.text = storeName
        }
    }
}
