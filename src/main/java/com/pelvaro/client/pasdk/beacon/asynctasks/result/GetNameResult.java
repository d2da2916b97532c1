/*
 * Holds the outcome of a name lookup: a success flag and the name it returned.
 */
package com.pelvaro.client.pasdk.beacon.asynctasks.result;

public class GetNameResult {
    public boolean status;
    public String name;

    public GetNameResult(boolean status, String name){
        this.status = status;
        this.name = name;
    }
}
