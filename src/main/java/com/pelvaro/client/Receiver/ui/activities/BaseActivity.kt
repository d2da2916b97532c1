/*
 * The base activity of the app's screens. onCreate sets up the shared layout and keeps a single
 * toolbar: the theme's action bar when there is one, otherwise the layout's own. Menu presses go
 * to home/back, then handleMenuItem, then the framework. Launches guarded by the biometric lock
 * are queued with setPendingAndRun and run either at once or after startBiometricAuth succeeds.
 */
package com.pelvaro.client.Receiver.ui.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricPrompt
import androidx.core.graphics.ColorUtils
import app.factory.ComponentFactory
import com.pelvaro.client.Platform
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl
import com.pelvaro.client.Receiver.repository.stores.Resource
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.ui.dialogs.ErrorDialog
import com.pelvaro.client.Receiver.ui.utils.BiometricHelper
import com.pelvaro.common.uihdx.util.PipController
import flags.FeatureFlags
import resources.R

/**
 * Base of the Receiver's screens: a toolbar above a content frame that each screen fills, with the
 * progress and error views, the toolbar styles, the menu routing, PiP availability and the
 * biometric lock's actions.
 */
open class BaseActivity : AppCompatActivity() {

    /** Passed as its ordinal under "FeedbackAction" to the feedback screen. */
    enum class FeedBackChoice { RequestForHelp, SendFeedback }

    /** What the search bar of a screen reports: it opened, a query was sent, it closed. */
    interface SearchCallback {
        fun onSearchExpanded()
        fun onSearchSubmit(query: String)
        fun onSearchClosed()
    }

    /**
     * Holds PiP availability as read in onCreate; it does not follow later flag changes.
     */
    @JvmField
    protected var storeFlagEnabled = false

    private var errorDialog: ErrorDialog? = null

    /**
     * At most one queued launch; it is cleared when run.
     */
    private var pendingAction: Runnable? = null

