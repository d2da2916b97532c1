/*
 * RecyclerView adapter laying out the issue report as one row per ReportIssuePositions constant,
 * filling each row from ComposeData. A row's view type is that constant's value,
 * ReportIssueViewHolderFactory builds the matching holder from it, and onBindViewHolder picks
 * which field to show by comparing the row position with the same values. Screenshot count text
 * comes from application string resources, and the image row nests an ImageListAdapter that shares
 * this adapter's listener.
 */
package logger.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources2.ResIds
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import com.pelvaro.client.Receiver.logger.data.ComposeData
import com.pelvaro.client.Receiver.logger.views.OnLogLevelListener
import com.pelvaro.client.Receiver.logger.views.ReportIssueViewHolderFactory
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import logger.viewholders.AppViewHolder
import logger.viewholders.DateViewHolder
import logger.viewholders.DescriptionViewHolder
import logger.viewholders.ImageListViewHolder
import logger.viewholders.LogSettingsViewHolder
import logger.viewholders.ScreenshotsViewHolder
import logger.viewholders.SubjectViewHolder

class ReportIssueAdapter(private val issueData: ComposeData, private val callback: OnLogLevelListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds each ReportIssuePositions value in enum declaration order; its size is the row count
     * and each entry is the view type of its row.
     */
    private val positions = ArrayList<Int>()

    init {
        val values = ReportIssuePositions.values()

        for (value in values) {
            positions += value.value
        }
    }

    /**
     * Chooses the wording from the count: 0 and 1 have their own strings, while a count of 3, for
     * example, formats the screenshotCount string with "3".
     */
    private fun screenshotCountText(count: Int): String {
        return when (count) {
            0 -> CitrixApplication.getInstance().getString(ResIds.noScreenshots)
            1 -> CitrixApplication.getInstance().getString(ResIds.oneScreenshot)
            else -> CitrixApplication.getInstance().getString(ResIds.screenshotCount, count.toString())
        }
    }

    override fun getItemCount(): Int {
        return positions.size
    }

    override fun getItemViewType(position: Int): Int {
        return positions[position]
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Rows are chosen by position, so each constant's value must equal its enum index;
        // otherwise the holder created for that row's view type will not match the cast below and
        // a ClassCastException is thrown.
        when (position) {
            ReportIssuePositions.APP_NAME.value -> {
                val appViewHolder = holder as AppViewHolder

                appViewHolder.icon.setImageDrawable(issueData.app.icon)
                appViewHolder.name.text = issueData.app.appName
            }

            ReportIssuePositions.ISSUE_TIME.value -> {
                val text = holder as DateViewHolder

                text.dateText.text = issueData.issueTime
            }

            ReportIssuePositions.SCREENSHOTS.value -> {
                val text = holder as ScreenshotsViewHolder

                text.countText.text = screenshotCountText(issueData.imageList.size)
            }

            ReportIssuePositions.SUBJECT.value -> {
                val text = holder as SubjectViewHolder

                text.subjectText.text = issueData.subject
            }

            ReportIssuePositions.DESCRIPTION.value -> {
                val text = holder as DescriptionViewHolder

                text.descriptionText.text = issueData.description
            }

            ReportIssuePositions.LOG_SETTINGS.value -> {
                val text = holder as LogSettingsViewHolder

                text.logSettings.visibility = if (issueData.imageList.isEmpty()) View.GONE else View.VISIBLE
            }

            ReportIssuePositions.IMAGE_LIST.value -> {
                val image = holder as ImageListViewHolder
                // Each bind creates a new layout manager and adapter for the nested list, so
                // rebinding replaces any previous ones.
                val manager = LinearLayoutManager(CitrixApplication.getAppContext())
                val list = image.imageList

                list.layoutManager = manager
                list.adapter = ImageListAdapter(issueData.imageList, callback)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ReportIssueViewHolderFactory.createViewHolder(parent, viewType, callback)
    }

    companion object
}
