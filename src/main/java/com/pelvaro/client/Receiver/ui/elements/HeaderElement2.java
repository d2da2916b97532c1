/*
 * Adds the header line to a layout. addHeaders shows only the first header in the list, or a
 * single-space spacer when the list is empty so a header row is still present. Both view builders
 * create a black, centred TextView sized from a dimension resource. addHeaderViewWithParams also
 * applies layout params supplied by the caller.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import app.resources2.DimenIds;

import java.util.List;

public class HeaderElement2 extends IElement {
    /**
     * One static instance is shared by every addSpacer call; its text is set from its name " "
     * each time before use.
     */
    private static final HeaderElement2 SPACER = new HeaderElement2(" ");

    private String text;

    public HeaderElement2(String name) {
        super(name);
    }

    public static void addHeaders(ViewGroup linearLayout, List<HeaderElement2> headers) {
        // Headers after the first are ignored.
        if (headers.isEmpty()) {
            addSpacer(linearLayout);
        } else {
            HeaderElement2.addHeaderView(linearLayout, headers.get(0));
        }
    }

    private static void addSpacer(ViewGroup linearLayout) {
        HeaderElement2 spacer = SPACER;
        spacer.setText(spacer.getName());
        HeaderElement2.addHeaderView(linearLayout, spacer);
    }

    /**
     * The view shows getText, not the name, so a header whose text was never set shows no text.
     */
    public static void addHeaderView(ViewGroup linearLayout, HeaderElement2 header) {
        TextView headerText = new TextView(linearLayout.getContext());
        headerText.setText(header.getText());

        int label_text_color = linearLayout.getContext().getResources().getColor(android.R.color.black);
        headerText.setTextColor(label_text_color);
        float label_text_size = linearLayout.getContext().getResources().getDimension(DimenIds.headerTextSize);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, label_text_size);
        headerText.setGravity(Gravity.CENTER);

        linearLayout.addView(headerText);
    }

    /**
     * Same styling as addHeaderView, with the caller's layout params set before the text.
     */
    public static void addHeaderViewWithParams(ViewGroup linearLayout, HeaderElement2 header,
                                               ViewGroup.MarginLayoutParams layoutParams) {
        TextView headerText = new TextView(linearLayout.getContext());
        headerText.setLayoutParams(layoutParams);
        headerText.setText(header.getText());

        int label_text_color = linearLayout.getContext().getResources().getColor(android.R.color.black);
        headerText.setTextColor(label_text_color);
        float label_text_size = linearLayout.getContext().getResources().getDimension(DimenIds.headerTextSize);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, label_text_size);
        headerText.setGravity(Gravity.CENTER);

        linearLayout.addView(headerText);
    }


    public String getText() {
        return this.text;
    }

    public void setText(String mText) {
        this.text = mText;
    }

    @Override
    public String toString() {
        return "UiHeader{" +
                super.toString() +
                "mHeader='" + text + '\'' +
                '}';
    }
}
