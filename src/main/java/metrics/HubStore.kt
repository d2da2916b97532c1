package metrics

import android.os.Process
import android.os.SystemClock

/**
 * CPU use of this process, as a percent of one core since the previous reading.
 */
object HubStore {
    private var lastCpuMillis = Process.getElapsedCpuTime()
    private var lastWallMillis = SystemClock.elapsedRealtime()

    @JvmStatic
    @Synchronized
    fun readCpuUsage(): Int {
        val cpuMillis = Process.getElapsedCpuTime()
        val wallMillis = SystemClock.elapsedRealtime()
        val wallSpan = wallMillis - lastWallMillis
        val percent = if (wallSpan > 0) ((cpuMillis - lastCpuMillis) * 100 / wallSpan).toInt() else 0
        lastCpuMillis = cpuMillis
        lastWallMillis = wallMillis
        return percent
    }
}
