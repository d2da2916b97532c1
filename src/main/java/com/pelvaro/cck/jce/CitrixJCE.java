package com.pelvaro.cck.jce;

import com.pelvaro.cck.CCK;

import java.security.Provider;

/**
 * The crypto kit's JCE provider. Its algorithms live in the kit's native library, which is not
 * rebuilt here (see the README): the provider registers no services, so lookups go on to the
 * platform's providers; the FIPS request is handed to the kit.
 */
public final class CitrixJCE extends Provider {
    public CitrixJCE(boolean fipsMode) {
        super("CitrixJCE", 1.0, "Crypto kit JCE provider");
        if (fipsMode) {
            CCK.setFIPSMode(true);
        }
    }
}
