package importing;

import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * The outcome of a soft token import: 0 on success, else the error code that the token screens
 * turn into a message.
 */
public class ImportResult implements UseCase.UseCaseResult {
    public final int errorCode;

    public ImportResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
