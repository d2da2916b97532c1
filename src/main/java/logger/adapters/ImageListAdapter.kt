/*
 * RecyclerView adapter listing report images by name, where tapping a row's image reports the
 * image-list section type and the row position through OnLogLevelListener.onResult. Rows are
 * inflated in onCreateViewHolder and filled by bindImage through onBindViewHolder.
 */
package logger.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources2.LayoutIds
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import com.pelvaro.client.Receiver.logger.data.Image2
import com.pelvaro.client.Receiver.logger.views.OnLogLevelListener
import logger.viewholders.ImageItemViewHolder

class ImageListAdapter(private val list: List<Image2>, private val callback: OnLogLevelListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun bindImage(holder: ImageItemViewHolder, position: Int) {
        val image = list[position]
        val name = image.name

        // A null or empty name skips setting the text, leaving whatever the view already shows.
        if (!TextUtils.isEmpty(name)) {
            holder.nameText.text = name
        }

        holder.imageView.setOnClickListener {
            // The first argument tells the listener which section the tap came from, and the
            // second tells it which row was tapped.
            callback.onResult(ReportIssuePositions.IMAGE_LIST.type, position)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageItemViewHolder {
        val item = LayoutInflater.from(parent.context)
                .inflate(LayoutIds.imageItem, parent, false)

        return ImageItemViewHolder(item)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindImage(holder as ImageItemViewHolder, position)
    }

    companion object
}
