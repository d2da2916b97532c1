package logger.viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.R
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import com.pelvaro.client.Receiver.logger.views.OnLogLevelListener

/**
 * The screenshots row of an issue report: shows how many are attached; a tap picks more.
 */
class ScreenshotsViewHolder(itemView: View, callback: OnLogLevelListener) : RecyclerView.ViewHolder(itemView) {
    val countText: TextView = itemView.requireViewById<TextView>(R.id.countText)

    init {
        itemView.setOnClickListener { callback.onLevelSelected(ReportIssuePositions.SCREENSHOTS.id) }
    }
}
