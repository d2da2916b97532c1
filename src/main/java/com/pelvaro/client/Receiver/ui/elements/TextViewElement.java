/*
 * Represents one line of message text. addTextViews merges every element in the list into a single
 * centred TextView, one line per element, and colours the whole block by the most severe flag
 * found. Error beats warning, and black is used when neither flag is set.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources2.DimenIds;

import java.util.List;

public class TextViewElement extends IElement {
    private String text;
    private boolean error;
    private boolean warning;

    public TextViewElement(String name) {
        super(name);
    }

    public static void addTextViews(ViewGroup linearLayout, List<TextViewElement> textViews) {
        if (textViews.isEmpty()) {
            return;
        }

        // A newline follows every text, including the last one.
        StringBuilder builder = new StringBuilder();

        boolean isError = false;
        boolean isWarning = false;

        for (TextViewElement textView : textViews) {
            builder.append(textView.getText());
            builder.append("\n");

            if (textView.isError()) {
                isError = true;
            }

            if (textView.isWarning()) {
                isWarning = true;
            }
        }

        TextView textViewControl = new TextView(linearLayout.getContext());
        textViewControl.setText(builder.toString());
        int label_text_color = linearLayout.getContext().getResources().getColor(android.R.color.black);
        // One error among several warnings still makes the whole block red.
        if (isError) {
            label_text_color = linearLayout.getContext().getResources().getColor(android.R.color.holo_red_dark);
        } else if (isWarning) {
            label_text_color = linearLayout.getContext().getResources().getColor(android.R.color.holo_orange_dark);
        }

        textViewControl.setTextColor(label_text_color);
        textViewControl.setGravity(Gravity.CENTER);

        float label_text_size = linearLayout.getContext().getResources().getDimension(DimenIds.textViewTextSize);
        textViewControl.setTextSize(TypedValue.COMPLEX_UNIT_PX, label_text_size);

        // The margin is rounded to whole pixels and applied to the sides and bottom only, matching
        // the edit-text fields.
        float margin_size = linearLayout.getContext().getResources().getDimension(DimenIds.textViewMargin);
        int marginSize = Math.round(margin_size);
        ViewGroup.MarginLayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(marginSize, 0, marginSize, marginSize);

        textViewControl.setLayoutParams(layoutParams);
        linearLayout.addView(textViewControl);
    }

    private boolean isWarning() {
        return warning;
    }

    public String getText() {
        return this.text;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "UiTextView{" +
                super.toString() +
                "mText='" + text + '\'' +
                ", isError=" + error +
                ", isWarning=" + warning +
                '}';
    }
}
