/*
 * Groups the result listeners for the beacon requests; each AsyncTask in this package takes one in
 * its constructor and calls it from onPostExecute, so these methods run on the main thread after
 * the request finishes.
 */
package com.pelvaro.client.pasdk.beacon.asynctasks;

import com.pelvaro.client.pasdk.beacon.HubDevice;

public interface Callbacks {
    public interface GetDeviceDetailsCallback {
        public void onComplete(boolean success, HubDevice device);
    }

    public interface GetNameCallback {
        public void onComplete(boolean success, String result);
    }

    public interface GetSSLCallback {
        public void onComplete(boolean success, String result);
    }

    /**
     * GetSessionStatusTask calls exactly one of these three methods per request.
     */
    public interface GetSessionStatusCallback {
        public void onGetFailure();
        public void onRunning();
        public void onNotRunning();
    }

    public interface StartSessionCallback {
        public void onStartSuccess();
        public void onStartFailure();
    }

    public interface StopSessionCallback {
        public void onStopSuccess();
        public void onStopFailure();
    }
}
