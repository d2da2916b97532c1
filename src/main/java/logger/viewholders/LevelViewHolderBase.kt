package logger.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of the log level list, shown for the level at position while selectedLevel is the chosen one.
 */
abstract class LevelViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(level: String, position: Int, selectedLevel: Int)
}
