/*
 * Renders a settings screen that drills down through levels of settings data looked up by a screen
 * key. SettingsHomeScreen keeps a stack of (key, data, title) entries and passes the top entry to
 * drawUI. drawUI lists each section's header and the items built by SettingItemFactory. The
 * updateState callback handed to each item pushes a new entry, and the back arrow pops one entry
 * or, at the root, passes the back press to the system dispatcher.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.pelvaro.client.Receiver.util.SettingData
import com.pelvaro.client.Receiver.util.SettingUtil

/**
 * Section header shown above a group of setting items.
 */
@Composable
fun SectionHeaderJson(title: String) {
    Text(
        modifier = Modifier.padding(start = 16.dp, top = 18.dp, bottom = 4.dp),
        text = title,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        color = Color.Black
    )
}

/**
 * Holds the key from the most recent composition of SettingsHomeScreen and is shared by every
 * caller of it.
 */
private var currentJsonKey = "SettingsScreen"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsHomeScreen(
    navController: NavController,
    jsonKey: String = "SettingsScreen"
) {
    currentJsonKey = jsonKey
    // A null result becomes an empty map, so drawUI shows an empty column.
    val settingsData = SettingUtil.getScreenSettings(jsonKey) ?: emptyMap()
    // The root title is always "Settings", whatever jsonKey is passed.
    val topBarTitle = remember { mutableStateOf("Settings") } // Top Bar Title
    // The stack is built only on first composition because remember has no keys, so a later
    // jsonKey or settingsData does not reset it.
    val stateStack = remember {
        mutableStateOf(
            listOf(
                Triple(
                    jsonKey,
                    settingsData,
                    topBarTitle
                )
            )
        )
    }
    // The last entry is the visible level; the stack never empties because the back handler pops
    // only while the size is above 1.
    val (currentInnerJsonKey, currentSettingsData, currentTopBarTitle) = stateStack.value.last()

    // This can be null when no owner is provided, and then a back press at the root does nothing.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.LightGray),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopAppBar(
            title = { Text(currentTopBarTitle.value) },
            navigationIcon = {
                IconButton(
                    onClick = {
                        // Go back one level inside the settings, or leave the screen at the top level
                        if (stateStack.value.size > 1) {
                            // Assigning a new list to the state, not changing the old one in
                            // place, is what triggers recomposition back to the previous level.
                            stateStack.value = stateStack.value.dropLast(1)
                        } else {
                            backDispatcher?.onBackPressed()
                        }
                    },
                    modifier = Modifier.testTag("backButton")
                ) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = null)
                }
            }
        )
        // The callback appends an entry with its own title state, so popping it restores the
        // earlier title.
        drawUI(
            settingsData = currentSettingsData,
            navController = navController,
            currentJsonKey = currentInnerJsonKey,
            updateState = { newJsonKey: String, newSettingsData: Map<String, List<SettingData>>, newTopBarTitle: String ->
                stateStack.value = stateStack.value + listOf(
                    Triple(
                        newJsonKey,
                        newSettingsData,
                        mutableStateOf(newTopBarTitle)
                    )
                )
            }
        )
    }
}


/**
 * Draws a scrolling column of the sections stored under currentJsonKey; a missing key gives an
 * empty column.
 */
@Composable
fun drawUI(
    settingsData: Map<String, List<SettingData>>,
    navController: NavController,
	currentJsonKey: String,
    updateState: (String, Map<String, List<SettingData>>, String) -> Unit
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState())
    ) {
	
		val data = settingsData[currentJsonKey]
		data?.forEach { section ->
			if (section.showTitle)
				SectionHeaderJson(section.title)
			
			// Items for which the factory returns null are skipped.
			section.items.forEach { item ->
				SettingItemFactory.createItemView(settingsData, item, updateState)?.DrawUIComponent()
			}
		}
    }
}
