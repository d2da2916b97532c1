/*
 * Hosts the Compose settings UI inside a classic fragment: onCreateView builds a ComposeView on
 * the fragment's context and sets LaunchSettingsHomeScreen as its content.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment

class ModernizedSettingsFragment : Fragment() {
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    val context = this.requireContext()
    // A new ComposeView is returned on each call, so a recreated view rebuilds the navigation
    // host.
    return ComposeView(context).apply {
      setContent {
        LaunchSettingsHomeScreen()
      }
    }
  }
}
