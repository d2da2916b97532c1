/*
 * Pairs whether a session status was obtained with the status string itself, stored exactly as
 * passed.
 */
package com.pelvaro.client.pasdk.beacon.asynctasks.result;

public class GetSessionStatusResult {
    public boolean statusGot;
    public String status;

    public GetSessionStatusResult(boolean statusOfGetSessionStatus, String sessionStatus) {
        this.statusGot = statusOfGetSessionStatus;
        this.status = sessionStatus;
    }
}
