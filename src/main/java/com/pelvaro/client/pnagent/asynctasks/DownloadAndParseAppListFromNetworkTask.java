/*
 * Downloads a profile's application list XML and streams it through a SAX parser, storing each
 * parsed application in the profile database inside one transaction. doInBackground gets the
 * stream from getAppEnumXmlStream, and AppEnumXmlHandler calls onAppParsed for each application;
 * content and ica30 entries go to processApp, and all other entries are skipped. Every row touched
 * in a run is tagged with a random sequence number. On success, rows for the profile that carry a
 * different number are removed before the transaction is committed. onPreExecute gives the UI a
 * cancel hook, and onPostExecute reports the final status to the completion callback.
 */
package com.pelvaro.client.pnagent.asynctasks;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.Util;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.authmanager.accessgateway.AccessGatewayInformation;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.JSPUtils;
import com.pelvaro.client.pnagent.asynctasks.parameters.DownloadAndParseApplistParams;
import com.pelvaro.client.pnagent.asynctasks.results.AsyncTaskResult;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.codec.Ctx1Codec;
import com.pelvaro.client.pnagent.codec.IconDecoder;
import com.pelvaro.client.pnagent.contenthandlers.AppData;
import com.pelvaro.client.pnagent.contenthandlers.AppEnumXmlHandler;
import com.pelvaro.client.pnagent.contenthandlers.ContentHandlersUtil;
import com.pelvaro.client.pnagent.contenthandlers.FolderManager;
import com.pelvaro.client.pnagent.contenthandlers.IApplicationParsedCallback;
import com.pelvaro.client.pnagent.contenthandlers.IConfigXmlParser;
import com.pelvaro.client.pnagent.contenthandlers.PatternMatcher;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.networking.XMLRequestBuilder;
import com.pelvaro.client.pnagent.networking.XenAppServices;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.xml.parsers.SAXParser;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DownloadAndParseAppListFromNetworkTask extends IAsyncTask.DefaultDelegate<DownloadAndParseApplistParams, Void, AsyncTaskResult>{


	private static final String TAG = "DownloadAndParseAppListFromNetworkTask";
	/**
	 * Shared across instances; each run draws one value from it to tag the rows it writes, so rows
	 * not refreshed in that run can be told apart afterwards.
	 */
	private static Random random = new Random();
	/**
	 * Gets the pre-execute notification and the cancel hook.
	 */
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;
	/**
	 * Told about cancellation, success or failure, always with m_profileData.
	 */
	private AsyncTaskCallbackInterfaces.DownloadAndParseAppListCallbacks m_completionCallback;
	/**
	 * Supplies the HTTP client, user name, domain, config parser, gateway info and the profile row
	 * id that scopes all database work.
	 */
	private ProfileData m_profileData;
	//A projection used in order to get just the row IDs for applications
	private static final String[] ROWID_COLUMN_ONLY = new String[] {"_id"};

	//These arrays are used to allow decoding bitmap data with minimal allocations
	private int[] m_iconScratch48px = new int[48 * 48];
	/**
	 * These buffers are reused across icon decodes, so a buffer's contents are only valid until
	 * the next icon of the same size is decoded.
	 */
	private int[] m_iconScratch32px = new int[32 * 32];
	private int[] m_iconScratch16px = new int[16 * 16];
	
	
	//--------------------------
	// Constructor
	//--------------------------
	public DownloadAndParseAppListFromNetworkTask(AsyncTaskEventSinks.UIEventSink uiCallback, AsyncTaskCallbackInterfaces.DownloadAndParseAppListCallbacks completionCallback, ProfileData profileData) 
	{
		m_uiCallback = uiCallback;
		m_completionCallback = completionCallback;
		m_profileData = profileData;

	}




	//--------------- IAsyncTaskDelegate methods ---------------------

	//-----------------------------------------
	//onPreExecute 
	//Runs on UI thread. Notifies the UI and 
	//supplies a cancel callback 
	//-----------------------------------------

	@Override
	public void onPreExecute(final IAsyncTask<DownloadAndParseApplistParams, Void, AsyncTaskResult> task) {
		Log.v(TAG, "onPreExecute");


		// When the UI cancels, the task is cancelled and the completion callback is told directly.
		// The background code then sees isCancelled and stops parsing.
		m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
			public void onCancelled()
			{
				task.cancel(true);
				Log.d(TAG, "onCancelled");
				m_completionCallback.onDownloadAndParseAppListCancelled(m_profileData);
			}


		}, true);
	}





	//--------------------------------------------
	//getAppEnumXmlStream 
	//Runs on background thread.
	//Retrieves Application list xml file from the server
	//--------------------------------------------

	private static InputStream getAppEnumXmlStream(
			HttpClientHelper.IExtendedHttpClient httpClient,
			boolean bUsingSmartCardAuth, 
			String userName, char[] password, String domain, 
			IConfigXmlParser configXmlParser, 
			AccessGatewayInformation agInfo, 
			AsyncTaskResult taskResult) 
	{
		// With smart card auth, user name, password and domain are sent as empty values, and the
		// request goes to the smart card enum URL instead of the normal one.
		String usernameToBePassed = bUsingSmartCardAuth ? "" : userName;
		char[] passwordToBePassed = bUsingSmartCardAuth ? "".toCharArray() : password;
		String domainToBePassed = bUsingSmartCardAuth ? "" : domain;

		// The password is encoded with Ctx1Codec before it is put into the request XML.
		String enumXmlRequest = XMLRequestBuilder.buildRequestForAppEnumEx(usernameToBePassed, 
				new String(Ctx1Codec.encodeArray(passwordToBePassed)), domainToBePassed);

		String contentType = "text/xml";

		// JSP servers take the request encoded as a form body instead of raw XML.
		if(configXmlParser.isJspServer())
		{			
			enumXmlRequest = JSPUtils.EncodeForJSP(enumXmlRequest);
			contentType = "application/x-www-form-urlencoded";

		}

		//Retrieve app enum feed
		InputStream appEnumXmlStream = XenAppServices.getApplicationList(
				httpClient,
				bUsingSmartCardAuth ? configXmlParser.getSCEnumURL() : configXmlParser.getEnumURL(), 
						enumXmlRequest,
						contentType, 
						agInfo, 
						taskResult);

		// May be null. doInBackground treats null as a failure and reads the reason from
		// taskResult.
		return appEnumXmlStream;
	}


	//--------------------------------------------
	//doInBackground 
	//Runs on background thread. No UI updates 
	//can be performed in this method
	//--------------------------------------------
	@Override
	public AsyncTaskResult doInBackground(
			final IAsyncTask<DownloadAndParseApplistParams, Void, AsyncTaskResult> task,
			DownloadAndParseApplistParams... arg0) 
	{

		long beginTime = System.currentTimeMillis();
		final AsyncTaskResult result = new AsyncTaskResult();
		Log.v(TAG, "doInBackground entry");

		// Only the first parameter set is used.
		final DownloadAndParseApplistParams params = arg0[0];

		InputStream appEnumXmlStream = getAppEnumXmlStream(
				m_profileData.m_httpClient, 
				params.bUsingSmartCardAuth, 
				m_profileData.m_userName, 
				params.password, 
				m_profileData.m_domain, 
				m_profileData.m_configXmlParser, 
				m_profileData.m_agInfo, 
				result);

		// JSP responses can carry leading non-XML data that must be stripped before SAX parsing.
		// If nothing usable remains, the run is reported as a SAX failure.
		if(m_profileData.m_configXmlParser.isJspServer())
		{
			//Consume Leading Invalid data which is not XML
			appEnumXmlStream = JSPUtils.consumeLeadingXmlData(appEnumXmlStream);
			if (appEnumXmlStream == null)
				result.setTaskCompletionStatus(AsyncTaskStatus.StatusSAXException);
		}

		// On cancellation or with no stream, the database is never touched. Only an open stream is
		// closed.
		if (task.isCancelled() || appEnumXmlStream == null)
		{
			if (appEnumXmlStream != null) 
				Util.closeInputStream(appEnumXmlStream);

			//Report an unavailable resource as a failure to connect
			if (result.getTaskCompletionStatus() == AsyncTaskStatus.StatusResourceUnavailable)
			{
				Log.d(TAG, "Server returned StatusResourceUnavailable for application list request - converting to STATUS_UNABLE_TO_CONNECT");
				result.setTaskCompletionStatus(AsyncTaskStatus.StatusUnableToConnect);
			}
		} else {
			// The tag written to every application and folder row in this run. The cleanup in the
			// finally block depends on it.
			final int sequenceNumber = random.nextInt();



			try {
				// The transaction opened here is always ended in the finally block, so a failure
				// partway through never leaves a commit behind.
				params.db.beginTransaction();
				PatternMatcher matcher = new PatternMatcher();
				FolderManager folderManager = new FolderManager();
				// Runs once per parsed application while reader.parse is in progress. Throwing
				// SAXException on cancellation stops the parse between applications.
				AppEnumXmlHandler contentHandler = new AppEnumXmlHandler(new IApplicationParsedCallback() {

					public void onAppParsed(AppData appData) throws SAXException {
						if (task.isCancelled()) {
							throw new SAXException("Interrupted");
						}

						// Content takes precedence. For example, an entry listing both "content"
						// and "ica30" but with an invalid content address is stored as a normal
						// ica30 application.
						if (isContent(appData)) 
						{
							processApp(appData, true, params.db, m_profileData.getProfileRowId(), sequenceNumber, matcher, folderManager);
						} 
						else if (appData.clientTypes.contains("ica30")) 
						{
							processApp(appData, false, params.db,m_profileData.getProfileRowId(), sequenceNumber, matcher, folderManager);
						}

					}	      
				});

				// Skips parsing entirely if cancellation arrived while the handler was being set
				// up.
				if (task.isCancelled()) {
					Log.d(TAG, "Async Task Cancelled: Not parsing the Resources");
					throw new SAXException("Cancelled");
				}

				SAXParser parser = ContentHandlersUtil.getSaxParserFactoryInstance().newSAXParser();
				XMLReader reader = parser.getXMLReader();
				reader.setContentHandler(contentHandler);
				InputSource input = new InputSource(appEnumXmlStream);
				reader.parse(input);

			} catch (SAXException e) {
				// A SAXException caused by cancellation leaves the status unchanged. The cancelled
				// flag still keeps the finally block from committing.
				if (task.isCancelled()) {
					//Do nothing
				} else {
					Log.d(TAG, "parseAppEnumXml: caught SAXException");
					e.printStackTrace();
					result.setTaskCompletionStatus(AsyncTaskStatus.StatusSAXException);
				}
			} catch (IOException e) {
				Log.d(TAG, "parseAppEnumXml: caught IOException");
				e.printStackTrace();
				result.setTaskCompletionStatus(AsyncTaskStatus.StatusIOException);

			} catch (OutOfMemoryError e) {
				Log.d(TAG, "parseAppEnumXml: Caught out of memory error");
				e.printStackTrace();
				result.setTaskCompletionStatus(AsyncTaskStatus.StatusOutOfMemory);
			} catch (Exception e) {
				Log.d(TAG, "parseAppEnumXml: caught Exception");
				e.printStackTrace();
				result.setTaskCompletionStatus(AsyncTaskStatus.StatusParserConfigurationException);
			} finally {
				Util.closeInputStream(appEnumXmlStream);

				// Stale rows are removed and the work is committed only when the status still
				// reads StatusSuccess and the task was not cancelled. Otherwise the transaction
				// ends without being marked successful.
				if (AsyncTaskStatus.StatusSuccess == result.getTaskCompletionStatus() && !task.isCancelled()) {
					params.db.removeNonMatchingApplicationsForProfile(m_profileData.getProfileRowId(), sequenceNumber);
					params.db.setTransactionSuccessful();
				}
				params.db.endTransaction();
			}
		}
		long elapsedTime=System.currentTimeMillis()-beginTime;
		Log.d(TAG, "doInBackground time = " + elapsedTime +" ms");
		return result;
	}

	//---------------------------------------
	//onPostExecute 
	//Runs on UI thread
	//Notify listeners through appropriate callbacks 
	//--------------------------------------- 
	@Override
	public void onPostExecute(IAsyncTask<DownloadAndParseApplistParams, Void, AsyncTaskResult> task, AsyncTaskResult result)
	{
		AsyncTaskStatus taskResult = result.getTaskCompletionStatus();
		Log.v(TAG, "onPostExecute: taskResult = " + taskResult);

		// Any status other than StatusSuccess, including ones set from exceptions, is reported as
		// a failure along with that status.
		if (AsyncTaskStatus.StatusSuccess == taskResult) {
			m_completionCallback.onDownloadAndParseAppListSuccess(m_profileData);
		} 
		else {
			m_completionCallback.onDownloadAndParseAppListFailure(taskResult, m_profileData);
		}  

	}	



	//-----------------------------------
	// ContentHandler Helper Methods
	//-----------------------------------

	private static boolean isContent(AppData appData)
	{
		// An entry counts as content only if it lists the "content" client type and its
		// contentAddress passes the published content URI check.
		boolean bIsContent = false;
		if(appData.clientTypes.contains("content"))
		{
			bIsContent = Util.isValidPublishedContentURI(appData.contentAddress);
		}
		return bIsContent;
	}


	//Helper function that processes the xml applications, and inserts or updates them in the database
	protected void processApp(AppData appData, boolean bContent, ProfileDatabase database, int sessionId, int createSequence, PatternMatcher matcher, FolderManager folderManager) 
	{

		boolean bFeatured = false;
		boolean bMobile = false;
		boolean bUnikey = false;

		// Featured, mobile and unikey flags come from markers in the description and apply only to
		// non-content entries. Content entries keep all three false.
		if (!bContent) 
		{
			bFeatured = matcher.isFeaturedApplication(appData.description);
			bMobile = matcher.isMobileApplication(appData.description);
			bUnikey = matcher.isUnikeyApplication(appData.description);
		}

		// The lookup is by internal and friendly name within this profile. It returns -1 unless
		// exactly one row matches, and -1 leads to an insert.
		int applicationRowId = (int)getApplicationRowId(database, sessionId, appData.inName, appData.fName);
		if (-1 == applicationRowId) 
		{
			// An empty folder is stored as null. The content address is stored only for content
			// entries. The new row carries createSequence, so the later cleanup keeps it.
			database.insertApplication(
					sessionId,
					appData.inName, 
					appData.fName,
					PatternMatcher.getStrippedDescriptionString(appData.description), 
					appData.folder.length() == 0 ? null : appData.folder, 
							bFeatured,
							bMobile, 
							bUnikey, 										
							getIconBitmap(appData), 
							createSequence,
							bContent, 
							bContent ? appData.contentAddress : null, 
									appData.fileExtensions,
									appData.bAppIsDesktop				
					);
		}  
		else 
		{
			// The update also writes createSequence, which marks an existing row as current so
			// removeNonMatchingApplicationsForProfile keeps it.
			database.updateApplication(
					applicationRowId, 
					PatternMatcher.getStrippedDescriptionString(appData.description),
					appData.folder.length() == 0 ? null : appData.folder,
							bFeatured,
							bMobile, 
							bUnikey, 										
							getIconBitmap(appData), 
							createSequence,
							bContent, 
							bContent ? appData.contentAddress : null,
									appData.fileExtensions,
									appData.bAppIsDesktop );
		}

		//If the application belongs to a folder, insert the folder into its table, if not already there.

		if (appData.folder.length()!= 0) {
			// Folders are tagged with the same sequence number as the applications in this run.
			folderManager.insertFolderIntoDb(database, sessionId, createSequence, appData.folder);
		}

	}

	//Returns a row id for an application.
	private static long getApplicationRowId(ProfileDatabase db, int sessionId, String inName, String fName) {
		long id = -1;
		Cursor cur = db.getApplicationByName(sessionId, inName, fName, ROWID_COLUMN_ONLY);
		// Zero matches or more than one match both leave id at -1.
		if ((cur.getCount() == 1) && (cur.moveToFirst())) {
			id = cur.getLong(cur.getColumnIndex("_id"));
		}
		cur.close();
		return id;
	}

	//Returns application bitmap if iconData is present.
	private Bitmap getIconBitmap(AppData appData) {

		Bitmap iconBitmap = null;

		// 32bpp icon data is preferred and is decoded into a scratch buffer chosen by icon size.
		// Otherwise the legacy icon string is used. With neither, the result is null and the row
		// is stored without an icon.
		if (!TextUtils.isEmpty(appData.iconData) && appData.iconBpp == 32) {

			iconBitmap = IconDecoder.generateBitmapFrom32bppData(appData.iconData, appData.iconSize, getBitmapPixels(appData.iconSize));
		}  
		else if (!TextUtils.isEmpty(appData.icon)) 
		{
			iconBitmap = IconDecoder.generateBitmapFromLegacyData(appData.icon);
		}
		return iconBitmap;
	}

	/**
	 * Returns a scratch buffer used by IconDecoder to store pixel data.
	 * This is done to allow IconDecoder to decode bitmap data with minimal
	 * reallocations (as the pixel is about to be copied into a defintive
	 * Bitmap creating additional buffers and copying image data around
	 * would be wasteful).
	 */
	private int[] getBitmapPixels(int iconSize) 
	{
		int[] ret = null;
		// Maps an icon size to its preallocated buffer. For example, 32 gives the 1024-element
		// array. Any size other than 16, 32 or 48 returns null.
		switch (iconSize) 
		{
		case 16:
			ret = m_iconScratch16px;
		break;
		case 32:
			ret = m_iconScratch32px;
		break;
		case 48:
			ret = m_iconScratch48px;
		break;
		default:
			break;
		}
		return ret;
	}

}
