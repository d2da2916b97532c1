/*
 * Shows a feedback form with radio options, a free-text field and character counter that only the
 * third option reveals, a checkbox and a submit button. Listeners enable or disable submit, and
 * swap its background, as the selection and text change. Submitting sends analytics events, then
 * finishes with a result if an option or text was given, while the close image cancels. The
 * helper's migration flag is set true on creation and then follows the checkbox.
 */
package com.pelvaro.client.Receiver.ui.cloudmigration.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import app.analytics.AnalyticsTracker
import resources.ResourceIds
import app.resources2.ShortcutIcons
import com.pelvaro.client.Receiver.presenters.PresenterModules
import com.pelvaro.client.Receiver.ui.cloudmigration.CloudMigrationConstants
import com.pelvaro.client.Receiver.ui.cloudmigration.util.CloudMigrationHelper
import databinding.SettingsFormBinding
import org.koin.core.KoinComponent
import org.koin.core.qualifier.named

class MigrationFeedbackActivity : AppCompatActivity(),KoinComponent {

    /**
     * Resolved lazily from Koin's root scope on first use, by the same qualifier cloudModule
     * registers.
     */
    private val helper: CloudMigrationHelper by getKoin().rootScope.inject(named("cloudMigrationHelper"))

    private val service: AnalyticsTracker by getKoin().rootScope.inject(named(PresenterModules.defaultAnalyticsHelperKey))

    private lateinit var binding: SettingsFormBinding

    private var rootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SettingsFormBinding.inflate(layoutInflater)
        rootView = binding.root
        setContentView(rootView)
        // Set true on every creation. After that, only the checkbox listener changes it.
        helper.setMigrationFlag(true)
        setupListeners()
    }

    /**
     * Android calls onTextChanged before afterTextChanged, so each edit first enables submit.
     * afterTextChanged then disables it again if the field ended up empty.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (binding.editText.text.isNullOrEmpty()) {
                binding.submitButton.isEnabled = false
                binding.submitButton.setBackgroundResource(ShortcutIcons.buttonDisabledBackground)
            }
        }

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            // For example, 12 typed characters show "12" followed by the constants' suffix.
            binding.valueText.text = s.length.toString() + CloudMigrationConstants.getPathSuffix()
            binding.submitButton.isEnabled = true
            binding.submitButton.setBackgroundResource(ShortcutIcons.buttonEnabledBackground)

        }
    }

    /**
     * The "other" option is recognised by comparing the checked button's label with a string
     * resource, not by id. Any other option enables submit and hides the text field and counter.
     */
    private val checkedChangeListener = RadioGroup.OnCheckedChangeListener { group, checkedId ->

        val radio: RadioButton = rootView?.findViewById<View>(group.checkedRadioButtonId) as RadioButton
        if (radio.text != getString(ResourceIds.feedbackOtherOption)) {
            binding.submitButton.isEnabled = true
            binding.submitButton.setBackgroundResource(ShortcutIcons.buttonEnabledBackground)
        }
        if (binding.editText.visibility == View.VISIBLE && radio.text != getString(ResourceIds.feedbackOtherOption)
        ) {
            binding.editText.visibility = View.GONE
            binding.valueText.visibility= View.GONE
        }

    }

    private fun setupListeners() {

        binding.submitButton.setOnClickListener {
            val checkedButton = binding.radioGroup.checkedRadioButtonId

            submitFeedback(checkedButton)

            // Feedback is sent before this check. The screen closes only when an option is checked
            // (-1 means none) or text was typed.
            if (checkedButton != -1 || binding.editText.text.isNotEmpty()) {

                val intent = Intent()
                // The caller receives the constants' request code as the resultCode, not
                // RESULT_OK.
                setResult(CloudMigrationConstants.getRequestCode(), intent)
                finish()
            }
        }

        binding.imageView.setOnClickListener {
            val intent = Intent()
            setResult(RESULT_CANCELED, intent)
            finish()
        }

        binding.editText.addTextChangedListener(textWatcher)

        binding.checkBox.setOnClickListener {
            onCheckboxToggled(it)
        }

        // Shows the text field and counter. Submit stays disabled until text is typed.
        binding.radioThird.setOnClickListener {

            if (binding.editText.text.isNullOrEmpty()) {

                binding.submitButton.isEnabled = false
                binding.submitButton.setBackgroundResource(ShortcutIcons.buttonDisabledBackground)

            }

            binding.editText.visibility = View.VISIBLE
            binding.valueText.visibility = View.VISIBLE
        }

        binding.radioGroup.setOnCheckedChangeListener(checkedChangeListener)
    }

    private fun onCheckboxToggled(view: View) {

        val checked = (view as CheckBox).isChecked
        helper.setMigrationFlag(checked)

    }

    /**
     * Sends up to two events under one event key: one with the selected option label, and one with
     * the typed reason plus the config store URL. An option checked and text typed give two
     * trackEvent calls.
     */
    private fun submitFeedback(checkedId: Int) {

        val selectedOption: CharSequence = getSelectedText()
        var inputReason: CharSequence = binding.editText.text

        if (inputReason.isEmpty()) {
            inputReason = ""
        }


        if (checkedId != -1 && !TextUtils.isEmpty(selectedOption)) {
            val eventProperties: HashMap<String, String> = HashMap()
            eventProperties[CloudMigrationConstants.getMigrationFeedbackOptionKey()] =
                getSelectedText().toString()

            service.trackEvent(
                CloudMigrationConstants.getMigrationFeedbackEventKey(),
                eventProperties
            )
        }
        if (inputReason.isNotEmpty()) {
            val eventProperties: HashMap<String, String> = HashMap()
            eventProperties[CloudMigrationConstants.getMigrationFeedbackReasonKey()] =
                inputReason.toString()

            // The !! throws NullPointerException if the helper's config store URL is null when a
            // reason is present.
            eventProperties[CloudMigrationConstants.getCustomDimensionConfigUrlKey()] =
                helper.configStoreUrl!!

            service.trackEvent(
                CloudMigrationConstants.getMigrationFeedbackEventKey(),
                eventProperties
            )
        }
    }

    /**
     * Returns the checked button's label, or an empty string when the group has nothing checked.
     */
    fun getSelectedText(): CharSequence {
        val selectedId: Int = binding.radioGroup.checkedRadioButtonId
        if (selectedId != -1) {
            val result: RadioButton = rootView?.findViewById<View>(selectedId) as RadioButton
            return result.text
        }
        return ""
    }
}
