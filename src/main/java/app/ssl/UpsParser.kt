package app.ssl

import java.util.Collections

/**
 * The sites whose certificate the user accepted in the in-app browser, for this run of the app.
 */
class UpsParser : CertificateExceptionList {
    private val sites: MutableSet<String> = Collections.synchronizedSet(HashSet())

    override fun add(string: String) {
        sites.add(string)
    }

    override fun remove(string: String) {
        sites.remove(string)
    }
}
