package app.lease.storage

import android.content.Context
import java.io.File

/**
 * The connection lease files that the device keeps under the app's files folder.
 */
object DeviceStorage {
    private const val LEASE_FOLDER = "ConnectionLeases"

    /**
     * Deletes the lease folder with every store's leases in it; true when nothing is left.
     */
    fun deleteAllLeases(context: Context): Boolean {
        val folder = File(context.filesDir, LEASE_FOLDER)
        return !folder.exists() || folder.deleteRecursively()
    }
}
