package com.pelvaro.Receiver.featureflag;

/**
 * Error body of the flag service, read with Gson from a response that is not HTTP 200.
 */
public class ErrorResponse extends GsonClass {
    public String code;
    public String message;
}
