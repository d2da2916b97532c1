/*
 * Shows and edits logging settings held in a ComposeIssueViewModel that is shared across a
 * navigation graph. onViewCreated wires the rows: one clears the logs, one opens a log level
 * screen, one opens a dialog for picking the log target, and the action button opens a
 * confirmation dialog. The observer on logSettingsLiveData hides the progress dialog and redraws
 * the level and target labels, so every change that sets that value refreshes the screen. A
 * non-empty error also hides the progress dialog. onCreateView must run first, because it creates
 * the progress dialog and the level name array that later calls read.
 */
package com.pelvaro.client.Receiver.logger.views

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.navGraphViewModels
import app.prompt.ProgressMessageDialog
import app.resources2.ColorRes
import app.resources2.LayoutIds
import resource.ResourceIds
import app.resources2.ViewIds
import com.pelvaro.client.Receiver.XMHelper.XMAdapter
import com.pelvaro.client.Receiver.logger.WorkspaceLogLevels
import com.pelvaro.client.Receiver.logger.data.LogSettings
import com.pelvaro.client.Receiver.logger.data.LoggerDataSource
import com.pelvaro.client.Receiver.logger.viewmodels.ComposeIssueViewModel
import com.pelvaro.client.Receiver.logger.viewmodels.ComposeIssueViewModelFactory
import com.pelvaro.client.Receiver.ui.dialogs.BaseDialog
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.sdk.core.api.CoreSdk
import com.pelvaro.sdk.logging.api.Logger
import com.google.android.material.snackbar.Snackbar
import databinding.DetailPanelBinding
import settings.Defaults

class LogSettingsFragment : Fragment() {
    /**
     * Display names for log levels, indexed by the value that mapLogLevel returns; loaded in
     * onCreateView.
     */
    private lateinit var logLevelArry: Array<String?>
    /**
     * A new dialog is built each time showLocationDialog runs, and onLocationSelected and
     * onLocationCancel dismiss whichever one was built last.
     */
    lateinit var locationDialog: AlertDialog
    /**
     * Created in onCreateView, so setDialogVisible must not be called before that.
     */
    private lateinit var dialog: ProgressMessageDialog
    private var messageDialog: BaseDialog? = null

    /**
     * Read lazily by navGraphViewModels the first time viewModel is accessed, so only a factory
     * set before that access takes effect.
     */
    var viewModelFactory: ViewModelProvider.Factory = ComposeIssueViewModelFactory(LoggerDataSource())
        private set

    // ViewModel shared across the log settings navigation graph
    private val viewModel: ComposeIssueViewModel by navGraphViewModels(ViewIds.navGraphLogSettings) {
        viewModelFactory
    }
    private var _binding: DetailPanelBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window _binding is null and
     * this getter throws.
     */
    private val binding get() = _binding!!

    /**
     * Handles the buttons of the save confirmation dialog built in showConfirmDialog.
     */
    inner class ConfirmDialogListener : BaseDialog.ButtonListener {
        override fun onClick(view: View) {}

        override fun onNegativeClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        override fun onNeutralClick(di: DialogInterface?, which: Int) {
            di?.dismiss()
        }

        /**
         * Launches the app named by viewModel.selAppPackage only when it differs from this app's
         * own package, then closes the dialog and finishes the whole activity.
         */
        override fun onPositiveClick(dialog: DialogInterface, which: Int) {
            if (requireActivity().packageName != viewModel.selAppPackage) {
                XMAdapter.getInstance().launchApplication(viewModel.selAppPackage)
            }
            dialog.dismiss()
            requireActivity().finish()
        }
    }

    companion object {
        const val GROUP_SIZE = 8
    }

    private fun isActivityActive(): Boolean {
        return !requireActivity().isFinishing
    }

    private fun openLogLevelScreen(navController: NavController, view: View) {
        val action = LogSettingsFragmentDirections.actionLogSettingsToLogLevel()
        val logSetting = viewModel.logSettingsLiveData.value
        // The argument passed on is the mapped level, not the raw logger level; the !! requires
        // the settings value to be set before the row is tapped.
        action.setLogLevel(mapLogLevel(logSetting!!.logLevel))
        navController.navigate(action)
    }

    private fun onLocationClick(view: View) {
        //fetch location from viewmodel
        val logSetting = viewModel.logSettingsLiveData.value
        showLocationDialog(logSetting!!)
    }

