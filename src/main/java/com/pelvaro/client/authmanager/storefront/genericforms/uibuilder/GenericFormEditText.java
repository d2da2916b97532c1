/*
 * Text field that configures itself from one form requirement: for text inputs it applies password
 * masking, read-only state and initial text, then picks a hint and tags itself with the credential
 * id so the layout can find it later by that tag.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.uibuilder;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsTextInput;

public class GenericFormEditText extends EditText implements IGenericFormsUIElement {
    
    /**
     * Bit flag for displayFlags; when set, one trailing colon is cut from a label used as the
     * hint, so "Name:" becomes "Name".
     */
    public static final int TextInputOptionRemoveTrailingColon = 0x01;
    
    private GenericFormsRequirement m_FormRequirement;
    
    public GenericFormEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    public GenericFormEditText(final Context context) {
        super(context);
    }
    
    public void mapStateToReqiurement(final GenericFormsRequirement inputFieldRequirement, final int displayFlags) {
        m_FormRequirement = inputFieldRequirement;
            
        String hintText = null;
        
        // Non-text inputs skip this block, so hintText stays null and the label is used below.
        if (m_FormRequirement.input instanceof GenericFormsTextInput) {
            final GenericFormsTextInput textInput = (GenericFormsTextInput)m_FormRequirement.input;
            
            hintText = textInput.assistiveText;
            
            final boolean bPassword = textInput.bSecret;
            if (bPassword) {
                setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                requestFocusFromTouch();
                requestFocus();
            }
            
            final boolean bReadOnly = textInput.bReadOnly;
            if (bReadOnly)
                setEnabled(false);
            
            final String initialText = textInput.initialValue;
            setText(initialText);
        }
        
        // Falls back to the label text when the input gives no assistive text, whether it is null
        // or empty.
        if (TextUtils.isEmpty(hintText)) {
            hintText = m_FormRequirement.label.text;
            if ((displayFlags & TextInputOptionRemoveTrailingColon) != 0) {
                if (hintText.endsWith(":")) {
                    hintText = hintText.substring(0, hintText.length()-1);
                }
            }
        }
        setHint(hintText);
        
        final String credentialId = inputFieldRequirement.credential.id;
        // This tag is the key that GenericFormUIViewBuilder.getUserInputMap and
        // GenericFormsLinearLayout.populateFields pass to findViewWithTag.
        setTag(credentialId);
    }
}
