/*
 * Request carrying only the user's input string, set once and returned by getUserInput.
 */
package app.params2;

import com.pelvaro.client.Receiver.usecases.UseCase;

public class UserInputRequest implements UseCase.UseCaseRequest {

    private final String userInput;

    public UserInputRequest(String userInput) {
        this.userInput = userInput;
    }

    public String getUserInput() {
        return userInput;
    }
}
