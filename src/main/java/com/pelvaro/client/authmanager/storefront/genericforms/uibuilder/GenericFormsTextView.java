/*
 * Read-only label that shows a requirement's label text, styled by bit flags that can be combined
 * with |.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.uibuilder;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;

public class GenericFormsTextView extends TextView implements IGenericFormsUIElement {
    
    /**
     * Flags for displayFlags; for example, TextSizeLarge | TextCenterHorizontal is 0x03 and
     * applies both.
     */
    public static final int TextSizeLarge = 0x01;
    public static final int TextCenterHorizontal = 0x02;
    
    private GenericFormsRequirement m_FormRequirement;
    
    public GenericFormsTextView(final Context context) {
        super(context);
    }
    
    public void mapStateToReqiurement(final GenericFormsRequirement inputFieldRequirement, final int displayFlags) {
        m_FormRequirement = inputFieldRequirement;
        
        setText(m_FormRequirement.label.text);
        
        // Large text is a fixed 18 density-independent pixels; without the flags the view keeps
        // its default size and gravity.
        if ((displayFlags & TextSizeLarge) != 0)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        
        if ((displayFlags & TextCenterHorizontal) != 0)
            setGravity(Gravity.CENTER_HORIZONTAL);
    }
}
