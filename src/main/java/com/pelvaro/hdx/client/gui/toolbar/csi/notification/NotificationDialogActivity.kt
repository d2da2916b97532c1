/*
 * Shows a small dialog-style notification about connection quality that closes by itself after 10
 * seconds unless the snooze chooser is open. The dialog offers a snooze chooser, a close button
 * and a button that opens connection details. onCreate binds the views and builds the countdown
 * timer, places the window by device layout, animates the container in and starts the countdown,
 * whose ticks fill the progress bar. Every exit goes through finish(), which plays a hide
 * animation and finishes 300 ms later. The exception is opening details, which sets
 * closingToDetails so the activity closes at once. Both snoozing and opening details reset the CSI
 * state before anything else.
 */
package com.pelvaro.hdx.client.gui.toolbar.csi.notification

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import res.ArrayIds
import app.resources.DrawableIds2
import app.resources.LayoutIds
import app.resources.ViewIds
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.hdx.client.gui.toolbar.ToolbarUtil
import com.pelvaro.hdx.client.gui.toolbar.csi.CsiLayoutDisplayHelper
import com.pelvaro.hdx.client.gui.toolbar.csi.CsiUtil
import com.pelvaro.hdx.client.util.TapAnalytics
import com.pelvaro.hdx.client.util.TapEventName
import com.pelvaro.util.LogFacade
import adapters.SnoozeSpinnerAdapter

