/*
 * Shows a full-screen panel of session diagnostics and lets the user copy or export it. The panel
 * holds client, network and host rows, a network quality chart, tips, recommendations and session
 * details. onCreate binds views, wires buttons and gestures, and registers a folder picker. It
 * then fills the panel once and hands a refresh block to CsiLayoutDisplayHelper with a
 * single-thread scheduled executor, while NetworkDataStore pushes chart data through a listener.
 * Each refresh writes every shown row into a per-section string map, which copyLogData bundles for
 * the clipboard and folder export. onDestroy shuts the executor down and detaches the chart
 * listener, so each recreation starts fresh.
 */
package com.pelvaro.hdx.client.gui.toolbar.csi

import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.pelvaro.csilibrary.CSIReport
import com.pelvaro.hdx.client.gui.CustomGestureDetector
import com.pelvaro.hdx.client.gui.toolbar.csi.api.SessionConnectionStrength
import com.pelvaro.hdx.client.gui.toolbar.csi.qualityChart.NetworkDataStore
import com.pelvaro.hdx.client.gui.toolbar.csi.qualityChart.NetworkQualityChart
import com.pelvaro.hdx.client.util.SessionInfo2
import com.pelvaro.hdx.client.util.SessionType
import com.pelvaro.util.LogFacade

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * View fields are lateinit and throw if read before bindViews has run in onCreate.
 */
class CsiLayoutActivity : AppCompatActivity() {
    private lateinit var csiContentLayout: RelativeLayout
    private lateinit var networkLinearLayout: LinearLayout
    private lateinit var clientLinearLayout: LinearLayout
    private lateinit var vdaLinearLayout: LinearLayout
    private lateinit var tipsLinearLayout: LinearLayout
    private lateinit var csiScrollView: CsiScrollView
    lateinit var closeLayoutButton: ImageButton
    lateinit var copyLogButton: ImageButton
    lateinit var downloadLogButton: ImageButton
    /**
     * Registered in onCreate and launched by the download button to open the system folder picker.
     */
    lateinit var openDocumentTreeLauncher: ActivityResultLauncher<Intent>
    private lateinit var gestureDetector: CustomGestureDetector
    private lateinit var customGestureListener: CustomGestureDetector.MultiFingerGestureListener
    private lateinit var transactionIdTextView: TextView
    lateinit var copyTransactionIdButton: ImageButton
    private lateinit var sessionDurationTextView: TextView
    private lateinit var tipsContainer: RelativeLayout
    private lateinit var headerLayout: RelativeLayout
    private lateinit var tipsTitle: TextView
    private lateinit var tipsContent: TextView
    private lateinit var tipsImage: ImageView
    private lateinit var networkTipsIcon: ImageView
    private lateinit var clientTipsIcon: ImageView
    private lateinit var recommendationContainer: RelativeLayout
    private lateinit var recommendationTitle: TextView
    private lateinit var recommendationItemLayout: LinearLayout
    private lateinit var networkQualityChart: NetworkQualityChart
    lateinit var csiNotificationToggleLayout: LinearLayout
    lateinit var turnOnNotificationButton: TextView
    /**
     * Kept in a field so that the same function instance given to NetworkDataStore.addListener can
     * be passed to removeListener in onDestroy.
     */
    private lateinit var qualityUpdateListener: (List<Pair<Long, CsiLogData>>) -> Unit
    lateinit var executor: ScheduledExecutorService

    /**
     * Section maps from a fixed English row key to "title: value" text, filled by addRow and
     * bundled by copyLogData. Because the keys are fixed, a refresh overwrites an entry instead of
     * adding a second one.
     */
    private var sessionInfoMap: MutableMap<String, String> = ConcurrentHashMap()
    private var networkDataMap: MutableMap<String, String> = ConcurrentHashMap()
    private var clientDataMap: MutableMap<String, String> = ConcurrentHashMap()
    private var vdaDataMap: MutableMap<String, String> = ConcurrentHashMap()
    /**
     * Main-looper handler passed to the refresh scheduler together with the executor.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Computed once at construction and used as the key for snooze checks and report lookups.
     */
    private val sessionId: String = SessionInfo2.getOrCreateInstance().width.toString();
    /**
     * Starts as an empty map and is replaced only by copyLogData. The folder-picker result passes
     * whatever it holds at that moment.
     */
    private var collectedLogData: Map<String, Map<String, String>> = ConcurrentHashMap()

