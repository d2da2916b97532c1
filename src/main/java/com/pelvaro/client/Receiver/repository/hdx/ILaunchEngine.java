/*
 * Contract shared by launch engines: start a session from a resource, from an ICA string, or from
 * an ICA string plus a path, each returning an int status.
 */
package com.pelvaro.client.Receiver.repository.hdx;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.Resource;

public interface ILaunchEngine {
    int launchSession(@NonNull Activity activity, @NonNull Resource resource, @NonNull String storeId);
    int launchSession(@NonNull Activity activity, @NonNull String icaFile, @NonNull String storeId);
    int launchSession(@NonNull Activity activity, @NonNull String icaFile, @NonNull String storeId, @NonNull String filePath);
}
