/*
 * Declares callbacks for a resource removed by id and for one selected with two ids, a title and a
 * type.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.repository.stores.Resource;

public interface ResourceListener {
    void onResourceRemoved(String id);

    void onResourceSelected(String id1, String id2, String title, Resource.ResourceType type);
}
