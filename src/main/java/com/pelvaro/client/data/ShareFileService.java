/*
 * Talks to a remote file-sharing REST API for the app. One process-wide instance turns an account
 * subdomain into endpoint URLs and keeps the session authId, the user name, and the decrypted
 * password or SAML token; every request runs on the httpClient field. Most request methods fill
 * the caller's HttpGet or HttpPost, execute it, parse the JSON envelope (error, errorCode,
 * errorMessage, value) with Gson, and write the outcome into the caller's DataAsyncTaskResult.
 * initialize or prepareForActiveDataAccount must run first to set URLs and credentials, then
 * performAuthenticationEx obtains authId. Favorite folders live in a server-side config blob that
 * the Ex methods read and rewrite.
 */
package com.pelvaro.client.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.CtxIoUtils;
import com.pelvaro.client.Util;
import com.pelvaro.client.VERSION;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTaskResult;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTaskStatus;
import com.pelvaro.client.data.dataasynctasks.FolderShareTask;
import com.pelvaro.client.data.dataasynctasks.TaskProgress;
import com.pelvaro.client.data.dataasynctasks.parameters.FolderShareTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.SFContactsFetchTaskParams;
import com.pelvaro.client.data.jsonresponse.ConfigBlobJsonResponse;
import com.pelvaro.client.data.jsonresponse.ConfigBlobJsonResponse.ConfigBlob;
import com.pelvaro.client.data.jsonresponse.DataAccountJsonResponse;
import com.pelvaro.client.data.jsonresponse.DataAccountsJsonResponse;
import com.pelvaro.client.data.jsonresponse.DataItemsJsonResponse;
import com.pelvaro.client.data.jsonresponse.DataTreeViewJsonResponse;
import com.pelvaro.client.data.jsonresponse.DataTreeViewJsonResponse.TreeViewItem;
import com.pelvaro.client.data.jsonresponse.FileDataItemJsonResponse;
import com.pelvaro.client.data.jsonresponse.FolderDataItemJsonResponse;
import com.pelvaro.client.data.jsonresponse.FolderDataItemsJsonResponse;
import com.pelvaro.client.data.jsonresponse.SFAclListJsonResponse;
import com.pelvaro.client.data.jsonresponse.SFContactsGetJsonResponse;
import com.pelvaro.client.data.jsonresponse.SFContactsJsonResponse;
import com.pelvaro.client.data.jsonresponse.SimpleDataJsonResponse;
import com.pelvaro.client.data.jsonresponse.StringJsonResponse;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.results.DataSAMLtokenGetTaskResult;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.security.SecretKeyDecryptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Holds per-account session state in instance fields, and getInstance hands the same object to
 * every caller, so initialize, prepareForActiveDataAccount and reset change the state all callers
 * see. Request methods read authId and the URL fields when they build each request, so a later
 * reset does not alter a request that is already built.
 */
public class ShareFileService implements DataService 
{
	private static String TAG = "ShareFileService";
	/**
	 * Session token sent as the authid parameter by most requests; null or empty means
	 * isAuthenticated is false. initialize and reset null it, prepareForActiveDataAccount may
	 * restore a stored value from ProfileDatabase, and performAuthenticationEx replaces it with
	 * the value the server returns.
	 */
	private String authId;
	/**
	 * Account subdomain substituted into restLink and restLinkSSO; fetchThumbnail also puts it
	 * after the @ in the thumbnail path.
	 */
	private String subdomain;
	/**
	 * Connection timeout in milliseconds: 10000 ms is 10 seconds. The field is public and not
	 * final, so other code can change it at run time.
	 */
	public static int DATA_CONNECTION_TIME_OUT_DURATION = 10000;
	/**
	 * Socket read timeout in milliseconds: 3 * 60 * 1000 = 180000 ms, that is 3 minutes.
	 */
	public static int DATA_SOCKET_READ_TIME_OUT_DURATION = 3 * 60 * 1000;
	
	/**
	 * Compared with the parentid of a tree-view reply in listSharedFoldersEx; a root whose parent
	 * is this value yields no shared folders.
	 */
	public static  final String VRootFolderName = "vroot";
	/**
	 * Folder id passed to getTreeView as the starting node of listSharedFoldersEx.
	 */
	public static  final String RootFolderName = "root";
	public static  final String Downloads = "Downloads";
	/**
	 * Type and id markers matched against DataItem.type and DataItem.id to drop entries from
	 * listings and search results; FolderType is also sent as the type filter when only folders
	 * are listed.
	 */
	public static  final String BoxId = "box";
	public static  final String AccountType = "account";
	public static  final String UserType = "user";
	public static  final String FolderType = "folder";
	public static  final String FileType = "file";
	public static  final String NoteType = "note";
	public static  final String LinkType = "link";

    /**
     * Base REST address template. String.format puts the subdomain in place of %s, and initialize
     * and prepareForActiveDataAccount then append an endpoint page plus a fixed query prefix
     * ending in '&', so URL-encoded parameters can be concatenated directly.
     */
    private static String restLink = "https://%s.sharefile.com/rest/";
    /**
     * SSO login template whose query already ends in '&'. performAuthenticationEx posts to the
     * copy kept in ssoUrl, while requestDeviceRegistrationForSSO formats its own copy from the
     * token's subdomain.
     */
    private static String restLinkSSO = "https://%s.sharefile.com/saml-acs.aspx?apilogin=1&fmt=json&";
	/**
	 * Static, yet set from the instance's subdomain in prepareForActiveDataAccount; it stays null
	 * until that method has run once.
	 */
	private static String ssoUrl;
    /**
     * Thumbnail base. fetchThumbnail appends the size, the authId@subdomain segment and the file
     * id directly to it, with no query string.
     */
    private static String thumbnailUrl = "https://m.sharefile.com/mthumbs";
    /**
     * Account lookup endpoint used by fetchAccountInfo. It needs no subdomain because the user
     * name and password travel in the query.
     */
    private static String universalAuthUrl = "https://sfapi.sharefile.com/rest/getAuthID.aspx?fmt=json&";
	/**
	 * Maximum age of a stored SAML token: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, measured
	 * from the token's m_timeStamp.
	 */
	private static long SAML_TOKEN_REFETCH_FREQ_IN_MS = 24 * 60 * 60 * 1000;

	/**
	 * Credentials used by performAuthenticationEx. userName goes in the id header, and on the
	 * non-SSO path password goes in the encauth header.
	 */
	private String userName;
	private String password;
	/**
	 * Endpoint URLs rebuilt whenever the subdomain is set; each ends in '&' so request parameters
	 * can be appended.
	 */
	private String folderUrl;
	private String fileUrl;
	private String searchUrl;
	private String usersUrl;
	private String deviceUrl;
	private String treeviewUrl;
	private String configUrl;
	private Context context;
	private String appName;
	private String appVersion;
	private HttpClient httpClient;
	private String deviceName;
	/**
	 * Chooses the SSO or password path in prepareForActiveDataAccount and performAuthenticationEx.
	 * It is loaded from the profile database and cleared by reset.
	 */
	private boolean isSSO;
	/**
	 * Stored SAML token with its expiry and issue time, filled by prepareForActiveDataAccount in
	 * SSO mode. It must be non-null whenever isSSO is true, because both SSO branches dereference
	 * it without a check.
	 */
	private DataSAMLtokenGetTaskResult samltokenDB;

	/**
	 * Single instance, created lazily by getInstance.
	 */
	private static ShareFileService m_instance = null;
	private static final String SHAREFILE_API_PARAM_VIEW = "view";
	private static final String SHAREFILE_API_PARAM_FOLDERID = "folderid";
	private static final String SHAREFILE_API_PARAM_USERNAME = "username";
	private static final String SHAREFILE_API_PARAM_PASSWORD = "password";
	private static final String SHAREFILE_API_PARAM_ENCAUTH = "encauth";
	/**
	 * Operation values for the config endpoint: put writes the favorites blob, get reads it and
	 * delete removes it.
	 */
	private static final String SHAREFILE_API_PARAM_PUT_FAVORITES = "put";
	private static final String SHAREFILE_API_PARAM_GET_FAVORITES = "get";
	private static final String SHAREFILE_API_PARAM_DELETE_FAVORITES = "delete";
	private static final String SHAREFILE_API_PARAM_DELETE = "delete";
	private static final String SHAREFILE_API_PARAM_FILTER = "filter";
	private static final String SHAREFILE_API_PARAM_QUERY = "query";
	private static final String SHAREFILE_API_PARAM_OP = "op";
	private static final String SHAREFILE_API_PARAM_OVERWRITE = "overwrite";
	private static final String SHAREFILE_API_PARAM_FILENAME = "filename";
	private static final String SHAREFILE_API_PARAM_UPLOAD = "upload";
	private static final String SHAREFILE_API_PARAM_DOWNLOAD = "download";
	/**
	 * One parameter name used for many kinds of id: folder ids, file ids, stream ids, the e-mail
	 * address in isContactEmployee, and the user-name header in the login requests.
	 */
	private static final String SHAREFILE_API_PARAM_ID = "id";
	private static final String SHAREFILE_API_PARAM_EMAIL = "email";
	private static final String SHAREFILE_API_PARAM_NAME = "name";
	private static final String SHAREFILE_API_PARAM_VALUE_TRUE = "true";
	private static final String SHAREFILE_API_PARAM_VALUE_FALSE = "false";
	private static final String SHAREFILE_API_PARAM_APPVERSION = "appversion";
	private static final String SHAREFILE_API_PARAM_DEVICENAME = "devicename";
	private static final String SHAREFILE_API_PARAM_TOOL = "tool";
	private static final String SHAREFILE_API_PARAM_REGISTER = "register";
	private static final String SHAREFILE_API_PARAM_UGET = "uget";
	private static final String SHAREFILE_API_PARAM_DEVICEID = "deviceid";
	private static final String SHAREFILE_API_PARAM_AUTHID = "authid";
	private static final String SHAREFILE_API_PARAM_PATH = "path";
	private static final String SHAREFILE_API_PARAM_VROOT = "vroot";
	private static final String SHAREFILE_API_PARAM_MODE = "mode";
	private static final String SHAREFILE_API_PARAM_TYPE = "type";
	private static final String SHAREFILE_API_PARAM_VALUE_ACCOUNT = "account";
	/**
	 * Name of the server-side config blob that holds the favorite-folder list the Ex methods read
	 * and write.
	 */
	private static final String SHAREFILE_FAVORITES_CONFIG_FILE_NAME = "FMDSubscribedFolders";
	private static final String SHAREFILE_API_PARAM_EXTENDED = "extended";	
	private static final String SHAREFILE_API_PARAM_INCLUDEPREMISSIONS = "includepermissions";
	/**
	 * Same text as SHAREFILE_API_PARAM_TYPE; sent as the type request parameter for folder-only
	 * listings and for contact kinds.
	 */
	private static final String SHAREFILE_API_JSON_TYPE = "type";
	private static final String SHAREFILE_API_OP_GET = "get";                
	private static final String SHAREFILE_API_OP_GETEX = "getex";                
	private static final String SHAREFILE_API_OP_CREATE = "create";
	private static final String SHAREFILE_API_OP_DELETE = "delete";
	private static final String SHAREFILE_API_OP_UPLOAD = "upload";
	private static final String SHAREFILE_API_OP_DOWNLOAD = "download";
	/**
	 * The list operation sends listex. OP_LISTE sends liste and is used only for employee
	 * contacts.
	 */
	private static final String SHAREFILE_API_OP_LIST = "listex";
	private static final String SHAREFILE_API_OP_LISTE = "liste";
	private static final String SHAREFILE_API_OP_SEARCH = "search";
	private static final String SHAREFILE_API_OP_BREADCRUMBS = "breadcrumbs";
	private static final String SHAREFILE_API_OP_WIPECHECK = "wipecheck";
	private static final String SHAREFILE_API_OP_WIPEDONE = "wipedone";
	private static final String SHAREFILE_API_OP_GETACL = "getacl";
	private static final String SHAREFILE_API_OP_GRANT = "grant";
	private static final String SHAREFILE_API_OP_REVOKE = "revoke";
	private static final String SHAREFILE_API_OP_SEND = "send";
	private static final String SHAREFILE_API_OP_SEND_URL = "send-url";
	private static final String SHAREFILE_API_OP_GETFAVORITEFOLDERS = "getfavoritefolders";
	private static final String SHAREFILE_API_OP_ADDRESSBOOK = "getaddressbook";
	private static final String SHAREFILE_API_OP_SETFAVORITEFOLDER = "setfavoritefolder";
	private static final String SHAREFILE_API_OP_REMOVEFAVORITEFOLDER = "removefavoritefolder";
	private static final String SHAREFILE_API_OP_CONFIG = "config";
	private static final String SHAREFILE_API_PARAM_EXPIRATION_DAYS = "expirationDays";
	/**
	 * Expiry in days sent with every send and send-url request. It is kept as a string because it
	 * becomes a query value.
	 */
	private static final String SHAREFILE_API_LINK_EXPIRATION_IN_DAYS = "30";
	private static final String SHAREFILE_API_PARAM_RECURSIVE_FOLDER_SHARE = "recursive";
	private static final String SHAREFILE_API_PARAM_FOLDERSHARE_CUSTOM_MESSAGE = "notifymessage";
	private static final String SHAREFILE_API_PARAM_NOTIFYUSERONSHARE = "notifyaddeduser";
	private static final String SHAREFILE_API_PARAM_CONTACTS_PERSONAL = "personal";
	private static final String SHAREFILE_API_PARAM_CONTACTS_SHARED = "shared";
	private static final String SHAREFILE_API_PARAM_CONTACTS_GROUP = "group";
	/**
	 * Empty type value sent for contact kinds that no case of the switch in getSFContacts matches.
	 */
	private static final String SHAREFILE_API_PARAM_CONTACTS_DEFAULT = "";
	/**
	 * Multipart part name that carries the file bytes in upload.
	 */
	private static final String SHAREFILE_API_PARAM_FILE1 = "File1";
	/**
	 * Read buffer size for copyLarge: 1024 * 4 = 4096 bytes per read at most.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
	/**
	 * Multipart part name that carries the SAML token in the SSO login and registration posts.
	 */
	private static final String SHAREFILE_SSO_SAML_HEADER = "SAMLRESPONSE";
	
	/**
	 * Lazily creates the single instance while holding the class lock. The Context given on the
	 * first call is kept for the life of the process, and the arguments of later calls are
	 * ignored.
	 */
	public static synchronized ShareFileService getInstance(Context applicationContext)
	{
		if(m_instance == null)
		{
			m_instance = new ShareFileService(applicationContext);
		}
		return m_instance;
	}
	/**
	 * Private so that only getInstance creates the object. Reads the app name and version string
	 * once and builds deviceName from the manufacturer and model; for example, Maker and M1 give
	 * "Maker M1". deviceName is sent when the device registers.
	 */
	private ShareFileService(Context applicationContext)
	{
		context = applicationContext;
		// VERSION is initialized before getVersionString is called just below, which reads from
		// it.
		VERSION.initialize(context);
		appName = context.getString(R.string.app_name);
		appVersion = VERSION.getVersionString();
		deviceName = Build.MANUFACTURER + " " + Build.MODEL;
	}
	
	/**
	 * Sets the credentials and subdomain directly, rebuilds every endpoint URL and nulls authId,
	 * so performAuthenticationEx must run before the next authenticated request. isSSO and
	 * samltokenDB are left unchanged.
	 */
	@Override
	public void initialize(String username,String pword, String sDomain) {
		userName = username;
		password = pword;
		subdomain = sDomain;
		// Example: subdomain team gives a base ending in rest/, so folderUrl ends with
		// folder.aspx?fmt=json& and a request's encoded parameters such as authid=...&id=...
		// follow directly.
		String baseUrl = String.format(restLink,subdomain);
		folderUrl = baseUrl + "folder.aspx?fmt=json&";
		fileUrl =  baseUrl + "file.aspx?fmt=json&";
		searchUrl =  baseUrl + "search.aspx?fmt=json&";
		usersUrl = baseUrl + "users.aspx?fmt=json&";
		deviceUrl = baseUrl + "device.aspx?fmt=json&";
		treeviewUrl = baseUrl + "treeview.aspx?fmt=json&";
		configUrl = baseUrl + "config.aspx?fmt=json&";
		authId = null; //forces a new login - works both sso and non-sso
	}
	
