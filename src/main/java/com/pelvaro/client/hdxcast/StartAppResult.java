/*
 * Carries a start request's outcome to the callback: success with maximum width and height, or
 * failure with a reason.
 */
package com.pelvaro.client.hdxcast;

class StartAppResult {
    boolean success;
    int maxWidth;
    int maxHeight;
    String reason;

    StartAppResult(boolean success, int w, int h) {
        this.success = success;
        maxWidth = w;
        maxHeight = h;
        this.reason = "";
    }

    /**
     * Failures carry zero width and height.
     */
    private StartAppResult(String reason) {
        this.success = false;
        this.reason = reason;
        this.maxWidth = 0;
        this.maxHeight = 0;
    }

    static StartAppResult failureResult(String reason) {
        return new StartAppResult(reason);
    }
}
