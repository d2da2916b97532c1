/*
 * Sizes and positions the CSI activity's window by device class and orientation, and also supplies
 * its tips text, gesture listener, one-second UI refresh and log export helpers.
 * applyLayoutForType uses layoutType to pick one of four layouts. The two portrait layouts and
 * phone landscape go through applyWindowLayout and applyHeightFraction. Tablet landscape pins the
 * window to the bottom-end corner and sizes the scroll view from margins and title height on the
 * UI thread. The shared pendingToggle flag is set by an upward fling in GestureListener; it raises
 * the phone-portrait height fraction and makes handleBackAtTop re-apply the layout once instead of
 * finishing. Log export builds text with CsiUtil and either copies it to the clipboard or writes
 * it as a new document in a folder the user picked.
 */
package com.pelvaro.hdx.client.gui.toolbar.csi

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.provider.DocumentsContract
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import resources.DimenIds
import app.resources.DrawableIds2
import app.resources.ResourceIds
import app.resources.ViewIds
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.csilibrary.CSIScore
import com.pelvaro.hdx.client.gui.CustomGestureDetector
import com.pelvaro.hdx.client.gui.toolbar.csi.api.SessionConnectionStrength
import com.pelvaro.hdx.client.util.SessionInfo2
import com.pelvaro.util.LogFacade
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object CsiLayoutDisplayHelper {

    /**
     * State shared with GestureListener: it is true from an upward fling until handleBackAtTop
     * consumes it, and while it is true applyPhonePortrait uses the expanded 0.86 or 0.91 fraction
     * instead of 0.5.
     */
    private var pendingToggle = false

    /**
     * The four layouts that layoutType chooses between, based on the tablet check and the current
     * orientation.
     */
    enum class CsiLayoutType(private val type: String) {
        TABLET_LANDSCAPE("tablet_landscape"),
        TABLET_PORTRAIT("tablet_portrait"),
        PHONE_LANDSCAPE("phone_landscape"),
        PHONE_PORTRAIT("phone_portrait")
    }

    /**
     * Acts only when both the container and the whole-content scroll view sit at scroll position
     * 0; otherwise the gesture has no effect. With a toggle pending, the flag is cleared before
     * the layout is re-applied, so applyPhonePortrait sees false and collapses the panel to 0.5. A
     * second downward swipe then finishes the activity. Clearing the flag after the apply would
     * leave the panel expanded.
     */
    fun handleBackAtTop(activity: CsiLayoutActivity) {
        val scrollView: RelativeLayout = activity.findViewById<RelativeLayout>(ViewIds.csiContainerLayout)!!
        val wholeLayoutScrollView: CsiScrollView = activity.findViewById<CsiScrollView>(ViewIds.wholeContentScrollView)!!

        if (scrollView.scrollY == 0 && wholeLayoutScrollView.scrollY == 0) {
            if (pendingToggle) {
                pendingToggle = false
                // The snooze lookup is keyed by the session width turned into a string, the same
                // key that refreshPhonePortraitHeight uses.
                val sessionKey = SessionInfo2.peekInstance().width.toString()
                applyLayoutForType(activity, SessionConnectionStrength.areNotificationsSnoozed(sessionKey))
            } else {
                activity.finish()
            }
        }
    }

    /**
     * Tablet status is checked first. A tablet whose orientation is neither landscape nor portrait
     * (for example undefined) falls through to PHONE_PORTRAIT, as does any phone not in landscape.
     */
    fun layoutType(activity: Activity): CsiLayoutType {
        val orientation = activity.resources.configuration.orientation
        val isTablet = PlatformUtils.isTablet(activity)

        return when {
            isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE -> CsiLayoutType.TABLET_LANDSCAPE
            isTablet && orientation == Configuration.ORIENTATION_PORTRAIT -> CsiLayoutType.TABLET_PORTRAIT
            orientation == Configuration.ORIENTATION_LANDSCAPE -> CsiLayoutType.PHONE_LANDSCAPE
            else -> CsiLayoutType.PHONE_PORTRAIT
        }
    }

    /**
     * Truncates to whole pixels. For example, a 1080 px wide screen at 0.35 gives 378.
     */
    private fun widthFraction(context: Context, fraction: Float): Int {
        val screenWidth = context.resources.displayMetrics.widthPixels
        return (screenWidth * fraction).toInt()
    }

    /**
     * Called by GestureListener right after an upward fling has expanded the phone-portrait panel.
     */
    fun setPendingToggle(value: Boolean) {
        pendingToggle = value
    }

    fun applyLayoutForType(activity: CsiLayoutActivity, isNotificationSnoozed: Boolean) {
        when (layoutType(activity)) {
            CsiLayoutType.TABLET_LANDSCAPE -> applyTabletLandscape(activity, isNotificationSnoozed)
            CsiLayoutType.TABLET_PORTRAIT -> applyTabletPortrait(activity, isNotificationSnoozed)
            CsiLayoutType.PHONE_LANDSCAPE -> applyPhoneLandscape(activity, isNotificationSnoozed)
            CsiLayoutType.PHONE_PORTRAIT -> applyPhonePortrait(activity, isNotificationSnoozed)
        }
    }

    /**
     * Here the height is not a fixed screen fraction; applyMarginLayout derives the scroll view's
     * cap from the margins and the title height.
     */
    fun applyTabletLandscape(activity: CsiLayoutActivity, isNotificationSnoozed: Boolean) {
        activity.window.setLayout(
            widthFraction(activity, 0.35f),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        activity.window.setGravity(Gravity.BOTTOM or Gravity.END)
        applyMarginLayout(activity, isNotificationSnoozed)
    }

    fun applyTabletPortrait(activity: CsiLayoutActivity, isNotificationSnoozed: Boolean) {
        // A snoozed session gets a slightly shorter panel, 0.73 instead of 0.76 of the screen
        // height.
        val heightFraction = if (isNotificationSnoozed) 0.73f else 0.76f
        applyWindowLayout(
            activity,
            width = widthFraction(activity, 0.53f),
            gravity = Gravity.CENTER,
            heightFraction = heightFraction
        )
    }

    fun applyPhoneLandscape(activity: CsiLayoutActivity, isNotificationSnoozed: Boolean) {
        val heightFraction = if (isNotificationSnoozed) 0.65f else 0.75f
        applyWindowLayout(
            activity,
            width = widthFraction(activity, 0.45f),
            gravity = Gravity.BOTTOM,
            heightFraction = heightFraction
        )
    }

    /**
     * Three cases: collapsed at 0.5 when no toggle is pending, expanded at 0.91, or 0.86 when
     * expanded while notifications are snoozed. The width always spans the screen.
     */
    fun applyPhonePortrait(activity: CsiLayoutActivity, isNotificationSnoozed: Boolean) {
        val heightFraction = when {
            pendingToggle && isNotificationSnoozed -> 0.86f
            pendingToggle -> 0.91f
            else -> 0.5f
        }
        applyWindowLayout(
            activity,
            width = ViewGroup.LayoutParams.MATCH_PARENT,
            gravity = Gravity.BOTTOM,
            heightFraction = heightFraction
        )
    }

    private fun applyWindowLayout(
        activity: CsiLayoutActivity,
        width: Int,
        gravity: Int,
        heightFraction: Float
    ) {
        // The window height wraps its content, so the visible height is bounded by the scroll view
        // maximum applied next.
        activity.window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        activity.window.setGravity(gravity)
        applyHeightFraction(activity, heightFraction)
    }

    /**
     * Works in dp because setMaxHeight converts from dp. For example, 1920 px at density 3 is 640
     * dp, and 640 × 0.5 gives 320 dp, which becomes 960 px again inside the scroll view.
     * setScrollingEnabled(true) first sets the layout height to the previous maximum, and
     * applyScrollHeight then overwrites it.
     */
    fun applyHeightFraction(activity: CsiLayoutActivity, fraction: Float) {
        val metrics = activity.resources.displayMetrics
        val screenHeightDp = metrics.heightPixels / metrics.density
        val wholeContentScrollView: CsiScrollView =
            activity.findViewById<CsiScrollView>(ViewIds.wholeContentScrollView)!!

        wholeContentScrollView.setScrollingEnabled(true)
        val maxHeight = (screenHeightDp * fraction).toInt()
        wholeContentScrollView.setMaxHeight(maxHeight)
        applyScrollHeight(activity, wholeContentScrollView, maxHeight)
    }

    /**
     * The views and screen metrics are looked up on the calling thread. The layout-param changes
     * are posted with runOnUiThread, which runs them at once if the caller is already on the UI
     * thread.
     */
    fun applyMarginLayout(activity: CsiLayoutActivity, isNotificationSnoozed: Boolean) {
        val metrics = activity.resources.displayMetrics
        val screenHeightDp = metrics.heightPixels / metrics.density
        val wholeContentScrollView: CsiScrollView =
            activity.findViewById<CsiScrollView>(ViewIds.wholeContentScrollView)!!
        val contentLayout: RelativeLayout = activity.findViewById<RelativeLayout>(ViewIds.contentLayout)!!

        activity.runOnUiThread {
            applyMarginsAndHeight(
                contentLayout,
                activity,
                wholeContentScrollView,
                screenHeightDp,
                metrics,
                isNotificationSnoozed
            )
        }
    }

    /**
     * The height is fixed from the scroll view's own measured content, capped at the maximum, only
     * when the notification row is visible. Otherwise WRAP_CONTENT is passed to the dp-based
     * setHeight overload.
     */
    fun applyScrollHeight(
        activity: CsiLayoutActivity,
        wholeContentScrollView: CsiScrollView,
        maxHeight: Int
    ) {
        val notificationLayout: LinearLayout =
            activity.findViewById<LinearLayout>(ViewIds.notificationLayout)!!

        wholeContentScrollView.setMaxHeight(maxHeight)

        if (notificationLayout.visibility == View.VISIBLE) {
            // setHeight(View) measures the scroll view itself at its current width with unbounded
            // height.
            wholeContentScrollView.setHeight(wholeContentScrollView)
        } else {
            wholeContentScrollView.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Maps the score to a title, a body text and an image. EXCELLENT shows its own texts with the
     * same image as GOOD. Any score not matching one of the four constants falls back to the GOOD
     * texts and image.
     */
    fun bindTips(
        CSISCORE: Int,
        activity: Activity,
        tipsTitle: TextView,
        tipsContent: TextView,
        tipsImage: ImageView
    ) {
        when (CSISCORE) {
            CSIScore.POOR.score -> {
                tipsTitle.text = activity.getString(ResourceIds.tipsTitlePoor)
                tipsContent.text = activity.getString(ResourceIds.tipsContentPoor)
                tipsImage.setImageResource(DrawableIds2.tipsPoor)
            }
            CSIScore.FAIR.score -> {
                tipsTitle.text = activity.getString(ResourceIds.tipsTitleFair)
                tipsContent.text = activity.getString(ResourceIds.tipsContentFair)
                tipsImage.setImageResource(DrawableIds2.tipsFair)
            }
            CSIScore.GOOD.score -> {
                tipsTitle.text = activity.getString(ResourceIds.tipsTitleGood)
                tipsContent.text = activity.getString(ResourceIds.tipsContentGood)
                tipsImage.setImageResource(DrawableIds2.tipsGood)
            }
            CSIScore.EXCELLENT.score -> {
                tipsTitle.text = activity.getString(ResourceIds.tipsTitleExcellent)
                tipsContent.text = activity.getString(ResourceIds.tipsContentExcellent)
                tipsImage.setImageResource(DrawableIds2.tipsGood)
            }
            else -> {
                tipsTitle.text = activity.getString(ResourceIds.tipsTitleGood)
                tipsContent.text = activity.getString(ResourceIds.tipsContentGood)
                tipsImage.setImageResource(DrawableIds2.tipsGood)
            }
        }
    }

    /**
     * The cap in dp is (screen height dp − 2 × margin − title height dp − 30) × factor. For
     * example, with 800 dp, a margin value of 16 and a 48 dp title: 800 − 32 − 48 − 30 = 690,
     * which stays 690 normally or becomes 621 when snoozed. The margin is the value from
     * getDimensionPixelSize.
     */
    private fun applyMarginsAndHeight(
        contentLayout: RelativeLayout,
        activity: CsiLayoutActivity,
        wholeContentScrollView: CsiScrollView,
        screenHeightDp: Float,
        metrics: DisplayMetrics,
        isNotificationSnoozed: Boolean
    ) {
        // The cast throws ClassCastException if the parent does not supply margin-capable params.
        // Only the right, top and bottom margins are set; the left margin keeps its value.
        val params = contentLayout.layoutParams as ViewGroup.MarginLayoutParams
        val margin = activity.resources.getDimensionPixelSize(DimenIds.csiLayoutMargin)

        params.rightMargin = margin
        params.bottomMargin = margin
        params.topMargin = margin
        contentLayout.layoutParams = params
        wholeContentScrollView.setScrollingEnabled(true)
        val titleLayout: RelativeLayout = activity.findViewById<RelativeLayout>(ViewIds.titleLayout)!!
        // View.height is 0 until the title has been laid out, so in that case nothing is
        // subtracted for it.
        val titleHeightDp = titleLayout.height / metrics.density
        val factor = if (isNotificationSnoozed) 0.90f else 1f
        val maxHeight = ((screenHeightDp - (margin * 2) - titleHeightDp - 30) * factor).toInt()

        wholeContentScrollView.setMaxHeight(maxHeight)
        wholeContentScrollView.setHeight(wholeContentScrollView)
    }

    /**
     * The first run comes after one second, and each later run starts one second after the
     * previous one finished. The work is posted to the handler, so updateUI runs on the handler's
     * thread. The returned future is discarded, so only shutting down the executor stops the
     * updates.
     */
    fun scheduleUiUpdates(
        executor: ScheduledExecutorService,
        handler: Handler,
        updateUI: () -> Unit
    ) {
        executor.scheduleWithFixedDelay(
            { postUpdate(handler, updateUI) }, 1, 1, TimeUnit.SECONDS
        )
    }

    private fun postUpdate(handler: Handler, updateUI: () -> Unit) {
        handler.post { runUpdate(updateUI) }
    }

    private fun runUpdate(updateUI: () -> Unit) {
        updateUI()
    }

    /**
     * Wraps the content layout and activity in a GestureListener so taps and flings can drive this
     * helper.
     */
    fun createGestureListener(
        activity: CsiLayoutActivity,
        csiContentLayout: RelativeLayout
    ): CustomGestureDetector.MultiFingerGestureListener {
        return GestureListener(csiContentLayout, activity)
    }

    /**
     * Called on an upward fling before pendingToggle is set, so it applies the expanded fraction
     * directly rather than through applyPhonePortrait, which would still see the flag as false.
     * Other layout types are left unchanged.
     */
    fun refreshPhonePortraitHeight(activity: CsiLayoutActivity) {
        if (layoutType(activity) == CsiLayoutType.PHONE_PORTRAIT) {
            val sessionKey = SessionInfo2.peekInstance().width.toString()
            val isNotificationSnoozed = SessionConnectionStrength.areNotificationsSnoozed(sessionKey)
            val newHeightFraction = if (isNotificationSnoozed) 0.86f else 0.91f
            applyHeightFraction(activity, newHeightFraction)
        }
    }

    /**
     * Uses screen coordinates, and both bounds are inclusive. For example, a 300×400 view at (100,
     * 200) accepts x from 100 to 400 and y from 200 to 600, edges included.
     */
    fun isPointInside(csiContentLayout: RelativeLayout, x: Int, y: Int): Boolean {
        val location = IntArray(2)
        csiContentLayout.getLocationOnScreen(location)
        val viewX = location[0]
        val viewY = location[1]
        val viewWidth = csiContentLayout.width
        val viewHeight = csiContentLayout.height
        return x in viewX..(viewX + viewWidth) &&
                y in viewY..(viewY + viewHeight)
    }

    /**
     * A score of 0 means no score is available yet, so a toast is shown instead of opening the
     * activity.
     */
    fun showCsiOrToast(context: Context) {
        if (SessionConnectionStrength.csiScore == 0) {
            val toast = Toast.makeText(
                context,
                context.getString(ResourceIds.csiScoreUnavailable),
                Toast.LENGTH_LONG
            )
            toast.show()
        } else {
            val intent = Intent(context, CsiLayoutActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Generic casts are unchecked at runtime because of type erasure, so a value of another type
     * only fails when the export code reads it. "Logs" is only the clip's label.
     */
    fun copyLogsToClipboard(context: Context, csiDataMap: Map<*, *>) {
        val hashMap = csiDataMap.mapValues { it.value as Map<String, Any>? }.toMap()

        val logsText = CsiUtil.buildExportText(hashMap as Map<String, Map<String, String>>, context)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Logs", logsText)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Handles the result of a folder picker, where the tree URI arrives in the intent data. A
     * cancelled result or a missing URI only logs a warning.
     */
    fun onFolderSelected(
        context: Context,
        resultCode: Int,
        intent: Intent?,
        csiDataMap: Map<*, *>
    ) {
        val treeUri = intent?.data
        if (resultCode == Activity.RESULT_OK && treeUri != null) {
            val logs = CsiUtil.buildExportText(csiDataMap as Map<String, Map<String, String>>, context)
            saveLogsToFolder(context, treeUri, logs)
        } else {
            LogFacade.logWarningSimple("CsiLayoutDisplayHelper", "Invalid folder selection result.")
        }
    }

    /**
     * Creates a new JSON document directly under the picked tree's root, named by CsiUtil, and
     * writes the text as UTF-8 bytes. If createDocument returns null, nothing is written and no
     * toast appears. Only IOException is caught; other exception types propagate to the caller.
     */
    private fun saveLogsToFolder(context: Context, treeUri: Uri, logs: String) {
        try {
            val parent = DocumentsContract.buildDocumentUriUsingTree(
                treeUri, DocumentsContract.getTreeDocumentId(treeUri)
            )
            val createdFileUri = DocumentsContract.createDocument(
                context.contentResolver, parent, "application/json", CsiUtil.getExportFileName()
            )
            createdFileUri?.let {
                context.contentResolver.openFileDescriptor(it, "w")?.use { pfd ->
                    FileOutputStream(pfd.fileDescriptor).use { it.write(logs.toByteArray()) }
                }
                Toast.makeText(
                    context,
                    context.resources.getString(ResourceIds.logsSaved),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (exception: IOException) {
            LogFacade.logThrowable(
                "CsiLayoutDisplayHelper", "Failed to save logs", exception
            )
        }
    }
}
