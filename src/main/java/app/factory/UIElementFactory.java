/*
 * Builds login-form UI elements from an IElement.UIType and a label. The label is either a string
 * given directly or an Android string resource, which createElement first resolves through the
 * application context. createElementFromType maps each handled enum value to its element class.
 * Any other value is logged as a warning and gives null.
 */
package app.factory;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.ui.elements.ButtonElement;
import com.pelvaro.client.Receiver.ui.elements.ConfirmEmailElement;
import com.pelvaro.client.Receiver.ui.elements.DomainElement;
import com.pelvaro.client.Receiver.ui.elements.EmailAddressElement;
import com.pelvaro.client.Receiver.ui.elements.FirstNameElement;
import com.pelvaro.client.Receiver.ui.elements.HeaderElement2;
import com.pelvaro.client.Receiver.ui.elements.IElement;
import com.pelvaro.client.Receiver.ui.elements.LastNameElement;
import com.pelvaro.client.Receiver.ui.elements.PasscodeElement;
import com.pelvaro.client.Receiver.ui.elements.PasswordElement;
import com.pelvaro.client.Receiver.ui.elements.PinElement;
import com.pelvaro.client.Receiver.ui.elements.SpinnerElement;
import com.pelvaro.client.Receiver.ui.elements.TextViewElement;
import com.pelvaro.client.Receiver.ui.elements.UserNameElement;
import com.pelvaro.client.Receiver.util.AppLogger;

public abstract class UIElementFactory {

    /**
     * Resolves the resource id with Android's Resources.getString, which throws
     * Resources.NotFoundException for an unknown id, then delegates with the resolved text.
     */
    public static IElement createElement(IElement.UIType uiType, int resource) {
        String text = CitrixApplication.getInstance().getContext().getResources().getString(resource);
        return UIElementFactory.createElementFromType(uiType, text);
    }

    public static IElement createElementFromType(IElement.UIType uiType, String text) {
        // Switching on a null uiType throws NullPointerException before any case runs.
        switch (uiType) {
        case HEADER:
            return new HeaderElement2(text);
        case USERNAME:
            return new UserNameElement(text);
        case PASSWORD:
            return new PasswordElement(text);
        case PASSCODE:
            return new PasscodeElement(text);
        case DOMAIN:
            return new DomainElement(text);
        case BUTTON:
            // BUTTON is the only case that also passes the application context to its constructor.
            return new ButtonElement(text,CitrixApplication.getInstance().getApplicationContext());
        case TEXTVIEW:
            return new TextViewElement(text);
        case PIN:
            return new PinElement(text);
        case SPINNER:
            return new SpinnerElement(text);
        case FIRST_NAME:
            return new FirstNameElement(text);
        case LAST_NAME:
            return new LastNameElement(text);
        case EMAIL_ADDR:
            return new EmailAddressElement(text);
        case CONFIRM_EMAIL_ADDR:
            return new ConfirmEmailElement(text);
        // Any type without a case is logged and falls through to return null, so callers must
        // check for null.
        default:
            AppLogger.warn("UIElementFactory", "no UIElement for type:" + uiType);
            break;
        }
        return null;
    }

}
