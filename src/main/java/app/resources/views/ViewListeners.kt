/*
 * Extension functions keep one ListenerHolder per view, created on first use and stored as a view
 * tag, and read a Boolean tag to tell whether a view or any ancestor is attached.
 */
package app.resources.views

import android.view.View
import androidx.core.view.parents

private val listViewId = ViewIds.listViewId
private val buttonViewId = ViewIds.buttonViewId

private val View.listenerHolder: ListenerHolder
    get() {
        val tag = getTag(listViewId) as ListenerHolder?

        return tag ?: ListenerHolder().also {
            setTag(listViewId, it)
        }
    }

fun View.isAttached(): Boolean {
    val tag = getTag(buttonViewId)
    // A missing or non-Boolean tag counts as not attached.
    return (tag as? Boolean) ?: false
}

fun View.hasAttachedParent(): Boolean {
    for (parent in parents) {
        if ((parent as? View)?.isAttached() == true) {
            return true
        }
    }

    return false
}

fun View.addAttachListener(listener: AttachListener) {
    listenerHolder.addListener(listener)
}

fun View.removeAttachListener(listener: AttachListener) {
    listenerHolder.removeListener(listener)
}
