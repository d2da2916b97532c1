/*
 * Drives BrowserWebViewClient directly with null views and records every BrowserCallback call as a
 * line of text, in order. One assertion then checks both the calls and their order. The scenario
 * is a clean HTTPS page, an SSL error on that host, another page on the same host, an HTTPS page
 * on a different host, and finally plain HTTP on that host.
 */
package app.browser;

import static org.junit.Assert.assertEquals;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The in-app browser shows a page as secured only for a non-HTTP address whose host has had no
 * SSL error; the web view client tells its BrowserCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserWebViewClientTest {

    private final List<String> events = new ArrayList<>();

    private final BrowserCallback recorder = new BrowserCallback() {
        @Override public void onPageStarted(String url) { events.add("started " + url); }
        @Override public void onPageFinished(String url) { events.add("finished " + url); }
        @Override public void onProgressChanged(WebView view, int newProgress) { events.add("progress " + newProgress); }
        @Override public void onUrlLoading(String url) { events.add("loading " + url); }
        @Override public void setSecured(boolean flag) { events.add("secured " + flag); }
        @Override public void onSslError(SslError error) { events.add("ssl error " + error.getUrl()); }
        @Override public void showError(String errorDescription) { events.add("error " + errorDescription); }
    };

    @Test
    public void hostWithAnSslErrorAndPlainHttpAreNotSecured() {
        BrowserWebViewClient client = new BrowserWebViewClient(recorder);
        client.onPageStarted(null, "https://portal.example.com/start", null);

        @SuppressWarnings("deprecation")
        SslCertificate certificate = new SslCertificate("portal.example.com", "Unknown CA", "20260101000000Z", "20270101000000Z");
        // The error is raised for the login page, yet the next page on the same host is also
        // reported unsecured. So the client remembers the host, not just the page.
        client.onReceivedSslError(null, null, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://portal.example.com/login"));
        client.onPageStarted(null, "https://portal.example.com/home", null);
        client.onPageStarted(null, "https://other.example.com/", null);
        client.onPageStarted(null, "http://other.example.com/", null);

        // Each onPageStarted produces a secured line before its started line. The SSL error
        // produces secured false before the ssl error line.
        assertEquals(List.of(
                "secured true", "started https://portal.example.com/start",
                "secured false", "ssl error https://portal.example.com/login",
                "secured false", "started https://portal.example.com/home",
                "secured true", "started https://other.example.com/",
                "secured false", "started http://other.example.com/"), events);
    }
}
