/*
 * Draws a single-line text field labelled with the item's title, followed by right-aligned Cancel
 * and Save buttons. The entered text lives only in local Compose state created inside
 * DrawUIComponent. That state survives recomposition but resets whenever this composable leaves
 * and re-enters composition. Pressing Done on the keyboard clears focus, which dismisses the
 * keyboard, and a trailing icon empties the field.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvaro.client.Receiver.util.SettingItem

class UserInputBoxSettingItem(private val inputBox: SettingItem.UserInputBox): ComposableContent {

    @Composable
    override fun DrawUIComponent() {
        // Starts as the literal "Input" rather than any value taken from inputBox; remember keeps
        // edits across recompositions, and each onValueChange stores the new text here so the
        // field redraws with it.
        var text by remember { mutableStateOf("Input") }
        // Read during composition because the onDone lambda runs outside composition, where a
        // CompositionLocal cannot be read.
        val focusManager = LocalFocusManager.current
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // The field is controlled: its value always comes from the state above, so typed
            // characters appear only because onValueChange stores them.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("user_input_field"),
                label = {
                    Text(text = inputBox.title, color = Color.Gray, fontSize = 12.sp)
                },
                trailingIcon = {
                    if (text.isNotEmpty()) {
                        // Shown only while the text is non-empty; tapping it sets the state to an
                        // empty string, which also removes the icon on the next recomposition.
                        IconButton(
                            onClick = { text = "" },
                            modifier = Modifier.testTag("clear_text_icon")
                        ) {
                            Icon(Icons.Default.Clear, contentDescription = "Clear text")
                        }
                    }
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        // close the keyboard
                        focusManager.clearFocus()
                    }
                ),
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(16.dp))
            // End arrangement pushes both buttons to the right edge, with Cancel placed before
            // Save.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                // UI tests use the testTag values here and on the field and clear icon to find
                // these nodes, so renaming them breaks those lookups.
                OutlinedButton(
                    onClick = { },
                    modifier = Modifier.testTag("cancel_button")
                ) {
                    Text(stringResource(id = R.string.app_cancel))
                }
                Spacer(modifier = Modifier.width(8.dp))
                Button(
                    onClick = { },
                    modifier = Modifier.testTag("save_button"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF4D5B87)
                    )
                ) {
                    Text(stringResource(id = R.string.save))
                }
            }
        }
    }
}
