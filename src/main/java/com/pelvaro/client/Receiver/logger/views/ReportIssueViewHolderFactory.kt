/*
 * Builds the view holder for each row type of the report-issue list, pairing every
 * ReportIssuePositions entry with its own layout and holder class. The caller passes one of those
 * entries' position values as viewType. Five of the seven holders also receive the shared
 * OnLogLevelListener, while the app-name and image-list rows get only their view.
 */
package com.pelvaro.client.Receiver.logger.views

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import app.resources2.LayoutIds
import logger.viewholders.AppViewHolder
import logger.viewholders.DateViewHolder
import logger.viewholders.DescriptionViewHolder
import logger.viewholders.ImageListViewHolder
import logger.viewholders.LogSettingsViewHolder
import logger.viewholders.ScreenshotsViewHolder
import logger.viewholders.SubjectViewHolder

object ReportIssueViewHolderFactory {

    fun createViewHolder(
        parent: ViewGroup,
        viewType: Int,
        callback: OnLogLevelListener,
    ): RecyclerView.ViewHolder {
        // Branches are matched against the enum entries' position values, so if two entries shared
        // a value only the earlier branch could ever match. An unmatched viewType, for example -1,
        // falls to the else branch and throws IllegalStateException through error().
        return when (viewType) {
            ReportIssuePositions.APP_NAME.position -> {
                // Each branch inflates with attachToRoot false because RecyclerView adds the row
                // to the parent itself. With true, inflate would return the parent, and the holder
                // would wrap the wrong view.
                val v = LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.item_app_name, parent, false)
                AppViewHolder(v)
            }
            ReportIssuePositions.SUBJECT.position -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.item_subject, parent, false)
                SubjectViewHolder(v, callback)
            }
            ReportIssuePositions.DESCRIPTION.position -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.item_description, parent, false)
                DescriptionViewHolder(v, callback)
            }
            ReportIssuePositions.ISSUE_TIME.position -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.item_issue_time, parent, false)
                DateViewHolder(v, callback)
            }
            ReportIssuePositions.LOG_SETTINGS.position -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.item_log_settings, parent, false)
                LogSettingsViewHolder(v, callback)
            }
            ReportIssuePositions.SCREENSHOTS.position -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.item_screenshots, parent, false)
                ScreenshotsViewHolder(v, callback)
            }
            ReportIssuePositions.IMAGE_LIST.position -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.item_image_list, parent, false)
                ImageListViewHolder(v)
            }
            else -> error("Cannot determine the view type $viewType")
        }
    }
}
