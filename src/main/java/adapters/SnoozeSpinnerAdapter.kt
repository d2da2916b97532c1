package adapters

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Spinner adapter over the notification snooze choices, one text row per entry.
 */
class SnoozeSpinnerAdapter(context: Context, entries: Array<String>) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, entries) {
    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
}
