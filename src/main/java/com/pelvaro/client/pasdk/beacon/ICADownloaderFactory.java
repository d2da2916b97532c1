/*
 * Keeps one ICADownloader in a static field for the whole process, and get returns null until set
 * is called.
 */
package com.pelvaro.client.pasdk.beacon;

public class ICADownloaderFactory {
    private static IRanger.ICADownloader icaDownloader;

    static public void set(IRanger.ICADownloader downloader) {
        icaDownloader = downloader;
    }

    static public IRanger.ICADownloader get() {
        return icaDownloader;
    }
}
