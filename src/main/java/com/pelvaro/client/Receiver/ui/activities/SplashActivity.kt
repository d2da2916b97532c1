/*
 * Creates the splash presenter with this screen's disposables, coroutine scope and
 * ConfiguredStore, starts the smart card service and subscribes to the handler the presenter
 * returns. On success, onStartupTasksDone waits for the first non-null stores configuration, keeps
 * it in stores and passes it to the presenter. The presenter then answers through the StoreView
 * methods, which either switch which of the four splash views is shown or open StoreWebActivity
 * and finish. Messages on ConfiguredStore's event flow appear as toasts while the screen lives.
 */
package com.pelvaro.client.Receiver.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat.requireViewById
import androidx.lifecycle.lifecycleScope
import app.factory.ComponentFactory
import com.pelvaro.Receiver.R
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.contracts.SmartCardContract
import com.pelvaro.client.Receiver.contracts.StoreView
import com.pelvaro.client.Receiver.interactor.SplashUtils
import com.pelvaro.client.Receiver.repository.configuredstoreprovider.ConfiguredStore
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import config.StoresConfiguration
import events.UiEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * The launcher screen. SplashPresenter runs the start-up tasks; once they are done the stores of
 * ConfiguredStore go to the presenter, which picks the first screen through LaunchScreen and
 * LaunchActivityHelper: this screen then shows the store list, the empty state or an error, or
 * hands the chosen store on to StoreWebActivity.
 */
class SplashActivity : AppCompatActivity(), StoreView {
    private val splashUtils: SplashUtils by inject()
    /**
     * Cleared in onDestroy so the start-up subscription stops calling back into a destroyed
     * screen.
     */
    private val disposables = CompositeDisposable()
    private val configuredStore = ConfiguredStore()
    private lateinit var presenter: SmartCardContract
    /**
     * Null until the configuration arrives; while it is null, showRemoveStore falls back to the
     * empty state.
     */
    private var stores: StoresConfiguration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        presenter = ComponentFactory.createSplashPresenter(this, disposables, lifecycleScope, configuredStore, splashUtils)
        // Runs in lifecycleScope, so collecting ends when the activity is destroyed; events other
        // than ShowMessage are ignored.
        lifecycleScope.launch {
            configuredStore.events.collect { event ->
                if (event is UiEvent.ShowMessage) {
                    Toast.makeText(this@SplashActivity, event.message, Toast.LENGTH_LONG).show()
                }
            }
        }
        presenter.startSmartCardService()
        // Results are moved to the main thread because both outcomes update views; an error shows
        // its toString text in the error view.
        disposables.add(presenter.createSmartCardHandler(this)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onStartupTasksDone() }, { error -> showError(error.toString()) }))
    }

    /**
     * A finished managed setup marks the splash as loaded before the stores are handed on.
     */
    private fun onStartupTasksDone() {
        if (presenter.isSmartCardReady()) {
            presenter.setSmartCardEnabled(true)
        }
        lifecycleScope.launch {
            // Suspends until a configuration is present and takes only the first one, so later
            // emissions are not passed on.
            val configuration = configuredStore.storesConfiguration.filterNotNull().first()
            stores = configuration
            presenter.addSmartCardListener(configuration)
        }
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /**
     * Exactly one of the four views ends up visible, the one whose id matches; the other three are
     * set to GONE.
     */
    private fun show(visible: View) {
        for (id in intArrayOf(R.id.splash_progress, R.id.splash_empty, R.id.splash_error, R.id.splash_store_list)) {
            requireViewById<View>(this, id).visibility = if (id == visible.id) View.VISIBLE else View.GONE
        }
    }

    private fun showError(message: String) {
        val errorView = requireViewById<TextView>(this, R.id.splash_error)
        errorView.text = message
        show(errorView)
    }

    private fun showStores(stores: List<IStoreRepository.UserStoreInput>) {
        val list = requireViewById<ListView>(this, R.id.splash_store_list)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, stores.map { it.store.name })
        // The row shows the store's name, but the store is opened by its nickname.
        list.setOnItemClickListener { _, _, position, _ -> openStore(stores[position].store.nickname) }
        show(list)
    }

    private fun openStore(storeId: String) {
        val intent = Intent(this, ComponentFactory.getStoreWebActivityClass())
        intent.putExtra("storeID", storeId)
        // The launching intent's push payload, null when absent, is passed on to the store screen.
        intent.putExtra("PushPayload", this.intent.getStringExtra("PushPayload"))
        startActivity(intent)
        finish()
    }

    override fun showStoreError(message: String) {
        showError(getString(R.string.start_store_error, message))
    }

    override fun showErrorType(errorType: ErrorType) {
        showError(getString(R.string.start_error_code, errorType.errorCode))
    }

    override fun showStoreList(userStoreInput: IStoreRepository.UserStoreInput) {
        showStores(listOf(userStoreInput))
    }

    override fun showStoreUrl(url: String) {
        openStore(url)
    }

    override fun showAddStore() {
        showEmptyState()
    }

    /**
     * Several stores to choose from: the saved ones, or those the policy lists.
     */
    override fun showRemoveStore() {
        val configuration = stores ?: return showEmptyState()
        // Configured stores are listed when there are any; otherwise all stores are.
        showStores(configuration.configuredStores.ifEmpty { configuration.allStores })
    }

    override fun showStoreName(name: String) {
        openStore(name)
    }

    override fun showEmptyState() {
        show(requireViewById<TextView>(this, R.id.splash_empty))
    }
}
