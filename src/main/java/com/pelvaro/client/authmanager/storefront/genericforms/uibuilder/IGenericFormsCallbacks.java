/*
 * Outcomes of displaying a form: cancelled, submitted through the UI with both maps, answered
 * without UI with only the posted values, or failed because no UI could be shown.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.uibuilder;

import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;
import com.pelvaro.client.authmanager.storefront.genericforms.parser.GenericFormsParser;

import java.util.Map;

public interface IGenericFormsCallbacks {

    void onGenericFormCancelled(GenericFormsParser parser);
    void onGenericFormOK(GenericFormsParser parser, Map<GenericFormsRequirement, String> userInputMap, Map<String, String> transmitMap);
    void onGenericFormOKnoUI(GenericFormsParser parser, Map<String, String> transmitMap);
    void onGenericFormFailedNoUI(GenericFormsParser parser);
}
