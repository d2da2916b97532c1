/*
 * Supplies the app switcher's RecyclerView with one item per entry in the given list of app data.
 * Each item shows a screen thumbnail when one exists, otherwise the app icon or a default drawable
 * at a fixed size, plus text that AppSwitcherUtil fills in. A full bind fills every view, while a
 * bind with a payload only swaps the thumbnail bitmap. Tapping an item focuses that app's window
 * and then finishes the activity hosting the switcher.
 */
package com.pelvaro.client.module.vd.twi.client.appswitcher

import app.resources.DrawableIds2
import app.resources.LayoutIds
import app.resources.ViewIds
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.util.LogFacade as AppLogger
import com.pelvaro.common.uihdx.util.PlatformUtils

class AppSwitcherScrollViewAdapter(
    context: Context,
    private var appSwitcherAppDataInfoList: List<AppSwitcherAppDataInfo>,
) :
    RecyclerView.Adapter<AppSwitcherScrollViewAdapter.ViewHolder>() {
    // Layout inflater/ Context
    private val mLayoutInflater: LayoutInflater
    private val mContext: Context
    /**
     * Width and height, in pixels, of the image view when no thumbnail exists and the icon or
     * default drawable is shown instead.
     */
    val DEFAULT_IMAGE_SIZE: Int = 128
    /**
     * Separator placed between the app name and the timestamp in the performance log lines.
     */
    val TIME_AT_STRING: String = "' at: "

    init {
        mLayoutInflater = LayoutInflater.from(context)
        mContext = context
    }

    override fun getItemId(i: Int): Long {
            return 0
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ViewHolder {
        AppLogger.logDebug("AppSwitcherFeature Performance" , "Create viewholder: " + AppSwitcherUtil.currentTime)
        var layoutId: Int
        // The layout depends on two things: whether the device is a tablet or a phone, and the
        // screen orientation. The helper is given the portrait id first and then the landscape id.
        if (PlatformUtils.isTablet(parent.context)) {
            layoutId =
                AppSwitcherUtil.setContentBasedOnScreenOrientation(mLayoutInflater.context,
                    LayoutIds.tabletPortraitItem, LayoutIds.tabletLandscapeItem)
        } else {
            layoutId =
                AppSwitcherUtil.setContentBasedOnScreenOrientation(mLayoutInflater.context, LayoutIds.phonePortraitItem, LayoutIds.phoneLandscapeItem)
        }
        // Passing false for attachToRoot is required because RecyclerView attaches item views
        // itself.
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)

        val viewHolder = ViewHolder(view)
        // The listener is set once per holder, so the position is read when the tap happens rather
        // than captured here. Holders are reused for different positions.
        viewHolder.itemView.setOnClickListener { view ->

            // Get Clicked ViewHolder position
            val clickedPos = viewHolder.adapterPosition
            AppLogger.logDebug("AppSwitcherFeature", "Clicked position: $clickedPos")

            // Get application by clicked position
            val appSwitcherAppDataInfo = appSwitcherAppDataInfoList[clickedPos]

            // Switch to the selected application
            AppSwitcherUtil.setFocusByAppWinId(appSwitcherAppDataInfo.appWinId)
            // The host activity is found from the adapter's context and may be null, so finishing
            // it is optional.
            var activity = AppSwitcherUtil.scanForActivity(mContext)
            activity?.finish()
        }
        AppLogger.logDebug("AppSwitcherFeature Performance" , "Create viewholder done: " + AppSwitcherUtil.currentTime)
        return viewHolder
    }

    /**
     * Each view is looked up once per holder. The non-null casts throw if the layout lacks an id,
     * so every chosen layout must contain all four views.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Holds the reference of layout element
        var appCurrentScreenThumbnail: ImageView?
        var appCurrentScreenWindowName: TextView?
        var appIconImageView: ImageView?
        var appNameTextView: TextView?

        init {
            // Assign layout element to the views
            appCurrentScreenThumbnail = itemView.findViewById<View>(ViewIds.appCurrentScreenThumbnail) as ImageView
            appCurrentScreenWindowName = itemView.findViewById<View>(ViewIds.appCurrentScreenWindowName) as TextView
            appIconImageView = itemView.findViewById<View>(ViewIds.appIconImageView) as ImageView
            appNameTextView = itemView.findViewById<View>(ViewIds.appNameTextView) as TextView
        }
    }

    override
    fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
    ) {
        // Get application data by given position to populate the UI element with data

        val appData: AppSwitcherAppDataInfo = appSwitcherAppDataInfoList[position]
        AppLogger.logDebug("AppSwitcherFeature Performance" ,
            "Updating whole data for '${appData.appName}".plus(TIME_AT_STRING).plus(AppSwitcherUtil.currentTime))
        setImageView(appData, holder)
        if (appData.appIcon != null) {
            holder.appIconImageView
                ?.setImageBitmap(appData.appIcon)
        }
        AppSwitcherUtil.setTextView(holder, appData)
        AppLogger.logDebug("AppSwitcherFeature Performance" ,
            "Updated whole data  for '${appData.appName}".plus(TIME_AT_STRING).plus(AppSwitcherUtil.currentTime))
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // An empty payload list means a full rebind. Otherwise only the first payload is used, and
        // it must be a Bitmap or the cast throws.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            AppLogger.logDebug("AppSwitcherFeature Performance" ,
                "Updating preview image for '${appSwitcherAppDataInfoList[position].appName}".plus(TIME_AT_STRING).plus(
                    AppSwitcherUtil.currentTime))
            val thumbnail = payloads[0] as Bitmap

            // Set the param and image
            AppSwitcherUtil.setHolderLayoutParams(holder, AppSwitcherUtil.getParentLayoutParams())
            holder.appCurrentScreenThumbnail
                ?.setImageBitmap(thumbnail)
        }
        AppLogger.logDebug("AppSwitcherFeature Performance" ,
            "Updated preview image for '${appSwitcherAppDataInfoList[position].appName}".plus(TIME_AT_STRING).plus(
                AppSwitcherUtil.currentTime))
    }

    /**
     * With a thumbnail, the view takes the parent layout params and shows the bitmap. Without one,
     * it shrinks to DEFAULT_IMAGE_SIZE square, 128 by 128, and shows the icon, or the default
     * drawable when the icon is null.
     */
    private fun setImageView(
        appData: AppSwitcherAppDataInfo,
        holder: ViewHolder,
    ) {
        // Check if the app preview/thumbnail image exists; otherwise show the app icon at the default size
        if (appData.appCurrentScreenThumbnail != null) {
            AppLogger.logDebug("AppSwitcherFeature", "App preview image is not null now!")
            AppSwitcherUtil.setHolderLayoutParams(holder, AppSwitcherUtil.getParentLayoutParams())
            holder.appCurrentScreenThumbnail?.setImageBitmap(appData.appCurrentScreenThumbnail)
        } else {
            AppLogger.logDebug("AppSwitcherFeature", "Display app icon for the apps.")
            val layoutParams = LinearLayout.LayoutParams(DEFAULT_IMAGE_SIZE, DEFAULT_IMAGE_SIZE)
            AppSwitcherUtil.setHolderLayoutParams(holder, layoutParams)

            // Get application icon
            if (appData.appIcon != null) {
                holder.appCurrentScreenThumbnail?.setImageBitmap(appData.appIcon)
            } else {
                holder.appCurrentScreenThumbnail?.setImageResource(DrawableIds2.defaultAppIcon)
            }
        }
    }

    override fun getItemCount(): Int {
        AppLogger.logDebug("AppSwitcherFeature", "Get item count: ${appSwitcherAppDataInfoList.size}")
        return appSwitcherAppDataInfoList.size
    }

}
