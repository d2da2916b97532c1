/*
 * Collects Resource objects in the order they are added. getResources hands back the live list
 * itself, so changes made through it change this document.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvaro.client.Receiver.repository.stores.Resource;

import java.util.ArrayList;
import java.util.List;

public class PNAResourceDocument {
    private static final String TAG = "PNAResDoc";
    private @NonNull
    ArrayList<Resource> mResources = new ArrayList<>();

    public void addResource(@NonNull Resource resource) {
        mResources.add(resource);
    }

    @NonNull
    public List<Resource> getResources() {
        return mResources;
    }

    /**
     * Reports only the resource count. dumpResources logs the count and then each resource at info
     * level.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PNAResourceDocument{\n");
        sb.append("Resources Count:").append(mResources.size()).append("\n");
        sb.append("\n");
        sb.append('}').append("\n");
        return sb.toString();
    }

    public void dumpResources() {
        Log.i(TAG,"Count: " + mResources.size());
        for(Resource res:mResources) {
            Log.i(TAG,res.toString());
        }
    }
}
