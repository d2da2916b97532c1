/*
 * Wraps an Android EditText for a named form field. addEditTexts creates, binds and styles one
 * EditText per element. putValues copies each field's text into a values map, and validateAll
 * checks each field and shows its error. Hint and error resource ids, trimming and an error-format
 * argument are fixed at construction; subclasses override isValid, validate or bindEditText.
 * getText, validate, showError and addTextWatcher read the bound EditText, so bindEditText must
 * run before them.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelvaro.client.Receiver.util.AppLogger;

import app.resources2.DimenIds;
import resources.ResourceIds;

import java.util.List;
import java.util.Map;

public class EditTextElement extends IElement {
    /**
     * When true, getText strips surrounding whitespace, which affects both stored values and
     * validation.
     */
    private final boolean trimInput;
    private EditText editText;
    private String hint;
    /**
     * Used when a subclass supplies no resource ids of its own.
     */
    private int defaultHint = ResourceIds.defaultEditTextHint;
    private int defaultError = ResourceIds.defaultEditTextError;
    private String label;
    /**
     * Empty means the error string is shown without format arguments.
     */
    private String formatArg = "";

    public EditTextElement(String name, boolean aTrimInput) {
        super(name);

        this.trimInput = aTrimInput;
    }

    /**
     * The third argument is stored as the default hint and the fourth as the default error;
     * subclasses pass the hint id first and the error id second.
     */
    public EditTextElement(String name, boolean aTrimInput, int errorResourceId, int hintResourceId) {
        super(name);

        this.trimInput = aTrimInput;

        this.defaultHint = errorResourceId;
        this.defaultError = hintResourceId;
    }

    public EditTextElement(String name, boolean aTrimInput, int errorResourceId, int hintResourceId, String formatArg) {
        super(name);

        this.trimInput = aTrimInput;

        this.defaultHint = errorResourceId;
        this.defaultError = hintResourceId;

        this.formatArg = formatArg;
    }

    /**
     * Each element is bound first, so hint and input type are set before styling. Text is black
     * and sized in pixels from a dimension resource. Each field is full width with side and bottom
     * margins rounded to whole pixels, e.g. 12.6 becomes 13.
     */
    public static void addEditTexts(ViewGroup linearLayout, List<EditTextElement> editTexts) {
        if (editTexts.isEmpty()) {
            return;
        }

        for (EditTextElement editText : editTexts) {
            EditText edtText = new EditText(linearLayout.getContext());

            editText.bindEditText(edtText);

            int label_text_color = linearLayout.getContext().getResources().getColor(android.R.color.black);
            edtText.setTextColor(label_text_color);
            float label_text_size = linearLayout.getContext().getResources().getDimension(DimenIds.editTextSize);
            edtText.setTextSize(TypedValue.COMPLEX_UNIT_PX, label_text_size);

            float margin_size = linearLayout.getContext().getResources().getDimension(DimenIds.editTextMargin);
            int marginSize = Math.round(margin_size);
            ViewGroup.MarginLayoutParams layoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(marginSize, 0, marginSize, marginSize);

            edtText.setLayoutParams(layoutParams);
            linearLayout.addView(edtText);
        }
    }

    public static void putValues(List<EditTextElement> editTexts, Map<String, String> uiValues) {
        if (editTexts.isEmpty()) {
            return;
        }

        for (EditTextElement editText : editTexts) {
            uiValues.put(editText.getName(), editText.getText());
        }
    }

    /**
     * Returns 0 when the list is empty or every field passes, and -1 otherwise. The loop keeps
     * going after a failure, so every invalid field shows its error, not just the first.
     */
    public static int validateAll(List<EditTextElement> editTexts) {
        if (editTexts.isEmpty()) {
            return 0;
        }

        int ret = 0;

        for (EditTextElement editText : editTexts) {
            if (!editText.validate()) {
                AppLogger.warn("UiEditText", "EditText Validated false:" + editText.toString());
                ret = -1;
            }
        }

        return ret;
    }

    protected boolean isValid(String aValue) {
        return true;
    }

    public final int getDefaultError() {
        return this.defaultError;
    }

    public final int getDefaultHint() {
        return this.defaultHint;
    }

    protected EditText getEditText() {
        return this.editText;
    }

    public String getHint() {
        return this.hint;
    }

    public String getLabel() {
        return this.label;
    }

    public String getText() {
        String rc = this.editText.getText().toString();

        if (trimInput) {
            rc = rc.trim();
        }

        return rc;
    }

    /**
     * Hint priority is the explicit hint, then the label, then the default hint resource id. The
     * field is set to single-line plain text, which subclasses override after calling this method.
     */
    public void bindEditText(EditText aEditText) {
        this.editText = aEditText;

        if (this.hint != null && !this.hint.isEmpty()) {
            this.editText.setHint(this.getHint());
        } else if (this.label != null && !this.label.isEmpty()) {
            this.editText.setHint(this.getLabel());
        } else {
            this.editText.setHint(this.getDefaultHint());
        }

        if (this.isErrorVisible()) {
            this.editText.setError("");
        }

        this.editText.setInputType(InputType.TYPE_CLASS_TEXT);
        this.editText.setMaxLines(1);
    }


    protected void showError() {
        String errorMessage;

        // Without a format argument the error resource is read as is; otherwise formatArg fills
        // its placeholder.
        if (TextUtils.isEmpty(formatArg)) {
            errorMessage = this.editText.getContext().getResources().getString(getDefaultError());
        } else {
            errorMessage = this.editText.getContext().getResources().getString(getDefaultError(), formatArg);
        }

        editText.setError(errorMessage);
    }


    /**
     * An empty label falls back to the name, and one trailing colon is dropped: "Email:" becomes
     * "Email", but "Email::" becomes "Email:".
     */
    public void setLabel(String aLabel) {
        if (aLabel == null || aLabel.isEmpty()) {
            aLabel = getName();
        }

        if (aLabel.endsWith(":")) {
            aLabel = aLabel.substring(0, aLabel.length() - 1);
        }

        this.label = aLabel;
    }

    public void addTextWatcher(TextWatcher aTW) {
        this.editText.addTextChangedListener(aTW);
    }

    /**
     * Subclasses call this from toString with their own type prefix.
     */
    public String describe(String aType) {
        return new StringBuilder(aType + "{UiEditText{").append(super.toString()).
                append(", mLabel='").append(this.label).append('\'').
                append(", mHint='").append(this.hint).append('\'').
                append(", mDefaultHint='").append(this.defaultHint).append('\'').
                append(", mDefaultError='").append(this.defaultError).append('\'').
                append('}').toString();
    }

    protected boolean validate() {
        String value = this.getText();

        // Empty text fails before isValid is consulted, so subclasses' isValid never sees an empty
        // value from this path.
        if (!value.isEmpty() && this.isValid(value)) {
            return true;
        }

        // On failure the error message is attached to the field before returning false.
        this.showError();
        return false;
    }


    @Override
    public String toString() {
        return this.describe("UiEditText");
    }
}
