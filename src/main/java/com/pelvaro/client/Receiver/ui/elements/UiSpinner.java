/*
 * Builds a labelled drop-down selector and tracks the user's choice. Items are collected with
 * addItem, then setSpinner prepends a "Select <label>" placeholder, attaches an adapter and a
 * listener that keeps mItemSelected in step with the widget, and applies any initial selection.
 * The static helpers create and lay out one Spinner per element, report -1 when any is still on
 * its placeholder, and copy the chosen values into a response map keyed by element name.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.pelvaro.Receiver_Classic.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UiSpinner extends IElement {

	private static final String TAG = "UiSpinner";
	/**
	 * mLabel: refers to name of spinner item
	 * mList: contains all spinner items
	 * Item 1: Select <spinner name> (eg: Select App)
	 * Item 2: Seleted item1  (eg: CellPed1)
	 * Item 3: Selected item2 (eg: CellPad2)
	 */
	@NonNull
	private String mLabel;//eg: If spinner read as 'App App 1:', mLabel is 'App App 1'. If spinner read as 'App', mLabel is App
	@NonNull
	private String mInitialSelection;//initial selection to be listed in the beginning
	@NonNull
	private String mItemSelected;//which item to track user selection

	/**
	 * Items in display order; the placeholder is inserted at index 0 only when setSpinner runs.
	 */
	private ArrayList<String> mList = new ArrayList<>();

	@NonNull
	private Spinner mSpinner;

	public UiSpinner(@NonNull String id) {
		super(id);
	}

	@Override
	public UIType getType() {
		return UIType.SPINNER;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	public void setInitialSelection(@NonNull String initialSelection) {
		mInitialSelection = initialSelection;
	}

	public void addItem(@NonNull final String displayItem) {
		mList.add(displayItem);
	}

	public void setLabel(@NonNull String spinnerLabel) {
		// A null or empty label falls back to the element name; one trailing colon is dropped, so
		// "App 1:" becomes "App 1".
		if (spinnerLabel == null || (spinnerLabel != null && spinnerLabel.isEmpty())) {
			spinnerLabel = getName();
		}
		mLabel = spinnerLabel.endsWith(":") ? spinnerLabel.substring(0, spinnerLabel.length() - 1) : spinnerLabel;
	}

	@NonNull
	private String getFristItemValue() {
		String firstItem = "Select ";
		// Computed from the current label on each call rather than stored, so validate and
		// onNothingSelected compare against the same text; with label "App 1" it yields "Select
		// App 1".
		if (mLabel == null || (mLabel != null && mLabel.isEmpty())) {
			firstItem = firstItem + getName();
		} else {
			firstItem = firstItem + mLabel;
		}

		return firstItem;
	}

	@NonNull
	public String getItemSelected() {
		return mItemSelected;
	}

	private void setFirstItem() {
		String firstItem = getFristItemValue();
		// Each call prepends another placeholder, so this is meant to run once per element.
		if (mList.isEmpty()) {
			mList.add(firstItem);
		} else {
			ArrayList<String> tempList = new ArrayList<>(mList.size() + 1);
			tempList.add(firstItem);
			tempList.addAll(mList);
			mList = tempList;
		}
		// Starting on the placeholder makes validate fail until the user picks a real item.
		mItemSelected = firstItem;
	}

	public void setSpinner(@NonNull final Spinner spinner) {
		this.mSpinner = spinner;
		// Must run before the adapter is built so the placeholder sits at position 0.
		setFirstItem();
		ArrayAdapter<String> adapter = new ArrayAdapter<>(spinner.getContext(), R.layout.simple_spinner_item, mList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.i(TAG, "User selected spinner item" + parent.getSelectedItem().toString());
				mItemSelected = (String) parent.getSelectedItem();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mItemSelected = getFristItemValue();//revert to original setting
			}
		});

		if (mInitialSelection != null && !mInitialSelection.isEmpty()) {
			// Matched by equals against every item, the placeholder included.
			mSpinner.setSelection(mList.indexOf(mInitialSelection));
		}
	}

	//a selection still on the first "Select ..." item is taken as invalid
	public boolean validate() {
		// mItemSelected is only set through setSpinner, so validate requires setSpinner to have
		// run.
		boolean isValid = !mItemSelected.equals(getFristItemValue());//find if mItemSelected equals mFirstItem
		return isValid;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("UiSpinner{");
		sb.append(", mLabel='").append(mLabel).append('\n');
		for (String item : mList) {
			sb.append(item).append("\n");
		}
		sb.append('}');
		return sb.toString();
	}

	public static void addSpinner(@NonNull final ViewGroup parent, final List<UiSpinner> uiSpinnerList) {
		if (!uiSpinnerList.isEmpty()) {
			for (UiSpinner uiSpinner : uiSpinnerList) {
				Spinner spinner = new Spinner(parent.getContext());
				// setSpinner runs before the view is added, so each element's items and label must
				// already be set.
				uiSpinner.setSpinner(spinner);
				int margin = Math.round(parent.getContext().getResources().getDimension(R.dimen.dialog_spinner_margin));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(margin, 0, margin, margin);
				spinner.setLayoutParams(params);
				parent.addView(spinner);
			}
		}
	}

	public static int validateSpinners(final List<UiSpinner> uiSpinnerList) {
		int result = 0;
		if (!uiSpinnerList.isEmpty()) {
			for (UiSpinner uiSpinner : uiSpinnerList) {
				if (!uiSpinner.validate()) {
					// The loop does not stop at the first failure; the result stays 0 for an empty
					// list or when every spinner is valid.
					result = -1;//invalid
				}
			}
		}
		return result;
	}

	public static void recordSpinnersResponses(@NonNull final List<UiSpinner> uiSpinnerList, @NonNull final Map<String, String> responses) {
		if (!uiSpinnerList.isEmpty()) {
			for (UiSpinner uiSpinner : uiSpinnerList) {
				// A spinner left on its placeholder records the "Select ..." text; duplicate names
				// overwrite earlier entries in the map.
				responses.put(uiSpinner.getName(), uiSpinner.getItemSelected());
			}
		}
	}
}