	/**
	 * Loads the active profile's credentials when the session lacks them, checks that they are
	 * complete, and rebuilds all URLs. Returns true only when a usable login can be attempted; no
	 * network call is made. A profile id of -1 skips loading, so the checks then run on whatever
	 * fields are already set.
	 */
	@Override
	public boolean prepareForActiveDataAccount(int activeProfileID) {

		boolean isValidCredentials = false;
		if (activeProfileID != -1)
		{
			// The database is read only when there is no authId or the user name or subdomain is
			// empty. An authenticated session that has both keeps its in-memory credentials.
			if(!isAuthenticated() || Util.isNullOrEmptyString(userName) ||  Util.isNullOrEmptyString(subdomain))
			{
				ProfileDatabase profileDB = ProfileDatabase.obtainProfileDatabase(context);
				isSSO = profileDB.isDataAccountSSOEnabled(activeProfileID);
				userName = profileDB.getDataAccountUsername(activeProfileID);
				if (isSSO)
				{
					samltokenDB = profileDB.getDataAccountSamlToken(activeProfileID);
					// The SAML token is stored encrypted, and m_samlIV selects the key material
					// for SecretKeyDecryptor. If decryption yields null, m_samlToken keeps
					// whatever the database result already held.
					byte[] samlEncryted = samltokenDB.m_samlEncrypt;
					int samlIv = samltokenDB.m_samlIV;
					if (samlEncryted != null)
					{
						SecretKeyDecryptor decryptor = SecretKeyDecryptor.createInstance(context, samlIv);
						byte[] samlPlainText =  decryptor.getPlainText(samlEncryted);
						if(samlPlainText != null )
						{
							try{
							// Every Java platform must support UTF-8, so this catch exists only to
							// satisfy the checked exception.
							samltokenDB.m_samlToken = new String(samlPlainText,"UTF-8");
							}catch(UnsupportedEncodingException usee)
							{
								usee.printStackTrace();
							}
						}
					}
				}
				else
				{ // Non-SSO
					byte[] encpPassword = profileDB.getDataAccountPassword(activeProfileID);
					if (encpPassword !=null)
					{
						int passwordIV = profileDB.getDataAccountPasswordIvType(activeProfileID);
						// An IV type of 0 means the stored password is not decrypted, and the
						// password field keeps its previous value.
						if (passwordIV != 0)
						{
							SecretKeyDecryptor decryptor = SecretKeyDecryptor.createInstance(context, passwordIV);
							byte[] passPlainText =  decryptor.getPlainText(encpPassword);
							if(passPlainText != null )
							{
								try{
								password = new String(passPlainText,"UTF-8");
								}catch(UnsupportedEncodingException usee)
								{
									usee.printStackTrace();
								}
							}
						}
					}
				}
				subdomain = profileDB.getDataAccountSubDomain(activeProfileID);
				// Reusing the stored auth token lets isAuthenticated return true without a new
				// login; a null or empty stored token still needs one.
				authId = profileDB.getDataAccountAuthToken(activeProfileID);
				// The database handle is released before the SAML and password checks below, which
				// use only values already copied out of it.
				ProfileDatabase.releaseProfileDatabase(profileDB);
			}
		}
		
		if(isSSO)
		{
			boolean isValidSaml = false;
			long currentTime = System.currentTimeMillis();
			// An expiry of 0 is accepted as "no expiry". Otherwise the token must be unexpired and
			// issued within SAML_TOKEN_REFETCH_FREQ_IN_MS. For example, a token issued 25 hours
			// ago is 90,000,000 ms old, which is above 86,400,000, so it is rejected.
			if(samltokenDB.m_samlExpiry == 0 || samltokenDB.m_samlExpiry >= currentTime)
			{
				if ((currentTime - samltokenDB.m_timeStamp) <= SAML_TOKEN_REFETCH_FREQ_IN_MS)
				{
					isValidSaml = true;
					Log.d(TAG, "Saml Token is Valid. Issued less than twenty four hours ago");
				}
				else
				{
					isValidSaml = false;
					Log.e(TAG, "Saml Token issued prior to 24hrs. Renewing SAML token");
				}
			}
			else
			{
				isValidSaml = false;
				Log.e(TAG, "Saml Token has expired. Renewing SAML token");
				Log.e(TAG, "Saml Token Expiry : " + DataUtils.millisecToDate(samltokenDB.m_samlExpiry));
				Log.e(TAG, "Current Time : " + DataUtils.millisecToDate(currentTime));
			}
			
			// Any missing field or a stale token clears the in-memory token, and the method
			// returns false so that the caller obtains a fresh SAML token.
			if(Util.isNullOrEmptyString(userName) || Util.isNullOrEmptyString(subdomain) || Util.isNullOrEmptyString(samltokenDB.m_samlToken) || !isValidSaml)
			{
				samltokenDB.clear();
			}
			else
				isValidCredentials = true;
		}
		else
		{ // Non-SSO
			// Password login needs the user name, subdomain and password all non-empty.
			if(!Util.isNullOrEmptyString(userName) && !Util.isNullOrEmptyString(subdomain) && !Util.isNullOrEmptyString(password))
			{
				isValidCredentials = true;
			}
		}
		// URLs are rebuilt on every call, even when nothing was loaded, so they always match the
		// current subdomain.
		String baseUrl = String.format(restLink,subdomain);
		folderUrl = baseUrl + "folder.aspx?fmt=json&";
		fileUrl =  baseUrl + "file.aspx?fmt=json&";
		searchUrl =  baseUrl + "search.aspx?fmt=json&";
		usersUrl = baseUrl + "users.aspx?fmt=json&";
		deviceUrl = baseUrl + "device.aspx?fmt=json&";
		treeviewUrl = baseUrl + "treeview.aspx?fmt=json&";
		configUrl = baseUrl + "config.aspx?fmt=json&";
		// ssoUrl is refreshed here and nowhere else, so the SSO login in performAuthenticationEx
		// depends on this method having run.
		ssoUrl = String.format(restLinkSSO, subdomain);
		
		return isValidCredentials;
	}
	
	
	
	/**
	 * Clears every credential and the session so the next prepareForActiveDataAccount reloads from
	 * the profile database. The SAML token is cleared before its reference is dropped. The URL
	 * fields keep pointing at the old subdomain until they are rebuilt.
	 */
	@Override
	public void reset() {
		Log.d(TAG,"resetting Sharefile Rest Service");
		authId= null;//force login
		userName = null;
		password = null;
		subdomain = null;
		isSSO = false;
		if(samltokenDB != null)
		{
			samltokenDB.clear();
			samltokenDB = null;
		}
	}
	
	/**
	 * Returns the user name held in memory; it is null after reset until credentials are loaded
	 * again.
	 */
	public String getActiveUsername()
	{
		return userName;
	}
	
