/*
 * A use-case result that holds a file URI together with a response type and an error type. All
 * three are fixed at construction and read back through getters.
 */
package app.params2;

import android.net.Uri;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class LogDownloaderResponse implements UseCase.UseCaseResult
{

    private final Uri mFileUri;
    private final ResponseType mResult;
    private final ErrorType mError;

    public LogDownloaderResponse(Uri fileUri, ResponseType responseType, ErrorType errorType)
    {
        mFileUri = fileUri;
        mResult = responseType;
        mError = errorType;
    }

    public ErrorType getErrorType()
    {
        return mError;
    }

    public Uri getUri()
    {
        return mFileUri;
    }

    public ResponseType getResponseType()
    {
        return mResult;
    }
    /**
     * Prints only the response and error types. The URI is left out of the text, and the printed
     * label differs from the class name.
     */
    public String toString()
    {
        return "LogDownloaderParamsResponse{" +
        ", mResult=" + getResponseType() +
        ", mError=" + getErrorType() +
        '}';
    }
}