    /**
     * Every touch goes to the custom gesture detector first and then through normal dispatch, so
     * child views still receive it. gestureDetector must have been set by setupInteractions before
     * the first touch arrives.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Plays the hide animation on the content layout and calls the real finish 300 ms later, after
     * the animation has had time to run. The close button also ends up here.
     */
    override fun finish() {
        CsiUtil.hideWithAnimation(this, csiContentLayout, true)
        csiContentLayout.postDelayed({
            super.finish()
        }, 300)
    }

    /**
     * Recreating rebuilds the whole panel for the new configuration. The old instance's onDestroy
     * stops its executor and removes its chart listener.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutIds.activity_csilayout)
        // Views must be bound before anything below runs, because setupInteractions and
        // populateDetails read these lateinit fields.
        bindViews()

        // When notifications are snoozed for this session, the toggle row offering to turn them
        // back on is shown. The helper also receives the snoozed flag to choose its layout.
        val areSnoozed = SessionConnectionStrength.areNotificationsSnoozed(sessionId)
        LogFacade.logger.logVerbose("CsiLayoutActivity", "Notifications are ${if (areSnoozed) "snoozed" else "not snoozed"} for session: $sessionId")
        csiNotificationToggleLayout.visibility = if (areSnoozed) View.VISIBLE else View.GONE
        CsiLayoutDisplayHelper.applyLayoutForType(this, areSnoozed)

        setupInteractions()

        // AndroidX requires registerForActivityResult before the activity is started, so it is
        // done here rather than in the click handler. Only an OK result carrying data forwards the
        // chosen folder; a cancel or missing data does nothing.
        openDocumentTreeLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let { data ->
                    CsiLayoutDisplayHelper.onFolderSelected(this@CsiLayoutActivity, result.resultCode, data, collectedLogData)
                }
            }
        }

        // The first fill runs synchronously, so the panel has content before any scheduled
        // refresh. The block passed below runs populateDetails again.
        populateDetails(this@CsiLayoutActivity)
        executor = Executors.newSingleThreadScheduledExecutor()
        CsiLayoutDisplayHelper.scheduleUiUpdates(executor, mainHandler) {
            populateDetails(this@CsiLayoutActivity)
        }

        // Seeds the chart with the stored history, then subscribes to new data. runOnUiThread
        // keeps chart updates on the main thread whichever thread the store notifies from.
        networkQualityChart.updateQualityData(NetworkDataStore.getHistory())
        qualityUpdateListener = { newQualityData ->
            runOnUiThread {
                networkQualityChart.updateQualityData(newQualityData)
            }
        }
        NetworkDataStore.addListener(qualityUpdateListener)
    }

    /**
     * After shutdown the executor accepts no new tasks, and under the default policy periodic
     * tasks stop. Removing the listener keeps the store from updating this destroyed activity's
     * chart.
     */
    override fun onDestroy() {
        super.onDestroy()
        shutdownExecutor()
        NetworkDataStore.removeListener(qualityUpdateListener)
    }

