/*
 * Declares account data read from storage (auth token, password, server URL, store name, user
 * name, version), per-key checks, a store binding and entry removal, on top of ISSONRepository.
 * The default methods add no logic of their own. Each forwards its single argument, or nothing, to
 * one abstract method and returns that result unchanged. An implementer therefore only supplies
 * the abstract members, and the defaults follow them.
 */
package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

public interface AccountStorage extends ISSONRepository {
    boolean containsKey(String key);

    String getAuthToken();

    String getPassword();

    String getServerUrl();

    String getStoreName();

    String getUserName();

    boolean hasAccess(String key);

    boolean isAllowed(String key);

    boolean isCached(String key);

    int getVersion();

    boolean bindStore(StoreFrontStore storeFrontStore, String first, String second);

    boolean removeEntry(String key);

    /**
     * Forwards to containsKey. The defaults below map the same way onto hasAccess, removeEntry,
     * isAllowed, isCached, getAuthToken and getVersion.
     */
    default boolean setAthenaPrimaryToken(String value) { return containsKey(value); }

    default boolean setAthenaAuthDomain(String value) { return hasAccess(value); }

    default boolean setAthenaSecondaryTokenShareFile(String value) { return removeEntry(value); }

    default boolean setActiveWorkSpaceStoreAddress(String value) { return isAllowed(value); }

    default boolean setShareFileData(String value) { return isCached(value); }

    default String getAthenaPrimaryToken() { return getAuthToken(); }

    default int clearWorkspaceData() { return getVersion(); }
}
