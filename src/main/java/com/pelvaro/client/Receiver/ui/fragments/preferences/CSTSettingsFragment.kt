/*
 * Shows the CST access settings of each store passed in through navigation arguments and lets the
 * user change them. A spinner picks one store; selecting it copies that store's microphone,
 * location and camera flags into three switches and, unless access is restricted, its access level
 * into the second text. One shared checked-change listener handles all switches: it records an
 * analytics event, shows a snackbar, writes the new value to the CST provider asynchronously and
 * updates the in-memory store entry. A clickable container requests all-files access and opens an
 * access-level dialog, whose choice updates the selected store's level.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import databinding.SettingsScrollBinding
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import app.analytics.AnalyticsTracker
import app.prompt.CdmAccessDialog
import resources.ResourceIds
import app.resources2.ViewIds
import com.pelvaro.client.Receiver.repository.cst.CSTProviderHelper
import com.pelvaro.client.Receiver.repository.storage.CSTStoreListData
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.IntentHelper
import com.pelvaro.client.Receiver.util.ReceiverUtils.PlatformHelper
import com.google.android.material.snackbar.Snackbar
import adapters.SnoozeSpinnerAdapter as StoreSpinnerAdapter
import features.FeatureKeys
import flags.FeatureFlags

/**
 * This Fragment lists the CST settings of each store and their current values.
 */
class CSTSettingsFragment : Fragment() {
    /**
     * Callback from the access dialog; the implementation in setupSdCardSetting writes the chosen
     * level into the selected store and refreshes the label.
     */
    interface LevelSelectedListener {
        fun onLevelSelected(newLevel: Int)
    }

    val navArgs by navArgs<CSTSettingsFragmentArgs>()

