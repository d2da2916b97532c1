/*
 * Lets helper classes get their Koin container from KoinHolder, using Koin's own default lookup
 * when the holder returns null; implementers inherit this through the default getKoin method.
 */
package com.pelvaro.workspace.helper;

public interface HelperKoinComponent extends org.koin.core.KoinComponent {

    @Override
    default org.koin.core.Koin getKoin() {
        return KoinAccessor.getKoin(this);
    }

    abstract class KoinAccessor {
        public static org.koin.core.Koin getKoin(HelperKoinComponent helperKoinComponent) {
            org.koin.core.Koin koin = KoinHolder.INSTANCE.getKoin();
            // Without a helper-specific instance, use the default Koin lookup
            if (koin == null) return org.koin.core.KoinComponent.DefaultImpls.getKoin(helperKoinComponent);
            return koin;
        }
    }

}
