// Stand-in for the smart-card library's IRemotePcscServiceLicense binder interface :
// the licence check of the enterprise PC/SC service. The licence service is not part of this program, so
// whatever binder is handed in, the licence answered here always refuses.
package com.galrinex.android.pcsc;

import android.os.IBinder;
import android.os.IInterface;

import com.galrinex.android.pcsc.type.PcscServiceLicenseState;

public interface IRemotePcscServiceLicense extends IInterface {
    int LICENSE_REFUSED = 1;

    boolean keyRequired() throws android.os.RemoteException;

    PcscServiceLicenseState state() throws android.os.RemoteException;

    final class Stub {
        private Stub() {
        }

        public static IRemotePcscServiceLicense asInterface(final IBinder binder) {
            return new IRemotePcscServiceLicense() {
                @Override
                public boolean keyRequired() {
                    return true;
                }

                @Override
                public PcscServiceLicenseState state() {
                    return new PcscServiceLicenseState(false, "No licence for the PC/SC service", LICENSE_REFUSED);
                }

                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
