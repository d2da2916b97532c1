/*
 * Mutable holder for three path strings, one each for a capture, its metadata and its thumbnail.
 * The constructor sets all three, and each setter replaces one independently. Nothing is
 * validated, so any of the paths may be null.
 */
package com.pelvaro.client.module.vd.mobilevc.events.params;

public class CapturedFiles {
    private String captureFilePath;
    private String metadataFilePath;
    private String thumbnailFilePath;

    public CapturedFiles(String captureFilePath, String metadataFilePath, String thumbnailFilePath) {
        this.captureFilePath = captureFilePath;
        this.metadataFilePath = metadataFilePath;
        this.thumbnailFilePath = thumbnailFilePath;
    }

    public String getCaptureFilePath() {
        return captureFilePath;
    }

    public String getMetadataFilePath() {
        return metadataFilePath;
    }

    public String getThumbnailFilePath() {
        return thumbnailFilePath;
    }

    public void setCaptureFilePath(String captureFilePath) {
        this.captureFilePath = captureFilePath;
    }

    public void setMetadataFilePath(String metadataFilePath) {
        this.metadataFilePath = metadataFilePath;
    }

    public void setThumbnailFilePath(String thumbnailFilePath) {
        this.thumbnailFilePath = thumbnailFilePath;
    }
}
