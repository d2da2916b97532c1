/*
 * Collects a snapshot of the device's network interfaces as a flat map of indexed properties, and
 * pushes it to a listener whenever a watched value changes. Construction registers a
 * default-network callback. Each callback rebuilds the whole snapshot through getNetworks and
 * collectNetworkData, stores it in latest, and compares it with a file-level baseline before
 * notifying. collect() reads latest and resets that baseline. cleanup() must be called to
 * unregister the callback.
 */
package com.pelvaro.devicetrust

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

/**
 * Baseline for change detection, held at file level so every NetworkProperties instance reads and
 * replaces the same map; null until the first comparison or collect().
 */
@Volatile
private var previousNetworkProperties: Map<String, Any?>? = null

/**
 * Keys are chosen from the new map alone, so a key present only in the old map is never compared.
 * A network that drops out still shows up through the count key. The NETWORK_ERROR key never
 * matches because it lacks the REMOTE_NETWORK_ prefix.
 */
private fun getMonitoredPropertyKeys(properties: Map<String, Any?>): Set<String> {
    val monitoredKeys = mutableSetOf<String>()
    
    // Add the count
    monitoredKeys.add(Properties.makePropertyName("REMOTE_NETWORK_COUNT"))
    
    // Find all network property keys that follow the pattern
    properties.keys.forEach { key ->
        if (key.contains("REMOTE_NETWORK_") && 
            (key.contains("_STATUS") || key.contains("_NAME") || key.contains("_DESCRIPTION") ||
             key.contains("_TYPE") || key.contains("_IP") || key.contains("_IPV4") || 
             key.contains("_IPV6") || key.contains("_IPV4_SUBNET") || key.contains("_IPV6_SUBNET") ||
             key.contains("_GATEWAY") || key.contains("_DNS") || key.contains("_DNS_SUFFIX") ||
             key.contains("_WIFI_SSID") || key.contains("_WIFI_BSSID"))) {
            monitoredKeys.add(key)
        }
    }
    
    return monitoredKeys
}

/**
 * Returns true, and adopts the new map as baseline, on the first call or when any monitored value
 * differs. Otherwise the old baseline is kept.
 */
private fun hasNetworkPropertiesChanged(newProperties: Map<String, Any?>): Boolean {
    if (previousNetworkProperties == null) {
        previousNetworkProperties = newProperties
        return true
    }
    
    // Comparison uses Kotlin equality, so a value going from absent to null counts as unchanged.
    val monitoredKeys = getMonitoredPropertyKeys(newProperties)
    for (key in monitoredKeys) {
        val newValue = newProperties[key]
        val oldValue = previousNetworkProperties!![key]
        if (newValue != oldValue) {
            previousNetworkProperties = newProperties
            return true
        }
    }
    return false
}

class NetworkProperties(private val context: Context, private val listener: SignalUpdateListener) : SignalCollector {
    override lateinit var mLogger: ILogger
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var networkCallback: NetworkCallback? = null
    /**
     * Last snapshot built by collectNetworkData, written from callback threads and read by
     * collect().
     */
    @Volatile private var latest: SignalData? = null

    /**
     * Registration happens during construction, so callbacks can fire before collect() is first
     * called.
     */
    init {
        setupNetworkListener()
    }

