/*
 * Serves named signals from a cache, creating each collector once through the factory and
 * collecting again only when no entry exists or the entry is over five minutes old. getSignals
 * drives the flow, and collection and cache writes for one name run under that name's lock.
 * Collectors receive this manager as their listener, so pushed updates go into the same cache
 * before reaching the optional module listener.
 */
package com.pelvaro.devicetrust

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

class SignalManager(
    private val factory: SignalCollectorFactory, private val context: Context,
    private var moduleSignalUpdateListener: SignalUpdateListener? = null, private val logger: ILogger
) : SignalUpdateListener {

    private val collectors = ConcurrentHashMap<String, SignalCollector>()
    private val cache = ConcurrentHashMap<String, SignalData>()
    /**
     * One lock object per signal name, created on first use and never removed, so different names
     * never block each other.
     */
    private val dynamicLocks = ConcurrentHashMap<String, Any>()
    private val DYNAMIC_SIGNAL_EXPIRY = 300000 //5 mins expiry

    fun collectAndCacheSignal(
        name: String,
        collector: SignalCollector,
        now: Long
    ): SignalData {
        val signalData = collector.collect()
        // A null collection is not cached and returns empty data, so the next request for this
        // name collects again.
        return if (signalData != null) {
            cache[name] = signalData
            signalData
        } else {
            SignalData(emptyMap())
        }
    }

    /**
     * Collects a fresh signal if none is cached.
     */
    fun collectFreshSignal(
        name: String,
        collector: SignalCollector,
        now: Long
    ): SignalData{
        return getSignalWithLock(name) {
            // Rechecking the cache inside the lock means concurrent first requests for one name
            // collect only once; any cached entry is returned here regardless of age.
            cache[name] ?: collectAndCacheSignal(name, collector, now)
        }
    }

    fun getOrCreateCollector(name: String): SignalCollector? {
        // Fast path: return if already exists
        collectors[name]?.let { return it }

        // Slow path: synchronized creation
        synchronized(collectors) {
            // The second lookup under the lock stops two threads from both creating a collector; a
            // null from the factory caches nothing, so creation is retried next time.
            return collectors[name] ?: factory.create(name, this, context)?.also {
                // Set logger and cache immediately
                it.mLogger = logger
                collectors[name] = it
            }
        }
    }

    // Retrieve signal with name-specific locking
    fun getSignalWithLock(name: String, action: () -> SignalData): SignalData {
        val lock = dynamicLocks.computeIfAbsent(name) { Any() }
        synchronized(lock) {
            return action()
        }
    }

    fun getSignals(names: List<String>): Map<String, SignalData> {
        logger.debug(TAG, "Collecting signals: ${names.joinToString(",")}")
        val result = LinkedHashMap<String, SignalData>()
        val now = System.currentTimeMillis()

        for (name in names) {
            // Names without a collector are left out of the result.
            val collector = getOrCreateCollector(name) ?: continue
            val cachedData = cache[name]
            val data = when {
                isValidCachedSignal(cachedData, now) -> {
                    // Use cached signal if valid
                    cachedData!!
                }

                cachedData != null -> {
                    // Refresh if cache exists but expired
                    refreshExpiredSignal(name, collector, now)
                }

                else -> {
                    // No cache, collect and cache fresh signal
                    collectFreshSignal(name, collector, now)
                }
            }
            result[name] = data
        }
        return result
    }

    fun isValidCachedSignal(cached: SignalData?, now: Long): Boolean {
        // A null lastUpdated never expires. Example: lastUpdated 1000 is still valid at now 301000
        // (difference 300000) and expired at 301001.
        return cached != null &&
                (cached.lastUpdated == null || (now - cached.lastUpdated!! <= DYNAMIC_SIGNAL_EXPIRY))
    }

    fun refreshExpiredSignal(
        name: String,
        collector: SignalCollector,
        now: Long
    ): SignalData {
        return getSignalWithLock(name) {
            val existingData = cache[name]
            // Check again inside lock
            if (isValidCachedSignal(existingData, now)) {
                existingData!!
            } else {
                collectAndCacheSignal(name, collector, now)
            }
        }
    }

    override fun onSignalUpdated(name: String, data: SignalData) {
        logger.debug(TAG, "onSignalUpdated '$name' updated cache")
        // Store in cache for future use with proper synchronization
        getSignalWithLock(name) {
            // Store in cache for future use with proper synchronization
            cache[name] = data
            data
        }
        // Forwarded outside the lock, so the module listener does not hold up collection for this
        // name.
        moduleSignalUpdateListener?.onSignalUpdated(name, data)
    }

    // Set signal update listener
    fun setSignalUpdateListener(listener: SignalUpdateListener) {
        this.moduleSignalUpdateListener = listener
    }

    private val TAG = "SignalManager"
}
