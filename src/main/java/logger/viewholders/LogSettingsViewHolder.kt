package logger.viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.R
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import com.pelvaro.client.Receiver.logger.views.OnLogLevelListener

/**
 * The log settings row of an issue report; a tap opens the log settings.
 */
class LogSettingsViewHolder(itemView: View, callback: OnLogLevelListener) : RecyclerView.ViewHolder(itemView) {
    val logSettings: TextView = itemView.requireViewById<TextView>(R.id.logSettings)

    init {
        logSettings.setOnClickListener { callback.onLevelSelected(ReportIssuePositions.LOG_SETTINGS.id) }
    }
}
