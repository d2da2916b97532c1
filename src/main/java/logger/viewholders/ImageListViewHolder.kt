package logger.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.R

/**
 * The row of an issue report that lists the attached screenshots.
 */
class ImageListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val imageList: RecyclerView = itemView.requireViewById<RecyclerView>(R.id.imageList)
}
