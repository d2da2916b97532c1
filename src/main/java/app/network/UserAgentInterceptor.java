/*
 * OkHttp interceptor that tags the calling thread's network traffic with its thread id. It also
 * appends the proxy id to each request's User-Agent before passing the request on.
 */
package app.network;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import app.mam.AppLogger;
import app.mitm.SslExceptionUtils;

public class UserAgentInterceptor implements Interceptor
{
    private final Context context;

    public UserAgentInterceptor(Context context)
    {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        // Thread ids are long; the cast keeps the low 32 bits for the int tag.
        int trafficStatsTag = (int) Thread.currentThread().getId();
        TrafficStats.setThreadStatsTag(trafficStatsTag);

        final String proxy_id = SslExceptionUtils.getProxyId(context);

        AppLogger.logger.debug5("Updating user agent. Is valid user agent=" + !TextUtils.isEmpty(proxy_id));

        String originalUA = chain.request().header("User-Agent");
        AppLogger.logger.debug5("User-Agent string before update=" + originalUA);
        String newUA;

        // Example: User-Agent app with id abc gives app abc; with no header, the id alone becomes
        // the value.
        if (!TextUtils.isEmpty(originalUA))
        {
            newUA = originalUA + " " + proxy_id;
        }
        else
        {
            newUA = proxy_id;
        }

        Request request = chain.request().newBuilder().header("User-Agent", newUA).build();

        return chain.proceed(request);
    }
}
