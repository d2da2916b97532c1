package logger.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.R

/**
 * One attached screenshot of an issue report: its thumbnail and its name.
 */
class ImageItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val imageView: ImageView = itemView.requireViewById<ImageView>(R.id.imageItemView)
    val nameText: TextView = itemView.requireViewById<TextView>(R.id.imageItemName)
}
