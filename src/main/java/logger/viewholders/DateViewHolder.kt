package logger.viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.R
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import com.pelvaro.client.Receiver.logger.views.OnLogLevelListener

/**
 * The issue time row of an issue report: shows the chosen time; a tap asks for another.
 */
class DateViewHolder(itemView: View, callback: OnLogLevelListener) : RecyclerView.ViewHolder(itemView) {
    val dateText: TextView = itemView.requireViewById<TextView>(R.id.dateText)

    init {
        itemView.setOnClickListener { callback.onLevelSelected(ReportIssuePositions.ISSUE_TIME.id) }
    }
}
