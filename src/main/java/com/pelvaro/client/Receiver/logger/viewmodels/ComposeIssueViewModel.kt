/*
 * Backs an issue-report screen that drafts a report for one chosen app, adjusts that app's log
 * settings and sends the logs. selectAppPackage must run first: it loads the app's draft into
 * composeData and creates the MAMAppLogProvider, and almost every other method uses those two
 * lateinit fields. Field edits go through onValueChanged, which updates the draft, recomputes
 * whether sending is allowed and sometimes republishes the draft. Sending collects the app's log
 * files and any screenshots, attaches them and posts a content URI for the view. Background work
 * runs in one coroutine scope that onCleared cancels.
 */
package com.pelvaro.client.Receiver.logger.viewmodels

import android.net.Uri
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import com.pelvaro.client.Receiver.logger.data.ComposeData
import com.pelvaro.client.Receiver.logger.data.InstalledApp as AppData
import com.pelvaro.client.Receiver.logger.data.LogSettings
import com.pelvaro.client.Receiver.logger.data.LoggerDataSource
import com.pelvaro.client.Receiver.logger.providers.MAMAppLogProvider
import com.pelvaro.client.Receiver.logger.providers.WorxHomeLogProvider
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.util.AppLogger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import resources.Strings

class ComposeIssueViewModel constructor(private val dataSource: LoggerDataSource) : ViewModel() {
    val appList = MutableLiveData<List<AppData>>()
    val composeLiveData = MutableLiveData<ComposeData>()
    val logSettingsLiveData = MutableLiveData<LogSettings>()
    val errorLiveData = MutableLiveData<String>()
    /**
     * True while image details are being read or a report is being prepared, so the view can show
     * progress.
     */
    val sendingLiveData = MutableLiveData(false)
    val sendEnabledLiveData = MutableLiveData(false)
    val sendResultLiveData = MutableLiveData<Uri>()

