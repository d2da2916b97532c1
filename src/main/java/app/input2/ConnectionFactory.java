/*
 * Builds a Transformer2 that turns a View into a session input connection, choosing on each call
 * between a ReceiverInputConnection and a plain BaseSessionConnection. The profile, access flag
 * and session type are captured once, but the profile is read again each time apply runs, so
 * profile changes take effect on the next connection. Both variants capture a logger made for that
 * call and return themselves, passed through wrapConnection, from buildConnection.
 */
package app.input2;

import android.view.View;
import android.view.inputmethod.InputConnection;

import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.Transformer2;

public abstract class ConnectionFactory {
    public static Transformer2 createConnectionFactory(final Profile profile, final boolean allowAccess, final int sessionType) {
        return new Transformer2() { // from class: app.input2.ConnectionFactory.1
            public BaseSessionConnection createConnection(View view) {
                final LogHelper.LogSink logger = LogHelper.createLogger(4, 262144L, "InputConnection.");
                boolean predictiveText = Profile.ProfileValues.getBoolean2(profile, ICAProfile.predictiveTextKey, false);
                // The receiver-style connection is used only when the profile's local IME key is
                // true and ClientUtil.isAlwaysEnabled agrees; otherwise the base connection below
                // is returned.
                if (Profile.ProfileValues.getBoolean2(profile, ICAProfile.localIMEKey, false) && ClientUtil.isAlwaysEnabled()) {
                    // The shouldAllowSession result becomes the third constructor argument: the
                    // hard keyboard flag here, and the multi-line flag for the base connection.
                    return new ReceiverInputConnection(view, false, ClientUtil.shouldAllowSession(predictiveText, allowAccess, sessionType), profile) { // from class: app.input2.ConnectionFactory.1.1
                        @Override // app.input2.BaseSessionConnection
                        public InputConnection buildConnection() {
                            return wrapConnection(this, logger);
                        }
                    };
                }
                return new BaseSessionConnection(view, false, ClientUtil.shouldAllowSession(predictiveText, allowAccess, sessionType)) { // from class: app.input2.ConnectionFactory.1.2
                    @Override // app.input2.BaseSessionConnection
                    public InputConnection buildConnection() {
                        return wrapConnection(this, logger);
                    }

                    @Override // android.view.inputmethod.BaseInputConnection, android.view.inputmethod.InputConnection
                    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                        return super.deleteSurroundingText(beforeLength, afterLength);
                    }
                };
            }

            @Override // com.pelvaro.hdx.client.util.Transformer2
            public Object apply(Object obj) {
                return createConnection((View) obj);
            }
        };
    }
}
