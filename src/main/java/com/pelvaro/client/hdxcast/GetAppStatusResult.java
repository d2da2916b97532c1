package com.pelvaro.client.hdxcast;

/**
 * Result of a GetAppStatus fetch; status is only read when statusGot is true.
 */
public class GetAppStatusResult {
    public boolean statusGot;
    public String status;

    public GetAppStatusResult(boolean statusGot, String status) {
        this.statusGot = statusGot;
        this.status = status;
    }
}
