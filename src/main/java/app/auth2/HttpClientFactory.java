/*
 * Creates an OkHttpClient, given a string naming the logging context.
 */
package app.auth2;

import okhttp3.OkHttpClient;

public interface HttpClientFactory {
    OkHttpClient createHttpClient(String logContext);
}
