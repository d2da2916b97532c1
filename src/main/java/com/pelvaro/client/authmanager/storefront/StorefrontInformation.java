/*
 * Holds the mutable per-profile storefront state: store and service addresses, one token per
 * service, gateway auth info and device-management data. initializeFromDb restores the primary
 * token, gateway cookies, the gateway flag, the URL rewriter, the network location and the
 * device-management addresses from ProfileDatabase. The clear methods reset separate groups of
 * fields. The fields are public and are read directly by the authenticator, for example
 * tokenManager, agAuthInfo, primaryToken and deviceMgmtInfo.deviceId.
 */
package com.pelvaro.client.authmanager.storefront;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult.NetworkLocation;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementInfo;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.httputilities.CookieKeyValuePair;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class StorefrontInformation {
  private static final String TAG = "StorefrontInformation";

  public enum AuthenticationType {
    AuthenticateForResourcesToken,
    AuthenticateForPrelaunchToken,
    AuthenticateForAccountServiceToken,
    AuthenticateForDataServiceToken,
    AuthenticateForDeviceRegistrationToken,
    AuthenticateForDeviceUpdateToken,
    AuthenticateForPolicyServiceToken,
    AuthenticateForSTATicketServiceToken
  }

  public final ProtocolEnumerator protocolEnumerator = new ProtocolEnumerator();
  public final AuthenticationController authController = new AuthenticationController();
  public final ExplicitAuthenticator explicitAuthenticator = new ExplicitAuthenticator();
  public final TokenManager tokenManager = new TokenManager();
  public AGAuthenticationInfo agAuthInfo = new AGAuthenticationInfo();
  public AuthenticationType authenticationType = AuthenticationType.AuthenticateForResourcesToken;
  /**
   * Token holders start as empty objects, not null. The authenticator treats primaryToken as
   * present only when getToken() returns non-null.
   */
  public RequestTokenResponse primaryToken =
      new RequestTokenResponse();
  public RequestTokenResponse resourcesToken =
      new RequestTokenResponse();
  public RequestTokenResponse preLauchServiceToken =
      new RequestTokenResponse();
  public RequestTokenResponse accountServiceToken =
      new RequestTokenResponse();
  public RequestTokenResponse deviceManagementToken =
      new RequestTokenResponse();
  public RequestTokenResponse dataServiceToken = new RequestTokenResponse();
  public RequestTokenResponse policyServiceToken = new RequestTokenResponse();
  public RequestTokenResponse staTicketServiceToken = new RequestTokenResponse();
  public String storeAddress =
      "";
  public String resourcesUrl = null;
  public final DeviceManagementInfo deviceMgmtInfo = new DeviceManagementInfo();
  public String policyServiceUrl =
      null;
  public String staTicketServiceUrl = null;
  public NetworkLocation networkLocation = NetworkLocation.Unknown;
  public boolean bUsingSF_SC = false;
  public HttpClientHelper.IExtendedHttpClient m_httpClient = null;
  public String sf_mapAddess = null;

  public void setStoreInformation(
      ProfileDatabase db, int profileId, String storeAddress, String resUrl) {
    if (storeAddress.endsWith("/") == true) {
      this.storeAddress = storeAddress.substring(0, storeAddress.length() - 1);
    } else {
      this.storeAddress = storeAddress;
    }
    this.resourcesUrl = resUrl;
    db.setResourceAddress(profileId, this.resourcesUrl);
  }

  /**
   * Leaves tokens and device-management data untouched.
   */
  public void clearStoreInformation() {
    this.storeAddress = "";
    this.resourcesUrl = null;
    this.policyServiceUrl = null;
    this.staTicketServiceUrl = null;
  }

  /**
   * Replaces each token with a new empty object; deviceManagementToken is left as is. With a null
   * db only the in-memory state is cleared.
   */
  public void clearTokens(ProfileDatabase db, int profileId) {
    this.primaryToken = new RequestTokenResponse();
    this.resourcesToken = new RequestTokenResponse();
    this.preLauchServiceToken = new RequestTokenResponse();
    this.accountServiceToken = new RequestTokenResponse();
    this.dataServiceToken = new RequestTokenResponse();
    this.policyServiceToken = new RequestTokenResponse();
    this.staTicketServiceToken = new RequestTokenResponse();

    if (db != null) {
      db.clearMAMAuthInfo(profileId);
    }
  }

  public void clearDeviceManagementInformation() {
    this.deviceMgmtInfo.deviceManagementEndpointAddress = null;
    this.deviceMgmtInfo.deviceId = null;
  }

  public boolean isPolicyServiceConfigured() {
    return !TextUtils.isEmpty(this.policyServiceUrl);
  }

  public boolean isSTATicketServiceConfigured() {
    return !TextUtils.isEmpty(this.staTicketServiceUrl);
  }

  @Override
  public String toString() {
    StringBuilder retVal = new StringBuilder();
    retVal.append("storeAddress =" + storeAddress).append(", resourcesUrl =" + resourcesUrl + ";");

    return retVal.toString();
  }

  public void initializeFromDb(ProfileDatabase db, int profileId) {
    // -1 is treated as "no profile", and nothing is read.
    if (profileId != -1) {
      Cursor cursor = db.getMAMAuthInfoCursor(profileId);
      Object objectFromDb = null;
      // With no row, the token, cookies, gateway fields and network location keep their current
      // values, but the device-management data below is still loaded.
      if (cursor.moveToFirst()) {
        // set up network location
        this.networkLocation =
            convertNetworkLocationFromString(
                cursor.getString(cursor.getColumnIndex("NetworkLocation")));

        //reconstruct token
        byte[] tokenBlob =
            cursor.getBlob(cursor.getColumnIndex("StorefrontToken"));
        if (tokenBlob != null) {
          objectFromDb = readObjectFromBlob(tokenBlob);
          if (objectFromDb != null) {
            RequestTokenResponse token = (RequestTokenResponse) objectFromDb;
            this.primaryToken = token;
          } else {
            Log.e(TAG, "FAiled to convert blob to token");
          }
        } else {
          Log.i(TAG, "InitializeFromDb: null token blob");
        }

        //reconstruct cookie array
        byte[] cookiesBlob =
            cursor.getBlob(cursor.getColumnIndex("NscAaacCookie"));
        // A null or unreadable blob makes readObjectFromBlob return null, so setCookies can
        // receive null.
        CookieKeyValuePair[] cookies = (CookieKeyValuePair[]) readObjectFromBlob(cookiesBlob);
        this.agAuthInfo.setCookies(cookies);

        // read if usingAG is true or not
        this.agAuthInfo.bUsingAG =
            cursor.getInt(cursor.getColumnIndex("UsingAG")) == 0 ? false : true;

        //read URL rewriter
        byte[] rewriterBlob =
            cursor.getBlob(cursor.getColumnIndex("UrlRewriter"));
        // Runs after UsingAG and NetworkLocation have been read, so it can override them. The
        // gateway stays in use only when a rewriter is deserialised and has a gateway address;
        // otherwise bUsingAG becomes false and the location becomes Unknown.
        if (rewriterBlob != null) {
          objectFromDb = readObjectFromBlob(rewriterBlob);
          if (objectFromDb != null) {
            UrlRewriter theRewriter = (UrlRewriter) objectFromDb;
            // if there is no gateway address set, don't use the rewriter and don't use AG
            if (theRewriter.getGatewayAddress() != null) {
              this.agAuthInfo.urlRewriter = theRewriter;
            } else {
              Log.d(TAG, "Not using urlrewriter without a gateway set");
              this.agAuthInfo.bUsingAG = false;
              this.networkLocation = NetworkLocation.Unknown;
            }
          } else {
            this.agAuthInfo.bUsingAG = false; // there is no rewriter so no AG
            this.networkLocation =
                NetworkLocation.Unknown;
            Log.e(TAG, "Failed to convert urlrewriter");
          }
        } else {
          this.agAuthInfo.bUsingAG = false;
          this.networkLocation = NetworkLocation.Unknown;
          Log.i(TAG, "InitializeFromDb: null rewriter blob");
        }
      } else {
        Log.e(TAG, "InitializeFromDb: moveToFirst failed");
      }
      // Closed before the device-management lookups, which query the database separately.
      cursor.close();
      int dmId = db.getDeviceManagementId(profileId);
      // -1 means the profile has no device-management record, and the fields keep their values.
      if (dmId != -1) {
        this.deviceMgmtInfo.deviceId = db.getDeviceId(dmId);
        this.policyServiceUrl = db.getPolicyServiceAddress(dmId);
        this.staTicketServiceUrl = db.getSTATicketServiceAddress(dmId);
        String deviceMgmtAddressStr = db.getDeviceManagementEndpointAddress(dmId);
        URL deviceMgmtAddressUrl = null;
        // If the stored address does not parse, the exception is printed and the URL stays null,
        // so the profile is not marked as managed.
        try {
          deviceMgmtAddressUrl = new URL(deviceMgmtAddressStr);
        } catch (MalformedURLException e) {
          e.printStackTrace();
        }
        if (deviceMgmtAddressUrl != null) {
          this.deviceMgmtInfo.bDeviceManagedForProfile = true;
          this.deviceMgmtInfo.deviceManagementEndpointAddress = deviceMgmtAddressUrl;
          // Unlike the other tokens, this one becomes null rather than a new empty object.
          this.deviceManagementToken = null;
        }
      }

    } else {
      Log.e(TAG, "InitializeFromDb: invalid profile id");
    }
  }

  /**
   * Reads one Java-serialised object. A null blob, or any exception while reading, gives null, so
   * callers must check the result before casting or using it.
   */
  private static Object readObjectFromBlob(final byte[] blob) {
    Object readObject = null;

    if (blob != null) {
      try {
        ByteArrayInputStream baos = new ByteArrayInputStream(blob);
        ObjectInputStream oos = new ObjectInputStream(baos);
        readObject = oos.readObject();
        oos.close();
      } catch (Exception e) {
        // ignore
        readObject = null;
      }
    }
    return readObject;
  }

  /**
   * Matches enum names exactly and case-sensitively: "Inside" gives Inside, while "inside", null
   * or any other string gives Unknown.
   */
  public static NetworkLocation convertNetworkLocationFromString(final String strVal) {
    NetworkLocation retVal = NetworkLocation.Unknown;
    if (NetworkLocation.Outside.name().equals(strVal)) {
      retVal = NetworkLocation.Outside;
    } else if (NetworkLocation.Inside.name().equals(strVal)) {
      retVal = NetworkLocation.Inside;
    } else if (NetworkLocation.PayWall.name().equals(strVal)) {
      retVal = NetworkLocation.PayWall;
    } else if (NetworkLocation.Found.name().equals(strVal)) {
      retVal = NetworkLocation.Found;
    } else {
      retVal = NetworkLocation.Unknown;
    }
    return retVal;
  }
}
