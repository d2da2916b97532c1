/*
 * A use-case request carrying a single log file path, fixed at construction. Its toString prints
 * the path under a generic Request label.
 */
package app.params2;

import com.pelvaro.client.Receiver.usecases.UseCase;

public final class LogFileRequest implements UseCase.UseCaseRequest
{
    private final String mLogFilePath;

    public LogFileRequest(String logFilePath)
    {
        mLogFilePath = logFilePath;
    }

    public String getLogFilePath()
    {
        return mLogFilePath;
    }

    @Override
    public String toString()
    {
        return "Request{" +
        ", mLogFilePath=" + mLogFilePath +
        '}';
    }
}
