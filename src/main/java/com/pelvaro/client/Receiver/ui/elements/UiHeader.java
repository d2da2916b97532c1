/*
 * Models a dialog header and renders it as a centred black TextView sized from a dimension
 * resource. Only the first header of a list is drawn; an empty list falls back to a single shared
 * default header built with the id " " and labelled from its own name.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;

import java.util.List;

public class UiHeader extends IElement {
	/**
	 * Static and shared by every dialog, so its label is reset from getName() each time it is
	 * used.
	 */
	private static final UiHeader mDefaultHeader = new UiHeader(" ");//if no header detected, a space is used as the header
	private String mHeader;

	public UiHeader(@NonNull String id) {
		super(id);
	}

	public void setHeader(String header) {
		this.mHeader = header;
	}

	@Override
	public UIType getType() {
		return UIType.HEADER;
	}

	@Override
	public String getLabel() {
		return mHeader;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("UiHeader{");
		sb.append(super.toString());
		sb.append("mHeader='").append(mHeader).append('\'');
		sb.append('}');
		return sb.toString();
	}

	public static void addHeader(@NonNull final ViewGroup parent, @NonNull final List<UiHeader> uiHeaders) {
		// Headers after index 0 are ignored.
		if (uiHeaders.isEmpty()) {
			addDefaultHeader(parent);
		} else {
			UiHeader uiHeader = uiHeaders.get(0);
			addHeader(parent, uiHeader);
		}
	}

	private static void addDefaultHeader(@NonNull final ViewGroup parent) {
		mDefaultHeader.setHeader(mDefaultHeader.getName());
		addHeader(parent, mDefaultHeader);
	}

	public static void addHeader(@NonNull final ViewGroup parent, UiHeader header) {
		TextView headerTextView = new TextView(parent.getContext());
		headerTextView.setText(header.getLabel());
		headerTextView.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
		// The dimension is returned in pixels, so the size unit is set to pixels rather than
		// scaled units.
		headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getContext().getResources().getDimension(R.dimen.dialog_header_text_size));
		headerTextView.setGravity(Gravity.CENTER);
		parent.addView(headerTextView);
	}

}