    val isPipEnabled: Boolean
        get() = FeatureFlags.getInstance().isFeatureEnabled(R.string.pipModeFlagKey) && PipController.isPipSupported(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_activity)
        val toolbar = requireViewById<Toolbar>(R.id.toolbar)
        // When the theme already supplies an action bar, the layout's toolbar is hidden and the
        // content moves up to the top, so only one bar shows.
        if (supportActionBar == null) {
            setSupportActionBar(toolbar)
        } else {
            toolbar.visibility = View.GONE
            resetContentTopMargin()
        }
        storeFlagEnabled = isPipEnabled
    }

    fun configureBackToolbar(color: String) {
        styleToolbar(color)
        // Null restores the theme's default up arrow after the close icon was set.
        supportActionBar?.setHomeAsUpIndicator(null)
    }

    fun configureCloseToolbar(color: String) {
        styleToolbar(color)
        supportActionBar?.setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel)
    }

    private fun styleToolbar(color: String) {
        // The color string must be in a form Color.parseColor accepts; otherwise it throws
        // IllegalArgumentException.
        val background = Color.parseColor(color)
        findViewById<Toolbar>(R.id.toolbar)?.apply {
            setBackgroundColor(background)
            // The title color follows the background: white at luminance 1.0 gets a black title,
            // while navy at about 0.02 gets a white one.
            setTitleTextColor(if (ColorUtils.calculateLuminance(background) > 0.5) Color.BLACK else Color.WHITE)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun isTablet(): Boolean = isTabletDevice()

    fun isTabletDevice(): Boolean = Platform.isTabletDevice(this)

    fun setContentTopMargin(topMargin: Int) {
        val contentFrame = requireViewById<View>(R.id.contentFrame)
        // The cast needs the content frame's parent to give it margin layout params.
        val params = contentFrame.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = topMargin
        contentFrame.layoutParams = params
    }

    fun resetContentTopMargin() = setContentTopMargin(0)

    fun setProgressVisible(visible: Boolean) {
        requireViewById<View>(R.id.progressBar).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showAppBusy(busy: Boolean) = setProgressVisible(busy)

    /** While loading, blockInput keeps touches from reaching the screen. */
    fun setLoadingState(isLoading: Boolean, blockInput: Boolean) {
        setProgressVisible(isLoading)
        // The flag is cleared whenever the screen is not both loading and blocking, so ending the
        // load always gives touch back.
        if (blockInput && isLoading) {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    fun setErrorVisible(visible: Boolean) {
        requireViewById<View>(R.id.errorText).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** The dialog that showErrorType uses; one is made on first use when none was set. */
    fun setDialog(dialog: ErrorDialog) {
        errorDialog = dialog
    }

    open fun showErrorType(errorType: ErrorType) {
        (errorDialog ?: ErrorDialog(this, layoutInflater).also { errorDialog = it }).showErrorForType(errorType)
    }

    fun setupToolbar() {
        val toolbar = requireViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = View.VISIBLE
        if (supportActionBar == null) {
            setSupportActionBar(toolbar)
        }
    }

    fun setToolbarHeight(height: Int) = setContentTopMargin(height)

    /** Hides the toolbar and lets the content use its room. */
    fun collapseActionBar() {
        requireViewById<View>(R.id.toolbar).visibility = View.GONE
        resetContentTopMargin()
    }

    fun replaceNavigationDrawerWithBackButton() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /** Phones keep to portrait; tablets turn freely. */
    fun configureTabletLayout() {
        if (!isTabletDevice()) {
            // Tablets keep whatever orientation is already requested.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    fun openStoreSettings(storeId: String?) {
        // The preferences screen reads the store id under "storeID"; a null id is passed as it is.
        startActivity(Intent(this, ComponentFactory.getPreferencesActivityClass()).putExtra("storeID", storeId))
    }

    fun showAboutBox() {
        startActivity(Intent(this, ComponentFactory.getAboutActivityClass()))
    }

    /** Asks before signing out of every store. */
    fun showSignOutDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.logoffTitle)
            .setMessage(R.string.promptForLogoffMessage)
            .setPositiveButton(R.string.logoffLabel) { _, _ -> onSignOutFromSettings() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** True where the screen itself ends the sessions of a sign-out (onSignOutFromSettings). */
    protected open fun isDeferredSignOut(): Boolean = false

    /**
     * Signs out of every store, then closes the screen unless isDeferredSignOut says the screen
     * handles the rest.
     */
    protected open fun onSignOutFromSettings() {
        signOutAllStores()
        if (!isDeferredSignOut()) {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home/up button acts like the back key.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        // When handleMenuItem returns false, the framework's handling runs.
        return handleMenuItem(item.itemId) || super.onOptionsItemSelected(item)
    }

    open fun handleMenuItem(menuOption: Int): Boolean = handleDefaultNavMenuItems(menuOption)

    protected open fun handleDefaultNavMenuItems(menuOption: Int): Boolean = false

    fun signOutAllStores() {
        StoreRepositoryImpl.getInstance().logoutAllStorefrontStores()
        // Signing out also clears the app lock, so a queued launch is not held behind the
        // biometric prompt.
        BiometricHelper.setAppLocked(this, false)
    }

    fun startBiometricAuth() {
        BiometricHelper.showBiometricPrompt(this, object : BiometricPrompt.AuthenticationCallback() {
            // The app is unlocked before the pending action runs, so the launch is not stopped by
            // the lock again.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                BiometricHelper.setAppLocked(this@BaseActivity, false)
                runPendingAction()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // On error the lock dialog is shown and the pending action stays queued for a
                // later successful unlock.
                BiometricHelper.showLockDialog(this@BaseActivity)
            }
        })
    }

    /** Keeps the launch as the pending action and runs it now, or once the biometric unlock succeeds. */
    protected fun setPendingAndRun(action: Runnable) {
        // A new action replaces any earlier queued one that has not run.
        pendingAction = action
        if (!BiometricHelper.isAppLocked(this)) {
            runPendingAction()
        }
    }

    private fun runPendingAction() {
        // The field is cleared before the action runs, so each queued action runs at most once.
        pendingAction?.also { pendingAction = null }?.run()
    }

    /** The given type, or for UNKNOWN/none the type of the active store's resource of that id. */
    protected fun resolveResourceType(resourceId: String, type: Resource.ResourceType?): Resource.ResourceType? {
        // A known type is returned as it is, without looking at the store.
        if (type != null && type != Resource.ResourceType.UNKNOWN) {
            return type
        }
        val repository = StoreRepositoryImpl.getInstance()
        // Only an active StoreFrontStore is searched; otherwise, or when no resource has that id,
        // the given type comes back, null or UNKNOWN.
        val store = repository.getStoreWrapper(repository.activeStoreId)?.store as? StoreFrontStore
        return store?.findResourceByName(resourceId)?.resourceType ?: type
    }
}
