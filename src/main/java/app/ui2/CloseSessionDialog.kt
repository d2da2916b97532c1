/*
 * Shows a prompt for closing a session in one of two modes, chosen once in the init block from a
 * profile value: a log-off prompt, or a disconnect prompt with a "do not ask again" checkbox.
 * bindView picks the mode and calls bindLogOffPrompt or bindPromptCheckbox. That call fills the
 * title, message, button text and listeners, and must happen before populateView and bindButtons
 * copy those fields into the layout. Every action listener dismisses the dialog, checks the lock
 * state, records an analytics event and reports the choice through CloseSessionActions.onClose.
 * shouldShowDialog reads the same multiprocess preference that the checkbox writes.
 */
package app.ui2

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.analytics.AnalyticsTracker
import app.dialog.SettingsItem
import app.multiprocess.MultiprocessSharedPreferences
import app.resources.R
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper
import com.pelvaro.util.LogFacade as AppLogger
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.hdx.client.util.LockState

class CloseSessionDialog(
    private val context: Context,
    private val profile: Profile,
    private val closeSessionActions: CloseSessionActions
) : SettingsItem() {
    override fun getThemeResId(): Int {
        return R.style.CloseSessionDialogTheme
    }

    lateinit var positiveListener: View.OnClickListener
    override fun createView(inflater: LayoutInflater): View {
        val v: View = inflater.inflate(R.layout.close_session_dialog, null)
        return v

    }


    override fun bindView(view: View, activity: Activity) {
        // The lookup is nullable, but both branches apply !!, so the layout must contain
        // do_not_ask_again or binding throws a NullPointerException.
        val checkbox = view.findViewById<View?>(R.id.do_not_ask_again) as CheckBox?
        val showIcon: Boolean
        if (logOffOnClose) {
            bindLogOffPrompt(checkbox!!)
            // Only the value "true", in any case, shows the icon; a missing key falls back to
            // "true", so the icon shows by default in log-off mode.
            val showIconProp = Profile.ProfileValues.getString(profile, ICA_SHOW_ICON, "true")
            showIcon = showIconProp.toBoolean()
        } else {
            bindPromptCheckbox(checkbox!!)
            showIcon = false
        }
        populateView(view, showIcon)
    }

    override fun setupTitle(alertDialog: AlertDialog) {
    }

    override fun setupButtons(alertDialog: AlertDialog) {
        alertDialog.setCanceledOnTouchOutside(true)
        val window = alertDialog.getWindow()
        if (window != null) {
            val decorView = window.decorView
            if (decorView != null) {
                // setPadding takes raw pixels, not density-independent units.
                decorView.setPadding(12, 40, 12, 40)
            }
        }
    }

    fun shouldShowDialog(): Boolean {
        // In log-off mode the stored preference is ignored and the dialog always shows; otherwise
        // it shows unless the checkbox previously stored true.
        val displayDialog: Boolean = if (logOffOnClose) {
            true
        } else {
            val preferenceHelper: MultiprocessSharedPreferences =
                MultiprocessPreferenceHelper.getPreferences(context, DO_NBOT_ASK_ID)
            !preferenceHelper.getBoolean(DO_NOT_ASK_AGAIN_KEY, false)
        }
        return displayDialog
    }

    /**
     * Both texts are lateinit and set only by the bind* methods; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialogTitle: String
    lateinit var dialogMessage: String
    private var buttonTextRes: Int = R.string.disconnect_button
    private var cancelTextRes: Int = -1
    private var negativeListener: View.OnClickListener? = null


    override fun onDialogShown(alertDialog: AlertDialog) {

    }

    fun createCancelListener() = createClickListener(false, closeSessionActions)

    fun createLogOffListener(): View.OnClickListener {
        return createClickListener(true, closeSessionActions)
    }

    private fun createClickListener(logOff: Boolean,closeSessionActions: CloseSessionActions): View.OnClickListener {
        return View.OnClickListener { v: View? ->
            onActionClicked(
                logOff,
                closeSessionActions,
               v
            )
        }
    }

    private fun onActionClicked(
        logOff: Boolean,
        callbacks: CloseSessionActions, view: View?,
    ) {
        // Dismissal happens first, so if throwIfLocked throws, the dialog is already closed but no
        // analytics event or onClose call follows.
        if (getDialog() != null) {
            getDialog().dismiss()
        }
        LockState.throwIfLocked()
        // For example, logOff true records "LogOut" and false records "ActionDisconnect".
        val action = if (logOff) "LogOut" else "ActionDisconnect"
        AnalyticsTracker.getInstance().trackEvent("SustainabilityCloseDialog", action)
        AppLogger.i("DisconnectDialog", "Session is closed : loggedOff? = $logOff")
        callbacks.onClose(logOff)
    }
    /**
     * Property initializers and init blocks run in declaration order, so this false is set first
     * and then replaced by the parsed profile value; any text other than "true", in any case,
     * parses to false.
     */
    private var logOffOnClose: Boolean = false
    init {
        logOffOnClose = java.lang.Boolean.parseBoolean(
            Profile.ProfileValues.getString(
                profile,
                LOG_OFF_ON_CLOSE, "false"
            )
        )
    }

    /**
     * Disconnect mode: the message is formatted with the profile's "Title", defaulting to
     * "Desktop". The confirm action disconnects, and negativeListener stays null, so bindButtons
     * hides the cancel button.
     */
    fun bindPromptCheckbox(view: CheckBox) {
        dialogTitle = context.getString(R.string.close_session_title)
        dialogMessage =
            context.getString(R.string.close_session_message, Profile.ProfileValues.getString(profile, "Title", "Desktop"))
        positiveListener = createCancelListener()
        // The preference is written on every toggle, before any button is pressed, and unchecking
        // stores false again.
        view.setOnCheckedChangeListener { checkBox: CompoundButton?, isChecked: Boolean ->
            onDoNotAskAgainChanged(
                isChecked
            )
        }
    }

    private fun onDoNotAskAgainChanged(isChecked: Boolean) {
        val preferenceHelper = MultiprocessPreferenceHelper.getPreferences(context, DO_NBOT_ASK_ID)
        preferenceHelper.putBoolean(DO_NOT_ASK_AGAIN_KEY, isChecked)
    }

    /**
     * Log-off mode: the profile may override title and message. Confirm logs off, the cancel
     * button disconnects, and the checkbox is hidden because shouldShowDialog ignores it in this
     * mode.
     */
    fun bindLogOffPrompt(checkBox: CheckBox) {
        this.dialogTitle = Profile.ProfileValues.getString(
            this.profile,
            ICA_TITLE,
            context.getString(R.string.log_off_title)
        )
        this.dialogMessage = Profile.ProfileValues.getString(
            this.profile,
            ICA_PROMPT_MESSAGE,
            context.getString(R.string.log_off_message)
        )
        this.buttonTextRes = R.string.log_off_button
        this.cancelTextRes = R.string.disconnect_button
        this.positiveListener = this.createLogOffListener()
        this.negativeListener = this.createCancelListener()
        checkBox.setVisibility(View.GONE)
    }


    /**
     * Missing buttons are skipped. The cancel button stays visible only when negativeListener is
     * set, and it gets a fresh disconnect listener.
     */
    fun bindButtons(view: View) {
        val dismissButton = view.findViewById<View?>(R.id.dismiss_button) as Button?
        dismissButton?.setOnClickListener { v -> this.onDismissClicked(v) }
        val cancelButton = view.findViewById<View?>(R.id.cancel_button) as Button?
        if (this.negativeListener != null) {
            if (cancelButton != null) {
                cancelButton.setOnClickListener(this.createCancelListener())
            }
        } else {
            if (cancelButton != null) {
                cancelButton.setVisibility(View.GONE)
            }
        }
        val confirmButton = view.findViewById<View?>(R.id.confirm_button) as Button?
        confirmButton?.setText(context.getString(this.buttonTextRes))
        confirmButton?.setOnClickListener(this.positiveListener)
    }

    private fun onDismissClicked(v: View) {
        getDialog().dismiss()
    }

    /**
     * Reads the fields set by a bind* method, so it must run after one. It only ever makes the
     * icon visible; when showIcon is false, the layout's own visibility stays.
     */
    fun populateView(view: View, showIcon: Boolean) {
        view.setBackgroundResource(R.drawable.dialog_background)
        view.findViewById<TextView>(R.id.dialog_title)?.setText(dialogTitle)
        view.findViewById<TextView>(R.id.dialog_message)?.setText(dialogMessage)
        if (showIcon) {
            view.findViewById<ImageView>(R.id.dialog_icon)?.setVisibility(View.VISIBLE)
        }
        bindButtons(view)

    }

    interface CloseSessionActions {
        /**
         * Receives true for log off and false for disconnect.
         */
        fun onClose(logOff: Boolean)
    }

    companion object {
        private const val LOG_OFF_ON_CLOSE = "ICA-LogOffOnClose"
        private const val ICA_SHOW_ICON = "ICA-Icon"
        private const val ICA_TITLE = "ICA-Title"
        private const val ICA_PROMPT_MESSAGE = "ICA-PromptMessage"
        /**
         * shouldShowDialog and onDoNotAskAgainChanged share this preference name and key, so both
         * read and write the same flag.
         */
        private const val DO_NBOT_ASK_ID = "HDX"
        private const val DO_NOT_ASK_AGAIN_KEY = "DO_NOT_ASK_AGAIN"
    }

}
