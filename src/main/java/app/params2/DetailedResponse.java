/*
 * Extends BaseResponse with a fixed detail string, plus a message, headers and retry count that
 * callers fill in through the setters after construction.
 */
package app.params2;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;

import java.util.Map;

public class DetailedResponse extends BaseResponse {

    private Map headers;
    private final String detail;
    private String message;
    /**
     * An int, so it reads 0 until setRetryCount is called; message and headers read null until
     * they are set.
     */
    private int retryCount;

    /**
     * Goes through BaseResponse's error constructor, so responseType becomes ERROR.
     */
    public DetailedResponse(ErrorType error, String userInput, String detail) {
        super(error, userInput);
        this.detail = detail;
    }

    public DetailedResponse(ResponseType responseType, ErrorType error, String userInput, String detail) {
        super(responseType, error, userInput);
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }

    public String getMessage() {
        return message;
    }

    public Map getHeaders() {
        return this.headers;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

}
