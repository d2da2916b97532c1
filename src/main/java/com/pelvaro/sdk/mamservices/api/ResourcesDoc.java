package com.pelvaro.sdk.mamservices.api;

import com.pelvaro.sdk.apputils.model.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * The resources document: the published resources and the time they were acquired.
 */
public class ResourcesDoc {
    public List<Resource> resources = new ArrayList<Resource>();
    private long acquired;

    public long getAcquired() {
        return acquired;
    }

    public void setAcquired(long acquired) {
        this.acquired = acquired;
    }

    public Resource getResourceById(String id) {
        for (Resource resource : resources) {
            if (resource.id != null && resource.id.equals(id)) {
                return resource;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "ResourcesDoc{resources=" + resources.size() + ", acquired=" + acquired + "}";
    }
}
