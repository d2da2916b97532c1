package com.pelvaro.appprotection

/**
 * Keyboards trusted from the Play Store when the OEM keyboard flag is on.
 */
enum class KnownKeyboard(val packageName: String) {
    GBOARD("com.google.android.inputmethod.latin")
}
