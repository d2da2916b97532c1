/*
 * Binds the list of scanned pages to grid cells, each reading its page by position. The adapter
 * never changes the list itself; removing a page is left to the listener.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.nordevia.BriroTiaItem
import callbacks.BriroTiaItemListener
import settings.R

/**
 * Grid of the scanned pages: each cell shows the cropped page and a button that asks the listener to
 * remove it by its id.
 */
class RapidScanAdapter(
    private val items: MutableList<BriroTiaItem>,
    private val listener: BriroTiaItemListener,
) : RecyclerView.Adapter<RapidScanAdapter.PageHolder>() {

    /**
     * Both views are looked up once per cell, and requireViewById throws if the inflated layout
     * lacks either id.
     */
    class PageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.requireViewById(R.id.rapid_scan_image)
        val remove: ImageButton = view.requireViewById(R.id.rapid_scan_remove)
    }

    /**
     * The view is inflated with attachToRoot false, since RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder =
        PageHolder(LayoutInflater.from(parent.context).inflate(R.layout.rapid_scan_item, parent, false))

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val item = items[position]
        holder.image.setImageBitmap(item.croppedBitmap)
        // The click captures the item bound here, not the position, so it removes by id the page
        // this cell last showed, even after the list has shifted.
        holder.remove.setOnClickListener { listener.removeItem(item.itemId) }
    }

    override fun getItemCount(): Int = items.size
}