	/**
	 * Marks the task as a data-service error. The message and error code are stored and logged
	 * only when errorMessage is non-null, so a null message leaves any earlier code and detail in
	 * the result.
	 */
	private void handleDataServiceError(DataAsyncTaskResult dataAsyncTaskResult, String errorMessage,int errorCode, String functionName)
	{
		dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_ERROR_DATA_SERVICE);
		if(null != errorMessage)
		{
			Log.e(TAG, functionName + ":" + errorMessage);		
			dataAsyncTaskResult.setAdditionalDetail(errorMessage);
			dataAsyncTaskResult.setErrorCode(errorCode);
		}
	}
	
	
	/**
	 * Lists one folder's children using listex with includepermissions=true, optionally folders
	 * only. The reply also contains the folder itself, whose fields are copied into folderDataItem
	 * instead of being returned. Returns null on HTTP failure, an invalid reply or a server error,
	 * with the reason in dataAsyncTaskResult; an empty list means nothing listable was found.
	 */
	@Override
	public ArrayList<DataItem> listFolderContents(AbortableHttpRequest httpRequest,
			FolderDataItem folderDataItem, boolean isListOnlyFolders, DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException
	{
		ArrayList<DataItem> retvalue = null;
		List<NameValuePair> paramsList = null;
		// The caller must pass an HttpGet; any other request type fails this cast with
		// ClassCastException.
		HttpGet get = (HttpGet)httpRequest;
		paramsList = new ArrayList<NameValuePair>();
		
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_ID, folderDataItem.getId()));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_LIST));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_INCLUDEPREMISSIONS, SHAREFILE_API_PARAM_VALUE_TRUE));
		// Asks the server for folder entries only. listSharedFolders and getSharedFolders pass
		// true here and then cast each returned item to FolderDataItem.
		if(isListOnlyFolders)
		{
			paramsList.add(new BasicNameValuePair(SHAREFILE_API_JSON_TYPE, FolderType));	
		}
		
		// URLEncodedUtils.format joins the name=value pairs with '&' and percent-encodes them as
		// UTF-8; the result follows the '&' that ends folderUrl.
		URI getUri = new URI(folderUrl+ URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		get.setURI(getUri);
		
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		// On a non-200 status the body is consumed so the pooled connection is freed. An
		// IOException while consuming is ignored because the status already records the failure,
		// and null is returned.
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "listFolderContents::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				try
				{
						// The adapter turns each JSON element into a FileDataItem or a
						// FolderDataItem according to its type field, so the loop below can cast
						// folder entries.
						Gson gson = new GsonBuilder().registerTypeAdapter(DataItem.class, new DataItemAdapter()).create();
						
				        // An InputStreamReader built without a charset uses the platform default
				        // charset, which is UTF-8 on Android.
				        Reader reader = new InputStreamReader(is);

				        DataItemsJsonResponse response = gson.fromJson(reader, DataItemsJsonResponse.class);
				        if(null != response)
				        {
				        	
				        	Log.i(TAG, "listFolder::response successful");
				        	if(!response.error)
				        	{
				        		DataItem cachedDataFolderItem = null;
				        			
				        		
				        		if(null != response.value)
				        		{	
				        			retvalue = new ArrayList<DataItem>();
					        		for (DataItem dataItem : response.value) {
					        			
					        			// The requested folder appears in its own listing. Its
					        			// fresh data is copied into the caller's object and it is
					        			// left out of the result; the cast assumes the entry was
					        			// deserialized as a FolderDataItem.
					        			if(folderDataItem.getId().equals(dataItem.getId()))
					        			{
					        				cachedDataFolderItem = dataItem;
					        				folderDataItem.FromFolderDataItem((FolderDataItem)cachedDataFolderItem);
					        				continue;
					        			}
					        			
					        			// Entries of type account, the entry whose id is box, and
					        			// link and note entries are skipped; all other files and
					        			// folders are returned.
					        			if(dataItem.type.equals(AccountType) || dataItem.id.equals(BoxId) || 
					        					// Link and note items are not listed
					        					dataItem.type.equals(LinkType) || dataItem.type.equals(NoteType))						        			
						        			continue;
					        			
						        				retvalue.add(dataItem);
					        		}	        			
					        		Log.i(TAG, "listFolder::task successful");
					        		dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
				        		}
				        		else
				        		{
				        			Log.e(TAG, "listFolder::invalid response received");
				        			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_RESPONSE);
				        		}
				        	}
				        	else{
				        		String errorMessage = null;
				        		// Code 350 is reported with the localized folder-not-found text;
				        		// other codes keep the server's own message.
				        		if(response.errorCode == 350)
				        			errorMessage = context.getString(com.pelvaro.Receiver.R.string.strFmdFolderNotFoundOnServer);
				        		else
				        			errorMessage = response.errorMessage;
				        		
				        		handleDataServiceError(dataAsyncTaskResult,errorMessage,response.errorCode,"listFolder");
				        	}
					}
				}
				finally
				{
					// This finally block runs whether parsing succeeds or throws. It closes the
					// stream, consumes the rest of the entity and lets the connection manager drop
					// expired connections.
					is.close();
					resEntityGet.consumeContent();
			        httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return retvalue;
	}
	
	/**
	 * Collects shared folders by walking the child folders of folderDataItem, with one listing
	 * request per visited folder, then marks those whose id is in the favorites config blob. The
	 * id match ignores letter case. The completion status is whatever the last request set.
	 */
	@Override
	public ArrayList<DataItem> listSharedFolders(AbortableHttpRequest httpRequest,
			FolderDataItem folderDataItem, DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException 
	{
		ArrayList<DataItem> retvalue = null;
		ArrayList<DataItem> folderItemsFromServer = listFolderContents(httpRequest,folderDataItem,true,dataAsyncTaskResult);
		ArrayList<DataItem> sharedFolders = new ArrayList<DataItem> ();
		for (DataItem dataItem : folderItemsFromServer) {
			// getSharedFolders adds qualifying folders to sharedFolders and recurses into folders
			// the user cannot view.
			getSharedFolders(httpRequest,(FolderDataItem)dataItem, dataAsyncTaskResult, sharedFolders);
		}
	    // get favorite folders
		ArrayList<ConfigBlob> favoriteFoldersConfigBlob = getFavoriteFoldersEx(httpRequest, dataAsyncTaskResult);
		for (DataItem dataItem : sharedFolders) 
		{
			// isFavorite is reset first so a true value from an earlier listing does not carry
			// over.
			dataItem.isFavorite = false;
			String tempId = dataItem.getId();
			for (ConfigBlob item : favoriteFoldersConfigBlob) 
			{
				if(tempId.equalsIgnoreCase(item.Id))
				{
					dataItem.isFavorite = true;
				}
			}
		}
		
		retvalue = sharedFolders;
		return retvalue;
	}

	/**
	 * Builds the shared-folder list from the tree-view endpoint instead of folder listings. It
	 * starts at root, walks each child with fetchSharedFoldersFromTreeViewEx, then prunes
	 * favorites that are no longer shared and marks the rest. Returns an empty list, never null.
	 */
	@Override
	public ArrayList<DataItem> listSharedFoldersEx(
			AbortableHttpRequest httpRequest, FolderDataItem folderDataItem,
			DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException 
	{
		ArrayList<DataItem> retvalue = new ArrayList<DataItem>();
		
		DataTreeViewJsonResponse dataTreeViewItems = getTreeView((HttpGet)httpRequest, RootFolderName, dataAsyncTaskResult);
		
		// The walk runs only when the tree view succeeded, has children, and its root reports a
		// non-empty parent id other than vroot. Otherwise the list stays empty and the status is
		// the one the tree view set.
		if(dataAsyncTaskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS && null != dataTreeViewItems && null != dataTreeViewItems.value && null != dataTreeViewItems.value.children 
				&& !Util.isNullOrEmptyString(dataTreeViewItems.value.parentid) && 
				!dataTreeViewItems.value.parentid.equalsIgnoreCase(VRootFolderName))
		{
			for (DataTreeViewJsonResponse.TreeViewItem item : dataTreeViewItems.value.children) 
			{
				fetchSharedFoldersFromTreeViewEx((HttpGet)httpRequest, item, retvalue, dataAsyncTaskResult);
				// Stop on the first failure.
				if(dataAsyncTaskResult.getTaskCompletionStatus() != DataAsyncTaskStatus.STATUS_SUCCESS)
					break;
			}
		}
		// Favorite handling runs only after a successful walk. Its failures do not fail the
		// listing: the status is set back to success afterwards, and the items are then left
		// unmarked.
		if(dataAsyncTaskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS)
		{
			// get favorite folders
			ArrayList<ConfigBlobJsonResponse.ConfigBlob> favoriteFoldersConfigBlob = getFavoriteFoldersEx(httpRequest, dataAsyncTaskResult);
			// Writes back a blob holding only favorites that are still among the shared folders.
			// The marking below uses the list read before pruning; this gives the same result
			// because only shared folders are being marked.
			cleanStaleEntriesFromConfigBlobFMDSharedFolders(retvalue, favoriteFoldersConfigBlob, dataAsyncTaskResult);
			if(dataAsyncTaskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS)
			{
				for (DataItem dataItem : retvalue) 
				{
					dataItem.isFavorite = false;
					String tempId = dataItem.getId();
					for (ConfigBlob item : favoriteFoldersConfigBlob) 
					{
						if(tempId.equalsIgnoreCase(item.Id))
						{
							dataItem.isFavorite = true;
						}
					}
				}
			}				
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
		}
		return retvalue;
	}
	
	/**
	 * Keeps in the server's favorites blob only the entries whose Id matches a current shared
	 * folder, computed as the intersection diff(fav, diff(fav, shared)). For example, with
	 * favorites {A, B, C} and shared {B, C, D}, the inner diff is {A} and the outer gives {B, C},
	 * which is posted. The blob is rewritten even when nothing changed.
	 */
	private void cleanStaleEntriesFromConfigBlobFMDSharedFolders(
			ArrayList<DataItem> sharedFolders,
			ArrayList<ConfigBlob> favoriteFoldersConfigBlob,
			DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException 
	{
		ArrayList<ConfigBlob> sharedFoldersConfigBlob = ConfigBlob.fromDataItems(sharedFolders);
		ArrayList<ConfigBlob> cleanedFavoriteFoldersConfigBlob = diffConfigBlob(favoriteFoldersConfigBlob, diffConfigBlob(favoriteFoldersConfigBlob, sharedFoldersConfigBlob));
		
		// A new HttpPost is used because the caller's request was cast to HttpGet for the reads.
		HttpPost post = new HttpPost();
		String blobBody = getConfigRequestBody(cleanedFavoriteFoldersConfigBlob);
		
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		
		// op=put with config=FMDSubscribedFolders replaces the whole blob with the JSON body.
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_PARAM_PUT_FAVORITES));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_OP_CONFIG, SHAREFILE_FAVORITES_CONFIG_FILE_NAME));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
	
		URI getUri = new URI(configUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		post.setURI(getUri);
		post.setEntity(new StringEntity(blobBody));
		
		HttpResponse responsePost = httpClient.execute(post);
		int httpStatusCode = responsePost.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "cleanStaleEntriesFromConfigBlob::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responsePost.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityPost = responsePost.getEntity();
			if (resEntityPost != null) 
			{
				InputStream is = resEntityPost.getContent();
				
				try
				{
					Gson gson = new Gson();
					
			        Reader reader = new InputStreamReader(is);

			        // Only the error flag is checked; a parsed reply with error false counts as
			        // success.
			        SimpleDataJsonResponse simpleJsonResponse = gson.fromJson(reader, SimpleDataJsonResponse.class);
			        if(null != simpleJsonResponse)
			        {
			        	Log.i(TAG, "cleanStaleEntriesFromConfigBlob::response successful");
			        	if(!simpleJsonResponse.error)
			        	{												    		
		        			Log.i(TAG, "cleanStaleEntriesFromConfigBlob::task successful");
			        		dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
			        	}
			        	else
			        	{
			        		handleDataServiceError(dataAsyncTaskResult,simpleJsonResponse.errorMessage, simpleJsonResponse.errorCode, "cleanStaleEntriesFromConfigBlob");
			        	}
					}
				}
				finally
				{
					is.close();
					resEntityPost.consumeContent();
	        		httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
	}
	
	
	/**
	 * Returns the entries of firstConfigBlob whose Id is not in secondConfigBlob, comparing ids
	 * with case-sensitive equals and keeping the first list's order. When the second list is null
	 * or empty, the first list itself is returned, not a copy, and it may be null. When the first
	 * list is null and the second has entries, the result is a new empty list.
	 */
	private ArrayList<ConfigBlob> diffConfigBlob(ArrayList<ConfigBlob> firstConfigBlob,ArrayList<ConfigBlob> secondConfigBlob)
	{
		ArrayList<ConfigBlob> configBlobDiff = new ArrayList<ConfigBlob>();

	  if(secondConfigBlob != null && secondConfigBlob.size() != 0)
	  {
		  if(firstConfigBlob != null)
		  {
				for (ConfigBlob blobItemFirst : firstConfigBlob) 
				{
					String aId = blobItemFirst.Id;
					
					boolean isNotInSecond = true;
							// Each entry of the first list is checked against every entry of the
							// second, so the cost grows with the product of the sizes; for
							// example, 20 by 30 entries take 600 comparisons.
							for (ConfigBlob blobItemSecond : secondConfigBlob) {
							if(aId.equals(blobItemSecond.Id))
							{
								isNotInSecond = false;
							}
							}
							if(isNotInSecond)
									configBlobDiff.add(blobItemFirst);
				}
		  }
	  }
	  else
		  configBlobDiff = firstConfigBlob;
		
		return configBlobDiff;
	}
	
	/**
	 * Fetches one tree-view node by id with mode 4 and vroot=account. Returns the parsed reply
	 * even when it carries a server error, so callers must read the status in dataAsyncTaskResult
	 * rather than test the return value for null. Null comes back only for HTTP failures, a
	 * missing entity or an empty reply.
	 */
	private DataTreeViewJsonResponse getTreeView(HttpGet httpRequest, String folderID, DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException
	{
		DataTreeViewJsonResponse retvalue = null;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_ID, folderID));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_MODE, "4")); 
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_VROOT, SHAREFILE_API_PARAM_VALUE_ACCOUNT));
		URI getUri = new URI(treeviewUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		httpRequest.setURI(getUri);
		
		HttpResponse responseGet = httpClient.execute(httpRequest);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "getTreeView::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				try
				{
					Gson gson = new Gson();
			        Reader reader = new InputStreamReader(is);

			        retvalue = gson.fromJson(reader, DataTreeViewJsonResponse.class);
			        if(null != retvalue)
			        {
			        	Log.i(TAG, "getTreeView::response successful");
			        	if(!retvalue.error)
			        	{
			        		// A reply without a value is reported as STATUS_INVALID_RESPONSE, even
			        		// though the server flagged no error.
			        		if(null != retvalue.value)
			        		{
			        			Log.i(TAG, "getTreeView::task successful");
			        			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
			        		}
			        		else
			        		{
			        			Log.e(TAG, "getTreeView::invalid response received");
				        		dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_RESPONSE);
			        		}
				        	
				        }
				        else
				        {
				        	handleDataServiceError(dataAsyncTaskResult,retvalue.errorMessage, retvalue.errorCode, "getTreeView");
				        }
					}
				}
				finally
				{
					is.close();
					resEntityGet.consumeContent();
	        		httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		
		return retvalue;
	}

	/**
	 * Recursively collects shared folders from a tree-view node. A node with download permission
	 * becomes one FolderDataItem, and its subtree is not visited. A node without it is descended,
	 * using its embedded children when filled is true or fetching the node from the server
	 * otherwise. Null nodes and the home folder stored by performAuthenticationEx are skipped
	 * entirely.
	 */
	private void fetchSharedFoldersFromTreeViewEx(HttpGet httpRequest,
			TreeViewItem parentSharedTreeItem, ArrayList<DataItem> retvalue,
			DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException 
	{
		if(parentSharedTreeItem == null || parentSharedTreeItem.id.equals(DataUtils.getFmdFolder(context)))
			return;
		
		if(parentSharedTreeItem.download)
		{
			// Built from tree data only: candelete is forced to false, and canview copies the
			// download flag.
			FolderDataItem cachedDataSharedFolderItem = new FolderDataItem(parentSharedTreeItem.id);
			cachedDataSharedFolderItem.candownload = parentSharedTreeItem.download;
			cachedDataSharedFolderItem.canupload = parentSharedTreeItem.upload;
			cachedDataSharedFolderItem.filename = parentSharedTreeItem.name;
			cachedDataSharedFolderItem.displayname = parentSharedTreeItem.name;
			cachedDataSharedFolderItem.canmanagepermissions = parentSharedTreeItem.manage;
			cachedDataSharedFolderItem.candelete = false;
			cachedDataSharedFolderItem.canview = parentSharedTreeItem.download;
			
			// Fields the tree view does not provide are set to empty strings and zero counts, so
			// later code reading them never gets null.
			cachedDataSharedFolderItem.creationdate = "";
			cachedDataSharedFolderItem.creatorfname = "";
			cachedDataSharedFolderItem.creatorlname = "";
			cachedDataSharedFolderItem.creatorname = "";
			cachedDataSharedFolderItem.details = "";
			cachedDataSharedFolderItem.filecount = "0";
			cachedDataSharedFolderItem.grandparentid = "";
			cachedDataSharedFolderItem.isowner = false;
			cachedDataSharedFolderItem.md5 = "";
			cachedDataSharedFolderItem.parentid = "";
			cachedDataSharedFolderItem.progenyeditdate = "";
			cachedDataSharedFolderItem.size = "0";
			
			retvalue.add(cachedDataSharedFolderItem);
		}
		else
		{
			if(!parentSharedTreeItem.filled)
			{
				// Each unfilled node costs one extra getTreeView request, and its children are
				// visited only when that request succeeds.
				DataTreeViewJsonResponse folderItems = getTreeView(httpRequest,parentSharedTreeItem.id,dataAsyncTaskResult);
		
				if(dataAsyncTaskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS)
				{
					if(folderItems.value != null && folderItems.value.children != null)
					{
						for (TreeViewItem treeViewItem : folderItems.value.children) 
						{
							fetchSharedFoldersFromTreeViewEx(httpRequest, treeViewItem, retvalue,  dataAsyncTaskResult);
						}
					}
				}
			}
			else
			{
				if(parentSharedTreeItem.children != null)
				{
					for (TreeViewItem treeViewItem : parentSharedTreeItem.children) 
					{
						fetchSharedFoldersFromTreeViewEx(httpRequest, treeViewItem, retvalue,  dataAsyncTaskResult);
					}
				}
			}
		}
	}	
	
	/**
	 * Depth-first search used by listSharedFolders. Each visited folder is listed first, whether
	 * or not the listing is needed. Folders the user owns and the home folder are neither added
	 * nor descended. Other folders are added when viewable; if not viewable, their child folders
	 * are searched.
	 */
	private void getSharedFolders(AbortableHttpRequest httpRequest, FolderDataItem folderItem, DataAsyncTaskResult dataAsyncTaskResult, ArrayList<DataItem> retSharedFolders) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException
	{
		ArrayList<DataItem> folderItems = listFolderContents(httpRequest, folderItem, true, dataAsyncTaskResult);
		
		// isowner and the home-folder id from DataUtils decide whether this folder counts as
		// shared.
		if(!folderItem.isowner && !folderItem.id.equals(DataUtils.getFmdFolder(context))) //not my folder or MyDocs folder
		{
			if(folderItem.canview == true)
			{
				retSharedFolders.add(folderItem);
			}
			else
			{
				for (DataItem folderItemChild : folderItems) {
					getSharedFolders(httpRequest,(FolderDataItem)folderItemChild,dataAsyncTaskResult,retSharedFolders);
				}
			}
		}
	}
	
	/**
	 * Downloads a file from a link, normally one from getDownloadLink, into the directory chosen
	 * by saveFolderType, reporting progress through delegate. Returns true only after exactly
	 * fileSize bytes were written. A short stream or a cancellation throws IOException from
	 * copyLarge. A null download directory returns false without touching the status.
	 */
	@Override
	public boolean downloadAndSaveFile(
			AbortableHttpRequest httpRequest, FileDataItem fileInCachedDBItem,
			String downloadLink, Context context, TaskProgress delegate, long fileSize, DataFileUtil.FOLDER_TYPE saveFolderType, DataAsyncTaskResult dataAsyncTaskResult)
			throws ClientProtocolException, JsonParseException, IOException, URISyntaxException 
	{
		boolean retvalue = false;
		HttpGet get = (HttpGet)httpRequest;
		URI getUri = new URI(downloadLink);
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "downloadAndSaveFile::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				File downloadDir = DataFileUtil.getDownloadDirectory(context,saveFolderType);
				if(downloadDir != null)
				{
					// The local name comes from the item's file name. A name such as ../x would
					// resolve outside downloadDir; the check below rejects it before any file is
					// created.
					File file = new File(downloadDir, fileInCachedDBItem.getFileName());
					if(!isInsideDirectory(downloadDir, file))
					{
						// A rejected name releases the response and reports the localized
						// download-failed text with error code -1.
						try
						{
							is.close();
							resEntityGet.consumeContent();
						}
						finally
						{
							httpClient.getConnectionManager().closeExpiredConnections();
						}
						handleDataServiceError(dataAsyncTaskResult,context.getString(com.pelvaro.Receiver.R.string.strFmdDownloadFileFailed),-1,"downloadAndSaveFile");
					}
					else if(file != null)
					{
						// FileOutputStream creates or truncates the target file. The finally block
						// closes both streams and consumes the entity even when copy throws.
						FileOutputStream outputStream = new FileOutputStream(file);
				 		try
						{
							long fileLength = fileSize;
							copy(is, outputStream, fileLength,delegate);
							retvalue = true;
							Log.i(TAG, "downloadAndSaveFile::task successful");
							dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
						}
						finally
						{
							outputStream.close();
							is.close();
							resEntityGet.consumeContent();
					        httpClient.getConnectionManager().closeExpiredConnections();
							
						}
					}
				}
			}
			else
			{
				// A 200 reply with no entity is reported as file-not-found with code 350, the same
				// code getDownloadLink maps to that text.
				handleDataServiceError(dataAsyncTaskResult,context.getString(com.pelvaro.Receiver.R.string.strFmdFileNotFoundOnServer),350,"downloadAndSaveFile");
			}
		}
		
		return retvalue;
	}

	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links. A separator is
	 * appended to the directory first, so a sibling with a longer name does not match. For
	 * example, with dir /data/dl, the file /data/dl2/f is rejected because it does not start with
	 * /data/dl/.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
		{
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Copies the stream with copyLarge and returns the byte count as an int. It returns -1 when
	 * the count exceeds Integer.MAX_VALUE (2,147,483,647 bytes); the full copy still happens in
	 * that case.
	 */
	public static int copy(InputStream input, OutputStream output,
			long totlaLength, TaskProgress delegate) throws IOException
	{
		long count = copyLarge(input, output,totlaLength,delegate);
		if (count > Integer.MAX_VALUE)
		{
			return -1;
		}
		return (int) count;
	}

	/**
	 * Copies input to output in reads of up to 4096 bytes, publishing progress after each read and
	 * stopping when delegate reports cancellation. Throws IOException when cancelled or when the
	 * byte count differs from totalLength, so totalLength must be the exact size. Neither stream
	 * is closed here.
	 */
	public static long copyLarge(InputStream input, OutputStream output,
			long totalLength, TaskProgress delegate) throws IOException 
	{
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		long count = 0;
		int n = 0;
		
		// Progress is computed on at least 100 units
		long progressLength = totalLength;
		if ( progressLength < 100 )
		{
			progressLength = 100;
		}
		
		// unit is the number of bytes per progress step. Example: totalLength 10,000 gives unit
		// 100, and reads of 4096, 4096 and 1808 bytes give progress 40, 81 and 100. totalLength 50
		// is raised to 100, so unit is 1 and progress equals the byte count.
		long unit = progressLength/100;
		// Cancellation is checked before each read, so after a cancel at most one more buffer is
		// read and written.
		while ((!delegate.isTaskCancelled())
				&& (-1 != (n = input.read(buffer)))) 
		{
			output.write(buffer, 0, n);
			count += n;
			long progress = count / unit;
			delegate.publishTaskProgress((int)progress);
		}
		
		if (delegate.isTaskCancelled()) 
		{
			throw new IOException ("task cancelled. aborting");
		}
		
		Log.i(TAG, "Actual File Length : " + totalLength +" Streamed File Length : " + count);
		// A length mismatch is an error even when the stream ended normally; for example, 9,000
		// bytes read for a declared 10,000.
		if (count != totalLength)
		{
			throw new IOException ("stream not read completely");
		}
		
		// Report completion for small files
		if (n == -1 && count < 100)
		{
			// Files under 100 bytes never reach 100 in the loop (50 bytes with unit 1 ends at 50),
			// so completion is published explicitly. n is -1 only when the loop ended at end of
			// stream.
			delegate.publishTaskProgress(100);
		}
		return count;
	}
	
	/**
	 * Posts the local file as the multipart part File1 to a link from getUploadLink. The file is
	 * streamed through ProgressFileBody, so progress reporting and cancellation work during the
	 * send. Returns true when the reply body lacks the text ERROR; otherwise reports the localized
	 * upload-failed text with code 224.
	 */
	@Override
	public boolean upload(AbortableHttpRequest httpRequest, String uploadLink,
			String filePath, TaskProgress delegate, long fileLength, DataAsyncTaskResult dataAsyncTaskResult)
			throws ClientProtocolException, IOException, URISyntaxException {
		
		boolean retvalue = false;
		HttpPost post = (HttpPost)httpRequest;
		URI getUri = new URI(uploadLink);
 		post.setURI(getUri);
		
 		ProgressFileBody fileBody = new ProgressFileBody(
				new File(filePath), delegate);
		// BROWSER_COMPATIBLE mode with a null boundary lets the library generate a boundary; UTF-8
		// applies to part headers such as the file name.
		MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,null, Charset.forName("UTF-8"));
		multipartContent.addPart(SHAREFILE_API_PARAM_FILE1, fileBody);
		post.setEntity(multipartContent);
		// The request body is written during execute, so a cancellation inside ProgressFileBody
		// surfaces here as an IOException.
		HttpResponse responsePost = httpClient.execute(post);
		
		int httpStatusCode = responsePost.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "upload::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responsePost.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityPost = responsePost.getEntity();
			if (resEntityPost != null) 
			{
				InputStream is = resEntityPost.getContent();
				
				try
				{
					// A response without "ERROR" means the upload succeeded
					String responseAsString = CtxIoUtils.toString(is);
					if (!responseAsString.contains("ERROR")){
						Log.i(TAG, "upload::task successful");
						dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
						retvalue = true;
					}
					else
					{
						String errorMessage  = context.getString(com.pelvaro.Receiver.R.string.strFmdUploadQueueItemFailed);
						handleDataServiceError(dataAsyncTaskResult,errorMessage,224,"upload");
					}
				}
				finally
				{
					is.close();
					resEntityPost.consumeContent();
	        		httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		
		return retvalue;
	}

	/**
	 * Asks the file endpoint for an upload link in folderid, with overwrite=true and a placeholder
	 * file name; the returned value is the link later passed to upload. Server errors map 350 to
	 * the destination-not-found text and every other code to the no-upload-permission text.
	 * Returns null on failure.
	 */
	@Override
	public String getUploadLink(AbortableHttpRequest httpRequest, String folderid, DataAsyncTaskResult dataAsyncTaskResult) 
											throws ClientProtocolException, JsonParseException, IOException, URISyntaxException {
		String retvalue = null;
		
		HttpGet get = (HttpGet)httpRequest;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		params.add(new BasicNameValuePair(SHAREFILE_API_PARAM_FOLDERID, folderid));
		params.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_UPLOAD)); 
		// overwrite=true lets an upload replace an existing file of the same name.
		params.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OVERWRITE, "true"));
		
		// Placeholder file name
		params.add(new BasicNameValuePair(SHAREFILE_API_PARAM_FILENAME, "rnd.txt"));
		
		URI getUri = new URI(fileUrl + URLEncodedUtils.format(params, HTTP.UTF_8));
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "getUploadLink::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				
				try
				{
					Gson gson = new Gson();
					Reader reader = new InputStreamReader(is);
					StringJsonResponse  retStringJsonResponse = gson.fromJson(reader, StringJsonResponse.class);
					if(null != retStringJsonResponse)
					{
						Log.i(TAG, "getUploadLink::response successful");
						if(!retStringJsonResponse.error)
						{
							if(null != retStringJsonResponse.value)
							{
								retvalue = retStringJsonResponse.value;
								Log.i(TAG, "getUploadLink::upload link fetched successfully");
								dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
							}else
							{
								Log.e(TAG, "getUploadLink::invalid response received");
								dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_RESPONSE);
							}
								
					    }
						else
						{
							String errorMessage;
							// This is response error sent by the server not a http error 
							if(retStringJsonResponse.errorCode == 350){
								errorMessage  = context.getString(com.pelvaro.Receiver.R.string.strFmdDestinationFolderForUploadNotFound);
							} 
							else
								errorMessage  = context.getString(com.pelvaro.Receiver.R.string.strFmdNoUploadPermission);
							
							handleDataServiceError(dataAsyncTaskResult,errorMessage,retStringJsonResponse.errorCode,"getUploadLink");
						}
					}
				}
				finally
				{
					is.close();
					resEntityGet.consumeContent();
	        		httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		
		return retvalue;
	}

	/**
	 * FileBody whose writeTo sends the file through copy, so each chunk of up to 4096 bytes is
	 * reported to the delegate and a cancellation aborts the request body. The file length is read
	 * when writing starts; if the file changes size meanwhile, copyLarge throws.
	 */
	@SuppressWarnings("serial")
	public class ProgressFileBody extends FileBody {

		private TaskProgress delegate;
		private File file;
		public ProgressFileBody(File file, TaskProgress delegate) {
			super(file);
			this.delegate = delegate;
			this.file = file;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			// A new stream is opened on each writeTo call, so the body always starts from the
			// beginning of the file.
			InputStream in = new FileInputStream(file);
			long fileLength = file.length();
			copy(in, out, fileLength,delegate);
		}
	}

	/**
	 * Requests a download link for fileId; the value is the link later passed to
	 * downloadAndSaveFile. Returns null on failure.
	 */
	@Override
	public String getDownloadLink(AbortableHttpRequest httpRequest, String fileId, DataAsyncTaskResult dataAsyncTaskResult)
					throws ClientProtocolException, JsonParseException, IOException, URISyntaxException
	{
		String downloadLink = null;
		
		HttpGet get = (HttpGet)httpRequest;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_ID, fileId));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_DOWNLOAD));

		URI getUri = new URI(fileUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		get.setURI(getUri);
		
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "getDownloadLink::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				
				try
				{
					Gson gson = new Gson();
					Reader reader = new InputStreamReader(is);

					StringJsonResponse downloadLinkResponse = gson.fromJson(reader, StringJsonResponse.class);
					if(null != downloadLinkResponse)
					{
						Log.i(TAG, "getDownloadLink::response successful");
						if(!downloadLinkResponse.error)
						{
							if(null != downloadLinkResponse.value)
							{
								downloadLink = downloadLinkResponse.value;
								Log.i(TAG, "getDownloadLink::download link fetched successfully");
								dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
							}
							else
							{
								Log.e(TAG, "getDownloadLink::invalid response received");
								dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_RESPONSE);
							}
								
					    }
						else{
							
							// Known codes get localized messages: 350 maps to the file-not-found
							// text, 224 to no-download-permission, 253 to bandwidth-exceeded and
							// 500 to download-failed. Any other code keeps the server's text.
							String errorMessage;
							// This is response error sent by the server not a http error
							if(downloadLinkResponse.errorCode == 350)
							{
								errorMessage  = context.getString(com.pelvaro.Receiver.R.string.strFmdFileNotFoundOnServer);
							}
							else if(downloadLinkResponse.errorCode == 224)
							{
								errorMessage  = context.getString(com.pelvaro.Receiver.R.string.strFmdNoDownloadPermission);
							}
							else if(downloadLinkResponse.errorCode == 253)
							{
								errorMessage = context.getString(com.pelvaro.Receiver.R.string.strFmdShareFileDownloadBandwidthExceeded);
							}
							else if(downloadLinkResponse.errorCode == 500)
							{
								errorMessage = context.getString(com.pelvaro.Receiver.R.string.strFmdDownloadFileFailed);
							}
							else
							{
								errorMessage  = downloadLinkResponse.errorMessage;
							}
						
							handleDataServiceError(dataAsyncTaskResult,errorMessage,downloadLinkResponse.errorCode,"getDownloadLink");
						}
					}
				}
				finally
				{
					is.close();
        			resEntityGet.consumeContent();
        			httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		
		
		return downloadLink;
	}

	/**
	 * Creates folderName under the folder folderInCachedDBItem with op=create. Only the error flag
	 * of the reply is read, so the new folder's id is not returned.
	 */
	@Override
	public void createFolder(AbortableHttpRequest httpRequest,
			FolderDataItem folderInCachedDBItem, String folderName, DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpGet get = (HttpGet)httpRequest;
		params.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		params.add(new BasicNameValuePair(SHAREFILE_API_PARAM_ID, folderInCachedDBItem.getId()));
		params.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_CREATE)); 
		params.add(new BasicNameValuePair(SHAREFILE_API_PARAM_NAME, folderName)); 
	
		
		URI getUri = new URI(folderUrl + URLEncodedUtils.format(params, HTTP.UTF_8));
		get.setURI(getUri);
		
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "createFolder::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				
				try
				{
					Gson gson = new Gson();
					Reader reader = new InputStreamReader(is);
		
		 			 StringJsonResponse createFolderResponse = gson.fromJson(reader, StringJsonResponse.class);
		 			 if(null != createFolderResponse)
						{
							Log.i(TAG, "createFolder::response successful");
							if(!createFolderResponse.error)
							{
								Log.i(TAG, "createFolder::task successful");
								dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
							}
							else
							{
								String errorMessage;
								// This is response error sent by the server not a http error 
								if(createFolderResponse.errorCode == 350){
									errorMessage  = context.getString(com.pelvaro.Receiver.R.string.strFmdFolderNotFoundOnServer);
								} else
									errorMessage = createFolderResponse.errorMessage;
								
								handleDataServiceError(dataAsyncTaskResult,errorMessage,createFolderResponse.errorCode,"createFolder");
							}
						}
				}
				finally
				{
					is.close();
	        		resEntityGet.consumeContent();
	        		httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
	}

	/**
	 * Deletes a file or a folder. A FolderDataItem goes to the folder endpoint and any other
	 * DataItem to the file endpoint, and the same type test picks the error texts for codes 350
	 * and 224.
	 */
	@Override
	public void delete(
			AbortableHttpRequest httpRequest,
			DataItem dataItem,
			DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException
	{
		HttpGet get = (HttpGet)httpRequest;
		
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		// The same op=delete is used on both endpoints; the endpoint choice below decides whether
		// the id is read as a file or a folder.
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_PARAM_DELETE));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_ID, dataItem.getId()));
	
		URI getUri = null;
		if(dataItem instanceof FolderDataItem)
			getUri = new URI(folderUrl+ URLEncodedUtils.format(paramsList, HTTP.UTF_8));	
		else
		{
			getUri = new URI(fileUrl+ URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		}
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "delete::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				try
				{
					Gson gson = new Gson();
					Reader reader = new InputStreamReader(is);
					
	
					StringJsonResponse deleteResponse = gson.fromJson(reader, StringJsonResponse.class);
					if(null != deleteResponse)
					{
						Log.i(TAG, "delete::response successful");
						if(!deleteResponse.error)
						{					
								Log.i(TAG, "delete::task successful");
								dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);						
						}
						else
						{
							String errorMessage;
							// This is response error sent by the server not a http error 
							if(deleteResponse.errorCode == 350){
								if(dataItem instanceof FolderDataItem)
								{
									errorMessage  = context.getString(com.pelvaro.Receiver.R.string.strFmdFolderNotFoundOnServer);
								}
								else
								{
									errorMessage  = context.getString(com.pelvaro.Receiver.R.string.strFmdFileNotFoundOnServer);
								}
							}  
							else if(deleteResponse.errorCode == 224)
							{
								if(dataItem instanceof FolderDataItem)
								{
									errorMessage  = context.getString(com.pelvaro.Receiver.R.string.strFmdNoFolderDeletePermission);
								}
								else
								{
									errorMessage  = context.getString(com.pelvaro.Receiver.R.string.strFmdNoFileDeletePermission);
								}
							}
							else
							{
								errorMessage  = deleteResponse.errorMessage;
							}
							handleDataServiceError(dataAsyncTaskResult,errorMessage,deleteResponse.errorCode,"delete");
						}
					}
					
				}
				finally
				{
					is.close();
	        		resEntityGet.consumeContent();
	        		httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
	}
	
	
	/**
	 * A local check only: true whenever a non-empty authId is held, whether or not the server
	 * still accepts it.
	 */
	@Override
	public boolean isAuthenticated() {
		return authId != null && !authId.isEmpty();
	}

	/**
	 * Gson adapter that picks the concrete DataItem subclass from each element's type field.
	 * "file" yields a FileDataItem; "folder" and every other type yield a FolderDataItem.
	 * Serialization is not supported and returns null.
	 */
	static class DataItemAdapter implements JsonSerializer<DataItem>,JsonDeserializer<DataItem>
	{
		@Override
		public JsonElement serialize(DataItem src, Type typeOfSrc,
				JsonSerializationContext context) {
			return null;
		}
		
		@Override
		public DataItem deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) {
			DataItem dataItem = null;
			
			// type is read before delegating so that context.deserialize fills the fields of the
			// chosen subclass.
			JsonElement type = json.getAsJsonObject().get("type");
			
		    String strType = type.getAsString();
		    if("file".equals(strType))
		    {
		    	FileDataItem obj = new FileDataItem();
		    	dataItem = context.deserialize(json, FileDataItem.class);
		    }
		    else if("folder".equals(strType))
		    {
		    	FolderDataItem obj = new FolderDataItem();
		    	dataItem =  context.deserialize(json, FolderDataItem.class);
		    }
		    else
		    {
		    	FolderDataItem obj = new FolderDataItem();
		    	dataItem =  context.deserialize(json, FolderDataItem.class);
		    }
		   
		    return dataItem;
		    
		    }
	}
	
	/**
	 * Searches by query text and returns the matching items without duplicates. Returns null on
	 * failure.
	 */
	@Override
	public ArrayList<DataItem> searchFile(AbortableHttpRequest httpRequest,
			String fileName, DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException {
		
		ArrayList<DataItem> retvalue = null;
		
		List<NameValuePair> paramsList = null;
		HttpGet get = (HttpGet)httpRequest;
		paramsList = new ArrayList<NameValuePair>();
		
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_QUERY, fileName));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_SEARCH));
		
		
		URI getUri = new URI(searchUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		get.setURI(getUri);
		
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "search::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				try
				{
						Gson gson = new GsonBuilder().registerTypeAdapter(DataItem.class, new DataItemAdapter()).create();
						
				        Reader reader = new InputStreamReader(is);

				        DataItemsJsonResponse response = gson.fromJson(reader, DataItemsJsonResponse.class);
				        if(null != response)
				        {
				        	Log.i(TAG, "searchFile::response successful");
				        	if(!response.error)
				        	{
				        		if(null != response.value)
				        		{	
				        			// Drop duplicate entries with the same path and name
									ArrayList<String> fileNameList = new ArrayList<String>();

									retvalue = new ArrayList<DataItem>();
					        		for (DataItem dataItem : response.value) {
					        			// Duplicates share a parent path and display name. For
					        			// example, two hits with parent /Docs and name a.txt both
					        			// give the key /Docs\a.txt, so only the first is kept.
					        			// ArrayList.contains makes this check quadratic in the
					        			// number of hits.
					        			String mapKey = dataItem.parentsemanticpath + "\\" + dataItem.displayname;
						        		// Items whose type is account or box are skipped.
						        		if(!fileNameList.contains(mapKey)
					        					&& !dataItem.type.equals(AccountType)  && !dataItem.type.equals(BoxId))
						        		{
						        			fileNameList.add(mapKey);
						        			retvalue.add(dataItem);
						        		}
					        		}	        			
					        		Log.i(TAG, "searchFile::task successful");
					        		dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
				        		}
				        		else
				        		{
				        			Log.e(TAG, "searchFile::invalid response received no file searching");
				        			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_RESPONSE);
				        		}
				        	}
				        	else{
				        		handleDataServiceError(dataAsyncTaskResult,response.errorMessage, response.errorCode, "searchFile");
				        	}
					}
				}
				finally
				{
					is.close();
					resEntityGet.consumeContent();
			        httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return retvalue;
	}
	
	/**
	 * Logs in and stores the new authId; parameters travel as headers rather than query values.
	 * SSO mode posts the stored SAML token to ssoUrl with uget=true. Password mode posts to
	 * usersUrl with op=getex and the password in encauth. On success, returns the server's account
	 * completed with the caller's profile id, subdomain and device id.
	 */
	@Override
	public DataAccount performAuthenticationEx(AbortableHttpRequest httpRequest,
			DataAccount dataAccount, DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException {
		
		// dataAccount is only used to acquire the device info; the
		// username and other fields are not set here
		DataAccount dataAccountRetValue = null;
		HttpPost httpPost = (HttpPost)httpRequest;
		
		ArrayList<BasicHeader> headers = new ArrayList<BasicHeader>();
		String deviceId = dataAccount.getDeviceId();
		String encAuth = dataAccount.getEncAuth();
		
		if(isSSO)
		{
			// SSO requests ask for the account with uget=true; the op header is sent only in
			// password mode.
			headers.add(new BasicHeader(SHAREFILE_API_PARAM_UGET, URLEncoder.encode(SHAREFILE_API_PARAM_VALUE_TRUE,"UTF-8")));
		}
		else
		{
			headers.add(new BasicHeader(SHAREFILE_API_PARAM_OP, URLEncoder.encode(SHAREFILE_API_OP_GETEX, "UTF-8")));
			if(Util.isNullOrEmptyString(encAuth))
				headers.add(new BasicHeader(SHAREFILE_API_PARAM_ENCAUTH, password));
			else
				headers.add(new BasicHeader(SHAREFILE_API_PARAM_ENCAUTH, password));
		}
		// Without a stored device id the request registers the device under deviceName; with one,
		// it identifies the device by deviceid.
		if(Util.isNullOrEmptyString(deviceId))
		{
			headers.add(new BasicHeader(SHAREFILE_API_PARAM_REGISTER, URLEncoder.encode(SHAREFILE_API_PARAM_VALUE_TRUE,"UTF-8")));
			// Header values are URL-encoded; for example, device name "Maker M1" becomes Maker+M1,
			// because URLEncoder encodes spaces as plus signs.
			headers.add(new BasicHeader(SHAREFILE_API_PARAM_DEVICENAME, URLEncoder.encode(deviceName, "UTF-8")));
		}
		else
		{
			headers.add(new BasicHeader(SHAREFILE_API_PARAM_DEVICEID, URLEncoder.encode(deviceId, "UTF-8")));
		}
		
		headers.add(new BasicHeader(SHAREFILE_API_PARAM_TOOL, URLEncoder.encode(appName, "UTF-8")));
		headers.add(new BasicHeader(SHAREFILE_API_PARAM_APPVERSION, URLEncoder.encode(appVersion, "UTF-8")));
		// The user name is sent under the id parameter name.
		headers.add(new BasicHeader(SHAREFILE_API_PARAM_ID, URLEncoder.encode(userName, "UTF-8")));
		
		URI postUri = null;
		if(isSSO)
			postUri = new URI(ssoUrl);
		else
			postUri =  new URI(usersUrl);
		
 		httpPost.setURI(postUri);
		for (BasicHeader basicHeader : headers) {
			httpPost.addHeader(basicHeader);
		}
		
		if (isSSO)
		{
			MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// The token goes in a multipart part named SAMLRESPONSE. The in-memory token is
			// cleared once the body is built, before the request is sent.
			multipartContent.addPart(SHAREFILE_SSO_SAML_HEADER, new StringBody(samltokenDB.m_samlToken));
			Log.i(TAG, "performAuthenticationEx:: SAML expiry time from DB : " + DataUtils.millisecToDate(samltokenDB.m_samlExpiry));
			httpPost.setEntity(multipartContent);
			samltokenDB.clear();
		}
		
		HttpResponse responsePost = httpClient.execute(httpPost);
		int httpStatusCode = responsePost.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "performAuthenticationEx::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responsePost.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityPost = responsePost.getEntity();
			if (resEntityPost != null) 
			{
				InputStream is = resEntityPost.getContent();
				
				try
				{
						Gson gson = new Gson();
						
				        Reader reader = new InputStreamReader(is);

				        DataAccountJsonResponse response = gson.fromJson(reader, DataAccountJsonResponse.class);
				        if(null != response)
				        {
				        	Log.i(TAG, "performAuthenticationEx::response successful");
				        	if(!response.error)
				        	{
				        		
				        		if(null != response.value)
				        		{	
				        			// authId is replaced only when the reply has a value; every
				        			// failure path leaves the previous authId in place.
				        			authId = response.value.getAuthId();
				        			dataAccountRetValue = response.value;
				        			
				        			// Copy the profile id and subdomain from the caller's account
				        			dataAccountRetValue.profileId = dataAccount.getProfileId();
				        			dataAccountRetValue.Subdomain = dataAccount.getSubDomain();
				        			dataAccountRetValue.authid = authId;
				        			
				        			// The server might return the deviceid as blank
				        			// in which case we have to use the same old deviceid again
				        			if(Util.isNullOrEmptyString(dataAccountRetValue.deviceid))
				        				dataAccountRetValue.deviceid  = deviceId;
				        			// isFirstTimeRegistration records whether this request asked
				        			// to register, that is, whether the caller had no device id.
				        			if(Util.isNullOrEmptyString(deviceId))
				        				dataAccountRetValue.isFirstTimeRegistration = true;
				        			else
				        				dataAccountRetValue.isFirstTimeRegistration = false;
				        				
				        			
				        			// The home-folder id is saved for the shared-folder walks,
				        			// which skip that folder.
				        			if(!Util.isNullOrEmptyString(dataAccountRetValue.homefolder))
				        				DataUtils.setFmdFolder(context, dataAccountRetValue.homefolder);
				        			else
				        			{
				        				Log.e(TAG, "No MyDocs folder id received from server");
				        			}
				        			
					        		Log.i(TAG, "performAuthenticationEx::task successful");
					        		Log.e(TAG, "performAuthenticationEx:: AUTHID received");
					        		dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
				        		}
				        		else
				        		{
				        			Log.e(TAG, "performAuthenticationEx::invalid response received no file searching");
				        			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_RESPONSE);
				        		}
				        	}
				        	else{
				        		dataAsyncTaskResult.setErrorCode(response.errorCode);
				        		if(isSSO)
				        			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_SAML_TOKEN);
				        		else
				        			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_AUTH);
				        	}
					}
				}
				finally
				{
					is.close();
					resEntityPost.consumeContent();
			        httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return dataAccountRetValue;
	}

	/**
	 * Registers this device through the SSO endpoint, using the token, e-mail and subdomain
	 * carried in the samltokenDB argument, which hides the field of the same name; ssoUrl is not
	 * used. Registration is always requested. Returns the device id from the reply, or null on
	 * failure. Every server error is reported as an invalid SAML token, and the token is not
	 * cleared here.
	 */
	@Override
	public String requestDeviceRegistrationForSSO(
			AbortableHttpRequest httpRequest, DataSAMLtokenGetTaskResult samltokenDB, DataAsyncTaskResult dataAsyncTaskResult)
			throws ClientProtocolException, JsonParseException, IOException,
			URISyntaxException {


		String deviceId = null;
		HttpPost httpPost = (HttpPost)httpRequest;
		
		ArrayList<BasicHeader> headers = new ArrayList<BasicHeader>();
		String apiLinkSSO = null;
		
			headers.add(new BasicHeader(SHAREFILE_API_PARAM_UGET, URLEncoder.encode(SHAREFILE_API_PARAM_VALUE_TRUE,"UTF-8")));
		
		// Always request registration
		headers.add(new BasicHeader(SHAREFILE_API_PARAM_REGISTER, URLEncoder.encode(SHAREFILE_API_PARAM_VALUE_TRUE,"UTF-8")));
		headers.add(new BasicHeader(SHAREFILE_API_PARAM_DEVICENAME, URLEncoder.encode(deviceName, "UTF-8")));
		
		headers.add(new BasicHeader(SHAREFILE_API_PARAM_TOOL, URLEncoder.encode(appName, "UTF-8")));
		headers.add(new BasicHeader(SHAREFILE_API_PARAM_APPVERSION, URLEncoder.encode(appVersion, "UTF-8")));
		headers.add(new BasicHeader(SHAREFILE_API_PARAM_ID, URLEncoder.encode(samltokenDB.m_emailID, "UTF-8")));
		
		URI postUri = null;
		
			// The SSO URL is formatted from the token's own subdomain, so registration does not
			// depend on prepareForActiveDataAccount having set ssoUrl.
			apiLinkSSO = String.format(restLinkSSO, samltokenDB.m_subdomain);
			postUri = new URI(apiLinkSSO);
		
 		httpPost.setURI(postUri);
		for (BasicHeader basicHeader : headers) {
			httpPost.addHeader(basicHeader);
		}
		
		MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		multipartContent.addPart(SHAREFILE_SSO_SAML_HEADER, new StringBody(samltokenDB.m_samlToken));
		Log.i(TAG, "registerDevice:: SAML expiry time from DB : " + DataUtils.millisecToDate(samltokenDB.m_samlExpiry));
		httpPost.setEntity(multipartContent);
		
		
		HttpResponse responsePost = httpClient.execute(httpPost);
		int httpStatusCode = responsePost.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "registerDevice::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responsePost.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityPost = responsePost.getEntity();
			if (resEntityPost != null) 
			{
				InputStream is = resEntityPost.getContent();
				
				try
				{
						Gson gson = new Gson();
						
				        Reader reader = new InputStreamReader(is);

				        DataAccountJsonResponse response = gson.fromJson(reader, DataAccountJsonResponse.class);
				        if(null != response)
				        {
				        	Log.i(TAG, "registerDevice::response successful");
				        	if(!response.error)
				        	{
				        		
				        		if(null != response.value)
				        		{	

				        			// Only the device id is taken from the reply; authId is not
				        			// changed.
				        			deviceId = response.value.deviceid;
				        			
					        		Log.i(TAG, "registerDevice::task successful");
					        		dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
				        		}
				        		else
				        		{
				        			Log.e(TAG, "registerDevice::invalid response received");
				        			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_RESPONSE);
				        		}
				        	}
				        	else{
				        		dataAsyncTaskResult.setErrorCode(response.errorCode);
				        		dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_SAML_TOKEN);
				        	}
					}
				}
				finally
				{
					is.close();
					resEntityPost.consumeContent();
			        httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return deviceId;
	
	}

	/**
	 * Asks the device endpoint, without an authId, whether this device must be wiped, building the
	 * URL from dataAccount's subdomain rather than the session's. A non-empty account list sets
	 * STATUS_DEVICE_TO_BE_WIPED and returns the accounts; an empty list is plain success. A null
	 * dataAccount returns null without a request or a status change.
	 */
	@Override
	public ArrayList<DataAccount> performRemoteWipeCheck(AbortableHttpRequest httpRequest,
			DataAccount dataAccount, ArrayList<DataAccount> dataAccounts, DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException 
	{
		ArrayList<DataAccount> retValue = null;
		HttpGet get = (HttpGet)httpRequest;
		
		if(dataAccount == null)
			return null;
		
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_WIPECHECK));
	
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_DEVICEID, dataAccount.getDeviceId()));
		
		String deviceUrl;
		URI getUri = null;
		deviceUrl = String.format(restLink, dataAccount.getSubDomain()) + "device.aspx?fmt=json&";
		
		getUri = new URI(deviceUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		get.setURI(getUri);
		
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "performRemoteWipe::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				
				try
				{
						Gson gson =  new Gson();
						
				        Reader reader = new InputStreamReader(is);

				        DataAccountsJsonResponse response = gson.fromJson(reader, DataAccountsJsonResponse.class);
				        if(null != response)
				        {
				        	Log.i(TAG, "performRemoteWipe::response successful");
				        	if(!response.error)
				        	{
				        		
				        		if(null != response.value)
				        		{	
				        			// The list is presized to the reply's size, and the loop
				        			// copies the server's list unchanged.
				        			retValue = new ArrayList<DataAccount>(response.value.size());
					        		for (DataAccount dataItem : response.value) 
					        		{
					        			retValue.add(dataItem);				        			
					        		}
					        		if(retValue.size() > 0)
					        		{
					        			Log.i(TAG, "performRemoteWipe::task successful");
						        		dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_DEVICE_TO_BE_WIPED);
					        		}
					        		else
					    			{
				        				dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
					    			}
				        		}
				        		else
				        		{
				        			Log.e(TAG, "performRemoteWipe::invalid response received no file searching");
				        			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_RESPONSE);
				        		}
				        	}
				        	else{
				        		handleDataServiceError(dataAsyncTaskResult,response.errorMessage, response.errorCode, "performRemoteWipe");
				        	}
					}
				}
				finally
				{
					is.close();
					resEntityGet.consumeContent();
			        httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return retValue;
	}

	/**
	 * Reports through op=wipedone that wiping finished for the user ids sent as a JSON array in
	 * the wipedex header. The reply body is not parsed. A 200 status sets
	 * STATUS_DEVICE_TO_BE_WIPED rather than plain success.
	 */
	@Override
	public void postRemoteWipeSucess(AbortableHttpRequest httpRequest, DataAccount dataAccount,
							JsonArray userIds, DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException 
	{	
		HttpPost post = (HttpPost)httpRequest;
		
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_WIPEDONE));
	
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_DEVICEID, dataAccount.getDeviceId()));
		
		String deviceUrl;
		URI postUri = null;
		deviceUrl = String.format(restLink, dataAccount.getSubDomain()) + "device.aspx?fmt=json&";
		
		postUri = new URI(deviceUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		
 		post.setURI(postUri);
		// JsonArray.toString yields compact JSON, for example ["u1","u2"].
		post.addHeader("wipedex", userIds.toString());
		
		HttpResponse responsePost = httpClient.execute(post);
		int httpStatusCode = responsePost.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "postRemoteWipeSucess::response not OK:"+httpStatusCode);
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			Log.i(TAG, "postRemoteWipeSucess::task successful");
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_DEVICE_TO_BE_WIPED);
		}
		
		// The body is consumed after both branches here, since neither branch reads it.
		responsePost.getEntity().consumeContent();
	    httpClient.getConnectionManager().closeExpiredConnections();
	}
	
	/**
	 * Sends a share e-mail for a file or folder with op=send. The map supplies to, subject, body,
	 * ccsender, notifyOnDownload, requireuserinfo and maxdownloads; a missing key gives a null
	 * value. The link expiry is fixed at 30 days. Server errors are replaced by a localized
	 * send-failed text chosen by the item's type.
	 */
	@Override
	public void fileAndFolderSend(AbortableHttpRequest httpRequest,
										DataItem dataItem, HashMap<String, String> paramHashMap,
										DataAsyncTaskResult dataAsyncTaskResult)
										throws ClientProtocolException, JsonParseException, IOException, URISyntaxException
	{
		HttpGet get = (HttpGet)httpRequest;
		
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		
		String to = paramHashMap.get("to");
		String subject = paramHashMap.get("subject");
		String body = paramHashMap.get("body");
		String ccsender = paramHashMap.get("ccsender");
		String notifyOnDownload = paramHashMap.get("notifyOnDownload");
		String requireuserinfo = paramHashMap.get("requireuserinfo");
		String maxdownloads = paramHashMap.get("maxdownloads");
		
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_SEND));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));

		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_ID, dataItem.getId()));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_EXPIRATION_DAYS, SHAREFILE_API_LINK_EXPIRATION_IN_DAYS));
		paramsList.add(new BasicNameValuePair("to", to));
		paramsList.add(new BasicNameValuePair("subject", subject));
		paramsList.add(new BasicNameValuePair("body", body));
		paramsList.add(new BasicNameValuePair("ccsender", ccsender));
		paramsList.add(new BasicNameValuePair("notifyOnDownload", notifyOnDownload));
		paramsList.add(new BasicNameValuePair("requireuserinfo", requireuserinfo));
		paramsList.add(new BasicNameValuePair("maxdownloads", maxdownloads));
		
		URI getUri = null;
		
		if (dataItem instanceof FileDataItem)
		{
			getUri = new URI(fileUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		}
		else
		{
			getUri = new URI(folderUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		}
		getUri = new URI(fileUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "fileAndFolderSend::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				
				try
				{
					Gson gson = new Gson();
			        Reader reader = new InputStreamReader(is);
					StringJsonResponse  retStringJsonResponse = gson.fromJson(reader, StringJsonResponse.class);
					
					if(null != retStringJsonResponse)
					{
						Log.i(TAG, "fileAndFolderSend::response successful");
						if(!retStringJsonResponse.error)
						{
							Log.i(TAG, "fileAndFolderSend::task successful");
							dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
					    }
						else{
							String errorMessage;
							if (dataItem instanceof FolderDataItem)
							{
								errorMessage  = context.getString(com.pelvaro.Receiver.R.string.strFmdSendFolderFailed);
							}
							else
							{
								errorMessage  = context.getString(com.pelvaro.Receiver.R.string.strFmdSendFileFailed);
							}
							
							handleDataServiceError(dataAsyncTaskResult, errorMessage,retStringJsonResponse.errorCode,"fileAndFolderSend");
				   		}
					}
				}
				finally
				{
					is.close();
			        resEntityGet.consumeContent();
			        httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
	}

	/**
	 * Downloads a square thumbnail. The URL is the thumbnail base followed by the size, x, the
	 * size again, a slash, authId@subdomain, a slash and the file id; for example, size 96 adds
	 * 96x96/. Any non-200 status is reported with a fixed file-not-found text and code -1.
	 */
	@Override
	public Bitmap fetchThumbnail(AbortableHttpRequest httpRequest,
			FileDataItem fileDataItem, int requestedThumbnailSize,
			DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, IOException, URISyntaxException {
		
		Bitmap thumbnail = null;
		
		HttpGet get = (HttpGet)httpRequest;
		String baseUrl = thumbnailUrl + requestedThumbnailSize +'x'+requestedThumbnailSize+"/";
		
		baseUrl += (authId + "@" + subdomain);
		baseUrl += "/" + fileDataItem.getId();
		
		URI getUri = new URI(baseUrl);
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "fetchThumbnail::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			String errorMessage = "Unable to find the File on the server. Try Refreshing the folder.";
			handleDataServiceError(dataAsyncTaskResult, errorMessage, -1, "fetchThumbnail");
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				
				try
				{
					// BitmapFactory.decodeStream returns null for data it cannot decode, yet the
					// status is still set to success, so callers must test the returned bitmap for
					// null.
					thumbnail = BitmapFactory.decodeStream(is);
					Log.i(TAG, "fetchThumbnail::task successful");
					dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
				}
				finally
				{
					is.close();
					resEntityGet.consumeContent();
	        		httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
	
		return thumbnail;
	}

	/**
	 * Looks up the accounts for an e-mail and password through the account lookup endpoint, before
	 * any subdomain is known; the credentials travel as query parameters. Returns the accounts
	 * from the reply, or null on failure. Server errors are reported with localized authentication
	 * texts.
	 */
	@Override
	public ArrayList<DataAccount> fetchAccountInfo(AbortableHttpRequest httpRequest,
			String emailAddress, String userPassword, DataAsyncTaskResult dataAsyncTaskResult) 
					throws ClientProtocolException, JsonParseException, IOException, URISyntaxException {

		ArrayList<DataAccount> retvalue = null;
		HttpGet get = (HttpGet)httpRequest;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(SHAREFILE_API_PARAM_USERNAME, emailAddress));
		params.add(new BasicNameValuePair(SHAREFILE_API_PARAM_PASSWORD, userPassword));
		
		URI getUri = new URI(universalAuthUrl + URLEncodedUtils.format(params, HTTP.UTF_8));
		get.setURI(getUri);
		HttpResponse responsePost = httpClient.execute(get);
		int httpStatusCode = responsePost.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "fetchSubDomains::response not OK:"+httpStatusCode);
			HttpEntity resEntityPost = responsePost.getEntity();
			try
			{
				resEntityPost.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityPost = responsePost.getEntity();
			if (resEntityPost != null) 
			{
				InputStream is = resEntityPost.getContent();
				
				try
				{
					Gson gson = new Gson();
					Reader reader = new InputStreamReader(is);
					
					DataAccountsJsonResponse retStringJsonResponse = gson.fromJson(reader, DataAccountsJsonResponse.class);
					if(null != retStringJsonResponse)
					{
						Log.i(TAG, "fetchSubDomains::response successful");
						if(!retStringJsonResponse.error)
						{
							if(null != retStringJsonResponse.value)
							{
								retvalue = new ArrayList<DataAccount>(retStringJsonResponse.value.size());
								for (DataAccount item : retStringJsonResponse.value) {
									retvalue.add(item);
								}
								
								Log.i(TAG, "fetchSubDomains::task successful");
								dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
							}
							else{
								Log.e(TAG, "fetchSubDomains::invalid response received");
								dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_RESPONSE);
							}
						}
						else{
							String errorMessage;
							// This is response error sent by the server not a http error 
						
						
							if(122 == dataAsyncTaskResult.getErrorCode())
							{
								errorMessage = context.getString(com.pelvaro.Receiver.R.string.dataAuthError);
							}else
							{
								errorMessage = context.getString(com.pelvaro.Receiver.R.string.dataAuthGeneralError);		
							}
							handleDataServiceError(dataAsyncTaskResult,errorMessage,retStringJsonResponse.errorCode,"fetchSubDomains");
						}
					}
				}
				finally
				{
					is.close();
			        resEntityPost.consumeContent();
			        httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return retvalue;
	}

	/**
	 * Checks one cached file against the server by path. Only the first list element is used, so
	 * the list must hold at least one item. If the server returns a file with a different id at
	 * that path, the cached id is mapped to the server item in mergeItemsMap. A server error adds
	 * the reply's value to deletedDataItems and still reports success.
	 */
	@Override
	public void getFileInfo(AbortableHttpRequest httpRequest,
			ArrayList<FileDataItem> cachedFileDataItems,
			HashMap<String, FileDataItem> mergeItemsMap,
			ArrayList<FileDataItem> deletedDataItems,
			ArrayList<FileDataItem> movedItems,DataAsyncTaskResult dataAsyncTaskResult)
			throws ClientProtocolException, JsonParseException, IOException, URISyntaxException
	{
		FileDataItem cachedFileDataItem = cachedFileDataItems.get(0);
		// The server path is the cached folder path, a separator and the file name; for example,
		// /Docs and a.txt give /Docs/a.txt.
		String filePathOnServer =  cachedFileDataItem.getFilePath() + File.separator + cachedFileDataItem.getFileName();
		
		HttpGet get = (HttpGet)httpRequest;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();

		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_GETEX));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_PATH, filePathOnServer));
		
		URI getUri = null;
		getUri = new URI(fileUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "getFileInfo::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				
				try
				{
						
						Gson gson = new Gson();
						
						Reader reader = new InputStreamReader(is);
						FileDataItemJsonResponse fileDataItemResponse = gson.fromJson(reader, FileDataItemJsonResponse.class);
						if(null != fileDataItemResponse)
						{
							Log.i(TAG, "getFileInfo::response successful");
							if(!fileDataItemResponse.error)
							{
								if(fileDataItemResponse.value != null)
								{
									FileDataItem serverFileDataItem = fileDataItemResponse.value;
									
									if(!serverFileDataItem.getId().equals(cachedFileDataItem.getId()))
									{
										// The same path with a different id means a different file
										// now sits there. The cached id is used as the key so the
										// caller can tell which cached entry the server item
										// belongs to.
										mergeItemsMap.put(cachedFileDataItem.getId(), serverFileDataItem);
									}
									Log.i(TAG, "getFileInfo::task successful");
									dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
								}
								else
								{
									Log.e(TAG, "getFileInfo::invalid response received");
									dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_RESPONSE);
								}
							}
							else
							{
									deletedDataItems.add(fileDataItemResponse.value);
									dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
							}
						}
				}
				finally
				{
					is.close();
        			resEntityGet.consumeContent();
	        		httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
	}
	
	/**
	 * Fetches file metadata by full server path and sets the item's parentsemanticpath from that
	 * path. A server error returns null with a success status, so callers detect not-found by the
	 * null result.
	 */
	@Override
	public FileDataItem getFileInfo(AbortableHttpRequest httpRequest,
			String filePathOnServer,DataAsyncTaskResult dataAsyncTaskResult)
			throws ClientProtocolException, JsonParseException, IOException, URISyntaxException
	{
		FileDataItem fileDataItem = null;

		int lastIndexofFileSepartor = filePathOnServer.lastIndexOf(File.separator);
		String lastIndexSemanticPath = null;
		
		// Parent path examples: /Docs/a.txt gives /Docs, and /a.txt, whose separator is at index
		// 0, gives /. The path must contain a separator; with none, lastIndexOf returns -1 and
		// substring throws.
		if(lastIndexofFileSepartor == 0)
		{
			lastIndexSemanticPath = File.separator;			
		}
		else
		{
			lastIndexSemanticPath = filePathOnServer.substring(0,lastIndexofFileSepartor);
		}
		
		HttpGet get = (HttpGet)httpRequest;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();

		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_GETEX));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_PATH, filePathOnServer));
		
		URI getUri = null;
		getUri = new URI(fileUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "getFileInfo::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				try
				{
						
						Gson gson = new Gson();
						
						Reader reader = new InputStreamReader(is);
						FileDataItemJsonResponse fileDataItemResponse = gson.fromJson(reader, FileDataItemJsonResponse.class);
						if(null != fileDataItemResponse)
						{
							Log.i(TAG, "getFileInfo::response successful");
							if(!fileDataItemResponse.error)
							{
								if(fileDataItemResponse.value != null)
								{
									fileDataItem = fileDataItemResponse.value;
									fileDataItem.parentsemanticpath = lastIndexSemanticPath;
									Log.i(TAG, "getFileInfo::task successful");
									dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
							}
							else
							{
								Log.e(TAG, "getFileInfo::invalid response received");
								dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_RESPONSE);
								}
							}
							else
							{
									dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
							}
						}
				}
				finally
				{
					is.close();
        			resEntityGet.consumeContent();
	        		httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return fileDataItem;
	}
	
	/**
	 * Creates a shareable link with op=send-url, using the file endpoint for a FileDataItem and
	 * the folder endpoint otherwise. Returns an empty string, not null, when no link was obtained.
	 * Server errors get the localized copy-link-failed text.
	 */
	@Override
	public String getFileAndFolderSendLink(AbortableHttpRequest httpRequest, DataItem dataItem,
								HashMap<String, String> paramHashMap,
								DataAsyncTaskResult dataAsyncTaskResult)
								throws ClientProtocolException, JsonParseException, IOException, URISyntaxException
	{
		String fileOrFolderCopyLink = "";
		HttpGet get = (HttpGet)httpRequest;
		
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		
		String fileOrFolderId = dataItem.getId();
		String notifyOnDownload = paramHashMap.get("notifyOnDownload");
		String requireuserinfo = paramHashMap.get("requireuserinfo");
		String maxdownloads = paramHashMap.get("maxdownloads");
		
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_ID, fileOrFolderId));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_EXPIRATION_DAYS, SHAREFILE_API_LINK_EXPIRATION_IN_DAYS));
		paramsList.add(new BasicNameValuePair("notifyOnDownload", notifyOnDownload));
		paramsList.add(new BasicNameValuePair("requireuserinfo", requireuserinfo));
		paramsList.add(new BasicNameValuePair("maxdownloads", maxdownloads));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_SEND_URL));
		
		URI getUri = null;
		
		if (dataItem instanceof FileDataItem)
		{
			getUri = new URI(fileUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		}
		else
		{
			getUri = new URI(folderUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		}
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "getFileAndFolderSendLink::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				
				try
				{
				
					Gson gson = new Gson();
					Reader reader = new InputStreamReader(is);

					StringJsonResponse copyLinkResponse = gson.fromJson(reader, StringJsonResponse.class);
					if(null != copyLinkResponse)
					{
						Log.i(TAG, "getFileAndFolderSendLink::response successful");
						if(!copyLinkResponse.error)
						{
							if(null != copyLinkResponse.value)
							{
								fileOrFolderCopyLink = copyLinkResponse.value;
								Log.i(TAG, "getFileAndFolderSendLink::download link fetched successfully");
								dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
							}
							else
							{
								Log.e(TAG, "getFileAndFolderSendLink::invalid response received");
								dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_RESPONSE);
							}
						}
						else{
							String errorMessage;
							errorMessage = context.getString(com.pelvaro.Receiver.R.string.strFmdCopyLinkFailed);
							handleDataServiceError(dataAsyncTaskResult,errorMessage,copyLinkResponse.errorCode,"getFileAndFolderSendLink");
						}
					}
				}
				finally
				{
					is.close();
	        		resEntityGet.consumeContent();
		    		httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return fileOrFolderCopyLink;
	}

	/**
	 * Fetches file metadata by stream id. When the server answers with code 350, it retries once
	 * by file id through getFileInfoWithFileId. The parent path is set from the item's
	 * getFilePath. Other server errors store the code and report success with a null result.
	 */
	@Override
	public FileDataItem getFileInfo(AbortableHttpRequest httpRequest,
			FileDataItem fileInDataItem , DataAsyncTaskResult dataAsyncTaskResult)
			throws ClientProtocolException, JsonParseException, IOException,
			URISyntaxException 
	{
		FileDataItem fileDataItem = null;
		
		String filePathOnServer = fileInDataItem.getFilePath();
		
		HttpGet get = (HttpGet)httpRequest;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();

		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_GETEX));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_ID, fileInDataItem.getStreamId()));
		
		URI getUri = null;
		getUri = new URI(fileUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "getFileInfo::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				try
				{
						
						Gson gson = new Gson();
						
						Reader reader = new InputStreamReader(is);
						FileDataItemJsonResponse fileDataItemResponse = gson.fromJson(reader, FileDataItemJsonResponse.class);
						if(null != fileDataItemResponse)
						{
							Log.i(TAG, "getFileInfo::response successful");
							if(!fileDataItemResponse.error)
							{
								if(fileDataItemResponse.value != null)
								{
									Log.i(TAG, "getFileInfo::task successful");
									fileDataItemResponse.value.parentsemanticpath = filePathOnServer;
									fileDataItem = fileDataItemResponse.value;
									dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
								}
								else
								{
									Log.e(TAG, "getFileInfo::invalid response received");
									dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_RESPONSE);
								}
							}
							else if(fileDataItemResponse.errorCode == 350)
							{
									// Not found by stream id; retry with the file id
									fileDataItem = getFileInfoWithFileId(httpRequest, fileInDataItem, dataAsyncTaskResult);
							}
							else
							{
								// The error code is kept while the status says success, so callers
								// must check both the null result and the error code.
								dataAsyncTaskResult.setErrorCode(fileDataItemResponse.errorCode);
								dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);								
							}
						}
				}
				finally
				{
					is.close();
        			resEntityGet.consumeContent();
	        		httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return fileDataItem;
	}
		
	/**
	 * The same request keyed by the item's file id; it is called only from getFileInfo after a 350
	 * reply for the stream id. The result takes getFilePath as its parent path. Server errors
	 * return null with a success status and the code stored.
	 */
	private FileDataItem getFileInfoWithFileId(AbortableHttpRequest httpRequest, FileDataItem fileInDataItem,
			DataAsyncTaskResult dataAsyncTaskResult)
			throws ClientProtocolException, JsonParseException, IOException,
			URISyntaxException 
	{
		FileDataItem retvalue = null;
		
		String lastIndexSemanticPath = fileInDataItem.getFilePath();
		
		HttpGet get = (HttpGet)httpRequest;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();

		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_GETEX));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_ID, fileInDataItem.getId()));
		
		URI getUri = null;
		getUri = new URI(fileUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "getFileInfoWithFileId::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				try
				{
						
						Gson gson = new Gson();
						
						Reader reader = new InputStreamReader(is);
						FileDataItemJsonResponse fileDataItemResponse = gson.fromJson(reader, FileDataItemJsonResponse.class);
						if(null != fileDataItemResponse)
						{
							Log.i(TAG, "getFileInfoWithFileId::response successful");
							if(!fileDataItemResponse.error)
							{
								if(fileDataItemResponse.value != null)
								{
									retvalue = fileDataItemResponse.value;
									fileDataItemResponse.value.parentsemanticpath = lastIndexSemanticPath;
									Log.i(TAG, "getFileInfoWithFileId::task successful");
									dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
								}
								else{
									Log.e(TAG, "getFileInfoWithFileId::invalid response received");
									dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_RESPONSE);
								}
							}
							else
							{
								dataAsyncTaskResult.setErrorCode(fileDataItemResponse.errorCode);
								dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);								
							}
						}
				}
				finally
				{
					is.close();
        			resEntityGet.consumeContent();
	        		httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return retvalue;
	}

	/**
	 * Fetches one folder's metadata with getex and extended=true. Returns null on failure; code
	 * 350 becomes the localized folder-not-found text.
	 */
	@Override
	public FolderDataItem getFolderInfo(AbortableHttpRequest httpRequest,
			FolderDataItem folderInDataItem, DataAsyncTaskResult dataAsyncTaskResult)
			throws ClientProtocolException, JsonParseException, IOException,
			URISyntaxException 
	{
		FolderDataItem retvalue = null;
		
		HttpGet get = (HttpGet)httpRequest;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();

		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_GETEX));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_ID, folderInDataItem.getId()));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_EXTENDED, SHAREFILE_API_PARAM_VALUE_TRUE));
		
		URI getUri = null;
		getUri = new URI(folderUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "getFolderInfo::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				try
				{
						
						Gson gson = new Gson();
						
						Reader reader = new InputStreamReader(is);
						
						FolderDataItemJsonResponse folderDataItemResponse = 
								gson.fromJson(reader, FolderDataItemJsonResponse.class);
						if(null != folderDataItemResponse)
						{
							Log.i(TAG, "getFolderInfo::response successful");
							if(!folderDataItemResponse.error)
							{
								if(folderDataItemResponse.value != null)
								{
									retvalue = folderDataItemResponse.value;
									Log.i(TAG, "getFolderInfo::task successful");
									dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
								}
								else
								{
									Log.e(TAG, "getFolderInfo::invalid response received");
									dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_RESPONSE);
								}
							}
							else
							{
								String errorMessage;
								if(folderDataItemResponse.errorCode == 350)
									errorMessage  = context.getString(com.pelvaro.Receiver.R.string.strFmdFolderNotFoundOnServer);
								else
									errorMessage = folderDataItemResponse.errorMessage;
							
								handleDataServiceError(dataAsyncTaskResult, errorMessage, folderDataItemResponse.errorCode, "getFolderInfo");
							}
						
						}
				}
				finally
				{
					is.close();
        			resEntityGet.consumeContent();
	        		httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return retvalue;
	}
	
	
	//Share feature for contacts
	@Override
	public ArrayList<SFContacts> getSFContacts(AbortableHttpRequest httpRequest,
			String filter, SFContactsFetchTaskParams.CONTACT_TYPE whichContacts, DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException,
			JsonParseException, IOException, URISyntaxException {

		// Fetches contacts matching filter; a null filter becomes an empty string. Employee
		// contacts use op=liste on the users endpoint with no type. Personal, shared, group and
		// any other kind use op=getaddressbook with the matching type value, which is empty for
		// the default. Returns null on failure.
		ArrayList<SFContacts> retvalue = null;
			
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		HttpGet get = (HttpGet)httpRequest;
		String filterString = filter;
		if(null == filter)
		filterString = "";
		
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_FILTER, filterString));
		switch (whichContacts) {
		case PERSONAL:
			paramsList.add(new BasicNameValuePair(SHAREFILE_API_JSON_TYPE, SHAREFILE_API_PARAM_CONTACTS_PERSONAL));
			paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_ADDRESSBOOK));
			break;
		case EMPLOYEE:
			paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_LISTE));
			break;
		case SHARED:
			paramsList.add(new BasicNameValuePair(SHAREFILE_API_JSON_TYPE, SHAREFILE_API_PARAM_CONTACTS_SHARED));
			paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_ADDRESSBOOK));
			break;
		case GROUP:
			paramsList.add(new BasicNameValuePair(SHAREFILE_API_JSON_TYPE, SHAREFILE_API_PARAM_CONTACTS_GROUP));
			paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_ADDRESSBOOK));
			break;
		default:
			paramsList.add(new BasicNameValuePair(SHAREFILE_API_JSON_TYPE, SHAREFILE_API_PARAM_CONTACTS_DEFAULT));
			paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_ADDRESSBOOK));
		}
		URI getUri = new URI(usersUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "getSFContacts::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				
				try
				{
					Gson gson = new Gson();
					Reader reader = new InputStreamReader(is);
					SFContactsJsonResponse  response = gson.fromJson(reader, SFContactsJsonResponse.class);
		
					if(response != null)
					{
						Log.i(TAG, "getSFContacts::response successful");
						if(!response.error)
						{
							retvalue = new ArrayList<SFContacts>();
							for (SFContacts sfContactItem : response.value) {
									retvalue.add(sfContactItem);
							}
					    Log.i(TAG, "getSFContacts::task successful");
						dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
					    }
						else{
							handleDataServiceError(dataAsyncTaskResult,response.errorMessage, response.errorCode, "getSFContacts");
				        }
													    		
					}		
				}
				finally
				{
					is.close();
					resEntityGet.consumeContent();
		    		httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return retvalue;
	}

	/*
	 * Method returns the acl list for a folder passed.
	 * @param folder data item , data async task result pointer to obtain error information.
	*/
	
	@Override
	public ArrayList<SFAclList> getAclsForFolder(
			AbortableHttpRequest httpRequest, DataItem folderDataItem,
			DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException,
			JsonParseException, IOException, URISyntaxException {
		// Reads the folder's access list with op=getacl. Returns a new list copied from the reply,
		// or null on an HTTP or server failure.
		ArrayList<SFAclList> retvalue = null;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		HttpGet get = (HttpGet)httpRequest;
		
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_ID, folderDataItem.getId()));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_GETACL));
		URI getUri = new URI(folderUrl+ URLEncodedUtils.format(paramsList, HTTP.UTF_8));	
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200){
			Log.e(TAG, "getAclsForFolder::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try{
				resEntityGet.consumeContent();
			}catch (IOException e1) {
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}else{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) {
				InputStream is = resEntityGet.getContent();
				try{
					Gson gson = new Gson();
					Reader reader = new InputStreamReader(is);
					SFAclListJsonResponse  response = gson.fromJson(reader, SFAclListJsonResponse.class);
					if(response != null){
						Log.i(TAG, "getAclsForFolder::response successful");
						if(!response.error){
							retvalue = new ArrayList<SFAclList>();
							for (SFAclList sfAclList : response.value) {
								retvalue.add(sfAclList);
							}
							Log.i(TAG, "getAclsForFolder::task successful");
							dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
						}else{
							handleDataServiceError(dataAsyncTaskResult,response.errorMessage, response.errorCode, "getAclsForFolder");
						}						  
					}
				}finally{
					is.close();
					resEntityGet.consumeContent();
			 		httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return retvalue;
	}

	/*
	 * Grants or revokes the share permissions of a user for the specified folder.
	 * @param folder data item, data async task result pointer to obtain the details of error.	
	 */
	
	@Override
	public boolean modifyFolderSharePermissions(
			AbortableHttpRequest httpRequest, DataItem folderDataItem,
			HashMap<String, String> dataShareParameters, FolderShareTaskParams.FolderShareOperation modifyFolderPermission,
			DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException,
			JsonParseException, IOException, URISyntaxException {
		// The request is built branch by branch. isrevoke 1 sends op=revoke. Otherwise
		// MODIFY_FOLDER_PERMISSIONS grants directly, while ADD_USER first checks through
		// isContactEmployee that the address belongs to a non-admin employee. A grant always sets
		// recursive, view, download and notify to true, adds an optional note, and sets upload and
		// delete from the read-only and read-write flags. With null dataShareParameters, only
		// authid and id are sent.
		boolean modifiedSharePermissions = false;
		boolean contactExists = false;
		
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		HttpGet get = (HttpGet)httpRequest;
		
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_ID, folderDataItem.getId()));
		if(dataShareParameters != null){
			// The e-mail key must be present; a missing value throws NullPointerException at
			// toString.
			String emailID = dataShareParameters.get(FolderShareTask.FOLDER_SHARE_EMAIL_ID).toString();
			paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_EMAIL, emailID));
			
			// A null or empty isrevoke value counts as 0; any non-numeric text makes parseInt
			// throw NumberFormatException.
			int revoke = Util.isNullOrEmptyString(dataShareParameters.get(FolderShareTask.FOLDER_SHARE_ISREVOKE))
					? 0 : Integer.parseInt(dataShareParameters.get(FolderShareTask.FOLDER_SHARE_ISREVOKE));
			if(revoke == 1){
				paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_REVOKE));
			}else{
			
				if(modifyFolderPermission == FolderShareTaskParams.FolderShareOperation.MODIFY_FOLDER_PERMISSIONS){
					contactExists = true;
				}
				else if(modifyFolderPermission == FolderShareTaskParams.FolderShareOperation.ADD_USER){
					contactExists = isContactEmployee(httpRequest, emailID, dataAsyncTaskResult);
				}
			
				// A rejected contact returns before any grant is sent; any operation value other
				// than the two checked above is also rejected. The detail from isContactEmployee
				// is prefixed with the quoted e-mail address, except after an authentication
				// failure, whose detail is kept as it is.
				if(!contactExists){
					modifiedSharePermissions = false;
					String errorStr =  dataAsyncTaskResult.getAdditionalDetail();
					if(dataAsyncTaskResult.getTaskCompletionStatus() != DataAsyncTaskStatus.STATUS_INVALID_AUTH)
						dataAsyncTaskResult.setAdditionalDetail("'"+emailID+"' " + errorStr);
					return modifiedSharePermissions;
				}
				// Set folder permissions recursively
				paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_RECURSIVE_FOLDER_SHARE, SHAREFILE_API_PARAM_VALUE_TRUE));
				paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_VIEW, SHAREFILE_API_PARAM_VALUE_TRUE));
				paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_DOWNLOAD, SHAREFILE_API_PARAM_VALUE_TRUE));
				paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_NOTIFYUSERONSHARE, SHAREFILE_API_PARAM_VALUE_TRUE));
				
				String customNote = dataShareParameters.get(FolderShareTask.FOLDER_SHARE_CUSTOM_NOTE);
				if(customNote != null){
					if(!Util.isNullOrEmptyString(customNote)){
						paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_FOLDERSHARE_CUSTOM_MESSAGE, customNote));
					}
				}
				
				// Both flags must be present and numeric. Only RO 0 with RW 1 (upload and delete
				// true) and RO 1 with RW 0 (both false) send these two parameters; other pairs
				// leave them out.
				int permRO = Integer.parseInt(dataShareParameters.get(FolderShareTask.FOLDER_SHARE_READ_ONLY));
				int permRW = Integer.parseInt(dataShareParameters.get(FolderShareTask.FOLDER_SHARE_READ_AND_WRITE));
				
				// Check the Share Level
				if ((permRO == 0) && (permRW == 1)){
					paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_UPLOAD, SHAREFILE_API_PARAM_VALUE_TRUE));
					paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_DELETE, SHAREFILE_API_PARAM_VALUE_TRUE));
				}else if ((permRO == 1) && (permRW == 0)){
					paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_UPLOAD, SHAREFILE_API_PARAM_VALUE_FALSE));
					paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_DELETE, SHAREFILE_API_PARAM_VALUE_FALSE));
				}
				// no checks for (permRO==0 && permRW==0)
				paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_GRANT));
			}
		}
		URI getUri = new URI(folderUrl+ URLEncodedUtils.format(paramsList, HTTP.UTF_8));	
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "modifyFolderSharePermissions::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				
				try
				{
					Gson gson = new Gson();
					Reader reader = new InputStreamReader(is);
					StringJsonResponse  response = gson.fromJson(reader, StringJsonResponse.class);
					if(response != null)
					{
						Log.i(TAG, "modifyFolderSharePermissions::response successful");
						if(!response.error)
						{
					    	dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
					   	}else{
					   		String errorMessage  = context.getString(com.pelvaro.Receiver.R.string.strfmdFolderShareOperationFailure);
					   		handleDataServiceError(dataAsyncTaskResult,errorMessage,response.errorCode,"modifyFolderSharePermissions");
					   	}
					}
				}finally{
					is.close();
				    resEntityGet.consumeContent();
					httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return modifiedSharePermissions;
	}

	
	
	/*
	 * Method set/reset the given file or folder to favorites list.
	 * @param folder data item , boolean, data async task result pointer to obtain error information.
	 */
	@Override
	public void setFolderFavorite(AbortableHttpRequest httpRequest,
			DataItem FolderDataItem, boolean isSetFavorite, DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException {
		
		// Sets or removes a favorite through the users endpoint with setfavoritefolder or
		// removefavoritefolder. This list is separate from the config-blob favorites that
		// setFavoriteFolderEx maintains.
		HttpGet get = (HttpGet)httpRequest;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		// Add request params.
		if (isSetFavorite){
			paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_SETFAVORITEFOLDER));
		}else{
			paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_REMOVEFAVORITEFOLDER));
		}
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_ID, FolderDataItem.getId()));

		URI getUri = new URI(usersUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int 
		httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "setFolderFavorite::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();
				// Read data from the server.
				try
				{
					Gson gson = new Gson();
					Reader reader = new InputStreamReader(is);
					SimpleDataJsonResponse responseSetFolderFavorites = gson.fromJson(reader, SimpleDataJsonResponse.class);
		
					if(responseSetFolderFavorites != null){
						Log.i(TAG, "setFolderFavorite::response successful");
						if(!responseSetFolderFavorites.error){
							Log.i(TAG, "setFolderFavorite::task successful");
							dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
						}else{

							handleDataServiceError(dataAsyncTaskResult, responseSetFolderFavorites.errorMessage, responseSetFolderFavorites.errorCode, "setFolderFavorite");
						}
					}
				}
				// Close all active connections to the server.
				finally
				{
					is.close();
                    resEntityGet.consumeContent();
                    httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
	}

	/*
	 * Method returns the favorite folder list for a given user passed.
	 * @param folder data item , data async task result pointer to obtain error information.
	*/
	private ArrayList<String> getFavoriteFolders(AbortableHttpRequest httpRequest, DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException{
		// Reads the users endpoint's favorite folders and returns their ids; on failure the list
		// is empty, not null.
		ArrayList<String> listFolders = new ArrayList<String>();
		
		HttpGet get = (HttpGet)httpRequest;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_GETFAVORITEFOLDERS));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		
		URI getUri = new URI(usersUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
		get.setURI(getUri);
		
		HttpResponse responseGet = httpClient.execute(get);
		int 
		httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200){
			Log.e(TAG, "getFavoriteFolders::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try{
				resEntityGet.consumeContent();
			}catch (IOException e1) {
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}else{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null){
				InputStream is = resEntityGet.getContent();
				// Read data from the server.
				try{
					Gson gson = new Gson();
					Reader reader = new InputStreamReader(is);
					
					FolderDataItemsJsonResponse responseGetFolderFavorites = gson.fromJson(reader, FolderDataItemsJsonResponse.class);
					if(responseGetFolderFavorites != null){
						Log.i(TAG, "getFavoriteFolders::response successful");
						if(!responseGetFolderFavorites.error){
							for (DataItem  item : responseGetFolderFavorites.value) {
								listFolders.add(item.getId());
							}
							Log.i(TAG, "getFavoriteFolders::task successful");
							dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
						}else{
							
							handleDataServiceError(dataAsyncTaskResult,responseGetFolderFavorites.errorMessage, responseGetFolderFavorites.errorCode, "getFavoriteFolders");
						}
					}
				}finally{//Close all active connections to the server.
					is.close();
                    resEntityGet.consumeContent();
                    httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return listFolders;
	}

	@Override
	public ArrayList<FolderDataItem> getFolderBreadCrumbs(AbortableHttpRequest httpRequest, FolderDataItem folderDataItem, DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException {
		// Returns the folder's breadcrumb list in the order the server sends it. It is empty on
		// failure, and code 350 is shown as the folder-not-found text.
		ArrayList<FolderDataItem> parentList = new ArrayList<FolderDataItem>();
		
		HttpGet get = (HttpGet)httpRequest;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_BREADCRUMBS));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_ID, folderDataItem.getId()));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		
		URI getUri = new URI(folderUrl+ URLEncodedUtils.format(paramsList, HTTP.UTF_8));	
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int 
		httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200){
			Log.e(TAG, "getFolderBreadCrumbs::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try{
				resEntityGet.consumeContent();
			}catch (IOException e1) {
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}else{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) {
				InputStream is = resEntityGet.getContent();	
				try{
					Gson gson = new Gson();
					
					Reader reader = new InputStreamReader(is);
					FolderDataItemsJsonResponse sharefileRootFolderDataResponse = gson.fromJson(reader, FolderDataItemsJsonResponse.class);
					if(sharefileRootFolderDataResponse != null){
						Log.i(TAG, "getFolderBreadCrumbs::response successful");
						if(!sharefileRootFolderDataResponse.error){
							for(FolderDataItem  item : sharefileRootFolderDataResponse.value) {
								parentList.add(item);
							}
							
							Log.i(TAG, "getFolderBreadCrumbs::task successful");
							dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
						}else{
							String errorMessage;
							if(sharefileRootFolderDataResponse.errorCode == 350)
								errorMessage  = context.getString(com.pelvaro.Receiver.R.string.strFmdFolderNotFoundOnServer);
							else
								errorMessage = sharefileRootFolderDataResponse.errorMessage;
							
							handleDataServiceError(dataAsyncTaskResult, errorMessage, sharefileRootFolderDataResponse.errorCode, "getFolderBreadCrumbs");
						}
					}
				} finally{
					is.close();
	        		resEntityGet.consumeContent();
		            httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return parentList;
	}

	@Override
	/*
	 * Adds the item to or removes it from the favorites config blob
	 */
	public boolean setFavoriteFolderEx(AbortableHttpRequest httpRequest,
			DataItem folderItem, boolean isLayoutchange,
			DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException,
			JsonParseException, IOException, URISyntaxException {
		
		// Read-modify-write of the favorites blob: isLayoutchange true adds the folder, false
		// removes it. If the folder is already in the wanted state, nothing is posted and true is
		// returned. A failed read returns false without writing. A 350 read counts as an empty
		// blob, so adding then writes a blob with one entry.
		boolean 	success = false;
		ArrayList<ConfigBlobJsonResponse.ConfigBlob> favoriteFoldersConfigBlob = getFavoriteFoldersEx(httpRequest, dataAsyncTaskResult);
		if(favoriteFoldersConfigBlob != null && dataAsyncTaskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS)
		{
			boolean isItemInConfigBlob = false;
			int index = 0;
			for (ConfigBlobJsonResponse.ConfigBlob configBlobItem : favoriteFoldersConfigBlob) {
				// Matching ignores letter case, so ids that differ only in case count as the same
				// folder.
				if(configBlobItem.Id.equalsIgnoreCase(folderItem.getId()))
				{
					isItemInConfigBlob = true;
					index = favoriteFoldersConfigBlob.indexOf(configBlobItem);
					break;
				}
			}
			if(isLayoutchange)
			{
				if(isItemInConfigBlob == true)
				{
					// Already a favorite, nothing to do
					dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
					success = true;
					return success;
				}
				
				ConfigBlob item = new ConfigBlob();
				item.Id = folderItem.getId();
				// The blob stores the item's file name next to its id.
				item.Name = folderItem.getFileName();
				favoriteFoldersConfigBlob.add(item);
			}
			else
			{
				if(isItemInConfigBlob == false)
				{
					// Not a favorite, nothing to do
					dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
					success = true;
					return success;
				}
				
				// index is valid here because the loop set it when it found the item.
				favoriteFoldersConfigBlob.remove(index);
			}
			
			// update the config blob
			HttpPost post = new HttpPost();
			String blobBody = getConfigRequestBody(favoriteFoldersConfigBlob);
			
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			
			paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_PARAM_PUT_FAVORITES));
			paramsList.add(new BasicNameValuePair(SHAREFILE_API_OP_CONFIG, SHAREFILE_FAVORITES_CONFIG_FILE_NAME));
			paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		
			URI getUri = new URI(configUrl + URLEncodedUtils.format(paramsList, HTTP.UTF_8));
			post.setURI(getUri);
			post.setEntity(new StringEntity(blobBody));
			
			HttpResponse responsePost = httpClient.execute(post);
			int httpStatusCode = responsePost.getStatusLine().getStatusCode();
			if (httpStatusCode != 200)
			{
				Log.e(TAG, "setFavoriteEx::response not OK:"+httpStatusCode);
				HttpEntity resEntityGet = responsePost.getEntity();
				try
				{
					resEntityGet.consumeContent();
				}
				catch (IOException e1) 
				{
				}
				dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
			}
			else
			{
				HttpEntity resEntityPost = responsePost.getEntity();
				if (resEntityPost != null) 
				{
					InputStream is = resEntityPost.getContent();
					
					try
					{
						Gson gson = new Gson();
						
				        Reader reader = new InputStreamReader(is);

				       SimpleDataJsonResponse simpleJsonResponse = gson.fromJson(reader, SimpleDataJsonResponse.class);
				       if(null != simpleJsonResponse)
				        {
				        	Log.i(TAG, "setFavoriteEx::response successful");
				        	if(!simpleJsonResponse.error)
				        	{
				        		success = true;
			        			Log.i(TAG, "setFavoriteEx::task successful");
				        		dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
				        	}
				        	else
				        	{
				        		handleDataServiceError(dataAsyncTaskResult,simpleJsonResponse.errorMessage, simpleJsonResponse.errorCode, "setFavoriteEx");
				        	}
						}
					}
					finally
					{
						is.close();
						resEntityPost.consumeContent();
		        		httpClient.getConnectionManager().closeExpiredConnections();
					}
				}
			}
		}
		return success;
	}
	
	/**
	 * Wraps the list in a ConfigBlobJsonResponse with error false and serializes it, giving the
	 * same envelope that getFavoriteFoldersEx parses.
	 */
	private String getConfigRequestBody(ArrayList<ConfigBlob> blobItem)
	{
		String retValue = null;
		ConfigBlobJsonResponse blobSendResponse = new ConfigBlobJsonResponse();
		blobSendResponse.value = new LinkedList<ConfigBlob>(blobItem);
		blobSendResponse.error = false;
		
		Gson gson = new Gson();
		retValue = gson.toJson(blobSendResponse);
		return retValue;
	}
	
	/**
	 * Reads the favorites blob and returns its entries; the result is never null. Replies with
	 * error code 350 or 500 count as success with an empty list. A JsonParseException is caught
	 * and reported as STATUS_JSON_EXCEPTION, also with an empty list, so callers must check the
	 * status before trusting an empty result.
	 */
	private ArrayList<ConfigBlobJsonResponse.ConfigBlob> getFavoriteFoldersEx(AbortableHttpRequest httpRequest,
			DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException,
			JsonParseException, IOException, URISyntaxException {
				
		ArrayList<ConfigBlobJsonResponse.ConfigBlob> configBlob = new ArrayList<ConfigBlobJsonResponse.ConfigBlob>();
		
		HttpGet get = (HttpGet)httpRequest;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_PARAM_GET_FAVORITES));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_OP_CONFIG, SHAREFILE_FAVORITES_CONFIG_FILE_NAME));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		
		URI getUri = new URI(configUrl+ URLEncodedUtils.format(paramsList, HTTP.UTF_8));	
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "getFavoriteEx::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();	
				try{
					Gson gson = new Gson();
					
					Reader reader = new InputStreamReader(is);
					ConfigBlobJsonResponse sharefileRootFolderDataResponse = gson.fromJson(reader, ConfigBlobJsonResponse.class);
					if(sharefileRootFolderDataResponse != null){
						Log.i(TAG, "getFavoriteEx::response successful");
						if(!sharefileRootFolderDataResponse.error){
							for(ConfigBlobJsonResponse.ConfigBlob  item : sharefileRootFolderDataResponse.value) {
								configBlob.add(item);
							}
							
							Log.i(TAG, "getFavoriteEx::task successful");
							dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
						}else{
							if(sharefileRootFolderDataResponse.errorCode == 350)
							{
								// Code 350 is logged at debug level only and counts as an empty
								// favorites list.
								dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
								Log.d(TAG, sharefileRootFolderDataResponse.errorMessage);
							}else if(sharefileRootFolderDataResponse.errorCode == 500){
								// Internal server errors are treated as success
								dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
								Log.e(TAG, sharefileRootFolderDataResponse.errorMessage);
							}
							else
								handleDataServiceError(dataAsyncTaskResult,sharefileRootFolderDataResponse.errorMessage, sharefileRootFolderDataResponse.errorCode, "getFavoriteEx");
						}
					}
				}catch(JsonParseException jpe)
				{
					// Only parse errors from this read are caught here; network IOExceptions still
					// propagate to the caller.
					Log.e(TAG, "JsonParseException::"+jpe.getMessage());
					dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_JSON_EXCEPTION);
				}
				finally{
					is.close();
	        		resEntityGet.consumeContent();
					httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return configBlob;
	}
	
	/**
	 * Deletes the favorites blob with op=delete; returns true only when the server's reply has no
	 * error.
	 */
	private boolean deleteFavoriteFoldersEx(AbortableHttpRequest httpRequest,
			DataAsyncTaskResult dataAsyncTaskResult) throws ClientProtocolException,
			JsonParseException, IOException, URISyntaxException {
		
		boolean fileDeleted = false;
		
		HttpGet get = (HttpGet)httpRequest;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_PARAM_DELETE));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_OP_CONFIG, SHAREFILE_FAVORITES_CONFIG_FILE_NAME));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		
		URI getUri = new URI(configUrl+ URLEncodedUtils.format(paramsList, HTTP.UTF_8));	
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "deleteFavoriteFoldersEx::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();	
				try{
					Gson gson = new Gson();
					
					Reader reader = new InputStreamReader(is);
					SimpleDataJsonResponse simpleJsonResponse = gson.fromJson(reader, SimpleDataJsonResponse.class);
					if(simpleJsonResponse != null){
						Log.i(TAG, "deleteFavoriteFoldersEx::response successful");
						if(!simpleJsonResponse.error){
							fileDeleted = true;
							Log.i(TAG, "deleteFavoriteFoldersEx::task successful");
							dataAsyncTaskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
						}else{
							handleDataServiceError(dataAsyncTaskResult,simpleJsonResponse.errorMessage, simpleJsonResponse.errorCode, "deleteFavoriteFoldersEx");
						}
					}
				}finally{
					is.close();
	        		resEntityGet.consumeContent();
		            httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return fileDeleted;
	}
	
	/**
	 * Looks up a user by e-mail with op=get and returns true only for an employee who is not an
	 * admin. Admins and non-employees return false with STATUS_ERROR_OTHER and a localized
	 * explanation. Error 124 sets STATUS_INVALID_AUTH, and modifyFolderSharePermissions then
	 * leaves the address prefix off the detail.
	 */
	private boolean isContactEmployee(AbortableHttpRequest httpRequest, String email, DataAsyncTaskResult doc) throws ClientProtocolException, JsonParseException, IOException, URISyntaxException{
		boolean isEmployee = false;
		
		HttpGet get = (HttpGet)httpRequest;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_OP, SHAREFILE_API_OP_GET));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_ID, email));
		paramsList.add(new BasicNameValuePair(SHAREFILE_API_PARAM_AUTHID, authId));
		
		URI getUri = new URI(usersUrl+ URLEncodedUtils.format(paramsList, HTTP.UTF_8));	
		get.setURI(getUri);
		HttpResponse responseGet = httpClient.execute(get);
		int httpStatusCode = responseGet.getStatusLine().getStatusCode();
		if (httpStatusCode != 200)
		{
			Log.e(TAG, "isContactEmployee::response not OK:"+httpStatusCode);
			HttpEntity resEntityGet = responseGet.getEntity();
			try
			{
				resEntityGet.consumeContent();
			}
			catch (IOException e1) 
			{
			}
			doc.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_HTTP_ERROR);
		}
		else
		{
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) 
			{
				InputStream is = resEntityGet.getContent();	
				try{
					Gson gson = new Gson();
					
					Reader reader = new InputStreamReader(is);
					SFContactsGetJsonResponse response = gson.fromJson(reader, SFContactsGetJsonResponse.class);
					if(response != null){
						Log.i(TAG, "isContactEmployee::response successful");
						if(!response.error){
							SFContactsGetJsonResponse.SFContactsGet contacts = response.value;
							// The admin flag is tested alongside the employee flag, so an admin
							// who is also an employee gets the admin message rather than success.
							if(contacts.accountemployee && !contacts.accountadmin){
								isEmployee = true;
								doc.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
							}else if(contacts.accountadmin){
								isEmployee = false;
								doc.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_ERROR_OTHER);
								doc.setAdditionalDetail(context.getString(com.pelvaro.Receiver.R.string.strfmdShareFolderEmailAddrisofAdmin));
							}else{
								isEmployee = false;
								doc.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_ERROR_OTHER);
								doc.setAdditionalDetail(context.getString(com.pelvaro.Receiver.R.string.strFmdFolderShareUserisNotEmployee));
							}
							Log.i(TAG, "isContactEmployee::task successful");
						}else{
							isEmployee = false;
							if(response.errorCode == 124){//124 for Authentication failed
								doc.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_INVALID_AUTH);
								doc.setAdditionalDetail(context.getString(com.pelvaro.Receiver.R.string.strfmdFolderShareOperationFailure));
							}else{
								doc.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_ERROR_OTHER);
								doc.setAdditionalDetail(context.getString(com.pelvaro.Receiver.R.string.strFmdFolderShareUserisNotEmployee));
							}
						}
					}
				}finally{
					is.close();
			        resEntityGet.consumeContent();
	                httpClient.getConnectionManager().closeExpiredConnections();
				}
			}
		}
		return isEmployee;
	}
}
