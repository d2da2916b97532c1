package com.pelvaro.client.module.vd.mobilevc.events.params;

/**
 * A captured audio recording, as its captured event reports it (file size in bytes, sizes in pixels, duration in
 * seconds); all 0 until set.
 */
public class CapturedAudioProperties {
    private int fileSize;
    private int quality;
    private int encoding;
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

    public int getEncoding() {
        return encoding;
    }

    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
