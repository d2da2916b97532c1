package logger.viewholders

import android.view.View
import android.widget.RadioButton
import com.pelvaro.Receiver.R
import kotlin.Function1 as Consumer2

/**
 * A choosable row of the log level list: checked when it is the selected level; a tap reports its
 * position, which is the level's value.
 */
class LevelSpinnerViewHolder(itemView: View, private val itemClickCallback: Consumer2<Int, Unit>) :
    LevelViewHolderBase(itemView) {
    private val levelRadio: RadioButton = itemView.requireViewById<RadioButton>(R.id.levelRadio)

    override fun bind(level: String, position: Int, selectedLevel: Int) {
        levelRadio.text = level
        levelRadio.isChecked = position == selectedLevel
        levelRadio.setOnClickListener { itemClickCallback.invoke(position) }
    }
}