    private fun onRefreshClick(view: View) {
        // The progress dialog stays up until the settings observer or a non-empty error hides it.
        setDialogVisible(true)
        viewModel.clearLogs()
        setSaveEnabled(true)
    }

    private fun onSettingsChanged(settings: LogSettings?) {
        // The dialog is hidden even for a null value; the labels are redrawn only for a non-null
        // one.
        setDialogVisible(false)
        settings?.let { updateSettingsText(it) }
    }

    private fun onErrorMessage(message: String?) {
        // TextUtils.isEmpty treats null and "" alike, so neither shows a snackbar.
        if (!TextUtils.isEmpty(message)) {
            setDialogVisible(false)
            val snackbar = Snackbar.make(
                requireActivity().findViewById<View>(android.R.id.content)!!,
                message!!,
                Snackbar.LENGTH_SHORT
            )
            snackbar.setAnchorView(binding.actionButton)
            snackbar.show()
            // Clearing the error stops LiveData, which keeps its last value, from showing the same
            // message again when the view is recreated and a new observer attaches.
            viewModel.clearErrorMessage()
        }
    }

    private fun onSaveClick(view: View) {
        // Saving goes through the confirmation dialog; its positive button decides what happens
        // next.
        showConfirmDialog()
    }

    private fun showLocationDialog(logSetting: LogSettings) {
        val alertDialog = AlertDialog.Builder(activity)
        val inflater = layoutInflater
        val view = inflater.inflate(LayoutIds.dialogLocation, null)
        alertDialog.setView(view)
        val cancel = view.findViewById<View>(ViewIds.cancelButton) as Button
        val locationRadioGroup = view.findViewById<View>(ViewIds.locationRadioGroup) as RadioGroup
        locationDialog = alertDialog.create()
        //check selected location
        if (logSetting.logTargets == CoreSdk.LoggingTarget.FILE.ordinal) {
            // Any target other than FILE or CONSOLE is shown as none.
            locationRadioGroup.check(ViewIds.fileRadioButton)
        } else if (logSetting.logTargets == CoreSdk.LoggingTarget.CONSOLE.ordinal) {
            locationRadioGroup.check(ViewIds.consoleRadioButton)
        } else {
            locationRadioGroup.check(ViewIds.noneRadioButton)
        }
        // The listener is attached only after the preselection above, so checking the current
        // target does not itself call onLocationSelected.
        locationRadioGroup.setOnCheckedChangeListener { group: RadioGroup, checkedId: Int ->
            onLocationSelected(
                view,
                logSetting,
                group,
                checkedId
            )
        }
        cancel.setOnClickListener { view: View -> onLocationCancel(view) }
        // Showing a dialog for a finishing activity is skipped; the same guard protects each
        // dismiss.
        if (isActivityActive()) {
            locationDialog.show()
        }
    }

    private fun onLocationSelected(
        view: View,
        logSetting: LogSettings,
        group: RadioGroup,
        checkedId: Int
    ) {
        //enable Save button
        binding.actionButton.isEnabled = true
        // The label of the checked radio button is copied to the row; if the id is not found in
        // the dialog view, the text becomes null.
        binding.thirdValue.text = view.findViewById<RadioButton>(checkedId)?.text
        //set selected location
        if (checkedId == ViewIds.fileRadioButton) {
            viewModel.updateLogDuration(CoreSdk.LoggingTarget.FILE.ordinal)
        } else if (checkedId == ViewIds.consoleRadioButton) {
            viewModel.updateLogDuration(CoreSdk.LoggingTarget.CONSOLE.ordinal)
        } else {
            viewModel.updateLogDuration(3)
        }
        // Setting the value again notifies observers, so onSettingsChanged redraws both labels
        // from logSetting and replaces the text set above.
        viewModel.logSettingsLiveData.setValue(logSetting)
        if (isActivityActive()) {
            locationDialog.dismiss()
        }
    }

    private fun onLocationCancel(view: View) {
        if (isActivityActive()) {
            locationDialog.dismiss()
        }
    }

    private fun showConfirmDialog() {
        if (!requireActivity().isFinishing) {
            messageDialog = BaseDialog(requireActivity(), layoutInflater)
            messageDialog?.setIcon(ResourceIds.logSettingsSaveTitle)
            messageDialog?.setLayoutResource(ResourceIds.logSettingsSaveText)
            messageDialog?.setCancelable(true)
            messageDialog?.setIconResource(Defaults.warningIcon)
            messageDialog?.setMessageResource(ResourceIds.logSettingsSaveAction)
            messageDialog?.showDialog(ConfirmDialogListener(), true)
        }
    }

