package app.guard

/**
 * Represents the information needed to build a generic AlertDialog.
 */
data class DialogInfo(
    val title: String,
    val message: String,
    val positiveBtnText: String?,
    val negativeBtnText: String?,
    val positiveBtnClickListener: (() -> Unit)? = null,
    val negativeBtnClickListener: (() -> Unit)? = null,
    val isCancelable: Boolean = false
) {
    // Convenience constructor when negative action is not needed
    constructor(
        title: String,
        message: String,
        positiveBtnText: String?, positiveBtnClickListener: (() -> Unit)?
    ) : this(title, message, positiveBtnText, null, positiveBtnClickListener, null, false)
}