    /**
     * Button handlers are always wired. With isUnitTest true the method returns before the gesture
     * listener and detector are created, which leaves gestureDetector unset.
     */
    internal fun setupInteractions(isUnitTest: Boolean = false) {
        closeLayoutButton.setOnClickListener {
            finish()
        }

        copyLogButton.setOnClickListener {
            copyLogData()
        }

        downloadLogButton.setOnClickListener {
            // ACTION_OPEN_DOCUMENT_TREE asks the user to pick a folder, and the handler registered
            // in onCreate receives the result.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            openDocumentTreeLauncher.launch(intent)
        }

        copyTransactionIdButton.setOnClickListener { copyTransactionId() }

        turnOnNotificationButton.setOnClickListener {
            turnOnNotifications()
        }

        if (isUnitTest) {
            return
        }

        customGestureListener = CsiLayoutDisplayHelper.createGestureListener(this@CsiLayoutActivity, csiContentLayout)
        gestureDetector = CustomGestureDetector(this@CsiLayoutActivity, customGestureListener, false)
    }

    /**
     * Bundles the four section maps under localized section titles and stores the bundle in
     * collectedLogData for later folder exports. mapOf holds references to the live maps, so later
     * refreshes show up in the stored bundle.
     */
    internal fun copyLogData() {
        LogFacade.logger.logVerbose("CsiLayoutActivity", "Copying CSI log data")

        collectedLogData = mapOf(
            getString(ResourceIds.csi_network) to networkDataMap,
            getString(ResourceIds.csi_desktop_vda) to clientDataMap,
            getString(ResourceIds.csi_client_connector) to vdaDataMap,
            getString(ResourceIds.csi_session) to sessionInfoMap
        )
        CsiLayoutDisplayHelper.copyLogsToClipboard(this@CsiLayoutActivity, collectedLogData)
    }

    /**
     * Copies the transaction ID to the clipboard as plain text, using the clip label
     * "TransactionId".
     */
    internal fun copyTransactionId() {
        LogFacade.logger.logVerbose("CsiLayoutActivity", "Copying transaction ID: ${SessionInfo2.getOrCreateInstance().transactionId}")
        val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("TransactionId", SessionInfo2.getOrCreateInstance().transactionId)
        clipboardManager.setPrimaryClip(clip)
    }

    /**
     * Reverses a snooze in this order: hide the toggle row, switch the helper to the non-snoozed
     * layout, clear session and global snoozes and their timers, then store -1 through
     * CsiUtil.saveSnoozeStatus.
     */
    internal fun turnOnNotifications() {
        LogFacade.logger.logInfo("CsiLayoutActivity", "Turning on notifications for session: $sessionId")
        csiNotificationToggleLayout.visibility = View.GONE
        CsiLayoutDisplayHelper.applyLayoutForType(this@CsiLayoutActivity, false)

        SessionConnectionStrength.clearSessionAndGlobalSnoozes(sessionId)
        SessionConnectionStrength.forceClearTimers()
        CsiUtil.saveSnoozeStatus(this@CsiLayoutActivity, -1)
    }

    /**
     * Every lookup ends in !!, so an id missing from the layout fails here with a
     * NullPointerException instead of failing later.
     */
    private fun bindViews() {
        csiContentLayout = findViewById<RelativeLayout>(ViewIds.csi_content_layout)!!
        clientLinearLayout = findViewById<LinearLayout>(ViewIds.client_info_layout)!!
        networkLinearLayout = findViewById<LinearLayout>(ViewIds.network_info_layout)!!
        headerLayout = findViewById<RelativeLayout>(ViewIds.csi_header_layout)!!
        vdaLinearLayout = findViewById<LinearLayout>(ViewIds.vda_info_layout)!!
        tipsLinearLayout = findViewById<LinearLayout>(ViewIds.tips_section_layout)!!
        csiScrollView = findViewById<CsiScrollView>(ViewIds.csi_scroll_view)!!
        closeLayoutButton = findViewById<ImageButton>(ViewIds.close_layout_button)!!
        tipsContainer = findViewById<RelativeLayout>(ViewIds.tips_container)!!
        tipsTitle = findViewById<TextView>(ViewIds.tips_title)!!
        tipsContent = findViewById<TextView>(ViewIds.tips_content)!!
        tipsImage = findViewById<ImageView>(ViewIds.tips_image)!!
        networkTipsIcon = findViewById<ImageView>(ViewIds.network_tips_icon)!!
        clientTipsIcon = findViewById<ImageView>(ViewIds.client_tips_icon)!!
        copyLogButton = findViewById<ImageButton>(ViewIds.copy_log_button)!!
        downloadLogButton = findViewById<ImageButton>(ViewIds.download_log_button)!!
        networkQualityChart = findViewById<NetworkQualityChart>(ViewIds.csi_network_quality_chart)!!
        transactionIdTextView = findViewById<TextView>(ViewIds.transaction_id_text)!!
        copyTransactionIdButton = findViewById<ImageButton>(ViewIds.copy_transaction_id_button)!!
        sessionDurationTextView = findViewById<TextView>(ViewIds.session_duration_text)!!
        recommendationContainer = findViewById<RelativeLayout>(ViewIds.recommendation_container)!!
        recommendationTitle = findViewById<TextView>(ViewIds.recommendation_title)!!
        recommendationItemLayout = findViewById<LinearLayout>(ViewIds.recommendation_item_layout)!!
        csiNotificationToggleLayout = findViewById<LinearLayout>(ViewIds.csi_notification_toggle_layout)!!
        turnOnNotificationButton = findViewById<TextView>(ViewIds.turn_on_csi_notifications_button)!!
    }

