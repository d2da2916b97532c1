/*
 * Declares read-only queries by string id that return untyped lists of applications, entries and
 * resources, plus counts by id or by Store.
 */
package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.List;

public interface ApplicationStorage {
    int countApplications(String id);

    int countResources(Store store);

    List listApplications(String id);

    List listEntries(String id);

    List listResources(String id);
}
