/*
 * Collects connection-strength (CSI) data for a remote session and turns it into score events,
 * toolbar state, log reports, export text and metric rows. startCsiDataSync posts a self-reposting
 * task to a private background looper thread. Every five seconds it runs syncCsiData, which does
 * nothing while the stored score is 0. Otherwise syncCsiData requests client data, writes CPU,
 * memory, disk and FPS figures into SessionInfo2, publishes the score and logs a periodic report.
 * The class also holds snooze handling through shared preferences and analytics, and slide-in and
 * slide-out helpers for panels. State lives in the companion object and is shared by every caller
 * in the process.
 */
package com.pelvaro.hdx.client.gui.toolbar.csi

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.StatFs
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import resources.AnimationIds
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds

import com.pelvaro.client.module.vd.supportability.SupportabilityVirtualDriver
import com.pelvaro.client.sessionmanager.SessionManager
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.hdx.client.gui.ReceiverViewActivity
import com.pelvaro.hdx.client.gui.sessionUiConnection.OrientationListener
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import com.pelvaro.hdx.client.gui.toolbar.csi.api.SessionConnectionStrength
import com.pelvaro.hdx.client.gui.toolbar.csi.events.ConnectionStrengthEventBus
import com.pelvaro.hdx.client.gui.toolbar.csi.qualityChart.NetworkDataStore
import com.pelvaro.hdx.client.gui.toolbar.ToolbarEventBus
import com.pelvaro.hdx.client.icaprofile.ICAProfile
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.hdx.client.util.SessionInfo2
import com.pelvaro.hdx.client.util.TapAnalytics
import com.pelvaro.hdx.client.util.TapEventName
import com.pelvaro.util.LogFacade

import audio.FeatureFlags

import metrics.HubStore

import org.json.JSONException
import org.json.JSONObject

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale

