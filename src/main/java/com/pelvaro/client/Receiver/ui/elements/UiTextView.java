/*
 * Holds one line of dialog text with error and warning flags and renders a whole list of them as a
 * single centred TextView. addTextViews joins every label with a trailing newline and picks one
 * colour for the combined view: red if any entry is an error, otherwise orange if any is a
 * warning, otherwise black. Size and margins come from dimension resources, and an empty list adds
 * nothing.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;

import java.util.List;

public class UiTextView extends IElement {
	private String mText;
	private boolean isError;
	private boolean isWarning;

	public void setText(String text) {
		this.mText = text;
	}

	public boolean isError() {
		return isError;
	}

	public void setError(boolean error) {
		isError = error;
	}

	/**
	 * Private, yet still callable from the static addTextViews because it is in the same class.
	 */
	private boolean isWarning() {
		return isWarning;
	}

	public void setWarning(boolean warning) {
		isWarning = warning;
	}

	public UiTextView(@NonNull String id) {
		super(id);
	}

	@Override
	public UIType getType() {
		return UIType.TEXTVIEW;
	}

	@Override
	public String getLabel() {
		return mText;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("UiTextView{");
		sb.append(super.toString());
		sb.append("mText='").append(mText).append('\'');
		sb.append(", isError=").append(isError);
		sb.append(", isWarning=").append(isWarning);
		sb.append('}');
		return sb.toString();
	}

	public static void addTextViews(@NonNull final ViewGroup parent, @NonNull final List<UiTextView> uiTextViews) {
		if (!uiTextViews.isEmpty()) {
			StringBuilder text = new StringBuilder();
			boolean isError = false;
			boolean isWarning = false;
			for (UiTextView uiTextView : uiTextViews) {
				// A null label is appended as the text "null" by StringBuilder.
				text.append(uiTextView.getLabel());
				text.append("\n");
				if (uiTextView.isError()) {
					isError = true;
				}
				if (uiTextView.isWarning()) {
					isWarning = true;
				}
			}
			TextView tv = new TextView(parent.getContext());
			tv.setText(text.toString());
			int color = parent.getContext().getResources().getColor(android.R.color.black);
			// Error takes precedence: one error entry turns all the joined text red even if others
			// are only warnings.
			if (isError) {
				color = parent.getContext().getResources().getColor(android.R.color.holo_red_dark);
			} else if (isWarning) {
				color = parent.getContext().getResources().getColor(android.R.color.holo_orange_dark);
			}
			tv.setTextColor(color);
			tv.setGravity(Gravity.CENTER);
			// The dimension is already in pixels, hence the pixel unit.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getContext().getResources().getDimension(R.dimen.dialog_textview_text_size));
			int margin = Math.round(parent.getContext().getResources().getDimension(R.dimen.dialog_textview_margin));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(margin, 0, margin, margin);
			tv.setLayoutParams(params);
			parent.addView(tv);
		}
	}
}
