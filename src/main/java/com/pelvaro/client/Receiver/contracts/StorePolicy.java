/*
 * Holds one store policy: URL, name, StoreType, the mandated store to configure, and whether the
 * web interface is enabled. Instances come from StorePolicyBuilder or from
 * StorePolicy$$Parcelable, which sets the package-private fields directly.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.repository.stores.Store;

public class StorePolicy {

    String url;
    String name;
    Store.StoreType storeType;
    String mandatedStoreToConfigure;
    boolean isWebInterfaceEnabled;

    public String getMandatedStoreToConfigure() {
        return mandatedStoreToConfigure;
    }

    public Store.StoreType getStoreType() {
        return storeType;
    }

    public String getUrl() {
        return url;
    }

    /**
     * True for every store type other than POLICY_DUMMY, a null type included.
     */
    public boolean isStoreReconfigurationRequired() {
        return (getStoreType() != Store.StoreType.POLICY_DUMMY);
    }

    public boolean isWebInterfaceEnabled() {
        return isWebInterfaceEnabled;
    }

    /**
     * Collects values for a StorePolicy; each build call copies them into a new object, so one
     * builder can produce several policies.
     */
    public static class StorePolicyBuilder {

        private String url;
        private String mandatedStoreToConfigure;
        private String name;
        private boolean webInterfaceEnabled;
        private Store.StoreType storeType;

        public StorePolicyBuilder(String url) {
            this.url = url;
        }

        /**
         * The one-argument constructor leaves mandatedStoreToConfigure null.
         */
        public StorePolicyBuilder(String url, String mandatedStoreToConfigure) {
            this.url = url;
            this.mandatedStoreToConfigure = mandatedStoreToConfigure;
        }

        public StorePolicyBuilder setWebInterfaceEnabled(boolean webInterfaceEnabled) {
            this.webInterfaceEnabled = webInterfaceEnabled;
            return this;
        }

        public StorePolicyBuilder setStoreType(Store.StoreType storeType) {
            this.storeType = storeType;
            return this;
        }

        public StorePolicy build() {
            StorePolicy policy = new StorePolicy();
            policy.url = this.url;
            policy.mandatedStoreToConfigure = this.mandatedStoreToConfigure;
            policy.name = this.name;
            policy.isWebInterfaceEnabled = this.webInterfaceEnabled;
            policy.storeType = this.storeType;
            return policy;
        }
    }
}
