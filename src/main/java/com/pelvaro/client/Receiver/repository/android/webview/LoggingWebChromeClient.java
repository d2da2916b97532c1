/*
 * Adapts WebView's browser-chrome callbacks for the main screen by logging each call at warn level
 * and, in most cases, passing it unchanged to WebChromeClient's default. Three callbacks also
 * reach the MainScreenView given to the constructor. A closed window goes to attachWebView, a
 * new-window request's result message goes to sendMessage, and file-chooser requests are answered
 * by runScript. Log lines call toString on most arguments, so those arguments are expected to be
 * non-null.
 */
package com.pelvaro.client.Receiver.repository.android.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelvaro.client.Receiver.contracts.MainScreenView;
import com.pelvaro.client.Receiver.util.AppLogger;

public class LoggingWebChromeClient extends WebChromeClient
{
    public LoggingWebChromeClient(MainScreenView callbacks)
    {
        this.callbacks = callbacks;
    }

    /**
     * Host screen that receives window and file-chooser events; set once in the constructor and
     * never replaced.
     */
    private final MainScreenView callbacks;

    @Override
    public Bitmap getDefaultVideoPoster()
    {
        AppLogger.warn("WebChromeClient", "getDefaultVideoPoster");
        return super.getDefaultVideoPoster();
    }

    @Override
    public View getVideoLoadingProgressView()
    {
        AppLogger.warn("WebChromeClient", "getVideoLoadingProgressView");
        return super.getVideoLoadingProgressView();
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback)
    {
        // Only the callback object is logged; super's default gives no history, so nothing extra
        // is supplied to it.
        AppLogger.warn("WebChromeClient", "getVisitedHistory:"+callback.toString());
        super.getVisitedHistory(callback);
    }

    @Override
    public void onCloseWindow(WebView window)
    {
        AppLogger.warn("WebChromeClient", "onCloseWindow:"+window.toString());
        super.onCloseWindow(window);
        // super runs first, and only then does the host receive the closed window.
        callbacks.attachWebView(window);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        AppLogger.warn("WebChromeClient", "onConsoleMessage:"+consoleMessage.toString());
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
    {
        AppLogger.warn("WebChromeClient", "onCreateWindow:"+view.toString()+" : "+isDialog+" : "+isUserGesture+" : "+resultMsg.toString());
        // Under WebChromeClient's contract, returning true accepts the new-window request, and
        // resultMsg must then be sent carrying the WebView that will host the window. That message
        // is handed to sendMessage, and super is not called. Every request is accepted, dialogs
        // and ones without a user gesture included, so none falls back to the default refusal.
        callbacks.sendMessage(resultMsg);
        return true;
    }

    @Override
    public void onGeolocationPermissionsHidePrompt()
    {
        AppLogger.warn("WebChromeClient", "onGeolocationPermissionsHidePrompt");
        super.onGeolocationPermissionsHidePrompt();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
        AppLogger.warn("WebChromeClient", "onGeolocationPermissionsShowPrompt:"+origin+" : "+callback.toString());
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onHideCustomView()
    {
        AppLogger.warn("WebChromeClient", "onHideCustomView");
        super.onHideCustomView();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
        AppLogger.warn("WebChromeClient", "onJsAlert:"+view.toString()+" : "+url+" : "+message+" : "+result.toString());
        // Returning super's result, false by default, lets WebView show its own alert dialog; the
        // beforeunload, confirm and prompt overrides below behave the same way.
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result)
    {
        AppLogger.warn("WebChromeClient", "onJsBeforeUnload:"+view.toString()+" : "+url+" : "+message+" : "+result.toString());
        return super.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
    {
        AppLogger.warn("WebChromeClient", "onJsConfirm:"+view.toString()+" : "+url+" : "+message+" : "+result.toString());
        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
    {
        // defaultValue is forwarded to super but left out of the log line.
        AppLogger.warn("WebChromeClient", "onJsPrompt:"+view.toString()+" : "+url+" : "+message+" : "+result.toString());
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request)
    {
        AppLogger.warn("WebChromeClient", "onPermissionRequest:"+request.toString());
        // Without a grant or deny from elsewhere, the default handling refuses the page's
        // permission request.
        super.onPermissionRequest(request);
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request)
    {
        AppLogger.warn("WebChromeClient", "onPermissionRequestCanceled:"+request.toString());
        super.onPermissionRequestCanceled(request);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
        AppLogger.warn("WebChromeClient", "onProgressChanged:"+view.toString()+" : "+newProgress);
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon)
    {
        // The icon is concatenated rather than passed to toString, so a null bitmap logs as null
        // instead of throwing.
        AppLogger.warn("WebChromeClient", "onReceivedIcon:"+view.toString()+" : "+icon);
        super.onReceivedIcon(view, icon);
    }

    @Override
    public void onReceivedTitle(WebView view, String title)
    {
        AppLogger.warn("WebChromeClient", "onReceivedTitle:"+view.toString()+" : "+title);
        super.onReceivedTitle(view, title);
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed)
    {
        AppLogger.warn("WebChromeClient", "onReceivedTouchIconUrl:"+view.toString()+" : "+url+" : "+precomposed);
        super.onReceivedTouchIconUrl(view, url, precomposed);
    }

    @Override
    public void onRequestFocus(WebView view)
    {
        AppLogger.warn("WebChromeClient", "onRequestFocus:"+view.toString());
        super.onRequestFocus(view);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        AppLogger.warn("WebChromeClient", "onShowCustomView:"+view.toString()+" : "+callback);
        super.onShowCustomView(view, callback);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
    {
        AppLogger.warn("WebChromeClient", "onShowFileChooser:"+webView.toString()+" : "+filePathCallback+" : "+fileChooserParams.toString());
        // runScript's boolean becomes the answer to WebView, and super is not called. True
        // promises that filePathCallback will later receive a value or null. False lets WebView
        // apply its default handling.
        return callbacks.runScript(filePathCallback);
    }
}
