package guide

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutIds
import app.resources.ViewIds
import com.pelvaro.hdx.client.gui.toolbar.ToolbarItem

/**
 * Rows of the toolbar guide: each visible toolbar item with its icon and label.
 */
class GuideAdapter(private val items: List<ToolbarItem>) : RecyclerView.Adapter<GuideAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageButton = view.findViewById<ImageButton>(ViewIds.iconButton)!!
        val label: TextView = view.findViewById<TextView>(ViewIds.primaryLabel)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.session_toolbar_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // As in the toolbar itself: labelRes holds the icon and itemId the label string.
        holder.icon.setImageResource(item.labelRes)
        holder.label.setText(item.itemId)
    }

    override fun getItemCount(): Int = items.size
}
