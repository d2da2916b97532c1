/*
 * Builds an issue report screen and hands the finished report to an email app. The report fields
 * live in a view model scoped to a navigation graph. Its LiveData streams drive the list adapter,
 * the send button, the progress dialog and the snackbar. Row actions and picked images flow back
 * through onResult into onValueChanged. Observers are registered in onViewCreated, after
 * onCreateView has set up sendButton, recyclerView and dialog. A send result emission calls
 * sendLogs, which reads preferences, builds an email chooser with device details and any
 * attachment, then finishes the host activity.
 */
package com.pelvaro.client.Receiver.logger.views

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import logger.adapters.ReportIssueAdapter
import databinding.ListItemBinding
import app.prompt.ProgressMessageDialog
import app.resources2.ResourceIds
import app.resources2.ViewIds
import app.resources4.StringIds
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import com.pelvaro.client.Receiver.logger.data.ComposeData
import com.pelvaro.client.Receiver.logger.data.LoggerDataSource
import com.pelvaro.client.Receiver.logger.utils.EmailIntentHelper
import com.pelvaro.client.Receiver.logger.utils.SupportBundleHelper
import com.pelvaro.client.Receiver.logger.viewmodels.ComposeIssueViewModel
import com.pelvaro.client.Receiver.logger.viewmodels.ComposeIssueViewModelFactory
import com.pelvaro.client.Receiver.ui.dialogs.BaseDialog
import com.pelvaro.client.Receiver.ui.utils.AndroidPermissionHelper
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.core.qualifier.named

/**
 * Passed to ReportIssueAdapter as its listener, so list rows call back into onLevelSelected and
 * onResult.
 */
class ComposeIssueFragment : Fragment(), OnLogLevelListener {

    /**
     * Nullable so it can be dropped in onDestroyView; it is only dereferenced inside onCreateView.
     */
    private var binding: ListItemBinding? = null
    /**
     * Assigned in onCreateView; setDialogVisible relies on it, so it is only usable once the view
     * exists.
     */
    private lateinit var dialog: ProgressMessageDialog
    private lateinit var recyclerView: RecyclerView
    lateinit var sendButton: Button
    /**
     * Set to null in onPause, so the first composeLiveData emission after resuming builds a new
     * adapter and attaches it to the RecyclerView again.
     */
    private var adapter: ReportIssueAdapter? = null
    private var snackbar: Snackbar? = null

    lateinit var timeDialog: AlertDialog
    private lateinit var navController: NavController

    /**
     * Only tells the view model; the email is built later, when sendResultLiveData emits.
     */
    private val sendClickListener = View.OnClickListener {
        viewModel.onSendClicked()
    }

    companion object {
        private const val TAG = "ComposeIssueFragment"
        /**
         * Used both for the permission request and for the picker activity, so
         * onRequestPermissionsResult and onActivityResult both match on this one code.
         */
        private const val IMAGE_PICK_REQUEST_CODE = 1
    }

    /**
     * Created with the fragment and a fresh LoggerDataSource; the delegate below only calls it
     * when the graph scope has no view model yet.
     */
    val viewModelFactory: ViewModelProvider.Factory = ComposeIssueViewModelFactory(LoggerDataSource())
    /**
     * Scoped to the report_issue_nav_graph back stack entry, so it outlives this fragment's view
     * and is shared with any destination in that graph that asks for it.
     */
    private val viewModel: ComposeIssueViewModel by navGraphViewModels(ViewIds.report_issue_nav_graph) { viewModelFactory }

    private val permissionHelper: AndroidPermissionHelper by inject(named("androidPermissionHelper"))

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutManager = LinearLayoutManager(context)
        binding = ListItemBinding.inflate(inflater, container, false)
        val view = binding!!.root
        dialog = ProgressMessageDialog(activity)
        // The non-null assertion makes a layout without send_button fail here at once rather than
        // later in an observer.
        sendButton = view.findViewById<Button>(ViewIds.send_button)!!
        sendButton.setOnClickListener(sendClickListener)

