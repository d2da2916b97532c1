/*
 * Holds attach listeners in a list; adding twice keeps duplicates, removing drops one match.
 */
package app.resources.views

internal class ListenerHolder {
    private val listeners = arrayListOf<AttachListener>()

    fun addListener(listener: AttachListener) {
        listeners += listener
    }

    fun removeListener(listener: AttachListener) {
        listeners -= listener
    }
}