    /**
     * Set only by selectAppPackage; reading it earlier throws.
     */
    lateinit var selAppPackage: String
    private lateinit var composeData: ComposeData
    private lateinit var mamLogProvider: MAMAppLogProvider
    /**
     * Total image size from the last checkImageSizes run; it stays 0 until images are added, so
     * text alone can enable sending.
     */
    private var imagesSize: Long = 0

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope or its other launches.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLogger.logError("LoggerDataSource", "Unhandled exception caught $exception")
        }
    }

    private fun publishComposeData() {
        composeLiveData.postValue(composeData)
    }

    /**
     * Posts the settings only if the provider reports success; otherwise the view gets the
     * operationFailed message.
     */
    private fun updateLogSetting(logSettings: LogSettings) {
        coroutineScope.launch {
            if (mamLogProvider.updateLogSettings(logSettings))
                logSettingsLiveData.postValue(logSettings)
            else {
                errorLiveData.postValue(dataSource.getResourceString(Strings.operationFailed))
            }
        }
    }

    // The total img size should not exceed 3 MB, only then the send btn should be enabled
    // and user can send the report
    private fun updateSendEnabled() {
        // Subject and description must be non-empty and the images must total at most 3 MB, so
        // 3,145,728 bytes passes and one byte more disables Send.
        if (!TextUtils.isEmpty(composeData.description)
            && !TextUtils.isEmpty(composeData.subject)
            && imagesSize <= MAX_IMAGES_SIZE_BYTES
        ) {
            // Posts only when the state changes, so observers are not notified again with the same
            // value.
            if (sendEnabledLiveData.value == false)
                sendEnabledLiveData.postValue(true)
        } else {
            if (sendEnabledLiveData.value == true)
                sendEnabledLiveData.postValue(false)
        }
    }

    private suspend fun checkImageSizes() {
        // Reads the published draft, which is the same object as composeData, so it sees images
        // that were just added or removed.
        val imageAttachments = composeLiveData.value?.imageList

        imagesSize = dataSource.calculateImageSize(imageAttachments)

        if (imagesSize > MAX_IMAGES_SIZE_BYTES) {
            errorLiveData.postValue(dataSource.getResourceString(Strings.imageSizeExceeded))
        }
    }

    private fun loadAppLogSetting() {
        coroutineScope.launch {
            val result = mamLogProvider.fetchAppLogParams()
            logSettingsLiveData.postValue(result)
        }
    }

    /**
     * viewType is matched against the ReportIssuePositions values. Subject and description edits
     * are trimmed and do not republish the draft, so the view is not refreshed while the user
     * types. Every call recomputes the Send state.
     */
    fun onValueChanged(viewType: Int, value: Any?) {
        coroutineScope.launch {
            var notify = false
            when (viewType) {
                ReportIssuePositions.SUBJECT.position -> {
                    if (value is String)
                        composeData.subject = value.trim()
                }

                ReportIssuePositions.DESCRIPTION.position -> {
                    if (value is String)
                        composeData.description = value.trim()
                }

                ReportIssuePositions.ISSUE_TIME.position -> {
                    if (value is String) {
                        composeData.issueTime = value
                        notify = true
                    }
                }

                ReportIssuePositions.IMAGE_LIST.position -> {
                    // A set adds the images it holds and must contain only Uris. An Int removes
                    // the image at that index and must be a valid index into imageList.
                    if (value is MutableSet<*>) {
                        sendingLiveData.postValue(true)
                        val apList = dataSource.getImageInformation(value as MutableSet<Uri>)
                        composeData.imageList.addAll(apList)
                        sendingLiveData.postValue(false)
                    } else if (value is Int) {
                        composeData.imageList.removeAt(value)
                    }

                    // The size is recomputed after both adding and removing, so removing a large
                    // image can enable Send again.
                    checkImageSizes()
                    notify = true
                }


                else -> {
                    notify = true // This flag is to avoid unwanted view refresh

                }
            }

            updateSendEnabled()
            if (notify)
                publishComposeData()
        }
    }

    /**
     * Saves the draft only when it has a description; a subject alone is not saved.
     */
    fun saveInfo() {
        if (!TextUtils.isEmpty(composeData.description)) {
            coroutineScope.launch {
                dataSource.saveInfo(composeData)
            }
        }
    }

    /**
     * Clears the text and the images but keeps the selected app and the issue time.
     */
    fun clearReport() {
        composeData.subject = ""
        composeData.description = ""
        composeData.imageList.clear()
        publishComposeData()
    }

    fun selectAppPackage(packageName: String) {
        selAppPackage = packageName
        // Loads the draft for the new app before the provider is created, so later edits apply to
        // this app.
        composeData = dataSource.getComposeData(packageName)

        val application2 = CitrixApplication.getInstance()
        mamLogProvider = MAMAppLogProvider(application2, packageName)

        // Replace the current settings
        logSettingsLiveData.value = LogSettings()

        // Load the new app's log setting
        loadAppLogSetting()

        publishComposeData()
    }

    fun updateLogLevel(level: Int) {
        // Needs a settings value, which selectAppPackage always sets. The held object is changed
        // in place before the update is sent.
        val params = logSettingsLiveData.value!!
        params.logLevel = level
        updateLogSetting(params)
    }

    fun updateLogDuration(duration: Int) {
        val params = logSettingsLiveData.value!!
        // The chosen duration is stored in the logTargets field.
        params.logTargets = duration
        updateLogSetting(params)
    }

    override fun onCleared() {
        AppLogger.debug("ComposeIssueViewModel", "Clearing ViewModel")
        // Cancels all pending launches so they stop once the screen is gone.
        coroutineScope.cancel()
        super.onCleared()
    }

    fun clearLogs() {
        coroutineScope.launch {
            if (mamLogProvider.deleteLogs()) {
                // errorLiveData also carries this success message, so the view shows both results
                // the same way.
                errorLiveData.postValue(dataSource.getResourceString(Strings.logsCleared))
            } else {
                errorLiveData.postValue(dataSource.getResourceString(Strings.operationFailed))
            }
        }
    }

    fun loadAppList() {
        // load once only
        if (appList.value == null)
            // setValue needs the main thread; a list that is already loaded is kept.
            appList.value = dataSource.getInstalledApps()
    }

    fun clearErrorMessage() {
        // An empty string tells the view there is no message to show.
        errorLiveData.postValue("")
    }

    fun onSendClicked() {
        coroutineScope.launch {
            sendingLiveData.postValue(true)

            // Log files come from the app stored in the draft, and screenshots are added to that
            // same list before it is attached.
            val attachments = dataSource.getFinalLogFileList(composeData.app.appPackage)

            // Generate the images and add them to the attachments
            if (composeData.imageList.size > 0) {
                dataSource.addScreenShots(attachments, composeData.imageList)
            }

            dataSource.attachFiles(attachments)

            // The view receives the provider's content URI once attachFiles has returned.
            sendResultLiveData.postValue(WorxHomeLogProvider.getContentUri())
        }
    }

    companion object {
        // Upper limit for the total size of the attached images (3 MB)
        private const val MAX_IMAGES_SIZE_BYTES = 3L * 1024 * 1024
    }
}
