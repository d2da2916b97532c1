/*
 * Gathers device and network metrics into a process-wide singleton whose public properties other
 * code reads. initialize() has to run first: it resolves system services from the SessionManager
 * context and snapshots the active network's capabilities, registers a callback whose onAvailable
 * refreshes transport, signal, bandwidth, link speed and IP address, then reads the locale's
 * country and starts a main-thread memory sampling loop. The callback rereads the capabilities
 * captured during initialize(), not those of the network it receives. cancelScope() stops the loop
 * for good because the scope is never rebuilt.
 */
package com.pelvaro.util

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.telephony.CellSignalStrengthLte
import android.telephony.TelephonyManager
import com.pelvaro.client.sessionmanager.SessionManager
import java.lang.ref.WeakReference
import java.net.NetworkInterface
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object MetricsUtilityHelper {
    lateinit var contextRef: WeakReference<Context>
    /**
     * Wi-Fi RSSI or LTE dBm depending on transportType; keeps its previous value when no reading
     * is found.
     */
    var signalDbm: Int = 0
        private set
    var upstreamKbps: Int = 0
        private set
    var downstreamKbps: Int = 0
        private set
    /**
     * Wi-Fi link speed from WifiInfo, or -1 when WifiManager has no connection info.
     */
    var linkSpeed: Int = 0
        private set
    var ipAddress: String = ""
        private set
    var countryCode: String = ""
        private set
    var transportType: String? = ""
        private set
    /**
     * Used share of system RAM, 0 to 100, refreshed by the background loop.
     */
    var memoryUsagePercent: Float = 0f
        private set
    /**
     * 300 seconds, so memory is sampled every 300000 ms; nothing here changes it.
     */
    private var updateIntervalSeconds: Int = 300
    /**
     * Handle of the memory loop, checked before launching so only one loop runs at a time.
     */
    private lateinit var job: Job

    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var wifiManager: WifiManager
    private lateinit var telephonyManager: TelephonyManager
    /**
     * Set once in initSystemServices and left uninitialized when there is no active network or it
     * has no capabilities.
     */
    private lateinit var activeNetwork: Network
    private lateinit var networkCapabilities: NetworkCapabilities
    private lateinit var activityManager: ActivityManager

    // Create a coroutine scope with the main dispatcher
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    private val TAG: String = "MetricsUtilityHelper"

    private fun initSystemServices() {
        contextRef = WeakReference(SessionManager.getInstance().context)
        activityManager =
            SessionManager.getInstance().context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        connectivityManager =
            SessionManager.getInstance().context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        wifiManager =
            SessionManager.getInstance().context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        telephonyManager =
            SessionManager.getInstance().context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // With no active network the function returns here, leaving both network fields unset, so
        // updateNetworkInfo later logs an error and does nothing.
        activeNetwork = connectivityManager.activeNetwork ?: return
        networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return
    }

    private fun startMonitoring() {
        updateCountryCode()
        updateAvgMemoryUtilisationInBackground()
    }

    private fun updateAvgMemoryUtilisationInBackground() {
        if (::job.isInitialized && job.isActive) {
            LogFacade.logInfo(TAG, "Job is already running")
            return
        }
        // Samples at once, then every interval; the loop ends only through cancellation, which
        // delay observes.
        job = scope.launch {
            while (true) {
                updateMemoryUsage()
                delay(TimeUnit.SECONDS.toMillis(updateIntervalSeconds.toLong()))
            }
        }
    }

    fun cancelScope() {
        // Cancel the coroutine scope to clean up resources
        if (scope.isActive) {
            scope.cancel("Closing the coroutine scope. Driver is shutting down")
        }
    }

    /**
     * Initialize the metrics utility helper and start monitoring.
     * Example output:
     * [MetricsUtilityHelper] MetricsUtilityHelper init
     * [MetricsUtilityHelper] registerNetworkConnectivityCallback
     */
    fun initialize() {
        LogFacade.logVerbose(TAG, "MetricsUtilityHelper init")
        // Order matters: registerConnectivityCallback and startMonitoring read the lateinit
        // managers set here and throw if run before them.
        initSystemServices()
        registerConnectivityCallback()
        startMonitoring()
    }

    /**
     * Register a network connectivity callback to monitor network changes.
     * Example output:
     * [MetricsUtilityHelper] registerNetworkConnectivityCallback
     */
    fun registerConnectivityCallback() {
        LogFacade.logVerbose(TAG, "registerNetworkConnectivityCallback")
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            ConnectivityCallback()
        )
    }

    /**
     * Update the network information. This is called by the ConnectivityCallback
     */
    fun updateNetworkInfo() {
        if (!::networkCapabilities.isInitialized) {
            LogFacade.logError(TAG, "Network capabilities are not initialized")
            return
        }

        // Transport is resolved first because updateSignalStrength branches on it.
        updateTransportType()
        updateSignalStrength()
        updateBandwidth()
        updateLinkSpeed()
        updateIpAddress()
    }

    /**
     * Each non-loopback address overwrites the last, so the result is the final one enumerated
     * across all interfaces, IPv4 or IPv6; an interface listing an IPv4 then an IPv6 address
     * leaves the IPv6 string.
     */
    fun updateIpAddress() {
        try {
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (networkInterfaces.hasMoreElements()) {
                val networkInterface = networkInterfaces.nextElement()
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (!address.isLoopbackAddress) {
                        ipAddress = address.hostAddress
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateBandwidth() {
        // Both values come from the capabilities snapshot and are the platform's Kbps estimates.
        downstreamKbps = networkCapabilities.linkDownstreamBandwidthKbps
        upstreamKbps = networkCapabilities.linkUpstreamBandwidthKbps
    }

    fun updateCountryCode() {
        // The default locale's region, which can be empty.
        countryCode = Locale.getDefault().country
    }

    /**
     * Nested in the object, so it calls the helper's members directly; onLost only logs, leaving
     * all metrics at their last values.
     */
    class ConnectivityCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            LogFacade.logVerbose(TAG, "Network available")
            updateNetworkInfo()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            LogFacade.logVerbose(TAG, "Network lost")
        }
    }

    /**
     * For example totalMem 4 GiB and availMem 1 GiB give 3 GiB used, 3/4 × 100 = 75.0.
     */
    fun updateMemoryUsage() {
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        val totalMemory = memoryInfo.totalMem.toFloat()
        val availableMemory = memoryInfo.availMem.toFloat()
        val usedMemory = totalMemory - availableMemory
        val usagePercentage = usedMemory / totalMemory * 100
        memoryUsagePercent = usagePercentage
    }

    fun updateTransportType() {
        // Checks run in order, so a network reporting both Wi-Fi and cellular transport is
        // labelled WiFi.
        transportType = if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            "WiFi"
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            "Cellular"
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            "Ethernet"
        } else {
            "Unknown"
        }
    }

    fun updateLinkSpeed() {
        val connectionInfo = wifiManager.connectionInfo
        linkSpeed = connectionInfo?.linkSpeed ?: -1
    }

    fun updateSignalStrength() {
        if (transportType == "WiFi") {
            val wifiInfo = wifiManager.connectionInfo
            signalDbm = wifiInfo.rssi
        } else {
            val signalStrength = telephonyManager.signalStrength
            if (signalStrength != null) {
                // Every LTE entry overwrites signalDbm, so the last one wins; non-LTE entries are
                // ignored.
                for (cellSignalStrength in signalStrength.cellSignalStrengths) {
                    if (cellSignalStrength is CellSignalStrengthLte) {
                        signalDbm = (cellSignalStrength as CellSignalStrengthLte).dbm
                    }
                }
            }
        }
    }
}
