/*
 * Supplies the fragment's arguments Bundle when invoked, throwing IllegalStateException naming the
 * fragment if no arguments were set.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import android.os.Bundle
import androidx.fragment.app.Fragment

internal class AdvancedPreferenceFragmentArguments(private val fragment: Fragment) :
    Function0<Bundle> {
    override fun invoke(): Bundle {
        val result = fragment.arguments
        return result ?: throw IllegalStateException("Fragment $fragment has null arguments")
    }
}