    /**
     * Always assigns latest, even on failure. Entries written before an exception are kept
     * alongside NETWORK_ERROR.
     */
    private fun collectNetworkData() {
        val perNetwork = mutableMapOf<String, Any?>()
        try {
            val networks = getNetworks()
            // Indexes come from forEachIndexed and start at 0, matching positions in the list
            // returned by getNetworks.
            perNetwork[Properties.makePropertyName("REMOTE_NETWORK_COUNT")] = networks.size.toString()
            networks.forEachIndexed { index, net ->
                perNetwork[Properties.makePropertyName("REMOTE_NETWORK_X_STATUS", index)] = net.status
                perNetwork[Properties.makePropertyName("REMOTE_NETWORK_X_NAME", index)] = net.name
                perNetwork[Properties.makePropertyName("REMOTE_NETWORK_X_DESCRIPTION", index)] = net.description
                perNetwork[Properties.makePropertyName("REMOTE_NETWORK_X_TYPE", index)] = net.type
                perNetwork[Properties.makePropertyName("REMOTE_NETWORK_X_IP", index)] = net.ip
                perNetwork[Properties.makePropertyName("REMOTE_NETWORK_X_IPV4", index)] = net.ipv4
                perNetwork[Properties.makePropertyName("REMOTE_NETWORK_X_IPV6", index)] = net.ipv6
                perNetwork[Properties.makePropertyName("REMOTE_NETWORK_X_IPV4_SUBNET", index)] = net.ipv4subnet
                perNetwork[Properties.makePropertyName("REMOTE_NETWORK_X_IPV6_SUBNET", index)] = net.ipv6subnet
                perNetwork[Properties.makePropertyName("REMOTE_NETWORK_X_GATEWAY", index)] = net.gateway
                perNetwork[Properties.makePropertyName("REMOTE_NETWORK_X_DNS", index)] = net.dns
                perNetwork[Properties.makePropertyName("REMOTE_NETWORK_X_DNS_SUFFIX", index)] = net.dnssuffix
                // SSID and BSSID keys exist only for Wi-Fi entries, so non-Wi-Fi networks have
                // fewer keys.
                if (net.wifi) {
                    perNetwork[Properties.makePropertyName("REMOTE_NETWORK_X_WIFI_SSID", index)] = net.ssid
                    perNetwork[Properties.makePropertyName("REMOTE_NETWORK_X_WIFI_BSSID", index)] = net.bssid
                }
            }
        } catch (e: Exception) {
            perNetwork["NETWORK_ERROR"] = e.message ?: "Unknown error"
        }
        latest = SignalData(perNetwork)
    }
    
