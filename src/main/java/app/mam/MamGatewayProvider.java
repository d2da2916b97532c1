/*
 * Holds one process-wide MamGateway, guarded by the class lock, and picks the implementation on
 * first creation. Call order matters: whichever of getInstance or initialize runs first fixes the
 * kind of gateway. Only reset or setInstance can replace an adapter later.
 */
package app.mam;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.appcore.api.MamSdkArgs;

public abstract class MamGatewayProvider {

    private static MamGateway instance;

    public static synchronized MamGateway getInstance(Context context) {
        if(instance == null)
            instance = new MamSdkAdapter(context, (MamSdkArgs) null);

        return instance;
    }

    /**
     * A null bundle selects MamSdkAdapter, and otherwise a BundleMamGateway is built. Once an
     * instance exists, it is rebuilt only if it is a BundleMamGateway and a new bundle is given.
     * An existing MamSdkAdapter is kept even when a bundle arrives.
     */
    public static synchronized MamGateway initialize(Context context, MamSdkArgs mamSdkArgs, Bundle bundle, com.pelvaro.mvpn.helper.a_2 serviceHandle) {
        if(instance == null) {
            if(bundle == null) {
                instance = new MamSdkAdapter(context, mamSdkArgs);
            } else {
                instance = new BundleMamGateway(bundle, serviceHandle);
            }

            return instance;
        } else {
            if(instance instanceof BundleMamGateway && bundle != null) {
                instance = new BundleMamGateway(bundle, serviceHandle);
            }

            return instance;
        }
    }

    protected synchronized static void setInstance(MamGateway instance) {
        MamGatewayProvider.instance = instance;
    }

    public synchronized static void reset() {
        setInstance(null);
    }
}
