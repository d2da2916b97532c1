package com.pelvaro.client.Receiver.calraNia.ui;

public interface InspectionView {

    /**
     * @param visible true to show the progress indicator, false to hide it.
     */
    void setProgressVisible(boolean visible);
}
