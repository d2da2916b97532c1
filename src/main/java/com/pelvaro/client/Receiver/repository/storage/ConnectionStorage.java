/*
 * Declares a string-keyed store of WebSaaSPolicyDocument objects with get, put and remove
 * operations.
 */
package com.pelvaro.client.Receiver.repository.storage;

import app.cache.WebSaaSPolicyDocument;

public interface ConnectionStorage {
    WebSaaSPolicyDocument getSession(String key);

    void putSession(String key, WebSaaSPolicyDocument webSaaSPolicyDocument);

    void removeSession(String key);
}
