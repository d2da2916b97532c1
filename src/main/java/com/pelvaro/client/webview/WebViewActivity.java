/*
 * Shows a page in a web view after seeding the cookie store with session cookies passed in the
 * launching Intent. onCreate reads the URL, the cookie strings and the nav-control flag, sets up
 * the web view, and then starts an async task. That task clears all cookies, waits briefly, sets
 * the passed cookies for the URL's host, and only then loads the address. Page-load callbacks
 * toggle m_isLoading and rebuild the options menu, which swaps Refresh for Stop while loading and
 * disables back and forward when there is no history. A chrome client drives the progress bar and
 * file uploads, whose results return through onActivityResult.
 */
package com.pelvaro.client.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/*
 * (non-Javadoc) This activity is used to load a passed in URL in a Web View.
 * It passes in a cookie with the URL load.
 * 
 * This class extends WebViewBaseActivity which has the common web view functionality.
 * 
 * @see com.pelvaro.client.webview.WebViewBaseActivity
 */
public class WebViewActivity extends WebViewBaseActivity
{
    // //////////////////////////////////////////////////////////////////////////////////////
    // Private constants
    // //////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = "WebViewActivity";

    // //////////////////////////////////////////////////////////////////////////////////////
    // Public constants
    // //////////////////////////////////////////////////////////////////////////////////////
    public static final String APP_URL_INTENT_KEY = "APP_URL";
    /**
     * This extra holds an ArrayList of cookie strings, each set for the page host before the first
     * load.
     */
    public static final String COOKIE_HEADER_ARRAY_INTENT_KEY = "COOKIE_HEADER_ARRAY";
    public static final String PAGE_TITLE_KEY = "PAGE_TITLE_KEY";
    /**
     * Boolean extra that defaults to true; passing false removes the back and forward menu items.
     */
    public static final String SHOW_NAV_CONTROLS = "showNavControls";

    // //////////////////////////////////////////////////////////////////////////////////////
    // Private Members
    // //////////////////////////////////////////////////////////////////////////////////////
    private String m_address;
    /**
     * The host part of m_address; passed cookies are stored under this host.
     */
    private String m_host;
    /**
     * May be null, in which case no cookies are set and the page loads without them.
     */
    private ArrayList<String> m_cookies;
    private boolean m_bShowNavControls = true;
    /**
     * True from onPageStarted, or from a Refresh tap, until onPageFinished or a Stop tap; it
     * decides whether Refresh or Stop is shown.
     */
    private boolean m_isLoading;

