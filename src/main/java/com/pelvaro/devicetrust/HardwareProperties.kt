package com.pelvaro.devicetrust

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

/**
 * Hardware properties collector for device hardware information.
 * 
 * Collects and reports:
 * - Hardware vendor (MANUFACTURER)
 * - Hardware model (MODEL)
 * - CPU information (/proc/cpuinfo, falling back to the first supported ABI)
 * - CPU count
 * - RAM/memory (system memory in MB)
 * - BIOS version (Android version)
 * - Virtualization status (emulator detection)
 * - Secure Boot status
 * 
 * Usage:
 * ```
 * val hardware = HardwareProperties(context)
 * hardware.mLogger = logger
 * val signalData = hardware.collect()
 * ```
 */
class HardwareProperties(private val context: Context) : SignalCollector {
    override lateinit var mLogger: ILogger

    override fun collect(): SignalData {
        val properties = mutableMapOf<String, String?>()
        
        try {
            // REMOTE_HARDWARE_VENDOR
            properties[Properties.makePropertyName(
                "REMOTE_HARDWARE_VENDOR",
                1
            )] = getVendor()
            
            // REMOTE_HARDWARE_MODEL
            properties[Properties.makePropertyName(
                "REMOTE_HARDWARE_MODEL",
                2
            )] = getModel()

            // REMOTE_HARDWARE_CPU
            properties[Properties.makePropertyName(
                "REMOTE_HARDWARE_CPU",
                3
            )] = getCpu()

            // REMOTE_HARDWARE_CPU_COUNT
            properties[Properties.makePropertyName(
                "REMOTE_HARDWARE_CPU_COUNT",
                5
            )] = getCpuCount()

            // REMOTE_HARDWARE_SYSTEMMEMORY
            properties[Properties.makePropertyName(
                "REMOTE_HARDWARE_SYSTEMMEMORY",
                6
            )] = getSystemMemory()

            // REMOTE_HARDWARE_BIOS_VERSION
            properties[Properties.makePropertyName(
                "REMOTE_HARDWARE_BIOS_VERSION",
                8
            )] = getBiosVersion()

            // REMOTE_HARDWARE_VIRTUALIZATION
            properties[Properties.makePropertyName(
                "REMOTE_HARDWARE_VIRTUALIZATION",
                10
            )] = getVirtualization()

            // REMOTE_HARDWARE_SECUREBOOT
            properties[Properties.makePropertyName(
                "REMOTE_HARDWARE_SECUREBOOT",
                11
            )] = getSecureBoot()
        } catch (e: Exception) {
            // A failure here stops the remaining properties, so the map keeps the keys already set
            // plus this error entry; the getters catch their own exceptions, so this path is
            // rarely reached.
            properties["HARDWARE_ERROR"] = e.message ?: "Unknown error"
        }
        
        return SignalData(properties)
    }

    override val name: String
        get() = "Hardware"

    /**
     * Hardware vendor (manufacturer).
     *
     * @return [Build.MANUFACTURER] or "Unavailable" if empty/unsupported
     */
    private fun getVendor(): String {
        return try {
            Build.MANUFACTURER?.takeIf { it.isNotEmpty() } ?: "Unavailable"
        } catch (e: Exception) {
            "Unavailable"
        }
    }

    /**
     * Hardware model.
     *
     * @return [Build.MODEL] or "Unavailable" if empty/unsupported
     */
    private fun getModel(): String {
        return try {
            Build.MODEL?.takeIf { it.isNotEmpty() } ?: "Unavailable"
        } catch (e: Exception) {
            "Unavailable"
        }
    }

