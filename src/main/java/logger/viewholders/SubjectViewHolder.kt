package logger.viewholders

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.R
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import com.pelvaro.client.Receiver.logger.views.OnLogLevelListener

/**
 * The subject row of an issue report: each edit goes to the callback under the row's position.
 */
class SubjectViewHolder(itemView: View, callback: OnLogLevelListener) : RecyclerView.ViewHolder(itemView) {
    val subjectText: TextView = itemView.requireViewById<EditText>(R.id.subjectText)

    init {
        subjectText.doAfterTextChanged { callback.onResult(ReportIssuePositions.SUBJECT.position, it.toString()) }
    }
}
