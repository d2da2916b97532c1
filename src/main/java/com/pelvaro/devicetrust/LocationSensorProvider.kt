package com.pelvaro.devicetrust

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import app.resources3.ResourceIds
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutine-based location sensor provider using fused location services.
 */
class LocationSensorProvider(private val context: Context, private val listener: SignalUpdateListener) : SignalCollector {

    override lateinit var mLogger: ILogger

    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    /**
     * Geocoding is skipped entirely when no backend is present on the device.
     */
    private val geocoder = if (android.location.Geocoder.isPresent()) {
        android.location.Geocoder(context, Locale.getDefault())
    } else {
        null
    }
    @Volatile private var latest: SignalData? = null
    private var locationCallback: LocationCallback? = null

    // Store previous location details for change detection (only track properties we actually use)
    @Volatile private var previousLocationProperties: Map<String, Any?>? = null

    // Properties we actually monitor for changes (not all location properties)
    private val monitoredPropertyKeys = setOf (
        Properties.makePropertyName("REMOTE_LOCATION_ACCURACY", 3),
        Properties.makePropertyName("REMOTE_LOCATION_URL", 4),
        Properties.makePropertyName("REMOTE_LOCATION_COUNTRY", 6),
        Properties.makePropertyName("REMOTE_LOCATION_POSTCODE", 7),
        Properties.makePropertyName("REMOTE_LOCATION_STATE", 8),
        Properties.makePropertyName("REMOTE_LOCATION_COUNTY", 10),
        Properties.makePropertyName("REMOTE_LOCATION_TOWN", 11),
        Properties.makePropertyName("REMOTE_LOCATION_STREET", 12),
        Properties.makePropertyName("REMOTE_LOCATION_BUILDING", 13),
        Properties.makePropertyName("REMOTE_LOCATION_PROVIDER", 14),
        Properties.makePropertyName("REMOTE_LOCATION_SOURCE", 15),
        Properties.makePropertyName("REMOTE_LOCATION_POSITION", 16)
    )

    /**
     * The init block runs after the property initializers, so the client, geocoder and key set
     * already exist when monitoring starts.
     */
    init {
        // Check if location permissions are granted
        if (!hasLocationPermission()) {
            requestLocationPermission()
        } else if (!isLocationServicesEnabled()) {
            // Set unavailable data immediately
            latest = SignalData(createUnavailableLocationData())
        } else {
            startLocationMonitoring()
        }
    }

    override val name: String
        get() = "Location"

    private fun createUnavailableLocationData(): Map<String, Any> {
        return mapOf(
            Properties.makePropertyName("REMOTE_LOCATION_POSITION", 16) to "Unavailable",
            Properties.makePropertyName("REMOTE_LOCATION_ACCURACY", 3) to "Unavailable",
            Properties.makePropertyName("REMOTE_LOCATION_PROVIDER", 14) to "Unavailable",
            Properties.makePropertyName("REMOTE_LOCATION_SOURCE", 15) to "Unavailable"
        )
    }

    // ===== Permission Handling =====

