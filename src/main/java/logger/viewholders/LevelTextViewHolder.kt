package logger.viewholders

import android.view.View
import android.widget.TextView
import com.pelvaro.Receiver.R

/**
 * The first row of the log level list: its text only, with nothing to choose.
 */
class LevelTextViewHolder(itemView: View) : LevelViewHolderBase(itemView) {
    private val levelText: TextView = itemView.requireViewById<TextView>(R.id.levelText)

    override fun bind(level: String, position: Int, selectedLevel: Int) {
        levelText.text = level
    }
}