    /**
     * The isShutdown check and the shutdown happen inside one lock on the activity, so concurrent
     * callers cannot interleave between them.
     */
    private fun shutdownExecutor() {
        synchronized(this) {
            if (!executor.isShutdown) {
                executor.shutdown()
            }
        }
    }

    /**
     * Rebuilds the panel content from SessionInfo2 and the newest CSI report. It runs from
     * onCreate and again each time the scheduled block fires.
     */
    internal fun populateDetails(activity: CsiLayoutActivity) {
        val currentScore = SessionConnectionStrength.csiScore
        CsiLayoutDisplayHelper.bindTips(currentScore, activity, tipsTitle, tipsContent, tipsImage)

        // New lookup maps are made on every call and filled from the rows each section currently
        // holds, so CsiUtil.addRow receives the existing rows keyed by name.
        val networkRowMap = ConcurrentHashMap<String, ConstraintLayout>()
        val clientRowMap = ConcurrentHashMap<String, ConstraintLayout>()
        val vdaRowMap = ConcurrentHashMap<String, ConstraintLayout>()

        CsiUtil.collectRows(clientLinearLayout, clientRowMap)
        CsiUtil.collectRows(networkLinearLayout, networkRowMap)
        CsiUtil.collectRows(vdaLinearLayout, vdaRowMap)

        // Client Info
        val clientVersion = SessionInfo2.getOrCreateInstance().sessionId
        // Optional rows are added only when their value is present; the later host rows also skip
        // empty strings.
        if (clientVersion != null) {
            addRow(RowData(clientRowMap,
                "Client Version", getString(ResourceIds.client_version), clientVersion,
                clientLinearLayout, clientDataMap))
        }
        // Builds the value from the build constants, for example "Maker (Model)" and, for Local
        // OS, "Android 14 (API 34)".
        addRow(RowData(clientRowMap,
            "Device Name", getString(ResourceIds.device_name), "${Build.MANUFACTURER} (${Build.MODEL})",
            clientLinearLayout, clientDataMap))
        addRow(RowData(clientRowMap,
            "Local OS", getString(ResourceIds.local_os), "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            clientLinearLayout, clientDataMap))

        // Network Info
        addRow(RowData(networkRowMap,
            "Protocol", getString(ResourceIds.csi_protocol), SessionInfo2.getOrCreateInstance().netProtocol.toString(),
            networkLinearLayout, networkDataMap))

        // VDA Info
        val vdaVersion = SessionInfo2.getOrCreateInstance().vdaVersion
        if (vdaVersion != null && vdaVersion.isNotEmpty()) {
            addRow(RowData(vdaRowMap,
                "VDA Version", getString(ResourceIds.csi_vda_version), vdaVersion,
                vdaLinearLayout, vdaDataMap))
        }
        // The host name row appears only for the Desktop session type with a non-null address. An
        // empty string still gets a row here, unlike the checks on the rows that follow.
        if (SessionInfo2.getOrCreateInstance().sessionType == SessionType.Desktop) {
            val hostName = SessionInfo2.getOrCreateInstance().proxyAddress
            if (hostName != null) {
                addRow(RowData(vdaRowMap,
                    "Host Name", getString(ResourceIds.hdx_desktop_info_vda_address_title), hostName,
                    vdaLinearLayout, vdaDataMap))
            }
        }
        val serverAddress = SessionInfo2.getOrCreateInstance().serverAddress
        if (serverAddress != null && serverAddress.isNotEmpty()) {
            addRow(RowData(vdaRowMap,
                "Host OS", getString(ResourceIds.hdx_desktop_info_os_title), serverAddress,
                vdaLinearLayout, vdaDataMap))
        }
        val serverGateway = SessionInfo2.getOrCreateInstance().sslProxyHost
        if (serverGateway != null && serverGateway.isNotEmpty()) {
            addRow(RowData(vdaRowMap,
                "Host Gateway", getString(ResourceIds.hdx_desktop_info_gateway_title), serverGateway,
                vdaLinearLayout, vdaDataMap))
        }
        val transportProtocol = SessionInfo2.getOrCreateInstance().sessionToken
        if (transportProtocol != null && transportProtocol.isNotEmpty()) {
            addRow(RowData(vdaRowMap,
                "Transport Protocol in use", getString(ResourceIds.transport_protocol),
                transportProtocol,
                vdaLinearLayout, vdaDataMap))
        }

        // With no reports the method stops here, leaving tip icons, scored rows, recommendations,
        // transaction ID and session duration as they were.
        val reports = SessionConnectionStrength.getReports(sessionId)
        if (reports.isEmpty()) return

        // Only the newest report drives the rest of the method, and the cast expects getReports to
        // hold CSIReport elements.
        val report = reports.last() as CSIReport
        val networkOptions = listOf(
            report.getRoundTripTimeScore(),
            report.getEstimatedBandwidthScore(),
            report.getWifiSignalStrengthScore(),
            report.getClientToHostPacketLossScore()
        )
        // A section's tip icon is shown when any of its scores passes CsiUtil.isSnoozeOptionDay.
        // The network section checks four scores and the client section checks three.
        val shouldShowNetworkTip = networkOptions.any { CsiUtil.isSnoozeOptionDay(it) }
        val clientOptions = listOf(
            report.getMemoryUtilizationScore(),
            report.getCpuUtilizationScore(),
            report.getDiskUtilizationScore()
        )
        val shouldShowClientTip = clientOptions.any { CsiUtil.isSnoozeOptionDay(it) }
        networkTipsIcon.visibility = if (shouldShowNetworkTip) View.VISIBLE else View.GONE
        clientTipsIcon.visibility = if (shouldShowClientTip) View.VISIBLE else View.GONE

        // A new list on every refresh, so the recommendation count reflects only the latest
        // report.
        val recommendations = mutableListOf<RecommendationItem>()
        populateRows(report, networkRowMap, clientRowMap, recommendations)
        showRecommendations(recommendations)

        updateSessionInfo()
    }

    /**
     * Inputs for one row. The key is the fixed English name used in both the row map and the data
     * map, and title is the localized label. The defaults give rows that don't come from a report
     * a score of 0 and an empty recommendation.
     */
    internal data class RowData(
        val layouts: MutableMap<String, ConstraintLayout>,
        val key: String,
        val title: String,
        val value: String,
        val parentLayout: LinearLayout,
        val dataMap: MutableMap<String, String>,
        val recommendationItem: RecommendationItem = RecommendationItem("", ""),
        val score: Int = 0
    )

    /**
     * Writes "title: value" under the key, then passes the row to CsiUtil.addRow with a flag that
     * is true only for score 1. Any score of 2 or less adds the recommendation: score 2 adds a
     * card without the flag, score 3 adds nothing. Callers that pass no list send score-0 items
     * into a throwaway default list.
     */
    internal fun addRow(
        rowData: RowData,
        poorScoreItems: MutableList<RecommendationItem> = mutableListOf()
    ) {
        rowData.dataMap.put(rowData.key, "${rowData.title}: ${rowData.value}")
        CsiUtil.addRow(
            rowData.layouts,
            rowData.key,
            rowData.title,
            rowData.value,
            rowData.parentLayout,
            this,
            rowData.score == 1
        )

        if (rowData.score <= 2) {
            poorScoreItems.add(rowData.recommendationItem)
        }
    }

    /**
     * Adds the report-driven rows with their scores and recommendation texts. Low-scoring rows are
     * appended to recommendationItems in this order: RTT, bandwidth, CPU, memory, disk, Wi-Fi,
     * packet loss.
     */
    private fun populateRows(
        latestReport: CSIReport,
        networkRowMap: MutableMap<String, ConstraintLayout>,
        clientRowMap: MutableMap<String, ConstraintLayout>,
        recommendationItems: MutableList<RecommendationItem>
    ) {
        // Network Info
        val rttStr = if (SessionInfo2.getOrCreateInstance().height == 0) "N/A" else
            "${CsiUtil.getScoreLabel(latestReport.getRoundTripTimeScore(), this@CsiLayoutActivity)}" +
                    " (${latestReport.getRoundTripTimeInMilliseconds()})"
        addRow(RowData(networkRowMap,
            "Round Trip Time", getString(ResourceIds.csi_rtt), rttStr,
            networkLinearLayout, networkDataMap,
            RecommendationItem(getString(ResourceIds.csi_network), getString(ResourceIds.csi_recommendation_rtt)),
            latestReport.getRoundTripTimeScore()), recommendationItems)
        // Network Info Ends

        if (latestReport.getEstimatedBandwidthInBitsPerSecond() != 0L) {
            // Long division truncates, so 2,500,000 bits/s shows as 2 and anything under 1,000,000
            // shows as 0. The row is skipped entirely when the estimate is exactly 0.
            val bandwidthInMbps = latestReport.getEstimatedBandwidthInBitsPerSecond()/1000000
            val bandwidthStr = "${CsiUtil.getScoreLabel(latestReport.getEstimatedBandwidthScore(), this@CsiLayoutActivity)}" +
                    " (${bandwidthInMbps})"
            addRow(RowData(clientRowMap,
                "Bandwidth", getString(ResourceIds.bandwidth), bandwidthStr,
                clientLinearLayout, clientDataMap,
                RecommendationItem(getString(ResourceIds.csi_desktop_vda), getString(ResourceIds.csi_recommendation_bandwidth)),
                latestReport.getEstimatedBandwidthScore()), recommendationItems)
        }

        // CPU Utilization Percentage
        addRow(RowData(clientRowMap,
            "CPU Utilization Percentage", getString(ResourceIds.cpu_utilization), latestReport.getCpuUtilizationPercentage().toString(),
            clientLinearLayout, clientDataMap,
            RecommendationItem(getString(ResourceIds.csi_desktop_vda), getString(ResourceIds.csi_recommendation_cpu_utilization)),
            latestReport.getCpuUtilizationScore()), recommendationItems)

        // Memory Utilization Percentage
        addRow(RowData(clientRowMap,
            "Memory Utilization Percentage", getString(ResourceIds.memory_utilization), latestReport.getMemoryUtilizationPercentage().toString(),
            clientLinearLayout, clientDataMap,
            RecommendationItem(getString(ResourceIds.csi_desktop_vda), getString(ResourceIds.csi_recommendation_memory_utilization)),
            latestReport.getMemoryUtilizationScore()), recommendationItems)

        // Disk Utilization Percentage
        addRow(RowData(clientRowMap,
            "Disk Utilization Percentage", getString(ResourceIds.disk_utilization), latestReport.getDiskUtilizationPercentage().toString(),
            clientLinearLayout, clientDataMap,
            RecommendationItem(getString(ResourceIds.csi_desktop_vda), getString(ResourceIds.csi_recommendation_disk_utilization)),
            latestReport.getDiskUtilizationScore()), recommendationItems)

        // Network Info
        val wifiRssiStr =
            if (latestReport.getWifiSignalStrengthInDbm() == 0) "N/A" else
                "${CsiUtil.getScoreLabel(latestReport.getWifiSignalStrengthScore(), this@CsiLayoutActivity)}" +
                        " (${latestReport.getWifiSignalStrengthInDbm().toInt()})"
        // A reading of exactly 0 dBm is shown as "N/A"; any other reading shows the score label
        // and the integer dBm, for example "label (-60)".
        addRow(RowData(networkRowMap,
            "Wifi Signal Strength in dBm", getString(ResourceIds.csi_wifi_rssi), wifiRssiStr,
            networkLinearLayout, networkDataMap,
            RecommendationItem(getString(ResourceIds.csi_network), getString(ResourceIds.csi_recommendation_wifi_rssi)),
            latestReport.getWifiSignalStrengthScore()), recommendationItems)

        // packet loss percentage
        val packetLossNumberStr = SessionInfo2.getOrCreateInstance().dpi
        if (packetLossNumberStr != null) {
            val packetLossPercentageStr = "${packetLossNumberStr.toInt()}%"
            addRow(RowData(networkRowMap,
                "Packet Loss", getString(ResourceIds.csi_packet_loss), packetLossPercentageStr,
                networkLinearLayout, networkDataMap,
                RecommendationItem(getString(ResourceIds.csi_network), getString(ResourceIds.csi_recommendation_packet_loss)),
                latestReport.getClientToHostPacketLossScore()), recommendationItems)
        }
        // Network Info Ends
    }

    /**
     * Fixed keys make each refresh overwrite the previous entries. The text view shows the
     * transaction ID wrapped in braces, for example "{abc123}".
     */
    private fun updateSessionInfo() {
        sessionInfoMap.put("Transaction ID", "${getString(ResourceIds.csi_transaction_id)}: ${SessionInfo2.getOrCreateInstance().transactionId}")

        transactionIdTextView.text = String.format("{%s}", SessionInfo2.getOrCreateInstance().transactionId)

        val elapsedTime = CsiUtil.getElapsedTimeText(this@CsiLayoutActivity)
        sessionInfoMap.put("Session Duration", "${getString(ResourceIds.csi_session_duration)}: ${elapsedTime}")
        sessionDurationTextView.text = elapsedTime
    }
    /**
     * Clears old cards before inflating new ones, so refreshes don't stack them, and the title
     * carries the count, for example "Recommendations (3)". Inflating with attachToRoot false
     * takes layout params from the parent before addView attaches each card. An empty list hides
     * the container.
     */
    internal fun showRecommendations(poorScoreItems: List<RecommendationItem>) {
        if (poorScoreItems.isNotEmpty()) {
            recommendationContainer.visibility = View.VISIBLE
            recommendationTitle.text = "${getString(ResourceIds.csi_recommendations_title)} (${poorScoreItems.size})"
            recommendationItemLayout.removeAllViews()
            
            val inflater = LayoutInflater.from(recommendationItemLayout.context)
            poorScoreItems.forEach { item ->
                val itemView = inflater.inflate(LayoutIds.item_recommendation, recommendationItemLayout, false)
                val itemTitle = itemView.findViewById<TextView>(ViewIds.recommendation_item_title)!!
                val itemContent = itemView.findViewById<TextView>(ViewIds.recommendation_item_content)!!
                
                itemTitle.text = item.title
                itemContent.text = item.content
                recommendationItemLayout.addView(itemView)
            }
        } else {
            recommendationContainer.visibility = View.GONE
        }
    }

    companion object {
    }
}
