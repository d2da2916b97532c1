/*
 * Backs a drop-down choice with an Android Spinner whose first entry is a generated "Select …"
 * placeholder. addSpinners creates, binds and lays out one Spinner per element. bindSpinner
 * inserts the placeholder, attaches an adapter, and adds a listener that keeps selectedValue in
 * step with the user's choice. validateAll fails any spinner still on the placeholder, and
 * putSelections copies each current selection into a values map.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.pelvaro.client.Receiver.util.AppLogger;

import app.resources2.DimenIds;
import app.resources2.LayoutIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SpinnerElement extends IElement {
    private ArrayList<String> items = new ArrayList<String>();
    private String initialValue;
    /**
     * Null until bindSpinner stores the placeholder; isChanged and putSelections depend on that
     * binding.
     */
    private String selectedValue;
    private Spinner spinner;
    private String label;

    public SpinnerElement(String name) {
        super(name);
    }

    public static void addSpinners(ViewGroup linearLayout, List<SpinnerElement> spinners) {
        if (spinners.isEmpty()) {
            return;
        }

        for (SpinnerElement spinnerElement : spinners) {
            Spinner spinner = new Spinner(linearLayout.getContext());

            spinnerElement.bindSpinner(spinner);

            float margin_size = linearLayout.getContext().getResources().getDimension(DimenIds.spinnerMargin);
            int marginSize = Math.round(margin_size);

            ViewGroup.MarginLayoutParams layoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(marginSize, 0, marginSize, marginSize);

            spinner.setLayoutParams(layoutParams);
            linearLayout.addView(spinner);
        }
    }

    /**
     * Uses the label when it is set, otherwise the name, e.g. label "Country" gives "Select
     * Country".
     */
    private String getPlaceholder() {
        String resTitle;

        if (label != null && !label.isEmpty()) {
            resTitle = "Select " + label;
        } else {
            resTitle = "Select " + getName();
        }
        return resTitle;
    }

    public static void putSelections(List<SpinnerElement> spinners,
                                     Map<String, String> uiValues) {
        if (spinners.isEmpty()) {
            return;
        }

        for (SpinnerElement spinner : spinners) {
            uiValues.put(spinner.getName(), spinner.getSelected());
        }
    }

    /**
     * Prepending puts the placeholder at index 0, which the spinner shows first, and makes it the
     * starting selection.
     */
    private void addPlaceholderItem() {
        String placeHolder = getPlaceholder();

        if (items.isEmpty()) {
            items.add(placeHolder);
        } else {
            ArrayList<String> arrayList = new ArrayList<String>(items.size() + 1);

            arrayList.add(placeHolder);
            arrayList.addAll(items);

            items = arrayList;
        }

        selectedValue = placeHolder;
    }

    /**
     * Returns 0 when the list is empty or every spinner moved off its placeholder, and -1
     * otherwise.
     */
    public static int validateAll(List<SpinnerElement> spinners) {
        if (spinners.isEmpty()) {
            return 0;
        }

        int ret = 0;

        for (SpinnerElement spinner : spinners) {
            if (!spinner.isChanged()) {
                ret = -1;
            }
        }

        return ret;
    }

    public String getSelected() {
        return selectedValue;
    }

    public void bindSpinner(Spinner aSpinner) {
        this.spinner = aSpinner;

        // The placeholder must be added before the adapter is built, so it is part of the list the
        // adapter shows.
        this.addPlaceholderItem();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(aSpinner.getContext(), LayoutIds.spinnerItem, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinner.setAdapter(adapter);

        this.spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view,
                                       int selected, long arg3) {
                AppLogger.warn("UiSpinner", "User selected spinner item" + parent.getSelectedItem().toString());
                setSelectedValue((String) parent.getSelectedItem());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Losing the selection resets the value to the placeholder, so isChanged reports
                // the field as untouched.
                setSelectedValue(getPlaceholder());
            }
        });

        // The index is looked up after the placeholder was prepended, so it already accounts for
        // entry 0.
        if (initialValue != null && !initialValue.isEmpty()) {
            this.spinner.setSelection(this.items.indexOf(this.initialValue));
        }
    }

    private void setSelectedValue(String item) {
        selectedValue = item;
    }

    /**
     * Compares against a freshly built placeholder, so it depends on the label and name being
     * unchanged since binding.
     */
    public boolean isChanged() {
        return !selectedValue.equals(getPlaceholder());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("UiSpinner{");

        builder.append(", mLabel='");
        builder.append(label);
        builder.append('\n');

        for (String item : this.items) {
            builder.append(item);
            builder.append("\n");
        }

        builder.append('}');

        return builder.toString();
    }
}
