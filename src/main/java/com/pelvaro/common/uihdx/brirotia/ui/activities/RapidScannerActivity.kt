/*
 * Shows the controller's cropped items in a three-column grid and switches between that grid and
 * an empty-state text, depending on whether the controller's croppedItems list is empty. All
 * scanning, export, camera, permission and activity-result work is handed to the shared controller
 * from BriroTia. Each such call gets a fresh listener, and the listener refreshes the screen when
 * it reports back. The adapter wraps the controller's own croppedItems list, so every refresh is
 * notifyDataSetChanged followed by updateEmptyState. The lateinit view and adapter fields must be
 * set by referenceViews before any refresh runs.
 */
package com.pelvaro.common.uihdx.brirotia.ui.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.nordevia.BriroTia
import callbacks.ConversionResult
import callbacks.StateCallback
import adapters.RapidScanAdapter
import callbacks.BriroTiaItemListener
import settings.R
import databinding.RapidScannerBinding

class RapidScannerActivity : AppCompatActivity(), BriroTiaItemListener {
    lateinit var briroTiaRecyclerView: RecyclerView
    private lateinit var croppedBitmapEmptyTextView: AppCompatTextView
    private lateinit var rapidScannerRecyclerAdapter: RapidScanAdapter
    lateinit var binding: RapidScannerBinding
    /**
     * The listeners post their adapter and visibility updates through this handler, so that work
     * runs on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())


    /**
     * Each call builds a new callback. Success and failure show the controller's save dialog,
     * passing this activity.
     */
    private fun createScanListener() = object : ConversionResult {
        // The save dialog is requested before the grid refresh is queued, so the dialog can appear
        // before the list updates.
        override fun onSuccess() {
            BriroTia.getBriroTiaController().showSaveDialog(true, this@RapidScannerActivity)
            mainHandler.post {
                rapidScannerRecyclerAdapter.notifyDataSetChanged()
                updateEmptyState()
            }
        }
        // A failed conversion shows the dialog but leaves the grid and the empty state as they
        // are.
        override fun onFailure() {
            BriroTia.getBriroTiaController().showSaveDialog(false, this@RapidScannerActivity)
        }
    }

    /**
     * Passed to loadCroppedItems in onCreate; each state change queues the same refresh that
     * onSuccess performs.
     */
    private fun createRefreshListener() = StateCallback {
        mainHandler.post {
            rapidScannerRecyclerAdapter.notifyDataSetChanged()
            updateEmptyState()
        }
    }

    /**
     * The view argument is not used; only the activity and a new scan listener go to the export
     * chooser.
     */
    private fun onScanClick(activity: RapidScannerActivity, view: View) {
        BriroTia.getBriroTiaController().showExportChooser(activity, createScanListener())
    }

    /**
     * A non-empty list shows the grid and hides the text; an empty list does the reverse.
     */
    private fun updateEmptyState() {
        if (BriroTia.getBriroTiaController().croppedItems.isNotEmpty()) showEmptyView(false)
        else showEmptyView(true)
    }

    private fun showEmptyView(shdShowBitmapEmptyView: Boolean) {
        // INVISIBLE rather than GONE keeps the hidden view's layout space, so the toolbar and scan
        // button don't move when the state flips.
        if (shdShowBitmapEmptyView) {
            croppedBitmapEmptyTextView.visibility = View.VISIBLE
            briroTiaRecyclerView.visibility = View.INVISIBLE
        } else if (!shdShowBitmapEmptyView) {
            croppedBitmapEmptyTextView.visibility = View.INVISIBLE
            briroTiaRecyclerView.visibility = View.VISIBLE
        }
    }

    private fun referenceViews() {
        // Each call inflates a new binding and replaces the content view, so every view and
        // listener below is set up again.
        binding = RapidScannerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        // Three columns that scroll vertically, so items fill rows of three from the top.
        val gridLayoutManager = GridLayoutManager(this, 3)
        gridLayoutManager.orientation = RecyclerView.VERTICAL
        briroTiaRecyclerView = binding.content.brirotiaRecyclerview
        briroTiaRecyclerView.layoutManager = gridLayoutManager
        // The adapter holds the controller's list itself, which is why controller-side changes
        // appear after a notify call with no list being passed again.
        rapidScannerRecyclerAdapter = RapidScanAdapter(
            BriroTia.getBriroTiaController().croppedItems,
            this
        )
        briroTiaRecyclerView.adapter = rapidScannerRecyclerAdapter
        croppedBitmapEmptyTextView = binding.content.brirotiaBitmapemptyTextview
        // This must come after the recycler view and empty text are assigned, because
        // showEmptyView touches both lateinit fields.
        updateEmptyState()
        binding.content.scanButton.setOnClickListener { onScanClick(this, it) }
    }

    override fun removeItem(id: Int) {
        val removeScanSuccess = BriroTia.getBriroTiaController().removeCroppedItemById(id, this)
        // A removal the controller reports as failed leaves the grid untouched.
        if (removeScanSuccess) {
            rapidScannerRecyclerAdapter.notifyDataSetChanged()
            updateEmptyState()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The grid is refreshed right after the controller handles the result, whatever the
        // request code or outcome.
        BriroTia.getBriroTiaController().onActivityResult(requestCode, resultCode, data, this, createScanListener())
        rapidScannerRecyclerAdapter.notifyDataSetChanged()
        updateEmptyState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A configuration change builds the whole screen again, including a new adapter, instead
        // of keeping the existing views.
        referenceViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        referenceViews()
        // The camera opens by itself only on a fresh start, not when the activity is recreated with saved state.
        if (savedInstanceState == null) {
            BriroTia.getBriroTiaController().launchCameraIfEmpty(this)
        }
        // A load with a new refresh listener is asked on every onCreate, including recreations.
        BriroTia.getBriroTiaController().loadCroppedItems(createRefreshListener())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.rapid_scan_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            // The settings item opens the camera. Both handled items still fall through to the
            // superclass result.
            R.id.scan_settings -> BriroTia.getBriroTiaController().openCamera(this)
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for BriroTia.codeMid are forwarded to the controller.
        if (requestCode == BriroTia.codeMid) {
            BriroTia.getBriroTiaController().onExportPermissionResult(requestCode, permissions, grantResults, this, createScanListener())
        }
    }

    override fun onStop() {
        super.onStop()
        // The export dialogs are dismissed on every stop, not only when the activity finishes.
        BriroTia.getBriroTiaController().dismissFormatDialogs()
    }
}
