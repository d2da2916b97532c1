/*
 * A BaseResponse with one extra optional message string, which stays null until setMessage is
 * called. The response type, error type and input go through the three-argument base constructor.
 */
package app.params2;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;

public class MessageResponse extends BaseResponse {

    private String message= null;

    public MessageResponse(ResponseType responseType, ErrorType errorType, String userInput) {
        super(responseType, errorType, userInput);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
