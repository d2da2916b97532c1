/*
 * Shows a multi-choice list in a spinner: checked holds one flag per entry of items, the spinner's
 * single adapter row shows the checked names joined by commas, and a tap opens an AlertDialog
 * whose answer replaces the flags only on OK. setItems clears every check, so setSelection must
 * come after it to keep a selection. The listener hears each confirm or cancel with the positions
 * checked at that moment.
 */
package com.pelvaro.auth.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner whose tap opens a dialog with a check box per item; it shows the checked items.
 */
public class MultiSelectSpinner extends ClickNotifyingSpinner {

    public interface SelectionListener {
        /** The positions checked when the user confirmed. */
        void onSelectionConfirmed(List selected);

        /**
         * Cancel leaves the checks as they were, so this gets the positions confirmed before.
         */
        void onSelectionCancelled(List selected);
    }

    private Activity activity;
    private String dialogTitle;
    private List<String> items = new ArrayList<>();
    private boolean[] checked = new boolean[0];
    private SelectionListener listener;

    public MultiSelectSpinner(Context context) {
        super(context);
    }

    public MultiSelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> items) {
        this.items = new ArrayList<>(items);
        // Every check is cleared when the items change.
        checked = new boolean[items.size()];
        showSelection();
    }

    public void setSelection(int[] positions) {
        checked = new boolean[items.size()];
        for (int position : positions) {
            // Positions outside the items throw ArrayIndexOutOfBoundsException; repeats are
            // harmless, and positions not listed end unchecked.
            checked[position] = true;
        }
        showSelection();
    }

    private List<Integer> selected() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                positions.add(i);
            }
        }
        return positions;
    }

    private void showSelection() {
        List<String> names = new ArrayList<>();
        for (int position : selected()) {
            names.add(items.get(position));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        // Example: checked positions 0 and 2 of [a, b, c] show "a, c"; no checked item gives a
        // single empty row.
        adapter.add(TextUtils.join(", ", names));
        setAdapter(adapter);
    }

    @Override
    public boolean performClick() {
        notifyClick();
        // The dialog edits a copy, so Cancel or closing the dialog any other way leaves checked
        // untouched.
        final boolean[] choice = checked.clone();
        // The activity, when set, is the dialog's context in place of the view's own.
        new AlertDialog.Builder(activity != null ? activity : getContext())
                .setTitle(dialogTitle)
                .setMultiChoiceItems(items.toArray(new String[0]), choice, (dialog, which, isChecked) -> choice[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    checked = choice;
                    showSelection();
                    if (listener != null) {
                        listener.onSelectionConfirmed(selected());
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (listener != null) {
                        listener.onSelectionCancelled(selected());
                    }
                })
                .show();
        // The superclasses' performClick never runs, so only this dialog opens on a tap.
        return true;
    }
}
