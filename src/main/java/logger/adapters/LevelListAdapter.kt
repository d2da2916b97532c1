/*
 * RecyclerView adapter for a list of level strings in which row 0 uses a text layout and every
 * later row uses a spinner layout that receives the click callback. Each row is bound through
 * LevelViewHolderBase.bind with its string, its position and the selected level fixed at
 * construction.
 */
package logger.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources2.LayoutIds
import kotlin.Function1 as Consumer2
import logger.viewholders.LevelSpinnerViewHolder
import logger.viewholders.LevelTextViewHolder
import logger.viewholders.LevelViewHolderBase

class LevelListAdapter(private val levelArray: Array<String>, private val itemClickCallback: Consumer2<Int, Unit>, private val selectedLevel: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun bindLevel(holder: LevelViewHolderBase, position: Int) {
        val level = levelArray[position]

        holder.bind(level, position, selectedLevel)
    }

    override fun getItemCount(): Int {
        return levelArray.size
    }

    /**
     * Row 0 gets view type 0 and the rest get type 1; onCreateViewHolder switches on these same
     * values, so both must change together.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LevelViewHolderBase {
        val viewHolder: LevelViewHolderBase

        if (viewType == 0) {
            val item = LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.levelTextItem, parent, false)

            viewHolder = LevelTextViewHolder(item)
        } else {
            val item = LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.levelSpinnerItem, parent, false)

            // Only spinner rows get the callback.
            viewHolder =  LevelSpinnerViewHolder(item, itemClickCallback)
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindLevel(holder as LevelViewHolderBase, position)
    }
}
