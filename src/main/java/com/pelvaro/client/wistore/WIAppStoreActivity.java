package com.pelvaro.client.wistore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.pnagent.PNAgentUtil;
import com.pelvaro.client.pnagent.activities.PreferencesActivity;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.wistore.asynctasks.DownloadIcaFileAndLaunchEngineTask;

import java.net.MalformedURLException;
import java.net.URL;

public class WIAppStoreActivity extends Activity implements
		OnCancelListener {
	
	private static final String ICA_MIME_TYPE 						= "application/x-ica";
	public static final String INTENT_KEY_WI_STORE_TYPE 			= "wiStoreType"; // For XenApp or XenDesktop
	private static final String DEFAULT_WEB_STORE_PATH_XEN_APP 		= "/Citrix/XenApp";
	private static final String DEFAULT_WEB_STORE_PATH_XEN_DESKTOP 	= "/Citrix/DesktopWeb";
	
	private Context 	m_context;
	private boolean 	m_bIsTabletDevice;
	private int 		m_databaseRowId;
	private int 		m_wiStoreType; // XenApp or XenDesktop type
	private WebView 	m_webView;
	private ProgressDialog 	m_progressDialog;
	private wiWebViewClient m_webClient;
	private ProfileDatabase m_db;
	private Cursor 			m_accountCursor;
	private static final String TAG = "WIAppStoreActivity";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.tablet_wi_app_store);
        m_context = this;
        
        Intent intent = getIntent();
        m_bIsTabletDevice = PNAgentUtil.isTabletDevice(this);
        // -1 means no profile row was passed; onCreate then loads no page.
        m_databaseRowId = intent.getIntExtra("DatabaseRowIdKey", -1);
        m_wiStoreType = intent.getIntExtra(INTENT_KEY_WI_STORE_TYPE, -1);
        
        m_webView = (WebView)findViewById(R.id.tablet_wi_app_store_webview);
        
        m_webView.requestFocus();
        m_webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // Touches request focus so the page can receive keyboard input; returning
                        // false lets the WebView still handle the event.
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        
        if (-1 != m_databaseRowId) {
			m_db = ProfileDatabase.openProfileDatabase(this);
			m_accountCursor = m_db.getProfile(m_databaseRowId);
		
			// setupWebView and loadAppStore run only when the profile row exists; otherwise the
			// WebView stays blank.
			if (null != m_accountCursor && m_accountCursor.moveToFirst()) {
				setupWebView();
				loadAppStore();
			}

			// The cursor and database are closed as soon as the URL has been read, so
			// m_accountCursor must not be used after onCreate.
			if (null != m_accountCursor) {
				m_accountCursor.close();
				m_db.close();
			}
		}
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Let the system create the Options menu for non-tablets only
    	if (m_bIsTabletDevice)
    		return false;
    	
		MenuInflater inflater = getMenuInflater();
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.wistoreactivitymenu, menu);
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bResult = true;
		
		switch (item.getItemId()) {
		case R.id.menuItemSettings:
			Intent intent = new Intent(this, PreferencesActivity.class);
			// Passes the same row id so the settings screen edits this profile, even when it is
			// -1.
			intent.putExtra("ProfileId", m_databaseRowId);
			intent.putExtra("launchedWIAppStoreKey", 1);
			startActivity(intent);
			break;

		default:
			bResult = false;
		}

		return bResult;
	}
    
    private boolean loadAppStore() {
		boolean bResult = false;
		
		// User entered site address from the account database
		String strUrl = m_accountCursor.getString(m_accountCursor.getColumnIndex("hostName"));

		// Create proper URL from the user entered address for loading in the WebView
		strUrl = getWebStoreAddress(strUrl);
		if (null != strUrl) {
			// Load the app store
			m_webView.loadUrl(strUrl);
			bResult = true;
		}
		
		return bResult;
	}
    
    /** Converts the user-entered site address into a valid Web Store Address
     * */
    private String getWebStoreAddress(String strUrl) {
    	String strWebStoreUrl = null;
    	String strDefaultPath;
    	
    	URL url = null;
    	
    	// Convert string to url, with default protocol as HTTP
    	try {
    		// see if address contains schema
    		url = new URL(strUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            try{
            // schema not found, retry with http
            strUrl = "http://" + strUrl;
            url = new URL(strUrl);
            } catch(MalformedURLException e1){
            	e1.printStackTrace();
            }
            
        }
    	
    	// At this point we must have the url string or return from here
		if (null != url) {
			// Get the protocol from the address
			String strProtocol = url.getProtocol();
			
			// Get the host from the address
			String strHost = url.getHost();
			
			// Get the path from the address
			String strPath = url.getPath();
			
			// If path is empty, we need to provide a default one.
			if (url.getPath().equals("")) {
				// 1 = XenApp
				if (m_wiStoreType == 1) {
					strPath = DEFAULT_WEB_STORE_PATH_XEN_APP;
				}
				// 2 = XenDesktop
				else if (m_wiStoreType == 2) {
					strPath = DEFAULT_WEB_STORE_PATH_XEN_DESKTOP;
				}				
			}
			strDefaultPath = strPath;
			// Create a store url in correct format using protocol, host and default path
			strWebStoreUrl = strProtocol + "://" + strHost + strDefaultPath;
		}
		
    	return strWebStoreUrl;
    }
    
	private class wiWebViewClient extends WebViewClient {
		
		/**
		 * The listener argument is ignored; the dialog gets the activity as its cancel listener
		 * directly.
		 */
		public wiWebViewClient(OnCancelListener onCancelListener) {
			super();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.v(TAG, "onPageStarted with url: " + url);
			// The dialog is created only once; later pages reuse the stored instance, and a
			// dismissed dialog is not shown again.
			if (null == m_progressDialog)
				m_progressDialog = ProgressDialog.show(WIAppStoreActivity.this, null, m_context.getString(R.string.strConnectionDialogMsg), true, true, WIAppStoreActivity.this);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.v(TAG, "onPageFinished with url: " + url);
			if (null != m_progressDialog && m_progressDialog.isShowing())
				m_progressDialog.dismiss();
			
		}
		
		@Override
		public void onReceivedError (WebView view, int errorCode, String description,
                String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Toast.makeText(WIAppStoreActivity.this, description, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(TAG, "shouldOverrideUrlLoading with url: " + url);
			// Returning false keeps every navigation inside this WebView.
			return false;
		}
		
		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			Log.v(TAG, "onReceivedSslError");
			// Pages with any certificate error are always refused; the load is cancelled and only
			// a log entry is written.
			handler.cancel();
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			// On API 11 and above, detect the ica file request as a loaded resource
			if (Build.VERSION.SDK_INT >= 11) {
				Log.v(TAG, "onLoadResource with url=" + url);
				// ica file is identified by checking "launch.ica" 
				if (url.contains("launch.ica")) {
					DownloadIcaFileAndLaunchEngineTask engTask = new DownloadIcaFileAndLaunchEngineTask(WIAppStoreActivity.this, url, m_webView, m_databaseRowId);
					engTask.execute();
				}
			}
		}
		
	}
	
	private void setupWebView() {
		m_webClient = new wiWebViewClient(this);
		m_webView.setWebViewClient(m_webClient);
		
        // Setup the webview
        WebSettings settings = m_webView.getSettings();
        // JavaScript must be enabled for the store pages to work.
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        
		
		// Below API 11, use the download listener to catch the ica file and launch the session
		if (Build.VERSION.SDK_INT < 11) {
		m_webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAngent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Log.v("onDownloadStart", "url=" + url + "mimeType = "+ mimetype);
				// Downloading .ica file can be identified by checking the
				//mime type "application/x-ica"
				if (ICA_MIME_TYPE.equals(mimetype)) {
					DownloadIcaFileAndLaunchEngineTask engTask = new DownloadIcaFileAndLaunchEngineTask(WIAppStoreActivity.this, url, m_webView, m_databaseRowId);
					engTask.execute();
				}
			}

		});
		}
	}

	/**
	 * Dismisses the progress dialog and stops loading the page when the dialog is cancelled.
	 * dialog -
	 * Dialog shown by WebViewClient.onPageStarted(WebView view, String url, Bitmap favicon)
	 * 
	 */
	public void onCancel(DialogInterface dialog) {
		if (null != m_progressDialog && m_progressDialog.isShowing())
			m_progressDialog.dismiss();
		// The WebView is null if this runs before onCreate has set it.
		if (null != m_webView ) {
		// stop loading page
			m_webView.stopLoading();
		}
	}
	
}
