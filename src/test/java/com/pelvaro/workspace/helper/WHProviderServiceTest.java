/*
 * A JDK HttpServer is started on a free loopback port; its /store handler answers 200 with the
 * instance-id header. WHModule is initialized with a fixed client dependency, and the same
 * dependency is also set as a Koin property. getAuthTypeWithStoreTemplate then runs against the
 * server's URL on a worker thread, and the server is stopped afterwards.
 */
package com.pelvaro.workspace.helper;

import static org.junit.Assert.assertEquals;

import com.pelvaro.workspace.helper.model.CtxStoreAuthType;
import com.pelvaro.workspace.helper.model.IWHClientDependency;
import com.pelvaro.workspace.helper.model.IWHGetClientDependency;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The helper tells a store's auth type from the store's instance-id header: a store that sends it
 * is CIPDSAUTH, one that doesn't is UNDEFINED.
 */
@RunWith(RobolectricTestRunner.class)
public class WHProviderServiceTest {

    @Test
    public void authTypeFollowsTheStoreInstanceHeader() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress() to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/store", exchange -> {
            exchange.getResponseHeaders().add("X-StoreFront-InstanceId", "store-1");
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The dependency supplies no cookies, a fresh OkHttp builder and a fixed user agent.
        IWHClientDependency dependency = new IWHClientDependency() {
            @Override public CookieJar getCookieJar() { return CookieJar.NO_COOKIES; }
            @Override public OkHttpClient.Builder getOkHttpClientBuilder() { return new OkHttpClient.Builder(); }
            @Override public String getUserAgent() { return "test"; }
        };
        WHModule.initialize(RuntimeEnvironment.getApplication(), false, () -> dependency);
        KoinHolder.INSTANCE.getKoin().setProperty("whGetClientDependencyProperty", (IWHGetClientDependency) () -> dependency);
        String url = "http://localhost:" + server.getAddress().getPort() + "/store";
        try {
            // The call runs on a worker thread and get() blocks for its result; a failure there
            // surfaces as an ExecutionException.
            Object type = Executors.newSingleThreadExecutor()
                    .submit(() -> WHProviderService.getAuthTypeWithStoreTemplate(url).getData()).get();
            assertEquals(CtxStoreAuthType.CIPDSAUTH, type);
        } finally {
            // The server is stopped even when the assertion fails, and 0 means no grace period.
            server.stop(0);
        }
    }
}