    private fun hasLocationPermission(): Boolean {
        val fineLocationGranted = ContextCompat.checkSelfPermission(context,
            android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        val coarseLocationGranted = ContextCompat.checkSelfPermission(context,
            android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        // Either grant is enough, so monitoring can run on coarse accuracy alone.
        return fineLocationGranted || coarseLocationGranted
    }

    private fun requestLocationPermission() {
        val permissionGranted = PermissionController.requestPermission(
            context = context,
            permission = android.Manifest.permission.ACCESS_FINE_LOCATION,
            explanationText = context.getString(ResourceIds.locationPermissionTitle),
            settingsText = context.getString(ResourceIds.locationPermissionMessage)
        ) { granted ->
            if (granted) {
                onLocationPermissionGranted()
            } else {
                onLocationPermissionDenied()
            }
        }

        // If the synchronous result is a denial, the unavailable data is set now; the callback may
        // still call onLocationPermissionGranted later.
        if (!permissionGranted) {
            onLocationPermissionDenied()
        }
    }

    private fun onLocationPermissionGranted() {
        if (isLocationServicesEnabled()) {
            startLocationMonitoring()
        } else {
            // Set unavailable data immediately
            latest = SignalData(createUnavailableLocationData())
        }
    }

    private fun onLocationPermissionDenied() {
        // Just set unavailable data
        latest = SignalData(createUnavailableLocationData())
    }

    // ===== Location Monitoring =====

    fun isLocationServicesEnabled(): Boolean {
        return try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Either provider being on counts as enabled; any failure reading the service is
            // treated as disabled.
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Start monitoring location changes
     */
    private fun startLocationMonitoring() {
        try {
            // Create location request for high accuracy with frequent updates
            val locationRequest = LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 10000)
                .setMinUpdateDistanceMeters(10f) // Update if moved at least 10 meters
                .build()

            // The callback is kept in a field so stopLocationMonitoring can pass the same instance
            // to removeLocationUpdates.
            locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // A result without a last location replaces latest with the unavailable map
                    // but does not notify the listener.
                    super.onLocationResult(locationResult)
                    locationResult.lastLocation?.let { location ->
                        onLocationUpdate(location)
                    } ?: run {
                        // Location result was null
                        latest = SignalData(createUnavailableLocationData())
                    }
                }
            }

            // First, try to get the last known location for quick response
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location ->
                    if (location != null) {
                        // Check if location is recent enough (within last 5 minutes)
                        if (isLocationRecent(location)) {
                            onLocationUpdate(location)
                        } else {
                            // A cached fix older than five minutes is still used, so latest is
                            // filled quickly until the live updates replace it.
                            onLocationUpdate(location) // Use it anyway, will be updated by live updates
                        }
                    }
                }
                .addOnFailureListener { e ->
                    // Set unavailable data as last known location failed
                    latest = SignalData(createUnavailableLocationData())
                }

            // Start listening for continuous location updates
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback!!,
                context.mainLooper
            ).addOnFailureListener { e ->
                // Set unavailable data if location updates fail
                latest = SignalData(createUnavailableLocationData())
            }

        } catch (e: SecurityException) {
            // Set unavailable data when permissions are missing
            latest = SignalData(createUnavailableLocationData())
        } catch (e: Exception) {
            // Set unavailable data on general location monitoring errors
            latest = SignalData(createUnavailableLocationData())
        }
    }

    /**
     * Check if location is recent enough (within last 5 minutes)
     */
    private fun isLocationRecent(location: Location): Boolean {
        // 5 * 60 * 1000 = 300000 ms, compared with the fix time in epoch milliseconds.
        val fiveMinutesAgo = System.currentTimeMillis() - (5 * 60 * 1000)
        return location.time > fiveMinutesAgo
    }

    /**
     * Handle location update with coroutine
     */
    private fun onLocationUpdate(location: Location) {
        // Each update starts its own scope on the IO dispatcher, so two close updates can finish
        // out of order and the older one may overwrite latest.
        CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                val properties = createLocationProperties(location)

                // Check if properties have changed
                if (hasLocationPropertiesChanged(properties)) {
                    // latest is assigned before the listener runs so that a collect() inside the
                    // callback sees the new data.
                    latest = SignalData(properties)

                    // Notify listener of signal update to trigger collection
                    listener.onSignalUpdated(name, latest!!)
                }

            } catch (e: Exception) {
                // Set unavailable data if location processing fails
                latest = SignalData(createUnavailableLocationData())
            }
        }
    }

    /**
     * Wait for location data with timeout (fallback safety)
     */
    private fun waitForLocationWithTimeout(): SignalData {
        val startTime = System.currentTimeMillis()
        val timeout = 30000 // 30 seconds timeout

        // Polls the field from the calling thread, so collect() can block for up to 30 seconds; it
        // returns early once any update, callback or failure listener assigns latest.
        while (latest == null && (System.currentTimeMillis() - startTime) < timeout) {
            try {
                Thread.sleep(500) // Check every 500ms
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
        }

        // latest is read again here because another thread may have set it after the loop ended;
        // on timeout or interrupt the unavailable map is stored so later calls return at once.
        return if (latest != null) {
            latest!!
        } else {
            // Set unavailable data if timeout occurs
            latest = SignalData(createUnavailableLocationData())
            latest!!
        }
    }

    /**
     * Check if significant location properties have changed
     */
    private fun hasLocationPropertiesChanged(newProperties: Map<String, Any>): Boolean {
        // The first set of properties is always reported and becomes the baseline; later sets
        // replace the baseline only when a monitored key differs.
        if (previousLocationProperties == null) {
            previousLocationProperties = newProperties
            return true // First time, always update
        }

        // Only check properties we actually monitor for changes
        val hasChanged = monitoredPropertyKeys.any { key ->
            newProperties[key] != previousLocationProperties!![key]
        }

        if (hasChanged) {
            previousLocationProperties = newProperties
        }

        return hasChanged
    }

    // ===== Signal Collection =====

    override fun collect(): SignalData {
        // Check for permission recovery first
        if (handlePermissionRecovery()) {
            return waitForLocationWithTimeout()
        }

        // Check for timeout recovery
        if (handleTimeoutRecovery()) {
            return waitForLocationWithTimeout()
        }

        // Check if we already have data from previous updates
        if (latest != null) {
            return latest!!
        }

        // Store current state before triggering new request
        previousLocationProperties = latest?.data

        // Wait for location data with timeout
        return waitForLocationWithTimeout()
    }

    /**
     * Handle automatic permission recovery when permission is granted
     */
    private fun handlePermissionRecovery(): Boolean {
        // Only process if we currently have permission denied state
        if (latest?.data?.get(Properties.makePropertyName("REMOTE_LOCATION_SOURCE", 15)) == "Permission Denied") {
            // Recovery happens only when the source reads exactly "Permission Denied" and a
            // location permission is now granted; clearing latest first makes the wait that
            // follows block for fresh data.
            if (hasLocationPermission()) {
                latest = null // Clear permission denied data
                onLocationPermissionGranted()
                return true
            }
        }
        return false
    }

    /**
     * Handle automatic timeout recovery by restarting location monitoring
     */
    private fun handleTimeoutRecovery(): Boolean {
        // Only process if we currently have timeout state
        if (latest?.data?.get(Properties.makePropertyName("REMOTE_LOCATION_SOURCE", 15)) == "Timeout - No location available") {
            // Runs whenever the source reads exactly "Timeout - No location available", clearing
            // latest and asking for location updates again.
            latest = null // Clear timeout data
            startLocationMonitoring()
            return true
        }
        return false
    }

    // ===== Location Data Processing =====

    /**
     * Coroutine-based location properties creation with geocoding
     */
    private suspend fun createLocationProperties(location: Location): Map<String, Any> {
        return withContext(kotlinx.coroutines.Dispatchers.IO) {
            val properties = mutableMapOf<String, Any>()

            try {
                // Basic location coordinates
                properties[Properties.makePropertyName("REMOTE_LOCATION_POSITION", 16)] = "${location.latitude},${location.longitude}"
                properties[Properties.makePropertyName("REMOTE_LOCATION_ACCURACY", 3)] = location.accuracy.toString()
                properties[Properties.makePropertyName("REMOTE_LOCATION_PROVIDER", 14)] = getProvider(location.provider)
                // The source is always "GPS" here, whatever the provider; the recovery checks look
                // for other source values.
                properties[Properties.makePropertyName("REMOTE_LOCATION_SOURCE", 15)] = "GPS"

                // Get detailed address information using geocoding
                geocoder?.let { geo ->
                    try {
                        // Asks for at most one address; this blocking call runs on the IO
                        // dispatcher.
                        val addresses = geo.getFromLocation(location.latitude, location.longitude, 1)
                        if (!addresses.isNullOrEmpty()) {
                            val address = addresses[0]

                            // Geographical address fields
                            address.countryName?.let { properties[Properties.makePropertyName("REMOTE_LOCATION_COUNTRY", 6)] = it }
                            address.postalCode?.let { properties[Properties.makePropertyName("REMOTE_LOCATION_POSTCODE", 7)] = it }
                            address.adminArea?.let { properties[Properties.makePropertyName("REMOTE_LOCATION_STATE", 8)] = it }
                            address.subAdminArea?.let { properties[Properties.makePropertyName("REMOTE_LOCATION_COUNTY", 10)] = it }
                            address.locality?.let { properties[Properties.makePropertyName("REMOTE_LOCATION_TOWN", 11)] = it }
                            address.thoroughfare?.let { properties[Properties.makePropertyName("REMOTE_LOCATION_STREET", 12)] = it }
                            address.subThoroughfare?.let { properties[Properties.makePropertyName("REMOTE_LOCATION_BUILDING", 13)] = it }

                            // Generate maps URL
                            properties[Properties.makePropertyName("REMOTE_LOCATION_URL", 4)] =
                                "https://maps.google.com/?q=${location.latitude},${location.longitude}"

                        }
                    } catch (e: IOException) {
                        // Handle geocoding errors
                        properties[Properties.makePropertyName("REMOTE_LOCATION_COUNTRY", 6)] = "Unavailable"
                    }
                }

            } catch (e: Exception) {
                // Fallback to basic properties
                properties[Properties.makePropertyName("REMOTE_LOCATION_POSITION", 16)] = "${location.latitude},${location.longitude}"
            }

            // Returns a read-only copy so later comparisons are not affected by changes to the
            // working map.
            properties.toMap()
        }
    }

    // ===== Helper Methods =====

    fun getProvider(provider: String?) : String {
        // Map Android provider names to provider type names
        return when (provider?.lowercase(Locale.US)) {
            LocationManager.GPS_PROVIDER -> "OperatingSystem"
            LocationManager.NETWORK_PROVIDER -> "OperatingSystem"
            LocationManager.PASSIVE_PROVIDER -> "OperatingSystem"
            "fused" -> "ThirdParty"                    // Google Play Services
            else -> "1"
        }
    }

    // ===== Cleanup =====

    /**
     * Stop location monitoring
     */
    fun stopLocationMonitoring() {
        // Calling this more than once does nothing after the first call; latest and the change
        // baseline are kept.
        locationCallback?.let { callback ->
            fusedLocationClient.removeLocationUpdates(callback)
            locationCallback = null
        }
    }
}
