/*
 * Widget that configures itself from a form requirement, with bit flags selecting display options.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.uibuilder;

import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;

public interface IGenericFormsUIElement {
    void mapStateToReqiurement(GenericFormsRequirement inputFieldRequirement, int displayFlags);
}
