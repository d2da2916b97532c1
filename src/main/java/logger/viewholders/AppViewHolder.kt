package logger.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.R

/**
 * One installed app in the app picker: its icon and its name.
 */
class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val icon: ImageView = itemView.requireViewById<ImageView>(R.id.appIcon)
    val name: TextView = itemView.requireViewById<TextView>(R.id.appName)
}