    // //////////////////////////////////////////////////////////////////////////////////////
    // @see android.app.Activity#onCreate(android.os.Bundle)
    // //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing Intent closes the activity, while an empty URL only logs and leaves the
        // activity open without calling setupWebView.
        if (intent != null)
        {
            m_address = intent.getStringExtra(APP_URL_INTENT_KEY);
            if (!TextUtils.isEmpty(m_address))
            {
                m_cookies = intent.getStringArrayListExtra(COOKIE_HEADER_ARRAY_INTENT_KEY);
                m_bShowNavControls = intent.getBooleanExtra(SHOW_NAV_CONTROLS, true);
                String PageTitle = intent.getStringExtra(PAGE_TITLE_KEY);
                try
                {
                    // Parsing comes first, so a malformed address skips setup and the cookie task
                    // entirely. For a valid address, m_host is set before the cookie task reads
                    // it.
                    URL url = new URL(m_address);
                    m_host = url.getHost();

                    // Setup runs before the cookie task starts; the page itself is loaded only in
                    // that task's onPostExecute.
                    setupWebView();
                    WebViewCommon.drawActionBarTitle(this, PageTitle);

                    // Synchronize the cookie Manager and Load this URL
                    // which contains any Access Gateway session cookies.
                    DelegatingAsyncTask.create(new WebViewCookieSyncTask(), IAsyncTask.Impl.getTaskLogger("WebViewCookieSync.")).execute();

                }
                catch (MalformedURLException e)
                {
                    displayInvalidUrlError(m_address);
                    e.printStackTrace();
                }
            }
            else
            {
                Log.e(TAG, "URL passed is null or empty");
            }
        }
        else
        {
            // if nothing is passed teminate this activity
            finish();
        }
    }

    private void displayInvalidUrlError(String pageUrl)
    {
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
    // //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webviewactivitymenu, menu);
        // Once these items are removed, onPrepareOptionsMenu finds them null and skips their
        // enable/disable handling.
        if (!m_bShowNavControls)
        {
            menu.removeItem(R.id.menuItemBackWard);
            menu.removeItem(R.id.menuItemForward);
        }
        return true;
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
    // //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = null;

        // Handle enabling/disabling navigation as necessary
        item = menu.findItem(R.id.menuItemBackWard);
        if (item != null)
        {
            // Icon and enabled state switch together; this runs whenever the menu is invalidated,
            // for example after every page start and finish.
            if (!m_webView.canGoBack())
            {
                item.setIcon(R.drawable.back_disabled);
                item.setEnabled(false);
            }
            else
            {
                item.setIcon(R.drawable.back);
                item.setEnabled(true);
            }
        }

        item = menu.findItem(R.id.menuItemForward);
        if (item != null)
        {
            if (!m_webView.canGoForward())
            {
                item.setIcon(R.drawable.forward_disabled);
                item.setEnabled(false);
            }
            else
            {
                item.setIcon(R.drawable.forward);
                item.setEnabled(true);
            }
        }

        // Refresh and Stop share one slot, and exactly one of them is visible depending on
        // m_isLoading. These two items are not null-checked, so the menu resource must contain
        // both.
        item = menu.findItem(R.id.menuItemRefresh);
        MenuItem itemStop = menu.findItem(R.id.menuItemStop);
        if (m_isLoading)
        {
            item.setVisible(false);
            itemStop.setVisible(true);
        }
        else
        {
            item.setVisible(true);
            itemStop.setVisible(false);
        }

        return true;
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
    // //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays true for every listed id; only unlisted ids return false, leaving them to the
        // framework.
        boolean bResult = true;

        switch (item.getItemId())
        {
            // The home button and Done both stop any load in progress and close the activity.
            case android.R.id.home:
                m_webView.stopLoading();
                finish();
                break;
            case R.id.menuItemBackWard:
                if (m_webView.canGoBack())
                {
                    m_webView.goBack();
                }
                break;
            case R.id.menuItemForward:
                if (m_webView.canGoForward())
                {
                    m_webView.goForward();
                }
                break;
            case R.id.menuItemRefresh:
                // The flag is set before the reload, so a menu prepared before onPageStarted
                // already shows Stop.
                this.m_isLoading = true;
                m_webView.reload();
                break;
            case R.id.menuItemStop:
                WebViewActivity.showStoppingToast(m_activity);
                // Clearing the flag here brings Refresh back the next time the menu is prepared.
                this.m_isLoading = false;
                m_webView.stopLoading();
                break;
            case R.id.menuItemDone:
                m_webView.stopLoading();
                finish();
                break;
            default:
                bResult = false;
                break;
        }

        return bResult;
    }

    private static void showStoppingToast(Context context)
    {
        // show a message saying we are stopping the process.
        Toast t = Toast.makeText(context, context.getString(com.pelvaro.Receiver.R.string.stopping), Toast.LENGTH_SHORT);
        t.show();
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only the file-chooser request is handled. A cancelled pick still answers the pending
        // callback, with null. Clearing m_uploadFile afterwards means the next chooser starts with
        // no leftover callback.
        if (requestCode == FILECHOOSER_RESULTCODE)
        {
            if (m_uploadFile != null)
            {
                Uri result = null;

                if (resultCode == RESULT_OK)
                {
                    result = intent.getData();
                }

                m_uploadFile.onReceiveValue(result);
                m_uploadFile = null;
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    /*
     * (non-Javadoc) Set up the WebViewClient and WebChromeClient interfaces on
     * the web view.
     */
    protected ValueCallback<Uri> m_uploadFile;
    /**
     * This MIME filter lets the chooser offer any file type, whatever accept type the page asked
     * for.
     */
    private static final String AcceptAllFiles = "*/*";
    /**
     * This request code links the chooser started in openFileChooser to its result in
     * onActivityResult.
     */
    protected static final int FILECHOOSER_RESULTCODE = 99;
    // //////////////////////////////////////////////////////////////////////////////////////
    private void setupWebView()
    {
        // Web view progress runs from 0 to 100, while the activity progress bar takes 0 to 10000,
        // so progress is multiplied by 100 below; for example, 45 becomes 4500.
        setupWebView(new wiWebViewClient(this), false, true);

        // Set the progress bar when page is loading.
        m_webView.setWebChromeClient(new WebChromeClient()
        {

            // Sets the progress of the progress bar.
            public void onProgressChanged(WebView view, int progress)
            {
                // Update the progress bar with page loading progress
                WebViewActivity.this.setProgress(progress * 100);
            }

            // Page titles are ignored, so the action bar keeps the title passed in the Intent.
            public void onReceivedTitle(WebView settings, String bTitle)
            {

            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
            {
                // Returning false declines to create a new window, so requests from the page to
                // open one get none.
                return false;
            }

            // Android specific
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType)
            {
                Log.d(TAG, "openFileChooser - acceptType = " + acceptType);

                // The callback is kept for onActivityResult, which answers it and clears it once
                // the chooser returns.
                m_uploadFile = uploadFile;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // The requested acceptType is only logged; the chooser offers all file types.
                i.setType(AcceptAllFiles);

                WebViewActivity.this.startActivityForResult(Intent.createChooser(i, m_activity.getString(com.pelvaro.Receiver.R.string.filePickerPrompt)), FILECHOOSER_RESULTCODE);
            }

            // This single-argument variant forwards an empty accept type, which the two-argument
            // form does not use for filtering.
            public void openFileChooser(ValueCallback<Uri> uploadMsg)
            {
                // openFileChooser is technically hidden API but must be overridden in order to work
                this.openFileChooser(uploadMsg, "");
            }

            @Override
            public void onCloseWindow(WebView window)
            {
                Log.d(TAG, "onCloseWindow - page closing window");
                // A page asking to close its window ends the whole activity.
                WebViewActivity.this.finish();
            }
        });
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    private class wiWebViewClient extends WebViewClientBase
    {

        public wiWebViewClient(Activity activity)
        {
            super(activity);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            // invalidateOptionsMenu makes onPrepareOptionsMenu run again, so Refresh/Stop and
            // back/forward reflect the new loading state.
            m_isLoading = true;
            invalidateOptionsMenu();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // Cleared on every finished load, including loads started by back, forward or reload.
            m_isLoading = false;
            invalidateOptionsMenu();
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    private class WebViewCookieSyncTask extends IAsyncTask.DefaultDelegate<Void, Void, Boolean>
    {
        /**
         * Set in onPreExecute and used again in onPostExecute, so the same manager both clears the
         * store and refills it.
         */
        CookieManager m_cookieManager;

        @Override
        public void onPreExecute(IAsyncTask<Void, Void, Boolean> asyncTask)
        {
            // Get the cookie manager and accept cookies.
            m_cookieManager = CookieManager.getInstance();
            m_cookieManager.setAcceptCookie(true);
            // Removes every stored cookie, not only this host's, before the Intent cookies are
            // added.
            m_cookieManager.removeAllCookie();
        }

        @Override
        public Boolean doInBackground(IAsyncTask<Void, Void, Boolean> asyncTask, Void... params)
        {
            // 250ms delay
            SystemClock.sleep(250);
            // onPostExecute ignores this result; this step only delays the cookie writes by about
            // 250 ms after the clear.
            return false;
        }

        @Override
        public void onPostExecute(IAsyncTask<Void, Void, Boolean> asyncTask, Boolean iResult)
        {
            // Synchronize the cookie used for Auth.
            if (m_cookies != null)
            {
                for (String stringCookie : m_cookies)
                {
                    // Each string is stored under the bare host taken from m_address, not under
                    // the full URL.
                    m_cookieManager.setCookie(m_host, stringCookie);
                }

                // Sync the cookie.
                CookieSyncManager.getInstance().sync();
            }

            // The page loads even when no cookies were passed, just without them.
            loadAddress(m_address);
        }

    }

}