internal class NotificationDialogActivity : Activity() {
    lateinit var progressBar: ProgressBar
    lateinit var closeButton: View
    lateinit var notificationDialogLayout: View
    lateinit var snoozeSpinner: NotificationSnoozeSpinner
    lateinit var snoozeListLayout: View
    lateinit var viewDetailButton: TextView
    lateinit var countDownTimer: CountDownTimer
    lateinit var csiNotificationDialogContainer: FrameLayout
    lateinit var cancelSelectButton: ImageView
    lateinit var snoozeSpinnerAdapter: SnoozeSpinnerAdapter
    lateinit var snoozeListView: ListView
    lateinit var entries: Array<String>
    /**
     * Total time the notification stays up without user action.
     */
    private val timeoutMillis = 10000L
    /**
     * At 100 ms per tick the bar gets about 100 updates across the 10 seconds.
     */
    private val tickIntervalMillis = 100L
    /**
     * Starts true so the first onItemSelected callback, which a Spinner fires once its adapter is
     * laid out, is ignored instead of being taken as a snooze choice.
     */
    var spinnerExpanded = true
    private var closingToDetails = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_notification_dialog)
        bindViews()
        adjustWindowPosition()

        snoozeSpinner.adapter = snoozeSpinnerAdapter

        CsiUtil.showWithAnimation(this, csiNotificationDialogContainer)
        closeButton.setOnClickListener {
            // Only the close button records the Dismiss event; the cancel button on the snooze
            // list closes without analytics.
            TapAnalytics.sendEventWithValue(TapEventName.FEATURE_CSI_NOTIFICATION, "action", "Dismiss")
            finish()
        }
        cancelSelectButton.setOnClickListener { finish() }
        viewDetailButton.setOnClickListener { openConnectionDetails() }
        snoozeListView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                snoozeNotification(position)
            }
        snoozeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The first callback is consumed by clearing the flag; every later selection is a
                // real snooze choice.
                if(spinnerExpanded) {
                    spinnerExpanded = false;
                } else {
                    snoozeNotification(position)
                }
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }
        countDownTimer.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onTick and onFinish from touching views or calling finish after the
        // activity is gone.
        countDownTimer.cancel()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-arms the guard so the next selection callback after a configuration change is ignored
        // like the initial one.
        spinnerExpanded = true
    }

    override fun finish() {
        // True only on the details path. It is cleared here so a later finish uses the animated
        // path.
        if (closingToDetails) {
            // Reset the flag for future opens and finish without top-level animation
            closingToDetails = false
            super.finish()
            return
        }

        // Default finish: hide the dialog with animation, then finish after a delay
        CsiUtil.hideWithAnimation(this, csiNotificationDialogContainer)
        // The 300 ms delay gives the hide animation time to play before the activity is removed.
        csiNotificationDialogContainer.postDelayed({ super.finish() }, 300)
    }

    fun snoozeNotification(position: Int) {
        try {
            // An out-of-range position throws here and is caught below, so no snooze is applied
            // and the dialog stays open.
            LogFacade.logger.logInfo(TAG, "Notification snoozed to: ${entries[position]}")
            // Order matters: the CSI state is reset before the chosen snooze option is applied,
            // logged and saved, and the dialog closes last.
            resetCsiState()
            CsiUtil.applySnoozeOption(position)
            CsiUtil.logSnoozeTapEvent(position)
            CsiUtil.saveSnoozeStatus(this@NotificationDialogActivity, position)
            finish()
        } catch (e: Exception) {
            LogFacade.logger.logError(TAG, "Error handling selected item: ${e.message}")
        }
    }

    fun openConnectionDetails() {
        try {
            LogFacade.logger.logDebug(TAG, "View details button clicked")
            // Set before finish() is reached, so finish skips the hide animation and closes right
            // away.
            closingToDetails = true
            resetCsiState()
            CsiLayoutDisplayHelper.showCsiOrToast(this)
            TapAnalytics.sendEventWithValue(TapEventName.FEATURE_CSI_NOTIFICATION, "action", "OpenConnectionStatus")
            // finish immediately without top-level dismiss animation
            finish()
        } catch (e: Exception) {
            LogFacade.logger.logError(
                TAG,
                "Error handling view details: ${e.message}"
            )
        }
    }

    fun bindViews() {
        // Each !! throws if the inflated layout lacks that id, so the layout must contain all of
        // these views.
        notificationDialogLayout = findViewById<View>(ViewIds.notification_dialog_layout)!!
        csiNotificationDialogContainer = findViewById<FrameLayout>(ViewIds.csi_notification_dialog_container)!!
        snoozeListLayout = findViewById<View>(ViewIds.snooze_list_layout)!!
        snoozeSpinner = findViewById<NotificationSnoozeSpinner>(ViewIds.snooze_spinner)!!
        viewDetailButton = findViewById<TextView>(ViewIds.view_detail_button)!!
        progressBar = findViewById<ProgressBar>(ViewIds.progress_bar)!!
        closeButton = findViewById<View>(ViewIds.close_button)!!
        entries = resources.getStringArray(ArrayIds.snooze_entries)
        cancelSelectButton = findViewById<ImageView>(ViewIds.cancel_select_button)!!
        snoozeListView = findViewById<ListView>(ViewIds.snooze_list_view)!!

        // The spinner and the phone list both use the same entries array, so a position means the
        // same snooze option in either.
        snoozeSpinnerAdapter = SnoozeSpinnerAdapter(this, entries)
        snoozeSpinner.adapter = snoozeSpinnerAdapter
        snoozeSpinner.setBackgroundResource(
            if (PlatformUtils.isTablet(this)) {
                DrawableIds2.snooze_spinner_background_tablet
            } else {
                DrawableIds2.snooze_spinner_background_phone
            }
        )
        val snoozeListAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            entries
        )
        snoozeListView.adapter = snoozeListAdapter

        // Regular timeout countdown
        countDownTimer = object: CountDownTimer(timeoutMillis, tickIntervalMillis) {
            override fun onFinish() {
                // Forces the bar to full, because the last tick can stop short, for example 99
                // when 100 ms remain.
                progressBar.progress = 100
                countDownTimer.cancel()
                // If the spinner's chooser is open, the dialog stays up after the timeout and
                // waits for the user.
                if (snoozeSpinner.isExpanded == false) {
                    finish()
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                // Elapsed share of the timeout as a percentage: with 4000 ms left, (10000 - 4000)
                // / 10000 * 100 = 60.
                val progress = ((this@NotificationDialogActivity.timeoutMillis - millisUntilFinished).toFloat() /
                        this@NotificationDialogActivity.timeoutMillis * 100).toInt()
                progressBar.progress = progress
            }
        }
    }

    fun resetCsiState() {
        // Turns the CSI flag off before recomputing the poor connection state, so the
        // recomputation sees it disabled.
        CsiUtil.setCsiEnabledFlag(false)
        CsiUtil.updatePoorConnectionState()
    }

    @SuppressLint("WrongConstant")
    fun adjustWindowPosition() {
        val window: Window = this.window
        val params = window.attributes
        // Layout types not listed keep the window's default gravity and offsets.
        when (CsiLayoutDisplayHelper.layoutType(this)) {
            CsiLayoutDisplayHelper.CsiLayoutType.TABLET_PORTRAIT, CsiLayoutDisplayHelper.CsiLayoutType.TABLET_LANDSCAPE -> {
                // Position at top right corner for tablets
                window.setGravity(Gravity.TOP or Gravity.END)
                // Margins are converted from dp to pixels. At density 2.0 the window sits 48 px
                // from the top and 32 px from the right edge, because with END gravity x is
                // measured from that edge.
                params.y = (Companion.TABLET_TOP_MARGIN_DP * this.resources.displayMetrics.density).toInt()
                params.x = (Companion.TABLET_RIGHT_MARGIN_DP * this.resources.displayMetrics.density).toInt()
            }
            CsiLayoutDisplayHelper.CsiLayoutType.PHONE_PORTRAIT, CsiLayoutDisplayHelper.CsiLayoutType.PHONE_LANDSCAPE -> {
                // Bottom position for phones
                window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                // 16 dp above the bottom edge, for example 48 px at density 3.0.
                params.y = (Companion.PHONE_BOTTOM_MARGIN_DP * this.resources.displayMetrics.density).toInt()
            }
            else -> {}
        }

        // Changes to the attributes object take effect only once they are assigned back to the
        // window.
        window.attributes = params
    }

    companion object {
        private const val TAG = "NotificationDialogActivity"
        private const val TABLET_TOP_MARGIN_DP = 24
        private const val TABLET_RIGHT_MARGIN_DP = 16
        private const val PHONE_BOTTOM_MARGIN_DP = 16
    }
}
