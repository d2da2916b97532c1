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
import listeners.RapidScanCallback
import listeners.RapidScanRefreshListener
import adapters.RapidScanAdapter
import callbacks.BriroTiaItemListener
import settings.R
import databinding.RapidScannerBinding

class RapidScannerActivity : AppCompatActivity(), BriroTiaItemListener {
    lateinit var briroTiaRecyclerView: RecyclerView
    private lateinit var croppedBitmapEmptyTextView: AppCompatTextView
    private lateinit var rapidScannerRecyclerAdapter: RapidScanAdapter
    lateinit var binding: RapidScannerBinding
    private val mainHandler = Handler(Looper.getMainLooper())


    /**
     * Each call builds a new callback. Scan start and stop toggle the controller's active flag,
     * passing this activity.
     */
    private fun createScanListener() = object : RapidScanCallback {
        override fun onScanStart() {
            BriroTia.briroTiaController.setScanActive(true, this@RapidScannerActivity)
            // Posting to the main-looper handler keeps adapter and visibility updates on the UI
            // thread even if the callback fires on another thread.
            mainHandler.post {
                rapidScannerRecyclerAdapter.notifyDataSetChanged()
                updateEmptyState()
            }
        }
        override fun onScanStop() {
            BriroTia.briroTiaController.setScanActive(false, this@RapidScannerActivity)
        }
    }

    /**
     * Same main-thread hop as the scan callback, since refresh notifications may arrive off the UI
     * thread.
     */
    private fun createRefreshListener() = RapidScanRefreshListener {
        mainHandler.post {
            rapidScannerRecyclerAdapter.notifyDataSetChanged()
            updateEmptyState()
        }
    }

    private fun onScanClick(activity: RapidScannerActivity, view: View) {
        BriroTia.briroTiaController.startScan(activity, createScanListener())
    }

    private fun updateEmptyState() {
        // The empty-state text shows only when the controller has no scanned items. Otherwise the
        // grid shows.
        if (BriroTia.briroTiaController.scannedItems().isNotEmpty()) showEmptyView(false)
        else showEmptyView(true)
    }

    private fun showEmptyView(shdShowBitmapEmptyView: Boolean) {
        if (shdShowBitmapEmptyView) {
            croppedBitmapEmptyTextView.visibility = View.VISIBLE
            // INVISIBLE rather than GONE, so the hidden view keeps its layout space.
            briroTiaRecyclerView.visibility = View.INVISIBLE
        } else if (!shdShowBitmapEmptyView) {
            croppedBitmapEmptyTextView.visibility = View.INVISIBLE
            briroTiaRecyclerView.visibility = View.VISIBLE
        }
    }

    private fun referenceViews() {
        // This also runs on configuration changes. A new binding replaces the content view, so the
        // recycler, adapter, empty view and click listener are all rebound to the new views.
        binding = RapidScannerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        // Three columns, for example 7 items fill rows of 3, 3 and 1.
        val gridLayoutManager = GridLayoutManager(this, 3)
        gridLayoutManager.G2(RecyclerView.VERTICAL)
        briroTiaRecyclerView = binding.content.brirotiaRecyclerview
        briroTiaRecyclerView.layoutManager = gridLayoutManager
        rapidScannerRecyclerAdapter = RapidScanAdapter(
            BriroTia.briroTiaController.scannedItems(),
            this
        )
        briroTiaRecyclerView.adapter = rapidScannerRecyclerAdapter
        croppedBitmapEmptyTextView = binding.content.brirotiaBitmapemptyTextview
        updateEmptyState()
        binding.content.scanButton.setOnClickListener { onScanClick(this, it) }
    }

    override fun removeItem(id: Int) {
        // The grid and empty state refresh only when the controller reports the removal succeeded.
        val removeScanSuccess = BriroTia.briroTiaController.removeScanItem(id, this)
        if (removeScanSuccess) {
            rapidScannerRecyclerAdapter.notifyDataSetChanged()
            updateEmptyState()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is forwarded with a new scan callback, and the list is refreshed whether or
        // not the result was handled.
        BriroTia.briroTiaController.handleActivityResult(requestCode, resultCode, data, this, createScanListener())
        rapidScannerRecyclerAdapter.notifyDataSetChanged()
        updateEmptyState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        referenceViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        referenceViews()
        // Scans load only on a fresh start, not when the activity is recreated with saved state.
        if (savedInstanceState == null) {
            BriroTia.briroTiaController.loadScans(this)
        }
        // A new refresh listener is registered on every onCreate, including recreations.
        BriroTia.briroTiaController.registerRefreshListener(createRefreshListener())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.rapid_scan_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.scan_settings -> BriroTia.briroTiaController.openScanSettings(this)
        }
        // Handled items still fall through to super, so the return value is always super's.
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for BriroTia.codeMid are forwarded to the controller.
        if (requestCode == BriroTia.codeMid) {
            BriroTia.briroTiaController.handlePermissionResult(requestCode, permissions, grantResults, this, createScanListener())
        }
    }

    override fun onStop() {
        super.onStop()
        // The controller is released on every stop, not only when the activity finishes.
        BriroTia.briroTiaController.release()
    }
}
