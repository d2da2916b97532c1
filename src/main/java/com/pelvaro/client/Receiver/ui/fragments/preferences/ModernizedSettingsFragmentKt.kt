/*
 * Sets up a one-destination Compose navigation graph whose start and only route, "homePage",
 * renders SettingsHomeScreen with the remembered controller and the "SettingsScreen" argument.
 */
@file:JvmName("ModernizedSettingsFragmentKt")

package com.pelvaro.client.Receiver.ui.fragments.preferences

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.pelvaro.client.Receiver.ui.newsettings.SettingsHomeScreen

@Composable
public fun LaunchSettingsHomeScreen() {
  // The controller is remembered, so it survives recomposition.
  val navController = rememberNavController()
  NavHost(navController, "homePage") {
    composable("homePage") {
      SettingsHomeScreen(navController, "SettingsScreen")
    }
  }
}