    private var _binding: SettingsScrollBinding? = null
    /**
     * Copy of the navigation store list whose entries are changed in place by the switches and the
     * dialog, so a later spinner selection reads back the updated flags.
     */
    private var storeList: ArrayList<CSTStoreListData>? = null
    /**
     * Taken from the allowEdit argument; when true the container is disabled and shows the stored
     * SD card level, and spinner selections leave the label alone.
     */
    private var accessRestricted = false
    private lateinit var mStoreSpinnerAdapter : StoreSpinnerAdapter
    /**
     * Spinner position used as the index into storeList; the switch listener and the dialog both
     * read it to find the store being edited.
     */
    private var selectedStoreIndex = 0 //default is the first store in the store list.
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        storeList = navArgs.storeList?.toCollection(ArrayList())
        accessRestricted = navArgs.allowEdit
        // Needed so that onPrepareOptionsMenu is called, where the menu is cleared.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = SettingsScrollBinding.inflate(inflater, container, false)
        val view = binding.root
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as? PreferencesActivity)?.setToolbarTitle(ResourceIds.cst_settings_title)
        // The spinner is set up before the listener setups, which then attach the shared listener
        // to the switches; the location switch is hidden instead when its feature flag is off.
        setupStoreSpinner(storeList)
        setupSdCardSetting()
        attachPrimaryToggleListener()
        setupConditionalToggle()
        attachDefaultToggleListener()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not kept alive by this fragment.
        _binding = null
    }

    /**
     * Map the access value to the appropriate string.
     *
     * @param cdmAccess Access level
     * @return String Description of the access level
     */
    private fun getLevelString(cdmAccess: Int): String {
        return resources.getString(IntentHelper.getStringResId(cdmAccess))
    }

    private fun setupStoreSpinner(storeList: ArrayList<CSTStoreListData>?) {

        // Posted so it runs after layout, when the spinner's height is known, and shifts the
        // dropdown down by that height.
        binding.spinner.post { adjustSpinnerDropdown() }

        val storeNames = ArrayList<String>()
        // Stores without a URL get no spinner entry.
        storeList?.forEach {
            val storeUrl = it.storeUrl
            if (storeUrl != null) {
                storeNames.add(storeUrl)
            }
        }

        // The double-bang throws if the fragment has no context at this point.
        mStoreSpinnerAdapter = context?.let { StoreSpinnerAdapter(it, storeNames.toTypedArray()) }!!

        binding.spinner.setSelection(0)
        binding.spinner.adapter = mStoreSpinnerAdapter
        mStoreSpinnerAdapter.notifyDataSetChanged()

        binding.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterview: AdapterView<*>?, view: View?, index: Int,
                id: Long
            ) {
                // The spinner position is used directly as an index into storeList.
                selectedStoreIndex = index
                val level = this@CSTSettingsFragment.storeList?.get(selectedStoreIndex)
                if (level != null) {
                    // When access is restricted the label keeps the SD card level shown by
                    // setupSdCardSetting.
                    if (!accessRestricted) {
                        binding.secondText.text = getLevelString(level.cdmAccess)
                    }
                    // Only the value 1 counts as allowed; for example a cameraAccess of 0 or 2
                    // leaves the camera switch unchecked.
                    val microphone = level.microphoneAccess == 1
                    val location = level.locationAccess == 1
                    val camera = level.cameraAccess == 1
                    /*
                    In order to avoid unnecessary setting of values to CST provider, temporarily set the listener to null, and then again set it to the checkedChangeListener
                     */
                    binding.thirdSwitch.setOnCheckedChangeListener(null)
                    // thirdSwitch carries microphone, secondSwitch location and firstSwitch
                    // camera.
                    binding.thirdSwitch.isChecked = microphone
                    binding.thirdSwitch.setOnCheckedChangeListener(checkedChangeListener)
                    binding.secondSwitch.setOnCheckedChangeListener(null)
                    binding.secondSwitch.isChecked = location
                    binding.secondSwitch.setOnCheckedChangeListener(checkedChangeListener)
                    binding.firstSwitch.setOnCheckedChangeListener(null)
                    binding.firstSwitch.isChecked = camera
                    binding.firstSwitch.setOnCheckedChangeListener(checkedChangeListener)
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {
                //no op
            }
        }
    }

    private fun adjustSpinnerDropdown() {
        // Adds the height to the current offset; for example an offset of 0 and a 48px spinner
        // give 48.
        binding.spinner.dropDownVerticalOffset =
            binding.spinner.dropDownVerticalOffset + binding.spinner.height
    }

    /**
     * Opens the system screen for granting all files access
     * when it is supported and not granted yet.
     */
    private fun requestAllFilesAccess() {
        // Does nothing unless AndroidUtil.FLAG_SUPPORTED is true and the all-files permission has
        // not been granted yet.
        if (AndroidUtil.FLAG_SUPPORTED && !AndroidUtil.hasAllFilesAccess()) {
            val intent = Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + PlatformHelper.getAppPackageName())
            )
            startActivityForResult(intent, 0)
        }
    }

    private fun setupSdCardSetting() {
        // The SD card level is read from the HDX preferences, and a missing key reads as level 0.
        val prefs = context?.getSharedPreferences("HDX", Context.MODE_PRIVATE)
        if (accessRestricted) {
            prefs?.let {
                binding.secondText.text = getLevelString(it.getInt("sdCardAccessLevel", 0))
            }
            // This branch sets no click listener, and the container is disabled as well.
            binding.containerLayout.isEnabled = false
        } else {
            binding.containerLayout.setOnClickListener { v: View? ->
                try {
                    requestAllFilesAccess()
                } catch (e : Exception) {
                    AppLogger.logError("CSTSettingsFragment", "failed to request storage permission. \n" +AppLogger.stackTraceOf(e))
                }
                val level = storeList?.get(selectedStoreIndex)
                if (level != null) {
                    context?.let {
                        val listener: LevelSelectedListener = object : LevelSelectedListener {
                            override fun onLevelSelected(newLevel: Int) {
                                // Re-reads the selected store when the dialog reports back, so the
                                // new level lands on whichever store is selected at that moment.
                                storeList?.get(selectedStoreIndex)?.cdmAccess = newLevel
                                binding.secondText.text = getLevelString(newLevel)
                            }
                        }
                        val dialog = CdmAccessDialog(level, it, listener)
                        dialog.show(activity)
                    }
                }
            }
        }
    }

    /**
     * Created with the fragment, before any view exists, and only reaches binding when a switch
     * fires. Every branch follows the same order: analytics event, snackbar, asynchronous provider
     * write, then the in-memory update, so storeList matches what was sent. A button whose id
     * matches none of the branches is ignored.
     */
    val checkedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton, newCheckedState: Boolean ->
        val level = storeList?.get(selectedStoreIndex) ?: return@OnCheckedChangeListener
        val map = LinkedHashMap<String, String>()
        when (buttonView.id) {
            ViewIds.microphone_switch -> {
                map.clear()
                // Microphone
                val message: String
                if (newCheckedState) {
                    map["CST_Microphone_Access"] = "CST Microphone Allowed"
                    AnalyticsTracker.getInstance().trackEvent("CST_Microphone", map)
                    message = getString(ResourceIds.cst_microphone_allowed)
                } else {
                    map["CST_Microphone_Access"] = "CST Microphone Denied"
                    AnalyticsTracker.getInstance().trackEvent("CST_Microphone", map)
                    message = getString(ResourceIds.cst_microphone_denied)
                }
                // The host must be a PreferencesActivity containing the anchor view, otherwise the
                // cast or the double-bang throws.
                Snackbar.make(
                    (activity as PreferencesActivity).findViewById<View>(ViewIds.snackbar_anchor)!!,
                    message,
                    Snackbar.LENGTH_LONG
                ).show()
                context?.let {
                    // The provider column gets 1 when checked and 0 when unchecked, the same
                    // encoding the spinner handler reads back.
                    CSTProviderHelper.updateCstValueAsync(
                        context = it,
                        cstData = level,
                        cstColumnName = "MicrophoneAccess",
                        cstValue = if(newCheckedState) 1 else 0
                    )
                }
                level.microphoneAccess = if (newCheckedState) 1 else 0
            }

            ViewIds.location_switch -> {
                // Location
                val message: String
                if (newCheckedState) {
                    map["CST_Location_Access"] = "CST Location Allowed"
                    AnalyticsTracker.getInstance().trackEvent("CST_Location", map)
                    message = getString(ResourceIds.cst_location_allowed)
                } else {
                    map["CST_Location_Access"] = "CST Location Denied"
                    AnalyticsTracker.getInstance().trackEvent("CST_Location", map)
                    message = getString(ResourceIds.cst_location_denied)
                }
                // Location uses its own snackbar anchor, unlike microphone and camera.
                Snackbar.make(
                    (activity as PreferencesActivity).findViewById<View>(ViewIds.location_snackbar_anchor)!!,
                    message,
                    Snackbar.LENGTH_LONG
                ).show()
                context?.let {
                    CSTProviderHelper.updateCstValueAsync(
                        context = it,
                        cstData = level,
                        cstColumnName = "LocationAccess",
                        cstValue = if(newCheckedState) 1 else 0
                    )
                }
                level.locationAccess = if (newCheckedState) 1 else 0
            }

            ViewIds.camera_switch -> {
                // Camera
                val message: String
                if (newCheckedState) {
                    // Camera events put their value under the key Setting_Value, while microphone
                    // and location use their own access keys.
                    map["Setting_Value"] = "CST Camera Allowed"
                    AnalyticsTracker.getInstance().trackEvent("CST_Camera", map)
                    message = getString(ResourceIds.cst_camera_allowed)
                } else {
                    map["Setting_Value"] = "CST Camera Denied"
                    AnalyticsTracker.getInstance().trackEvent("CST_Camera", map)
                    message = getString(ResourceIds.cst_camera_denied)
                }
                Snackbar.make(
                    (activity as PreferencesActivity).findViewById<View>(ViewIds.snackbar_anchor)!!,
                    message,
                    Snackbar.LENGTH_LONG
                ).show()
                context?.let {
                    CSTProviderHelper.updateCstValueAsync(
                        context = it,
                        cstData = level,
                        cstColumnName = "CameraAccess",
                        cstValue = if(newCheckedState) 1 else 0
                    )
                }
                level.cameraAccess = if (newCheckedState) 1 else 0
            }
        }
    }

    private fun attachDefaultToggleListener() {
        binding.firstSwitch.setOnCheckedChangeListener(checkedChangeListener)
    }

    private fun setupConditionalToggle() {
        if (FeatureFlags.getInstance().isEnabled(FeatureKeys.CST_LOCATION_SETTING)) {
            // With the flag off the location switch is hidden and gets no listener here, although
            // the spinner handler still sets one on each selection.
            binding.secondSwitch.setOnCheckedChangeListener(checkedChangeListener)
        } else {
            binding.secondSwitch.visibility = View.GONE
        }
    }

    private fun attachPrimaryToggleListener() {
        binding.thirdSwitch.setOnCheckedChangeListener(checkedChangeListener)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Removes every item, so no options menu entries are shown while this fragment is
        // displayed.
        menu.clear()
    }

    companion object
}
