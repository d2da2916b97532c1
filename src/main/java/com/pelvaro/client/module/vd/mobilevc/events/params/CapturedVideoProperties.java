/*
 * Holds the video values that MRVCEventVideoCaptured copies into its event. Each field has a plain
 * getter and setter with no checks.
 */
package com.pelvaro.client.module.vd.mobilevc.events.params;

/**
 * A captured video, as its captured event reports it (file size in bytes, sizes in pixels, duration in
 * seconds); all 0 until set.
 */
public class CapturedVideoProperties {
    /**
     * The event writes these in its own order: file size, width, height and duration as 4-byte
     * fields, then encoding, quality and camera selection as 2-byte fields.
     */
    private int fileSize;
    private int quality;
    private int cameraSelection;
    private int encoding;
    private int width;
    private int height;
    /**
     * Duration goes out in 4 bytes, right after height.
     */
    private int duration;

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getCameraSelection() {
        return cameraSelection;
    }

    public void setCameraSelection(int cameraSelection) {
        this.cameraSelection = cameraSelection;
    }

    public int getEncoding() {
        return encoding;
    }

    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
