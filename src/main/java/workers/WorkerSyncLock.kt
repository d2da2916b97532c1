package workers

/**
 * The one lock that the lease workers hold while they run, so that they run one at a time.
 */
object WorkerSyncLock {
    @JvmStatic
    val lock = Any()
}
