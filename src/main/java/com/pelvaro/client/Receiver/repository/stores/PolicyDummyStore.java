/*
 * A placeholder store created from policy settings. Because the constructor is private, it can
 * only be made through its nested Builder. The Builder takes address, URL and a version string,
 * which become the superclass constructor's three arguments, plus an optional provider, title and
 * restricted flag. build copies these into a new store. Description, display name and store map
 * all return null, and the label is the name.
 */
package com.pelvaro.client.Receiver.repository.stores;

import java.net.URL;
import java.util.Map;

public class PolicyDummyStore extends AbstractStore
{
    private StoreProvider provider;
    private boolean restricted;
    private String name;
    private String title;

    private PolicyDummyStore(Builder builder)
    {
        // The version string goes in as the superclass's third argument, the position where Store
        // takes a nickname.
        super(Builder.getAddress(builder), Builder.getUrl(builder), Builder.getVersion(builder));
        this.restricted = Builder.isRestricted(builder);
        // The Builder has no setter for name, so name is null here until setName is called on the
        // built store.
        this.name = Builder.getName(builder);
        this.provider = Builder.getProvider(builder);
        this.title = Builder.getTitle(builder);
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public void setSessionId(String id)
    {

    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDisplayName()
    {
        return null;
    }

    @Override
    public StoreType getStoreType()
    {
        return StoreType.POLICY_DUMMY;
    }

    @Override
    public String getLabel()
    {
        return name;
    }

    @Override
    public Map getStoreMap()
    {
        // Returns null, not an empty map, so getNameToStoreMapping on this store also returns
        // null.
        return null;
    }

    public StoreProvider getProvider()
    {
        return provider;
    }

    public void setProvider(StoreProvider provider)
    {
        this.provider = provider;
    }

    public boolean isRestricted()
    {
        return restricted;
    }

    /**
     * Records which source supplied the store. It is stored as given, and no logic in this file
     * branches on it.
     */
    public enum StoreProvider
    {
        GACS,

        MDM,

        MANUAL,

        REBRANDED,

        GOOGLE_ADMIN_STORE
    }

    /**
     * Address, URL and version are fixed in the Builder's constructor. The setters return the
     * builder so calls can be chained, and restricted defaults to false.
     */
    static public class Builder
    {
        private String name;
        private StoreProvider provider;
        private String title;
        private final String version;
        private boolean restricted = false;
        private final String address;
        private final URL url;

        public Builder(String address, URL url, String version)
        {
            this.address = address;
            this.url = url;
            this.version = version;
        }

        public PolicyDummyStore build()
        {
            return new PolicyDummyStore(this);
        }

        public Builder setProvider(StoreProvider provider)
        {
            this.provider = provider;
            return this;
        }

        public Builder setTitle(String title)
        {
            this.title = title;
            return this;
        }

        public Builder setRestricted(boolean restricted)
        {
            this.restricted = restricted;
            return this;
        }

        /**
         * These package-private static readers let the private store constructor read the
         * builder's fields.
         */
        static String getAddress(Builder builder)
        {
            return builder.address;
        }

        static boolean isRestricted(Builder builder)
        {
            return builder.restricted;
        }

        static String getName(Builder builder)
        {
            return builder.name;
        }

        static StoreProvider getProvider(Builder builder)
        {
            return builder.provider;
        }

        static String getTitle(Builder builder)
        {
            return builder.title;
        }

        static String getVersion(Builder builder)
        {
            return builder.version;
        }

        static URL getUrl(Builder builder)
        {
            return builder.url;
        }
    }
}
