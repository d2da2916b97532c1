package com.pelvaro.devicetrust

// Asynchronous sensor provider interface (Kotlin suspend functions)
internal interface SensorProviderAsync {
    /**
     * Suspends until the sensor's properties are available; the map is keyed by property name.
     */
    suspend fun getProperties(): Map<String, Any>
}
