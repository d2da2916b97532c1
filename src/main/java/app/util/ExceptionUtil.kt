/*
 * Matches a throwable's class or any of its superclasses against a cancellation type by canonical
 * name, so subclasses match too.
 */
package app.util

fun Throwable.isProcessCanceled(): Boolean {
    var ce: Class<*>? = javaClass

    while (ce != null) {
        if (ce.canonicalName == "com.intellij.openapi.progress.ProcessCanceledException") {
            return true
        }

        ce = ce.superclass
    }

    return false
}
/**
 * Always throws and never returns; the return type lets a caller write throw rethrowUnchecked(e).
 */
fun rethrowUnchecked(e: Throwable): RuntimeException {
    throw e
}