        recyclerView = view.findViewById<RecyclerView>(ViewIds.report_issue_list)!!.apply {
            this.layoutManager = layoutManager
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onPause() {
        // Saves the report before the fragment pauses, ahead of dropping the adapter.
        viewModel.saveInfo()
        adapter = null
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the image permission request is handled; every request still reaches super
        // afterwards.
        if (requestCode == IMAGE_PICK_REQUEST_CODE) {
            // An empty grantResults means the request was interrupted, and it is treated as a
            // denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker()
            } else {
                AppLogger.error(
                    TAG,
                    "User denied permission. " + "Not showing the image picker"
                )
                // If user denied permission and don't want to see the dialog again, then showing the dialog
                // shouldShowRationale returns false in such case. so parsing the condition based on
                // !shouldShowRequestPermissionRationale
                if (!permissionHelper.shouldShowRationale(
                        requireActivity(),
                        Manifest.permission.READ_MEDIA_IMAGES
                    )
                ) {
                    permissionHelper.showSettingsDialog(
                        requireActivity(),
                        ResourceIds.permission_settings_title,
                        ResourceIds.permission_settings_message
                    )
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * When READ_MEDIA_IMAGES is missing, the request's answer arrives in
     * onRequestPermissionsResult, which opens the picker on a grant; otherwise the picker opens at
     * once.
     */
    private fun checkImagePermission() {
        if (!permissionHelper.hasPermission(
                requireActivity(),
                Manifest.permission.READ_MEDIA_IMAGES
            )
        ) {
            permissionHelper.askForPermission(
                this,
                IMAGE_PICK_REQUEST_CODE,
                arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                true
            )
        } else {
            openImagePicker()
        }
    }

    override fun onResume() {
        val activity = requireActivity()
        // The toolbar is set only when the host is a SupportActivity; other hosts keep their own
        // toolbar.
        if (activity is SupportActivity) {
            activity.setToolbarTitle(getString(ResourceIds.compose_issue_title))
            activity.setToolbarType(1)
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.composeLiveData.observe(viewLifecycleOwner) { updateAdapter(it) }
        viewModel.sendingLiveData.observe(viewLifecycleOwner) { updateSendingState(it) }
        viewModel.sendEnabledLiveData.observe(viewLifecycleOwner) { updateSendButton(it) }
        viewModel.sendResultLiveData.observe(viewLifecycleOwner) { onSendRequested(it) }
        viewModel.errorLiveData.observe(viewLifecycleOwner) { showMessage(it) }
        // Called once per view creation with position -1 and a null value, after all observers are
        // attached, so anything the view model emits in response reaches them.
        viewModel.onValueChanged(-1, null)
        // onLevelSelected navigates with this controller, so row clicks depend on this lookup
        // having run.
        navController = Navigation.findNavController(view)
    }

    private fun updateAdapter(data: ComposeData) {
        // The adapter is built from the first ComposeData it receives; later emissions only
        // refresh that same adapter.
        if (adapter == null) {
            adapter = ReportIssueAdapter(data, this).apply {
                recyclerView.adapter = this
            }
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    private fun updateSendingState(sending: Boolean) {
        setDialogVisible(sending)
    }

    private fun updateSendButton(enabled: Boolean) {
        // Enabled and clickable are toggled together.
        sendButton.isEnabled = enabled
        sendButton.isClickable = enabled
    }

    private fun onSendRequested(uri: Uri?) {
        // The Uri is not passed on; sendLogs reads sendResultLiveData.value again when it builds
        // the attachment list.
        context?.let {
            sendLogs(it)
        }
    }

    private fun showMessage(message: String?) {
        // Null or empty messages are ignored; the message is cleared after showing so LiveData
        // does not redeliver it to a new observer.
        if (!message.isNullOrEmpty()) {
            setDialogVisible(false)
            snackbar = Snackbar.make(
                requireActivity().findViewById<View>(android.R.id.content)!!,
                message,
                Snackbar.LENGTH_SHORT
            ).also {
                // Anchoring places the snackbar above the send button instead of over it.
                it.anchorView = sendButton
                it.show()
            }
            viewModel.clearErrorMessage()
        }
    }

    override fun onLevelSelected(position: Int) {
        // Positions that match none of these three ids do nothing.
        if (position == ReportIssuePositions.LOG_SETTINGS.id) {
            val direction =
                ComposeIssueFragmentDirections.actionComposeIssueToLogSettings()
            navController.navigate(direction)
        } else if (position == ReportIssuePositions.ISSUE_TIME.id) {
            showTimeDialog()
        } else if (position == ReportIssuePositions.SCREENSHOTS.id) {
            checkImagePermission()
        }
    }

    private fun showTimeDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(getString(ResourceIds.issue_time_title))
        val alertItems = arrayOf(
            getString(ResourceIds.issue_time_default_option), getString(ResourceIds.issue_time_alternate_option),
            getString(ResourceIds.issue_time_format, getString(ResourceIds.issue_time_short_span)),
            getString(ResourceIds.issue_time_format, getString(ResourceIds.issue_time_medium_span)),
            getString(ResourceIds.issue_time_format, getString(ResourceIds.issue_time_long_span)),
            getString(ResourceIds.issue_time_other_option)
        )

        // Stays null until the user taps an item, even though index 0 starts checked, so pressing
        // OK without a tap passes null to onValueChanged.
        var currentSelection: String? = null
        builder.setSingleChoiceItems(alertItems, 0) { _, which ->
            currentSelection = alertItems[which]
        }
        builder.setPositiveButton(getString(StringIds.ok)) { _, _ ->
            viewModel.onValueChanged(ReportIssuePositions.ISSUE_TIME.id, currentSelection)
        }
        builder.setNegativeButton(getString(StringIds.cancel), null)
        builder.setCancelable(true)
        timeDialog = builder.create()
        timeDialog.show()
    }

    private fun openImagePicker() {
        // Content picking with multiple selection is the main intent; ACTION_PICK on MediaStore
        // images is added as an initial intent so both sources appear in one chooser.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.type = "image/*"

        val pickIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        ).setType("image/*")

        val chooserIntent = Intent.createChooser(intent, getString(ResourceIds.image_chooser_title))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))

        // The picked images come back through onActivityResult under the same request code.
        startActivityForResult(chooserIntent, IMAGE_PICK_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == IMAGE_PICK_REQUEST_CODE) {
            // A linked set keeps the pick order and drops duplicates, for example the same Uri
            // appearing in both clipData and data.
            val uriSet = linkedSetOf<Uri>()
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Multiple picks arrive as clipData and a single pick as data; both are collected.
                if (data.clipData != null) {
                    val count: Int? = data.clipData?.itemCount
                    if (count != null) {
                        for (i in 0 until count) {
                            data.clipData?.getItemAt(i)?.uri?.let { uri ->
                                uriSet.add(uri)
                            }
                        }
                    }
                }

                if (data.data != null) {
                    data.data?.let {
                        uriSet.add(it)
                    }
                }

            }
            // Nothing is forwarded on cancel or when no Uri was returned.
            if (uriSet.isNotEmpty()) {
                onResult(ReportIssuePositions.IMAGE_LIST.id, uriSet)
            }
        }
    }

    private fun setDialogVisible(visible: Boolean) {
        // Skipped when the fragment is detached or its activity is finishing.
        if (activity != null && !requireActivity().isFinishing) {
            if (visible) {
                // Returning early keeps repeated true emissions from calling show again.
                if (dialog.isShowing) return
                dialog.show()
            } else {
                dialog.dismiss()
            }
        }
    }

    /**
     * Shared entry point for adapter rows and the image picker; every change goes into the view
     * model.
     */
    override fun onResult(position: Int, value: Any) {
        viewModel.onValueChanged(position, value)
    }

    fun sendLogs(context: Context) {
        // A new main-thread scope is not tied to the fragment lifecycle, so the block can run
        // after the view is gone.
        val coroutineScope = CoroutineScope(Dispatchers.Main)
        coroutineScope.launch {
            // Nothing happens while no ComposeData has been emitted yet.
            viewModel.composeLiveData.value?.let { data ->
                val multiprocPreferences = MultiprocessPreferenceHelper.getPreferences(
                    context,
                    "android_resources"
                )
                val supportEmail: String? = multiprocPreferences.getString(
                    "android_email", ""
                )
                // Clears the stored description of the selected app
                val deprecatedDescId: String = data.app.appPackage + "desc"
                multiprocPreferences.putString(deprecatedDescId, "")
                // A missing or empty stored address falls back to LoggerDataSource.feedbackTags as
                // recipients.
                val receiver = if (!supportEmail.isNullOrEmpty()) {
                    arrayOf(supportEmail)
                } else {
                    AppLogger.warn(
                        TAG,
                        "Could not fetch support email from MAM SDK. " +
                                "Using default"
                    )
                    LoggerDataSource.feedbackTags
                }
                // The subject and issue time fill the body format, and the device info from
                // SupportBundleHelper is appended after it.
                val defBody = String.format(
                    context.getString(ResourceIds.email_body_format),
                    data.subject,
                    data.issueTime
                )
                val sysDetails = SupportBundleHelper.getDeviceInfo(context)
                val email = EmailIntentHelper.createEmailChooser(
                    context, getString(ResourceIds.email_send_title),
                    receiver, data.subject,
                    defBody + sysDetails,
                    ArrayList(listOfNotNull(viewModel.sendResultLiveData.value))
                )
                // The progress dialog is hidden before either launching the email or showing the
                // no-email dialog.
                setDialogVisible(false)
                if (email != null) {
                    try {
                        // The report is cleared before startActivity, so it is already gone if no
                        // app can handle the intent; on success the host activity finishes.
                        viewModel.clearReport()
                        startActivity(email)
                        activity?.finish()
                    } catch (e: ActivityNotFoundException) {
                        AppLogger.error(
                            TAG,
                            "Could not find any apps to send logs"
                        )
                        showNoEmailDialog()
                    }
                } else {
                    AppLogger.error(
                        TAG,
                        "Null intent received. Showing no email dialog"
                    )
                    showNoEmailDialog()
                }
            }
        }
    }

    /**
     * requireActivity throws if the fragment is detached; the dialog is skipped while the activity
     * is finishing.
     */
    fun showNoEmailDialog() {
        setDialogVisible(false)
        val activity = requireActivity()
        if (!activity.isFinishing) {
            BaseDialog(activity, layoutInflater).apply {
                setIcon(ResourceIds.no_email_title)
                setLayoutResource(ResourceIds.no_email_message)
                setCancelable(true)
                setMessageResource(StringIds.ok)
                show(true)
            }
        }
    }
}