    /**
     * Checks run in order, so a network carrying both Wi-Fi and VPN transports is labelled "WiFi".
     */
    private fun getNetworkDescription(capabilities: NetworkCapabilities): String {
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "Bluetooth"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            else -> "Unknown"
        }
    }
    
    /**
     * Differs from getNetworkDescription: cellular becomes "Mobile" and Bluetooth falls through to
     * "Other".
     */
    private fun getNetworkType(capabilities: NetworkCapabilities): String {
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            else -> "Other"
        }
    }

    /**
     * Any exception, including a missing service, yields null, which getNetworks turns into
     * "Unavailable".
     */
    private fun getWifiInfo(): WifiInfo? {
        return try {
            val appContext = context.applicationContext
            val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            wifiManager.connectionInfo
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Each callback recollects every network, not only the one passed in. The listener is notified
     * only when hasNetworkPropertiesChanged reports a difference.
     */
    private fun setupNetworkListener() {
        networkCallback = object : NetworkCallback() {
            override fun onAvailable(network: Network) {
                collectNetworkData()
                // latest is non-null here because collectNetworkData has just assigned it.
                if (hasNetworkPropertiesChanged(latest!!.data)) {
                    listener?.onSignalUpdated(name, latest!!)
                }
            }

            override fun onLost(network: Network) {}

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                collectNetworkData()
                if (hasNetworkPropertiesChanged(latest!!.data)) {
                    listener?.onSignalUpdated(name, latest!!)
                }
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                collectNetworkData()
                if (hasNetworkPropertiesChanged(latest!!.data)) {
                    listener?.onSignalUpdated(name, latest!!)
                }
            }
        }
        
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
        } catch (e: Exception) {
            // Clearing the callback after a failed registration makes cleanup() a no-op.
            networkCallback = null
        }
    }
    
    /**
     * Unregistration errors are swallowed, and the finally block clears the field, so repeated
     * calls do nothing.
     */
    fun cleanup() {
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: Exception) {
            } finally {
                networkCallback = null
            }
        }
    }
    
    /**
     * Returns the latest signal data snapshot, collecting it first if none exists,
     * and records it as the baseline for change detection.
     */
    override fun collect(): SignalData {
        // If a callback has already run, this returns that snapshot rather than a fresh one.
        if (latest == null) {
            collectNetworkData()
        }
        // Resetting the baseline to what the caller receives means the next callback notifies only
        // if something differs from this snapshot.
        previousNetworkProperties = latest?.data
        return latest!!
    }

    override val name: String get() = "Network"

    /**
     * Walks all networks known to ConnectivityManager, not only the default one. Any exception
     * ends the walk and returns what was gathered so far.
     */
    fun getNetworks(): List<NetworkInfo> {
        val networks = mutableListOf<NetworkInfo>()
        
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val allNetworks = connectivityManager.allNetworks
            
            for (network in allNetworks) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                val linkProperties = connectivityManager.getLinkProperties(network)
                
                // Networks lacking capabilities or link properties are skipped, so list positions
                // can differ from allNetworks positions.
                if (networkCapabilities != null && linkProperties != null) {
                    val networkInfo = com.pelvaro.devicetrust.NetworkInfo().apply {
                        // Get network name from link properties interface name
                        name = linkProperties.interfaceName ?: "Unknown"
                        
                        // Get description based on network transport type
                        description = getNetworkDescription(networkCapabilities)
                        
                        // Check if network is up (has internet connectivity)
                        status = if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                            "Up"
                        } else {
                            "Down"
                        }
                        
                        // Determine type
                        type = getNetworkType(networkCapabilities)
                        
                        // Indicate if this is a Wi-Fi network
                        wifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        
                        // Get IP address from link properties
                        val linkAddresses = linkProperties.linkAddresses
                        val ipv4Addresses = mutableListOf<String>()
                        val ipv6Addresses = mutableListOf<String>()
                        
                        for (linkAddress in linkAddresses) {
                            val address = linkAddress.address
                            when (address) {
                                is java.net.Inet4Address -> {
                                    ipv4Addresses.add(address.hostAddress ?: "")
                                }
                                is java.net.Inet6Address -> {
                                    ipv6Addresses.add(address.hostAddress ?: "")
                                }
                            }
                        }
                        
                        // Set individual IPv4 and IPv6 addresses
                        ipv4 = ipv4Addresses.joinToString(",")
                        ipv6 = ipv6Addresses.joinToString(",")
                        
                        // Set primary IP address (prefer IPv4 if available, otherwise IPv6)
                        ip = ipv4.takeIf { it.isNotEmpty() } ?: ipv6
                        
                        // Get gateway address from routes
                        val routes = linkProperties.routes
                        // The gateway is the first default route's gateway, or an empty string
                        // when no default route exists.
                        val defaultRoute = routes.firstOrNull { it.isDefaultRoute }
                        gateway = defaultRoute?.gateway?.hostAddress ?: ""
                        
                        // Get DNS servers
                        val dnsServerAddresses = linkProperties.dnsServers
                        dns = dnsServerAddresses.joinToString(",") { it.hostAddress ?: "" }
                        
                        // For Wi-Fi networks, attempt to populate SSID and BSSID
                        if (wifi) {
                            // WifiInfo comes from WifiManager and is not tied to the network being
                            // iterated.
                            val wifiInfo = getWifiInfo()
                            ssid = run {
                                val raw = wifiInfo?.ssid
                                val value = raw?.replace("\"", "")
                                // Quotes are stripped, so "\"HomeNet\"" becomes HomeNet. Null,
                                // empty or any value containing "unknown" becomes "Unavailable".
                                if (value.isNullOrEmpty() || value.contains("unknown", ignoreCase = true)) "Unavailable" else value
                            }
                            
                            @Suppress("DEPRECATION")
                            bssid = (wifiInfo?.bssid?.takeIf { it.isNotEmpty() } ?: "Unavailable")
                        }
                    }
                    
                    networks.add(networkInfo)
                }
            }
        } catch (e: Exception) {
            // Return the networks gathered so far
        }
        
        return networks
    }
}
