/*
 * Hosts one WebView from the activity's layout and gives subclasses a shared way to configure it,
 * load addresses and wipe its stored private data. onCreate inflates the layout, stores the
 * WebView in m_webView and creates the cookie sync instance. onResume and onPause then start or
 * stop cookie sync and resume or pause the WebView: a helper does this on Honeycomb and later, and
 * a reflective call does it on older releases. Subclasses call setupWebView with their client
 * before loadAddress. History, form data, SSL choices and cache are cleared at setup and again on
 * destroy.
 */
package com.pelvaro.client.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.VersionSpecific.HoneycombHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public class WebViewBaseActivity extends Activity
{
  /**
   * Set to this in onCreate so the anonymous download listener can pass the activity as a Context.
   */
  protected Activity m_activity;
  protected WebView  m_webView;
  /**
   * Filled once in onCreate and not read elsewhere in this class.
   */
  protected boolean  m_isTabletDevice;

  public boolean onKeyDown (int keyCode, KeyEvent event)
  {
      boolean bResult = false;

      // Back walks the WebView's own history while it has any; otherwise the key goes to the
      // default Activity handling.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && m_webView.canGoBack())
      {
        m_webView.goBack();
        bResult = true;
      }
      else
      {
        bResult = super.onKeyDown(keyCode, event);
      }

      return bResult;
  } 

  @Override
  public void onResume() 
  {
    super.onResume();
    // Paired with stopSync in onPause; getInstance only works because onCreate already called
    // createInstance.
    CookieSyncManager.getInstance().startSync();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      HoneycombHelper.pauseWebView(m_webView, false);
    }
    else
    {
      // Releases below Honeycomb get the WebView resumed through a by-name reflective call, and a
      // failed lookup is only logged.
      callHiddenWebViewMethod("onResume");
    }
  } 

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Wipes the view's data after the activity is torn down; m_webView must still be the view set
    // in onCreate.
    clearPrivateData(m_webView, this);
  }

  @Override
  public void onPause() 
  {
    super.onPause();
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides any soft keyboard attached to the WebView's window before the activity goes to the
    // background.
    imm.hideSoftInputFromWindow(m_webView.getWindowToken(), 0);
    CookieSyncManager.getInstance().stopSync();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      HoneycombHelper.pauseWebView(m_webView, true);
    }
    else
    {
      callHiddenWebViewMethod("onPause");
    }

  } 
  
  /**
   * Looks up a public no-argument WebView method by name and invokes it on m_webView, doing
   * nothing while m_webView is null. All three reflection failures are logged and swallowed, so a
   * release without the method leaves the WebView unchanged instead of crashing the lifecycle
   * call.
   */
  private void callHiddenWebViewMethod(String name)
  {
    if (m_webView != null)
    {
      Method m;
      String tag = "callHiddenWebViewMethod";
      try 
      {
        m = WebView.class.getMethod(name);
        m.invoke(m_webView);
      }
      catch (NoSuchMethodException e) 
      {
        Log.e(tag, "No such method: " + name, e);
      }
      catch (IllegalAccessException e) 
      {
        Log.e(tag, "Illegal Access: " + name, e);
      }
      catch (InvocationTargetException e) 
      {
        Log.e(tag, "Invocation Target Exception: " + name, e);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    
    // Window features must be requested before setContentView, or the platform throws.
    requestWindowFeature(Window.FEATURE_PROGRESS);

    setContentView(R.layout.wi_app_store_activity);

    m_activity = this;

    m_isTabletDevice = Platform.isTabletDevice(this);
    
    m_webView = (WebView)findViewById(R.id.tablet_wi_app_store_webview);

    m_webView.requestFocus();
    
    // Must come before any CookieSyncManager.getInstance call, including those in onResume and
    // onPause.
    CookieSyncManager.createInstance(m_activity);

    // On each press and release the WebView takes focus back if it lost it, so keyboard input goes
    // to the page. Returning false lets the WebView still handle the touch itself.
    m_webView.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        switch (event.getAction()) 
        {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_UP:
            if(!v.hasFocus()) {
                v.requestFocus();
            }
            break;
        }
        return false;
      }
    });
  }

  /**
   * Clears state held by this view, then the app-wide WebView database entries for forms, HTTP
   * auth and saved passwords. The database part is skipped when getInstance yields null.
   */
  protected static void clearPrivateData(WebView webView, Context context) 
  {
    webView.clearHistory();
    webView.clearFormData();
    webView.clearSslPreferences();
    webView.clearCache(true);

    WebViewDatabase webViewDb = WebViewDatabase.getInstance(context);
    if (webViewDb != null)
    {
      webViewDb.clearFormData();
      webViewDb.clearHttpAuthUsernamePassword();
      webViewDb.clearUsernamePassword();
    }
  }

  public static boolean hasCookies()
  {
    CookieManager mgr = CookieManager.getInstance();
    return mgr.hasCookies();
  }

  /**
   * clearCache only empties the favicon database, while clearCookies removes the cookies shared by
   * every WebView in the app.
   */
  public static void cleanup()
  {
    clearCache();
    clearCookies();
  }

  public static void clearCache()
  {
    WebIconDatabase.getInstance().removeAllIcons();
  }

  public static void clearCookies()
  {
    CookieManager mgr = CookieManager.getInstance();
    mgr.removeAllCookie();
  }

  protected String getWebStoreAddress(String address)
  {
    String fqdn = null;
    URL url = null;
    try {
      url = new URL(address);
    } 
    catch (MalformedURLException e) 
    {
      e.printStackTrace();
      String modAddress = "http://" + address;
      try 
      {
        url = new URL(modAddress);
      } 
      catch (MalformedURLException e1) 
      {
        e1.printStackTrace();
      }
    }

    if (url != null)
    {
      fqdn = url.toExternalForm();
    }
    
    return fqdn;
  }

  protected boolean loadAddress(String address)
  {
    boolean bResult = false;

    String webStoreAddress = getWebStoreAddress(address);

    // Nothing is loaded and false is returned when the address could not be turned into a URL.
    if (webStoreAddress != null)
    {
      m_webView.loadUrl(webStoreAddress);
      bResult = true;
    }

    return bResult;
  }

  @SuppressLint("SetJavaScriptEnabled")
  protected void setupWebView(WebViewClient webClient, boolean bSupportMultipleWin, boolean bRequiresDownloadListener)
  {
    if (bRequiresDownloadListener)
    {
      // Every download the page starts is handed to WebViewDownloadManager, with the activity as
      // context.
      m_webView.setDownloadListener(new DownloadListener() {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimetype, long contentLength) 
        {
          WebViewDownloadManager.startDownload(url, mimetype, userAgent, contentDisposition, m_activity);
        }
      });
    }

    m_webView.setWebViewClient(webClient);
    // Clearing before the settings are applied means the first page starts with no history, cache
    // or saved form data.
    clearPrivateData(m_webView, this);
    WebSettings settings = m_webView.getSettings();

    settings.setJavaScriptEnabled(true);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setSavePassword(false);
    settings.setSaveFormData(false);
    settings.setSupportZoom(true);

    //To disable built-in zoom controls, make sure below code is copied to any newly added activities using webview.
    boolean displayZoomControls = false;
    // Built-in zoom is enabled on every release; only Honeycomb and later can also hide the
    // on-screen controls, using the flag above.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    {
      settings.setBuiltInZoomControls(true);
    }
    else 
    {
      settings.setBuiltInZoomControls(true);
      HoneycombHelper.setDisplayZoomControls(settings, displayZoomControls);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      HoneycombHelper.setEnableSmoothTransition(settings);
    }

    // Multiple windows are enabled only when the caller asks, but scripts may always try to open
    // windows.
    if (bSupportMultipleWin)
    {
      settings.setSupportMultipleWindows(true);
    }

    settings.setJavaScriptCanOpenWindowsAutomatically(true);

    //enable web storage
    settings.setDomStorageEnabled(true);

    //enable plugins
    settings.setPluginState(WebSettings.PluginState.ON);

  }

}
