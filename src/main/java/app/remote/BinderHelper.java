/*
 * Maps a type code to a binder: type 0 gets one from SessionManagerMaster for the stub, and any
 * other type yields null.
 */
package app.remote;

import android.os.IBinder;

import jalmenix.SessionManagerMaster;

public class BinderHelper {
    public static IBinder toBinder(int type, Object sessionManagerStub) {
        switch (type) {
            case 0:
                SessionManagerMaster.getInstance();
                return SessionManagerMaster.asBinder(sessionManagerStub);
            default:
                return null;
        }
    }
}
