/*
 * Hosts the support navigation graph inside the base activity's content frame and controls its
 * toolbar. onCreate inflates the support layout, colours the toolbar and obtains the
 * ComposeIssueViewModel from the support_nav_graph back-stack entry. Fragments that use
 * navGraphViewModels with that graph receive the same instance. Fragments call setToolbarTitle and
 * setToolbarType, and the toolbar's navigation button then routes through handleNavigationUp. That
 * method chooses the next destination from the current one or finishes the activity.
 */
package com.pelvaro.client.Receiver.logger.views

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.pelvaro.client.Receiver.logger.data.LogSettings
import com.pelvaro.client.Receiver.logger.data.LoggerDataSource
import com.pelvaro.client.Receiver.logger.viewmodels.ComposeIssueViewModel
import com.pelvaro.client.Receiver.logger.viewmodels.ComposeIssueViewModelFactory
import com.pelvaro.client.Receiver.ui.activities.BaseActivity
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.sdk.logging.api.Logger
import app.resources2.ColorIds
import app.resources2.LayoutIds
import app.resources2.ViewIds

class SupportActivity : BaseActivity() {

    private lateinit var viewModel: ComposeIssueViewModel
    lateinit var toolbar: Toolbar

    /**
     * The lookup is lazy so that it runs only after onCreate has inflated the layout containing
     * nav_host_fragment. Touching it earlier would fail to find the host.
     */
    private val navController: NavController by lazy {
        findNavController(ViewIds.nav_host_fragment)
    }

    companion object

    fun handleNavigationUp() {
        // The current destination decides the result. Log settings takes its settings-only action,
        // and log level returns to log settings with the current level. Any other destination,
        // including a null one, finishes the activity.
        when (navController.currentDestination?.id) {
            ViewIds.log_settings_fragment -> {
                val directions = LogSettingsFragmentDirections.actionLogSettingsOnly()
                navController.navigate(directions)
            }
            ViewIds.log_level_fragment -> {
                val directions = LogLevelFragmentDirections.actionLogLevelToLogSettings()
                AppLogger.warn(
                    "SupportActivity",
                    viewModel.logSettingsLiveData.value.toString()
                )
                // When the settings LiveData has no value yet, CRITICAL's ordinal is used, so the
                // navigation argument is always an Int.
                directions.setLogLevel(
                    (viewModel.logSettingsLiveData.value as LogSettings?)?.logLevel
                        ?: Logger.LoggerLevel.CRITICAL.ordinal
                )
                navController.navigate(directions)
            }
            else -> {
                finish()
            }
        }
    }

    /**
     * Type 1 configures a back button and type 2 a close button. Other values leave the
     * configuration unchanged, yet the navigation click listener is installed in every case.
     */
    fun setToolbarType(buttonType: Int) {
        when (buttonType) {
            1 -> {
                configureBackToolbar("white")
            }
            2 -> {
                configureCloseToolbar("white")
            }
            else -> Unit
        }
        toolbar.setNavigationOnClickListener { handleNavigationUp() }
    }

    fun setToolbarTitle(title: String) {
        toolbar.title = title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val content: FrameLayout = findViewById<FrameLayout>(ViewIds.contentFrame)!!

        layoutInflater.inflate(LayoutIds.activity_support, content)
        configureBackToolbar("white")

        toolbar = findViewById<Toolbar>(ViewIds.toolbar)!!
        toolbar.setTitleTextColor(resources.getColor(ColorIds.toolbar_title, null))
        toolbar.background = ColorDrawable(resources.getColor(ColorIds.toolbar_background, null))

        // This must come after the inflate above, because it is the first access to the lazy
        // navController and needs the nav host to exist.
        val supportFragmentNavigationEntry = navController.getViewModelStoreOwner(ViewIds.support_nav_graph)
        viewModel = ViewModelProvider(
            supportFragmentNavigationEntry,
            ComposeIssueViewModelFactory(LoggerDataSource())
        )[ComposeIssueViewModel::class.java]
    }
}
