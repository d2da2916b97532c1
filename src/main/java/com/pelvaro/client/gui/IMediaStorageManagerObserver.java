package com.pelvaro.client.gui;

import android.support.annotation.NonNull;

public interface IMediaStorageManagerObserver {

     /**
     * Callback method to notify media storage detach event.
      * @param storageVolumeName name of the storage volume of the detach event.
     */
    void onMediaStorageDetachEvent(@NonNull String storageVolumeName);

    /**
     * Callback method to notify media storage attach event.
     */
    void onMediaStorageAttachEvent();
}