    /**
     * CPU architecture/model.
     *
     * @return CPU identifier from /proc/cpuinfo or [Build.SUPPORTED_ABIS] fallback
     */
    private fun getCpu(): String {
        return try {
            BufferedReader(FileReader("/proc/cpuinfo")).use { reader ->
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    // The first matching line wins, so on a file where "Processor" precedes
                    // "Hardware" the processor name is reported rather than the board name.
                    if (line!!.startsWith("model name") || line!!.startsWith("Processor")) {
                        // Limit 2 keeps any later colons inside the value, e.g. "model name : A:
                        // B" yields "A: B".
                        val parts = line!!.split(":".toRegex(), 2)
                        if (parts.size >= 2) {
                            // Returning from inside use still closes the reader.
                            return parts[1].trim()
                        }
                    }
                    if (line!!.startsWith("Hardware")) {
                        val parts = line!!.split(":".toRegex(), 2)
                        if (parts.size >= 2) {
                            return parts[1].trim()
                        }
                    }
                }
                // Reached only when no line matched; an empty ABI list also gives "Unavailable".
                Build.SUPPORTED_ABIS?.firstOrNull() ?: "Unavailable"
            }
        } catch (e: IOException) {
            "Unavailable"
        }
    }

    /**
     * Number of CPU cores.
     *
     * @return CPU count from [Runtime.availableProcessors] or "Unavailable" if unsupported
     */
    private fun getCpuCount(): String {
        return try {
            Runtime.getRuntime().availableProcessors().toString()
        } catch (e: Exception) {
            "Unavailable"
        }
    }

    /**
     * Total system memory in MB.
     *
     * @return Memory in MB from [ActivityManager], falling back to /proc/meminfo, or "Unavailable" if unsupported
     */
    private fun getSystemMemory(): String {
        var result: String? = null

        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)
            // 1048576 is 1024 * 1024, so bytes become whole MB, truncated: 3,221,225,471 bytes
            // gives "3071MB".
            val memorySizeMB = memInfo.totalMem / 1048576
            "${memorySizeMB}MB"
        } catch (e: Exception) {
            // This fallback runs only if the ActivityManager path throws, and it inspects just the
            // first line of /proc/meminfo.
            try {
                BufferedReader(FileReader("/proc/meminfo")).use { br ->
                    val line: String? = br.readLine()

                    if (line != null && line.startsWith("MemTotal:")) {
                        // Splitting on runs of whitespace turns "MemTotal:   3887264 kB" into
                        // ["MemTotal:", "3887264", "kB"], so the number is parts[1].
                        val parts = line.split(Regex("\\s+"))
                        if (parts.size >= 2) {
                            val memorySizeKB = parts[1].toLongOrNull()
                            if (memorySizeKB != null) {
                                // The file reports kB, so dividing by 1024 gives MB: 3887264 kB
                                // becomes 3796MB.
                                val memorySizeMB = memorySizeKB / 1024
                                result = "${memorySizeMB}MB"
                            }
                        }
                    }
                    // Stays null when the line is missing, malformed or non-numeric, which the
                    // elvis below turns into "Unavailable".
                    result
                }
            } catch (ex: Exception) {
                null
            } ?: "Unavailable"
        }
    }

    /**
     * Android OS version / firmware revision.
     *
     * @return OS version from [Build.VERSION.RELEASE] and [Build.DISPLAY] or "Unavailable" if unsupported
     */
    private fun getBiosVersion(): String {
        return try {
            "${Build.VERSION.RELEASE} (${Build.DISPLAY})"
        } catch (e: Exception) {
            "Unavailable"
        }
    }

    /**
     * Virtualization detection.
     *
     * @return "Emulated", "Physical", or "Unavailable" if unsupported
     * @note Checks Build.FINGERPRINT, Build.MODEL, Build.MANUFACTURER, Build.BRAND, Build.DEVICE
     */
    private fun getVirtualization(): String {
        return try {
            // Any single marker is enough to report "Emulated"; the brand and device checks count
            // only when both start with "generic".
            val isEmulated = Build.FINGERPRINT.contains("generic") ||
                             Build.FINGERPRINT.contains("unknown") ||
                             Build.MODEL.contains("google_sdk") ||
                             Build.MODEL.contains("Emulator") ||
                             Build.MODEL.contains("Android SDK built for x86") ||
                             Build.MANUFACTURER.contains("Genymotion") ||
                             (Build.BRAND.startsWith("generic") &&
                              Build.DEVICE.startsWith("generic"))

            if (isEmulated) "Emulated" else "Physical"
        } catch (_: Exception) {
            "Unavailable"
        }
    }

    /**
     * Secure Boot status.
     *
     * @return "Supported", or null on failure
     */
    private fun getSecureBoot(): String? {
        // The try body cannot fail, so this always returns "Supported" and the null branch is
        // never taken.
        return try {
            "Supported"
        } catch (e: Exception) {
            null
        }
    }

}
