/*
 * A snooze spinner that records whether its chooser is open and reports a selection even when the
 * same position is picked again. On tablets a click opens the normal dropdown; on phones it hides
 * the dialog layout and shows the activity's inline snooze list with an animation. isExpanded is
 * set on click and cleared when the window regains focus or a selection is made. The notification
 * timer reads it to decide whether to close.
 */
package com.pelvaro.hdx.client.gui.toolbar.csi.notification

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner
import app.resources.ViewIds
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.hdx.client.gui.toolbar.csi.CsiUtil

/**
 * A null context throws here, and performClick also needs the context to be an Activity.
 */
internal class NotificationSnoozeSpinner(context: Context?, attrs: AttributeSet?): AppCompatSpinner(context!!, attrs) {
    private var selectedPosition = 0
    var isExpanded = false

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            // Getting window focus back is taken to mean the chooser has closed.
            this.isExpanded = false
        }
    }

    override fun performClick(): Boolean {
        var handled = true
        // Both layouts are found in the hosting activity; a missing id makes !! throw.
        val dialogLayout = (context as Activity).findViewById<View>(ViewIds.notification_dialog_layout)!!
        val snoozeListLayout = (context as Activity).findViewById<View>(ViewIds.snooze_list_layout)!!
        this.isExpanded = true
        if (PlatformUtils.isTablet(context)) {
            snoozeListLayout.visibility = GONE
            dialogLayout.visibility = VISIBLE
            // Only the tablet path calls super.performClick, so phones never open the built-in
            // dropdown and always report the click as handled.
            handled = super.performClick()
        } else {
            dialogLayout.visibility = GONE
            snoozeListLayout.visibility = VISIBLE
            CsiUtil.showWithAnimation(context, snoozeListLayout!!)
        }
        return handled
    }

    fun setExpandedItems(isExpanded: Boolean) {
        this.isExpanded = isExpanded
    }

    override fun setSelection(position: Int) {
        super.setSelection(position)
        // A Spinner does not call its listener when the current item is chosen again. If the last
        // set position was 2 and setSelection(2) is called, the listener is invoked here directly.
        val sameSelected = (selectedPosition == selectedItemPosition)
        val listener = onItemSelectedListener
        if (sameSelected && listener != null) {
            listener.onItemSelected(this, selectedView, position, selectedItemId)
        }
        selectedPosition = position
        isExpanded = false
    }
}
