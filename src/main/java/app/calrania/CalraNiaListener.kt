package app.calrania

/**
 * The inspect-connection screen (phone sheet or tablet dialog) as the dialog helper drives it.
 */
interface CalraNiaListener {
    fun updateStatus(status: String)

    fun dismissInspectUi()
}
