/*
 * Watches a content URI and, on each change, pushes the current input method's keyboard layout to
 * the server through the IME virtual driver. The driver is fetched fresh from the supplied
 * Callable on every change, and a null driver skips the update.
 */
package app.receiver;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.pelvaro.client.module.vd.ime.ImeVirtualDriver;
import com.pelvaro.hdx.client.ClientUtil;

import java.util.concurrent.Callable;

public class KeyboardLayoutObserver extends ContentObserver {

    private Context context;
    private Callable driverProvider;
    public ImeVirtualDriver getDriver() throws Exception {
        return (ImeVirtualDriver)driverProvider.call();
    }
    public KeyboardLayoutObserver(Context context, Handler handler, Callable<ImeVirtualDriver> driverSupplier) {
        super(handler);
        this.driverProvider = driverSupplier;
        this.context = context;
    }
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Any exception, whether from the driver supplier, the system service or the sync call, is
        // caught here and does not propagate out of onChange.
        try {
            ImeVirtualDriver driver = getDriver();
            if(driver != null) {
                InputMethodManager imeManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                InputMethodSubtype subtype = imeManager.getCurrentInputMethodSubtype();
                // When there is no current subtype, the empty string is passed on as the locale.
                String locale = "";
                if(subtype != null) {
                    locale = subtype.getLocale();
                }
                int lcid = ClientUtil.lcidForLanguage(locale);
                // Pads the hex LCID to eight characters with leading zeros: 0x409 becomes "409",
                // then "     409", then "00000409".
                String lcidStr = String.format("%8s", Integer.toHexString(lcid )).replace(' ', '0');
                String localeTag = ClientUtil.localeToTag(locale);
                driver.syncKeyboardLayoutToServer(lcidStr, localeTag);
            }
        } catch (Exception ex) {
            // failures are ignored
        }
    }
}