    private fun setDialogVisible(show: Boolean) {
        if (show) {
            // Repeated show requests are ignored while the dialog is already visible; dismiss is
            // called regardless of state.
            if (dialog.isShowing) {
                return
            }
            dialog.show()
        } else {
            dialog.dismiss()
        }
    }

    private fun updateSettingsText(logSetting: LogSettings) {
        // The mapped level must fall within logLevelArry's bounds, otherwise this indexing throws.
        binding.secondLabel.text = logLevelArry[mapLogLevel(logSetting.logLevel)]
        val target: Int = logSetting.logTargets
        var text: String? = null
        if (target == CoreSdk.LoggingTarget.CONSOLE.ordinal) {
            text = activity?.getString(ResourceIds.logTargetConsole)
        } else if (target == CoreSdk.LoggingTarget.FILE.ordinal) {
            text = activity?.getString(ResourceIds.logTargetFile)
        } else {
            text = activity?.getString(ResourceIds.logTargetNone)
        }
        binding.thirdValue.text = text
    }

    /**
     * Maps integer passed to {@link WorkspaceLogLevels} constant.
     *
     * @param logLevel integer level passed.
     * @return {@link WorkspaceLogLevels} constant.
     */
    fun mapLogLevel(logLevel: Int): Int {
        // Thresholds are tested in order: a level at or below INFO's ordinal gives LOW; otherwise
        // a level at or below DEBUG6's ordinal gives MEDIUM; anything above gives VERBOSE.
        return if (logLevel <= Logger.LoggerLevel.INFO.ordinal) {
            WorkspaceLogLevels.LOW.level
        } else if (logLevel <= Logger.LoggerLevel.DEBUG6.ordinal) {
            WorkspaceLogLevels.MEDIUM.level
        } else {
            WorkspaceLogLevels.VERBOSE.level
        }
    }

    fun setSaveEnabled(isEnabled: Boolean) {
        binding.actionButton.isEnabled = isEnabled
        binding.actionButton.isClickable = isEnabled
        // Focus moves to the button whether it is being enabled or disabled.
        binding.actionButton.requestFocus()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Must run before updateSettingsText, which indexes this array.
        logLevelArry = resources.getStringArray(ColorRes.logLevels)
        dialog = ProgressMessageDialog(activity)
        // Inflate the layout for this fragment
        _binding = DetailPanelBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        val activity = requireActivity()
        if (activity is SupportActivity) {
            val title = getString(ResourceIds.logSettingsTitle)
            activity.setToolbarTitle(title)
            activity.setToolbarType(2)
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val navController = Navigation.findNavController(view)
        // Save starts disabled and is enabled only by a refresh, a location pick or a changed
        // level argument.
        setSaveEnabled(false)
        binding.secondLayout.setOnClickListener { view -> openLogLevelScreen(navController, view) }
        binding.thirdLayout.setOnClickListener { view -> onLocationClick(view) }
        binding.firstLayout.setOnClickListener { view -> onRefreshClick(view) }
        viewModel.logSettingsLiveData.observe(viewLifecycleOwner) {
            onSettingsChanged(it)
        }
        // When arguments are present, a level chosen elsewhere is compared with the current
        // settings. The progress dialog shown here stays up until the settings observer next
        // receives a value.
        if (arguments != null) {
            setDialogVisible(true)
            val logSetting = viewModel.logSettingsLiveData.value
            if (logSetting != null) {
                // The default is the current level, so a missing "LogLevel" key counts as
                // unchanged and leaves Save disabled.
                val selectedLevel: Int? =
                    arguments?.getInt("LogLevel", logSetting.logLevel)
                AppLogger.traceError2(
                    "LogLevelFragment",
                    "Got : $selectedLevel in log setting agrumnents"
                )
                // Only a level that differs from the current one is written to the view model,
                // which then enables Save.
                if (selectedLevel != logSetting.logLevel) {
                    viewModel.updateLogLevel(selectedLevel!!)
                    setSaveEnabled(true)
                }
            }
        }
        viewModel.errorLiveData.observe(viewLifecycleOwner) {
            onErrorMessage(it)
        }
        binding.actionButton.setOnClickListener {
            onSaveClick(it)
        }
    }
}
