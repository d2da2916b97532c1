package com.pelvaro.client.hdxcast;

public class AsyncTaskCallbacks {
    /**
     * Callback interface for task StopAppTask to return the result.
     */
    public interface StopAppTaskCallback {
        /**
         * Only one of these two methods is called for each stop attempt.
         */
        public void onStopSuccess();
        public void onStopFailure();
    }

    /**
     * Callback interface for task StartAppTask to return the result.
     */
    public interface StartAppTaskCallback {
        /**
         * On success the width and height of the started display are passed back.
         */
        public void onStartSuccess(int width, int height);
        public void onStartFailure(String reason);
    }

    /**
     * Callback interface for task GetSSLTask to return the result.
     */
    public interface GetSSLCallback {
        /**
         * When completed is false, result holds GetSSLResult.INVALID_PORT rather than a port.
         */
        public void onComplete(boolean completed, String result);
    }

    /**
     * Callback interface for task GetAppStatus to return the result.
     */
    public interface GetAppStatusCallback {
        /**
         * Exactly one of these three is called for each status check: running, not running, or the
         * check itself failed.
         */
        public void onRunning();
        public void onNotRunning();
        public void onGetFailure();
    }
}