class CsiUtil {
    companion object {
        private const val TAG = "CsiUtil"

        /**
         * Set only through setCsiEnabledFlag and read by updatePoorConnectionState, so while false
         * no score ever marks the connection as poor.
         */
        private var csiEnabled = false

        /**
         * Counts logPerformanceReport calls since the last report; it is reset to 0 after each
         * report.
         */
        var sampleCount = 0

        /**
         * Single receiver of score updates from notifyListener; null means updates are dropped.
         */
        private var listener: OrientationListener? = null

        /**
         * Set once and never cleared, so subscription happens at most once per process, whatever
         * session ids come later.
         */
        private var subscriberRegistered = false
        /**
         * Remembers that the paused state was already logged, so the pause and resume messages
         * appear once per transition instead of every cycle.
         */
        private var syncPaused = false

        /**
         * Started when the companion object is first used; the sync loop and its work run on this
         * thread's looper, not on the UI thread.
         */
        private val statsThread = HandlerThread("StatsDataThread").apply { start() }

        private val statsHandler = Handler(statsThread.looper)

        // Register the notification subscriber only once.
        private fun registerSubscriber(sessionId: Int) {
            // Only the first session id passed here is registered; later calls with a different id
            // skip registration.
            if (!subscriberRegistered) {
                LogFacade.logInfo(TAG, "Initializing notification subscriber registration for session: $sessionId")
                SessionConnectionStrength.registerNotificationSubscriber(sessionId.toString(), SessionConnectionStrength.callback)
                LogFacade.logInfo(TAG, "Successfully registered notification subscriber for session: $sessionId")
                subscriberRegistered = true
            }
        }

        // Sync CSI data for the current session
        fun syncCsiData(sessionId: Int, context: Context){
            // A score of 0 counts as no data (see hasCsiScore), so the whole cycle is skipped
            // until a nonzero score arrives.
            if (!hasCsiScore()) {
                if (!syncPaused) {
                    LogFacade.logWarningSimple(TAG, "Network unavailable - CSI data sync paused.")
                    syncPaused = true
                }
                return
            }

            if (syncPaused) {
               LogFacade.logInfo(TAG, "Network available - CSI data sync resumed.")
                syncPaused = false
            }

           // Order matters: client data is requested and system metrics are written to
           // SessionInfo2 before the score is published, and the report runs last so its counter
           // advances once per completed cycle.
           registerSubscriber(sessionId)
           requestClientData(sessionId)
           updateSystemMetrics(context)
           publishCsiScore(sessionId)
           updateFps(context)
            logPerformanceReport()
        }

        // Repeating runnable for syncing CSI data
        private class RepeatingRunnable(private val task: Runnable) : Runnable {
            /**
             * The repost comes after task.run(), so the next run is scheduled five seconds after
             * this one ends, and a task that throws ends the cycle.
             */
            override fun run() {
                task.run()
                handler.postDelayed(this, 5000L)
            }
        }

        // Start syncing CSI data after one second, then repeat every five seconds
        fun startCsiDataSync(sessionId: Int, context: Context) {
            // The runnable captures this sessionId and context, so each later cycle uses these
            // same values.
            val task = Runnable { syncCsiData(sessionId, context) }
            // Each call starts its own independent loop on the stats thread; stopStatsThread ends
            // all of them.
            handler.postDelayed(RepeatingRunnable(task), 1000L)
        }

        fun requestClientData(sessionId: Int) {
            val driver = SupportabilityVirtualDriver.getInstance()
            if (driver != null) {
                // Asks for the verbose data set; when the driver singleton is not created yet the
                // request is skipped and only logged.
                driver.sendClientDataRequest(SupportabilityVirtualDriver.CqiType.Verbose, sessionId)
            } else {
                LogFacade.logVerbose(TAG, "SupportabilityVirtualDriver is not initialized, cannot send client data request.")
            }
        }

        private fun publishCsiScore(sessionId: Int) {
            // Recomputes the score for this session first, so csiScore read next reflects it.
            SessionConnectionStrength.updateCSIScore(sessionId.toString())
            val score = SessionConnectionStrength.csiScore

            // Stores the score on the bus under the connection-strength title key, then posts an
            // event so subscribers read the new value.
            ConnectionStrengthEventBus.instance.setIntValue(ResourceIds.connectionStrengthTitle, score)
            ConnectionStrengthEventBus.instance.postEvent(
                ConnectionStrengthEventBus.ConnectionStrengthEvent(ResourceIds.connectionStrengthTitle, ConnectionStrengthEventBus.EventType.CONNECTION_STRENGTH)
            )
            // The score is passed as the listener argument, followed by the poor-connection flag
            // refresh.
            notifyListener(score)
            updatePoorConnectionState()
        }

        private fun updateWindowWidth() {
            // The CPU usage reading is stored in windowWidth, and buildLogItem reads it back from
            // there as the cpu column.
            val width = HubStore.readCpuUsage()
            SessionInfo2.peekInstance().windowWidth = width
        }

        private fun updateMemoryUsage(context: Context) {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo().apply { activityManager.getMemoryInfo(this) }
            
            val totalMem = memoryInfo.totalMem.toFloat()
            val usedMem = totalMem - memoryInfo.availMem.toFloat()
            // Example: totalMem 4000, availMem 1000 gives used 3000 and 75. If totalMem is 0 the
            // division gives NaN, which toInt turns into 0. The result is stored in windowHeight
            // and reported as memory.
            val memoryPercent = ((usedMem / totalMem) * 100).toInt()
            
            SessionInfo2.peekInstance().windowHeight = memoryPercent
        }

        private fun updateDiskUsage() {
            var diskUsage = 0f
            try {
                val statFs = StatFs(Environment.getDataDirectory().path)
                val total = statFs.blockCountLong * statFs.blockSizeLong
                val free = statFs.availableBlocksLong * statFs.blockSizeLong
                val used = total - free
                // Example: 100 blocks of 4096 bytes with 25 available gives (409600 - 102400) /
                // 409600 * 100 = 75. A zero total or any exception leaves 0, which is stored in
                // windowDpi and reported as disk.
                diskUsage = if (total > 0) (used.toFloat() / total) * 100 else 0f
            } catch (e: Exception) {
                e.printStackTrace()
            }
            SessionInfo2.peekInstance().windowDpi = diskUsage.toInt()
        }

        private fun updateSystemMetrics(context: Context) {
            // Each metric is written into its own SessionInfo2 field; the three calls do not
            // depend on each other.
            updateWindowWidth()
            updateMemoryUsage(context)
            updateDiskUsage()
        }

        private fun getCurrentTimestamp(): String {
            val currentTimeMillis = System.currentTimeMillis()
            // A new formatter per call means no SimpleDateFormat instance is shared between
            // threads; the output uses the device locale.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val dateString = sdf.format(Date(currentTimeMillis))
            return dateString
        }

        /**
         * Returns today's last instant (23:59:59.999999999 local time) in the system zone, used as
         * the snooze-until-end-of-day limit.
         */
        fun getEndOfDay(): Instant {
            return LocalDateTime.now()
                .toLocalDate()
                .atTime(LocalTime.MAX)
                .atZone(ZoneId.systemDefault())
                .toInstant()
        }

        fun updateFps(context: Context) {
            if (isCsiSupported()) {
                // The context must be a ReceiverViewActivity; any other context throws
                // ClassCastException here.
                val activity = context as ReceiverViewActivity
                val sessionManager = activity.getSessionController()
                val session = sessionManager?.session
                if (session != null) {
                    // Without a session view the method returns quietly; with one, tracking is
                    // switched on before the rate is read, so the first read can come before any
                    // frames are counted.
                    val fpsTracker = session.sessionView ?: return
                    fpsTracker.setFpsTracking(true)
                    val fps = fpsTracker.fpsCounter.rate
                    // The FPS rate is kept in lastActivityTime, which buildLogItem reports as fps.
                    SessionInfo2.peekInstance().lastActivityTime = fps
                } else {
                    LogFacade.logVerbose(TAG, "SessionUIController is null, cannot update FPS.")
                }
            }
        }

        fun buildLogItem(context: Context): CsiLogData {
            val ts = getCurrentTimestamp()
            val session = SessionInfo2.peekInstance()
            val score = SessionConnectionStrength.csiScore
            // Divides launchDeadline by 1,000,000 for the bandwidth column. When it is null the
            // template on the bandwidth line produces the text "null".
            val latency = session.launchDeadline?.let { it / 1_000_000 }

            val logdata = CsiLogData().apply {
                this.timestamp = ts
                this.score = score
                this.scoreStatus = getScoreLabel(score, context)
                // The latency column comes from height, or "N/A" when that is null.
                this.latency = session.height?.toString() ?: "N/A"
                this.bandwidth = "$latency"
                this.signalStrength = "${session.monitorIndex}"
                this.cpu = "${session.windowWidth}"
                this.memory = "${session.windowHeight}"
                this.disk = "${session.windowDpi}"
                this.fps = "${session.lastActivityTime}"
            }
            return logdata
        }

        fun setValueColor(isPositive: Boolean,valueTextView: TextView, activity: Activity) {
            if (isPositive) {
                // Positive values use the active colour and others the inactive one; colours
                // resolve without a theme.
                valueTextView.setTextColor(activity.resources.getColor(DrawableIds.activeValueColor, null))
            } else {
                valueTextView.setTextColor(activity.resources.getColor(DrawableIds.inactiveValueColor, null))
            }
        }

        fun addRow(rows: MutableMap<String, ConstraintLayout>, tag: String, label: String, value: Any?, linearLayout: LinearLayout, activity: Activity, isPositive: Boolean) {
            // Reuses the row already stored under this tag, otherwise inflates a new one without
            // attaching it so it can be added once below.
            val rowView = rows[tag] ?: activity.layoutInflater.inflate(LayoutIds.metricRow, linearLayout, false) as ConstraintLayout
            // The row layout must contain both the label and value views, or the non-null
            // assertions throw.
            val labelText = rowView.findViewById<TextView>(ViewIds.labelView)!!
            val valueText = rowView.findViewById<TextView>(ViewIds.valueView)!!
            labelText.text = label
            // The tag is stored on the label so collectRows can rebuild the rows map from the
            // views later.
            labelText.tag = tag
            valueText.text = "$value"
            setValueColor(isPositive, valueText, activity)
            // Only new rows are added, so repeated calls with the same tag update the text and
            // colour in place instead of adding duplicates.
            if (!rows.containsKey(tag)) {
                rows[tag] = rowView
                linearLayout.addView(rowView)
            }
        }

        private fun getSampleCountValue():Int{
            return sampleCount
        }
        private fun setSampleCountValue(sampleCount: Int){
            this.sampleCount = sampleCount
        }
        /**
         * Runs once per sync cycle and does nothing while the feature flag is off; at the
         * five-second period, 180 cycles is fifteen minutes of active sync.
         */
        fun logPerformanceReport() {
            if (!isCsiSupported()) return

            // This local copy shadows the companion field and is written back at once, so the
            // field always holds the current count.
            var sampleCount = getSampleCountValue()
            sampleCount++
            setSampleCountValue(sampleCount)

            if (sampleCount >= 180) {
                val history = NetworkDataStore.getHistory()
                val historyList = history.map { it.second }
                val list = historyList.toCollection(ArrayList())
                val logBuilder = StringBuilder()

                // Only every twelfth history entry is written. For example, 30 entries log indices
                // 0, 12 and 24, three lines in total.
                list.forEachIndexed { index, logItem ->
                    if (index % 12 == 0) {
                        logBuilder.append(
                            "Timestamp: ${logItem.timestamp}  Score: ${logItem.scoreStatus}  Latency (ms): ${logItem.latency}  Bandwidth (Mb/s): ${logItem.bandwidth}  Signal strength (dBm): ${logItem.signalStrength}  CPU (%): ${logItem.cpu}  Memory (%): ${logItem.memory}  Disk (%): ${logItem.disk} FPS : ${logItem.fps}\n"
                        )
                    }
                }

                val partialLog = logBuilder.toString()

                // Reset sample count
                setSampleCountValue(0)

                // Log the result
                LogFacade.logVerbose("HDX_Session_Performance", partialLog)
            }
        }

        /**
         * The pattern goes down to milliseconds, so calls made in different milliseconds give
         * different file names.
         */
        fun getExportFileName(): String {
            val timestamp = java.text.SimpleDateFormat("yyyy_MM_dd-HH_mm_ss_SSS", java.util.Locale.getDefault()).format(java.util.Date())
            return "Citrix_CSI_Details_$timestamp.txt"
        }

        /**
         * Writes a header line and a separator, then each key of csiDataMap followed by its values
         * indented. Inner map keys are not written.
         */
        fun buildExportText(csiDataMap:  Map<String, Map<String, String>>, context: Context): String {
            val builder = StringBuilder()
            builder.append("${context.getString(ResourceIds.connectionStrengthTitle)}\n") // Header
            builder.append("--------------------------------------------\n")

            // Append metrics
            csiDataMap.forEach { (key, metrics) ->
                builder.append("$key\n")
                // Values are written in the inner map's iteration order.
                metrics.forEach { (_, value) ->
                    builder.append("    $value\n")
                }
            }

            // Append logs
            val history = NetworkDataStore.getHistory()
            val historyList = history.map { it.second }
            val list = historyList.toCollection(ArrayList())
            builder.append("\n--------------------------------------------\n\n")
            // Every history entry is written here, unlike the one-in-twelve sampling of
            // logPerformanceReport.
            list.forEach { logItem ->
                builder.append(
                    "Timestamp: ${logItem.timestamp}  Score: ${logItem.scoreStatus}  " +
                            "Latency (ms): ${logItem.latency}  Bandwidth (Mb/s): ${logItem.bandwidth}  " +
                            "Signal strength (dBm): ${logItem.signalStrength}  CPU (%): ${logItem.cpu}  " +
                            "Memory (%): ${logItem.memory}  Disk (%): ${logItem.disk}\n"
                )
            }

            return builder.toString()
        }

        fun setSessionListener(listener: OrientationListener?) {
            CsiUtil.listener = listener
        }

        /**
         * Sets the CSI enabled state.
         *
         * @param isEnabled true to enable CSI, false to disable
         */
        fun setCsiEnabledFlag(isEnabled: Boolean) {
            csiEnabled = isEnabled
        }

        fun isCsiEnabledState(): Boolean = csiEnabled

        /**
         * Option 1 is the day choice, matching logSnoozeTapEvent and applySnoozeOption where 0 is
         * session, 1 day and 2 forever.
         */
        fun isSnoozeOptionDay(selectedOption: Int): Boolean = selectedOption == 1


        fun isFeatureEnabled(): Boolean {
            val context = SessionManager.getInstance().getContext()

            val key = context.getString(ResourceIds.csiFeatureKey)

            // true = enabled, false = disabled (default)
            val isEnabled = FeatureFlags.getInstance().IsFeatureEnabled(key, false)

            return isEnabled
        }

        fun hideWithAnimation(context: Context, layout: View, shouldHideLayout: Boolean = false){
            val animTabletOut = AnimationUtils.loadAnimation(context, AnimationIds.slideOutTablet)
            val animPhoneOut = AnimationUtils.loadAnimation(context, AnimationIds.slideOutPhone)

            // The tablet animation is used only on tablets when shouldHideLayout is false; a
            // phone, or a forced hide, uses the phone animation.
            val animSet = if(PlatformUtils.isTablet(context) && !shouldHideLayout) animTabletOut else animPhoneOut

            layout.startAnimation(animSet)
            // The view becomes GONE 300 ms after the animation starts, so it stays visible while
            // it slides out.
            layout.postDelayed({
                layout.visibility = View.GONE
            }, 300)
        }

        fun showWithAnimation(context: Context, layout: View){
            val animTabletIn = AnimationUtils.loadAnimation(context, AnimationIds.slideInTablet)
            val animPhoneIn = AnimationUtils.loadAnimation(context, AnimationIds.slideInPhone)

            // Made visible before the animation starts so the slide-in is drawn.
            layout.visibility = View.VISIBLE
            val animSet = if(PlatformUtils.isTablet(context)) animTabletIn else animPhoneIn

            layout.startAnimation(animSet)
        }

        /**
         * Support is just the CSI feature flag; updateFps and logPerformanceReport check it.
         */
        private fun isCsiSupported(): Boolean = isFeatureEnabled()

        fun isIcaFeatureEnabled(): Boolean {
            val context = SessionManager.getInstance().getContext()
            // Both the toolbar flag and the profile key default to true, so the option is on
            // unless one of them disables it; a null profile makes it false.
            if (FeatureFlags.getInstance().IsFeatureEnabled(context.getString(ResourceIds.csiToolbarFeatureKey), true)) {
                val profile = SessionUiController.getInstance().session.profile
                val enabled = profile != null && Profile.ProfileValues.getBoolean(profile, ICAProfile.enableConnectionStrengthToolbarOptionKey, true)
                return enabled
            }
            return false
        }

        fun isCqiEnabled(): Boolean {
            val driver = SupportabilityVirtualDriver.getInstance()
            // A missing driver counts as no CQI status received.
            return driver?.hasGotCQIEnableStatus() ?: false
        }

        private fun hasCsiScore(): Boolean {
            val score = SessionConnectionStrength.csiScore
            // Any nonzero score counts as available, including values outside 1 to 4.
            return score != 0
        }

        fun notifyListener(visibility: Int) {
            // The score from publishCsiScore arrives here as the visibility argument.
            listener?.onOrientationChanged(visibility)
        }

        // Function to get the appropriate label based on the CSI score value
        fun getScoreLabel(score: Int, context: Context): String {
            // Scores 1 to 4 get their own label; 0 and any other value get the default label.
            return when (score) {
                1 -> context.getString(ResourceIds.scoreLabelOne)
                2 -> context.getString(ResourceIds.scoreLabelTwo)
                3 -> context.getString(ResourceIds.scoreLabelThree)
                4 -> context.getString(ResourceIds.scoreLabelFour)
                else -> context.getString(ResourceIds.scoreLabelDefault)
            }
        }

        fun isDriverReady(): Boolean {
            val driver = SupportabilityVirtualDriver.getInstance()
            // False when the driver singleton does not exist.
            return driver?.isDriverReady() ?: false
        }

        fun saveSnoozeStatus(context: Context, position: Int) {
            val prefs = context.getSharedPreferences("com.pelvaro.hdx.client", Context.MODE_PRIVATE)
            val sessionId = SessionInfo2.peekInstance().width ?: 0
            // Stores the position and the current session id, taken from SessionInfo2.width or 0
            // when null, as one string set under a fixed key.
            val values = setOf(position.toString(), sessionId.toString())
            prefs.edit().putStringSet("NotificationSnoozeStatus", values).apply()
            LogFacade.logVerbose(TAG, "Save notification snooze status position: %s, session id is: %s.".format(position, sessionId))
        }

        fun loadSnoozeStatus(context: Context): Pair<Int?, Int?> {
            val prefs = context.getSharedPreferences("com.pelvaro.hdx.client", Context.MODE_PRIVATE)
            val values = prefs.getStringSet("NotificationSnoozeStatus", null)
            // Keeps only digit-only strings, so a negative value such as "-1" is dropped. The
            // first remaining number is read as the position and the second as the session id, and
            // either is null if missing.
            if (!values.isNullOrEmpty()) {
                // Extract all integer values from the set
                val intValues = values
                    .filter { it.matches(Regex("\\d+")) } // Only digits
                    .map { it.toIntOrNull() }
                    .filterNotNull()
                    .toList()
                val positionSnoozeStatus = intValues.getOrNull(0)
                val sessionSnoozeStatus = intValues.getOrNull(1)
                LogFacade.logInfo(TAG, "Loading saved notification snooze status [position=$positionSnoozeStatus, sessionId=$sessionSnoozeStatus]")
                return Pair(positionSnoozeStatus, sessionSnoozeStatus)
            }
            LogFacade.logVerbose(TAG, "Snooze status set is empty or null.")
            // With nothing stored, position -1 and a null session id are returned.
            return Pair(-1, null)
        }

        fun stopStatsThread() {
            // quitSafely runs messages already due and drops later delayed ones, so the
            // five-second loop stops. The thread is a companion val and is not restarted, so later
            // posts to handler are not run.
            statsThread.quitSafely()
        }

        /**
         * Exposes the stats thread's handler, which RepeatingRunnable and startCsiDataSync post
         * to.
         */
        val handler: Handler
            get() = statsHandler

        @Throws(JSONException::class)
        fun logSnoozeTapEvent(selectedOption: Int) {
            val eventData = JSONObject()
            eventData.put("action", "Snooze")
            // An unknown option only logs a warning; the event is still sent with just the action
            // field.
            when (selectedOption) {
                0 -> eventData.put("snoozeTime", "Session")
                1 -> eventData.put("snoozeTime", "Day")
                2 -> eventData.put("snoozeTime", "Forever")
                else -> LogFacade.logWarningSimple(TAG, "Unknown snooze option selected")
            }
            TapAnalytics.sendEventWithObject(TapEventName.FEATURE_CSI_NOTIFICATION, eventData)
        }

        fun applySnoozeOption(selectedOption: Int) {
            when (selectedOption) {
                0 -> {
                    // Snoozes for the current session id from SessionInfo2.width; a null id
                    // becomes the text "null".
                    SessionConnectionStrength.snoozeNotificationsForSession("${SessionInfo2.peekInstance().width}")
                }
                1 -> {
                    // Snoozes every notification until the last instant of today from getEndOfDay.
                    SessionConnectionStrength.snoozeAllNotificationsUntil(getEndOfDay())
                }
                2 -> {
                    SessionConnectionStrength.snoozeAllNotificationsUntilCleared()
                }
                else -> LogFacade.logWarningSimple(TAG, "Unknown snooze option selected")
            }
        }

        fun addToQualityChart(csiLogItem: CsiLogData, timestamp: Date){
            // Keys the item by its epoch milliseconds; history readers take the item back from the
            // pair's second value.
            val historyPoint  = timestamp.time to csiLogItem
            NetworkDataStore.addSample(historyPoint)
        }

        fun dispatchToSession(element: String) {
            // When a current session id exists the event goes to it first; the event is then
            // always sent for session 0 as well.
            val currentSessionId = SessionInfo2.peekInstance().width
            if (currentSessionId != null) {
                dispatchSessionEvent(element, currentSessionId)
            }
            dispatchSessionEvent(element, 0)
        }

        fun dispatchSessionEvent(element: String, sessionId: Int) {
            val driver = SupportabilityVirtualDriver.getInstance()
            // Nothing is dispatched before the driver singleton exists.
            if (driver == null) {
                return
            }
            // Only removeSession uses sessionId; unknown element names are ignored.
            when (element) {
                "removeSession" -> SessionConnectionStrength.removeSession(sessionId.toString())
                "removeAllSessions" -> SessionConnectionStrength.removeAllSessions()
                "onDeviceSleep" -> SessionConnectionStrength.onDeviceSleep()
                "onDeviceWakeup" -> SessionConnectionStrength.onDeviceWake()
                else -> return
            }
        }


        fun updatePoorConnectionState() {
            val score = SessionConnectionStrength.csiScore
            // Example: with CSI enabled a score of 2 (or 0) is poor and 3 is not; with CSI
            // disabled no score is poor.
            val poorConnection = isCsiEnabledState() && score <= 2
            val connectionStrengthEventBus = ConnectionStrengthEventBus.instance
            // Stores the flag on the connection-strength bus and emits it on the toolbar bus under
            // the same title key, so both listeners get the same value.
            connectionStrengthEventBus.setBooleanValue(ResourceIds.connectionStrengthTitle, poorConnection)

            val toolbarEventBus = ToolbarEventBus.getInstance()
            toolbarEventBus.emit(ToolbarEventBus.ToolbarEvent(ResourceIds.connectionStrengthTitle, poorConnection))
        }

        /**
         * Collects valid row Views (identified by non-null label TextView) from a given container
         * and stores them into a mutable map using their tag as key.
         *
         * @param linearLayout The LinearLayout containing row views.
         * @param rows A MutableMap to store label tag -> row View mappings.
         */
        fun collectRows(linearLayout: LinearLayout, rows: MutableMap<String, ConstraintLayout>) {
            for (i in 0 until linearLayout.childCount) {
                val childView = linearLayout.getChildAt(i)
                // Every child must be a ConstraintLayout, or this cast throws.
                val constraintView = childView as ConstraintLayout
                val labelText = constraintView.findViewById<TextView>(ViewIds.labelView)
                if (labelText != null) {
                    // Uses the tag addRow set on the label; a label with no tag is stored under
                    // the key "null".
                    val tag = labelText.tag.toString()
                    rows[tag] = constraintView
                }
            }
        }

        fun getElapsedTimeText(activity: Activity): String{
            val nowMillis = System.currentTimeMillis()
            val connectionTimeMillis = SessionInfo2.peekInstance().timestamp.time

            val elapsedMillis = nowMillis - connectionTimeMillis

            // The divisors fit in Int. Example: 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1
            // second.
            val days = elapsedMillis / (1000 * 60 * 60 * 24)
            val hours = (elapsedMillis / (1000 * 60 * 60)) % 24
            val minutes = (elapsedMillis / (1000 * 60)) % 60
            val seconds = (elapsedMillis / 1000) % 60

            val dayUnit = activity.resources.getString(ResourceIds.dayUnit)
            val hourUnit = activity.resources.getString(ResourceIds.hourUnit)
            val minuteUnit = activity.resources.getString(ResourceIds.minuteUnit)
            val secondUnit = activity.resources.getString(ResourceIds.secondUnit)

            // Leading zero units are left out. Days show only when nonzero, hours when days are 0
            // but hours are not, otherwise minutes and seconds, each padded to two digits.
            return when {
                days != 0L -> String.format(Locale.getDefault(), "%02d $dayUnit %02d $hourUnit %02d $minuteUnit %02d $secondUnit", days, hours, minutes, seconds)
                hours != 0L -> String.format(Locale.getDefault(), "%02d $hourUnit %02d $minuteUnit %02d $secondUnit", hours, minutes, seconds)
                else -> String.format(Locale.getDefault(), "%02d $minuteUnit %02d $secondUnit", minutes, seconds)
            }
        }

    }
}
