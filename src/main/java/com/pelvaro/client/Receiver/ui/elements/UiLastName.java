/*
 * Provides the last-name edit field with the same rules as the first-name field: the inherited
 * validation must pass, and then the edited text is rejected when
 * PatternUtil.containsInvalidCharacters returns true for it.
 */
package com.pelvaro.client.Receiver.ui.elements;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.util.PatternUtil;

public class UiLastName extends UiEditText {
    private final int mDefaultLastNameHint = R.string.DefaultLastNameHint;
    private final int mDefaultLastNameError = R.string.DefaultLastNameError;

    public UiLastName(String id) {
        super(id, true);
    }

    @Override
    public UIType getType() {
        return UIType.LAST_NAME;
    }

    @Override
    protected boolean validate() {
        boolean isValid = super.validate();
        // Short-circuits on a failed base check so setError is not called twice for one
        // validation.
        if (isValid && PatternUtil.containsInvalidCharacters(getUserEditedText())) {
            isValid = false;
            setError();
        }

        return isValid;
    }

    @Override
    protected void setError() {
        // Guarded because the widget may not be attached yet; the error string resource is treated
        // as a format string and receives this character list as its single argument, so the
        // message can show which characters are refused.
        if (getEditText() != null) {
            String specialCharacters = "!@#$%^&*(){}[]:;'><\"?/~`| ";
            String errorStr = String.format(getEditText().getContext().getResources().getString(getDefaultError()), specialCharacters);
            getEditText().setError(errorStr);
        }
    }

    @Override
    public int getDefaultHint() {
        return mDefaultLastNameHint;
    }

    @Override
    public int getDefaultError() {
        return mDefaultLastNameError;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UiLastName{");
        sb.append(super.toString());
        sb.append("mDefaultLastNameHint='").append(mDefaultLastNameHint).append('\'');
        sb.append(", mDefaultLastNameError='").append(mDefaultLastNameError).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
