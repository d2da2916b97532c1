package hub

/**
 * The app's foreground state, read before a token request that may show a login prompt.
 */
interface HubStore {
    fun isAppInBackground(): Boolean
}
