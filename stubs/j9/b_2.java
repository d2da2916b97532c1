// Shortened name of RootBeer's RootBeer (com.scottyab:rootbeer-lib, served; j9.b_2 as RootDetector calls it).
// q() and k() hand on to the library: the root checks less BusyBox, and the check for apps that need root.
package j9;

import android.content.Context;

import com.scottyab.rootbeer.RootBeer;

public class b_2 extends RootBeer {
    public b_2(Context context) {
        super(context);
    }

    public boolean q() {
        return isRootedWithoutBusyBoxCheck();
    }

    public boolean k() {
        return detectPotentiallyDangerousApps();
    }
}
