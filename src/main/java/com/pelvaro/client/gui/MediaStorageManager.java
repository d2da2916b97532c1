package com.pelvaro.client.gui;

import java.util.ArrayList;
import java.util.List;

public class MediaStorageManager {

    private String state;
    private String storageVolumeName;
    private List<IMediaStorageManagerObserver> observers = new ArrayList<>();
    private boolean isEventReceivedOnPause = false;
    private static String TAG = "MediaStorageManager";

    public static MediaStorageManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        static final MediaStorageManager INSTANCE = new MediaStorageManager();
    }

    /**
     * get the media storage state
     * @return the state
     */
    public String getState() {
        return state;
    }

    /**
     * get the media storage volume
     * @return the storageVolumeName
     */
    public String getStorageVolumeName() {
        return storageVolumeName;
    }

    /**
     * set the storage state
     * @param state name of the state
     */
    void setState(String state) {
        this.state = state;
    }

    /**
     * set the storage volume
     * @param storageVolumeName name of the storage volume
     */
    void setStorageVolumeName(String storageVolumeName) {
        this.storageVolumeName = storageVolumeName;

        if (storageVolumeName != null) {
            notifyAllObservers();
        }
    }

    /**
     * Add observer in list of observers
     * @param listener of type IMediaStorageManagerObserver
     */
    public synchronized void attachListener(IMediaStorageManagerObserver listener) {
        observers.add(listener);
    }

    /**
     * notify all observers if any media storage event is received
     */
    private void notifyAllObservers() {

        for (IMediaStorageManagerObserver observer : observers) {

            if (this.getState().equals(android.content.Intent.ACTION_MEDIA_MOUNTED)) {

                observer.onMediaStorageAttachEvent();

            } else if (this.getState().equals(android.content.Intent.ACTION_MEDIA_EJECT)) {

                observer.onMediaStorageDetachEvent(this.getStorageVolumeName());
            }
        }
    }

    /**
     * Boolean value set to check if
     * any media mount event was received on pause
     * @param isEventReceivedOnPause is true if received on pause else false
     */
    void setEventReceivedOnPause(boolean isEventReceivedOnPause) {
        this.isEventReceivedOnPause = isEventReceivedOnPause;
    }

    /**
     * check if any event was received when
     * screen was on pause
     * @return boolean
     */
    private boolean isEventReceivedOnPause () {
        return isEventReceivedOnPause;
    }

    /**
     * notify all observers if any mount event was received on pause
     */
    void notifyDeviceMountObservers() {
        if (isEventReceivedOnPause()) {
            setEventReceivedOnPause(false);
            for (IMediaStorageManagerObserver observer : observers) {
                observer.onMediaStorageAttachEvent();
            }
        }
    }
}
