/*
 * RecyclerView adapter that shows installed apps as icon-and-name rows and reports a tapped row's
 * package name through the callback given to the constructor. onCreateViewHolder inflates each
 * row, and onBindViewHolder casts the holder and delegates to bindApp.
 */
package logger.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources2.LayoutIds
import kotlin.Function1 as Consumer2
import com.pelvaro.client.Receiver.logger.data.InstalledApp
import logger.viewholders.AppViewHolder

class AppListAdapter(appList: List<InstalledApp>, private val itemClickCallback: Consumer2<String, Unit>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val apps = appList

    fun bindApp(holder: AppViewHolder, position: Int) {
        val app = apps[position]

        holder.icon.setImageDrawable(app.icon)
        holder.name.text = app.appName

        // The listener captures this position's app, so rebinding a recycled holder replaces it
        // with the new row's package.
        holder.itemView.setOnClickListener { itemClickCallback.invoke(app.appPackage) }
    }

    override fun getItemCount(): Int {
        return apps.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val item = LayoutInflater.from(parent.context)
                .inflate(LayoutIds.appItem, parent, false)

        return AppViewHolder(item)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindApp(holder as AppViewHolder, position)
    }
}
