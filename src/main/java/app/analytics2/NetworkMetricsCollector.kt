/*
 * Keeps running averages and peaks of download speed, upload speed and round-trip time. All
 * counters and results live in the companion object, so every instance reads and writes the same
 * shared values. Each record call first bumps its own sample count, then folds the new sample into
 * the average through updateAverage and raises the peak if the sample is larger. reset zeroes
 * every count, average and peak together.
 */
package app.analytics2

import com.pelvaro.util.LogFacade
import kotlin.math.max

class NetworkMetricsCollector {
    companion object {
        @Volatile
        private var uploadSamples: Long = 0
        @Volatile
        private var downloadSamples: Long = 0
        @Volatile
        private var rttSamples: Long = 0

        @Volatile
        @JvmStatic
        var downloadSpeed: Long = 0
            private set
        @Volatile
        @JvmStatic
        var maxDownloadSpeed: Long = 0
            private set

        @Volatile
        @JvmStatic
        var uploadSpeed: Long = 0
            private set
        @Volatile
        @JvmStatic
        var maxUploadSpeed: Long = 0
            private set

        @Volatile
        @JvmStatic
        var roundTripTime: Long = 0
            private set
        @Volatile
        @JvmStatic
        var maxRoundTripTime: Long = 0
            private set
    }

    /**
     * Incremental mean: the old average weighted by samples - 1, plus the new sample, divided by
     * samples, with integer division truncating. For example, previous 100, sample 200 and samples
     * 2 give (100 * 1 + 200) / 2 = 150. Callers increment the count first, so samples is at least
     * 1 here.
     */
    private fun updateAverage(previous: Long, sample: Long, samples: Long): Long = ((previous * (samples - 1)) + sample) / samples

    /**
     * Counts are cleared along with the averages; a stale count would wrongly weight the next
     * sample against an old average.
     */
    fun reset() {
        uploadSamples = 0
        downloadSamples = 0
        rttSamples = 0
        roundTripTime = 0
        downloadSpeed = 0
        uploadSpeed = 0
        maxRoundTripTime = 0
        maxDownloadSpeed = 0
        maxUploadSpeed = 0
    }

    fun recordDownloadSpeed(downloadSpeedInBps: Long) {
        try {
            downloadSamples++
            downloadSpeed = updateAverage(downloadSpeed, downloadSpeedInBps, downloadSamples)
            maxDownloadSpeed = max(maxDownloadSpeed, downloadSpeedInBps)
        } catch (e: Exception) {
            LogFacade.logInfo("CasNetworkMetricsCollector", "Exception while updating download speed metrics: $e")
        }
    }

    fun recordUploadSpeed(uploadSpeedInBps: Long) {
        try {
            uploadSamples++
            uploadSpeed = updateAverage(uploadSpeed, uploadSpeedInBps, uploadSamples)
            maxUploadSpeed = max(maxUploadSpeed, uploadSpeedInBps)
        } catch (e: Exception) {
            LogFacade.logInfo("CasNetworkMetricsCollector", "Exception while updating upload speed metrics: $e")
        }
    }

    fun recordRoundTripTime(roundTripTimeInMilliSec: Long) {
        try {
            rttSamples++
            roundTripTime = updateAverage(roundTripTime, roundTripTimeInMilliSec, rttSamples)
            maxRoundTripTime = max(maxRoundTripTime, roundTripTimeInMilliSec)
        } catch (e: Exception) {
            LogFacade.logInfo("CasNetworkMetricsCollector", "Exception while updating round trip time metrics: $e")
        }
    }
}
