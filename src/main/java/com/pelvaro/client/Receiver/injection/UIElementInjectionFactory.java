package com.pelvaro.client.Receiver.injection;

import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.ui.elements.IElement;
import com.pelvaro.client.Receiver.ui.elements.PinElement;
import com.pelvaro.client.Receiver.ui.elements.UiButton;
import com.pelvaro.client.Receiver.ui.elements.UiConfirmEmailAddress;
import com.pelvaro.client.Receiver.ui.elements.UiDomain;
import com.pelvaro.client.Receiver.ui.elements.UiEmailAddress;
import com.pelvaro.client.Receiver.ui.elements.UiFirstName;
import com.pelvaro.client.Receiver.ui.elements.UiHeader;
import com.pelvaro.client.Receiver.ui.elements.UiLastName;
import com.pelvaro.client.Receiver.ui.elements.UiPasscode;
import com.pelvaro.client.Receiver.ui.elements.UiPassword;
import com.pelvaro.client.Receiver.ui.elements.UiSpinner;
import com.pelvaro.client.Receiver.ui.elements.UiTextView;
import com.pelvaro.client.Receiver.ui.elements.UiUserName;

/**
 * Maps an IElement.UIType to the matching UI element, built with the given resource identifier
 * string.
 */
public class UIElementInjectionFactory {

    private static final String TAG = "UIElementFactory";

    /**
     * returns object for the given element type according to the resource id passed
     *
     * @param type Element Type
     * @param id   Resource id of the view corresponding to the element
     * @return returns the element for specified type ,or null if no matching element
     */
    public static IElement getElement(@NonNull IElement.UIType type, int id) {
        // Resolves the numeric resource id into its string through the application resources
        // before the lookup. An id that does not exist makes getString throw instead of returning
        // null.
        String resId = CitrixApplication.getInstance().getContext().getResources().getString(id);
        return getElement(type, resId);
    }

    /**
     * returns object for the given element type according to the resource identifier string
     *
     * @param type Element Type
     * @param id   resource identifier string
     * @return returns the element for specified type ,or null if no matching element
     */
    public static IElement getElement(@NonNull IElement.UIType type, @NonNull String id) {
        IElement element;
        // Adding a UIType value without a case here sends it to the default branch, which returns
        // null.
        switch (type) {
            case HEADER:
                element = new UiHeader(id);
                break;
            case USERNAME:
                element = new UiUserName(id);
                break;
            case PASSWORD:
                element = new UiPassword(id);
                break;
            case PASSCODE:
                element = new UiPasscode(id);
                break;
            case DOMAIN:
                element = new UiDomain(id);
                break;
            case BUTTON:
                // Unlike the other elements, the button also receives the application context, so
                // CitrixApplication has to be initialised before a BUTTON element is created.
                element = new UiButton(id, CitrixApplication.getInstance().getApplicationContext());
                break;
            case TEXTVIEW:
                element = new UiTextView(id);
                break;
            case PIN:
                element = new PinElement(id);
                break;
            case SPINNER:
                element = new UiSpinner(id);
                break;
            case FIRST_NAME:
                element = new UiFirstName(id);
                break;
            case LAST_NAME:
                element = new UiLastName(id);
                break;
            case EMAIL_ADDR:
                element = new UiEmailAddress(id);
                break;
            case CONFIRM_EMAIL_ADDR:
                element = new UiConfirmEmailAddress(id);
                break;
            // Unmatched types produce an info log and a null result instead of an exception, so
            // callers have to check for null.
            default:
                element = null;
                Log.i(TAG, "no UIElement for type:" + type);
                break;
        }

        return element;
    }


}
