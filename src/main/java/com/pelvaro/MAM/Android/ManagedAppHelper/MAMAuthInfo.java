/*
 * Caches per-profile authentication state (network location, gateway cookies, storefront token,
 * URL rewriter, update time, offline-auth flag) and moves it to and from the profile database.
 * getMAMAuthInfo reads one row and deserializes its blob columns; when no row exists, it inserts a
 * default row and seeds offline random numbers. setMAMAuthInfo builds a new instance from
 * StorefrontInformation, serializes its objects and writes every column inside one transaction. A
 * failed serialization or deserialization yields a null blob or object rather than an exception.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.database.Cursor;
import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult;
import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.httputilities.CookieKeyValuePair;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class MAMAuthInfo {

    private static final String TAG = "MAMAuthInfo";
    public String networkLocation;
    public CookieKeyValuePair[] cookies;
    public boolean UsingAG;
    public RequestTokenResponse primaryToken;
    public UrlRewriter urlRewriter;
    public long updateTime;
    public boolean isOfflineAuthValid;


    /**
     * primaryToken starts as an empty RequestTokenResponse, so a missing or unreadable token blob
     * still leaves a non-null token.
     */
    public MAMAuthInfo() {
        primaryToken = new RequestTokenResponse();
        isOfflineAuthValid = false;
    }

    // Helper methods ------------------------------------------------------------------------------------------------
    @SuppressWarnings("ConstantConditions")
    public static MAMAuthInfo getMAMAuthInfo(ProfileDatabase db, int profileId) {
        // An id of -1 is rejected before any database access; the caller gets null, not a default
        // instance.
        if (profileId == -1) {
            Log.e(TAG, "getMAMAuthInfo: invalid profile id");
            return null;
        }

        MAMAuthInfo maInfo = new MAMAuthInfo();
        Cursor cursor = db.getMAMAuthInfoCursor(profileId);
        if (cursor.moveToFirst()) {
            maInfo.networkLocation = cursor.getString(cursor.getColumnIndex("NetworkLocation"));

            CookieKeyValuePair[] cookies = null;
            RequestTokenResponse rtoken = null;
            UrlRewriter rewriter = null;

            byte[] cblob = cursor.getBlob(cursor.getColumnIndex("NscAaacCookie"));
            // This is assigned even when deserialization fails, so cookies may end up null.
            cookies = (CookieKeyValuePair[]) readObjectFromBlob(cblob);

            byte[] tblob = cursor.getBlob(cursor.getColumnIndex("StorefrontToken"));
            if (tblob != null) {
                rtoken = (RequestTokenResponse) readObjectFromBlob(tblob);
                // readObjectFromBlob returns null on any failure; in that case primaryToken keeps
                // its empty default.
                if (rtoken == null) {
                    Log.e(TAG, "FAiled to convert blob to token");
                }
                else {
                    maInfo.primaryToken = rtoken;
                }
            } else {
                Log.i(TAG, "getMAMAuthInfo: null token blob");
            }

            byte[] rblob = cursor.getBlob(cursor.getColumnIndex("UrlRewriter"));
            if (rblob != null) {
                rewriter = (UrlRewriter) readObjectFromBlob(rblob);
                if (rewriter == null) {
                    Log.e(TAG, "Failed to convert urlrewriter");
                }
            } else {
                Log.i(TAG, "getMAMAuthInfo: null rewriter blob");
            }

            maInfo.updateTime = cursor.getLong(cursor.getColumnIndex("Updated"));
            maInfo.cookies = cookies;
            maInfo.urlRewriter = rewriter;
            // Integer columns are read as booleans: any nonzero value is true.
            maInfo.UsingAG = (cursor.getInt(cursor.getColumnIndex("UsingAG")) != 0);
            maInfo.isOfflineAuthValid = (0 != cursor.getInt(cursor.getColumnIndex("OfflineAuth")));
        }
        else {
            // With no row, one is inserted and random numbers are seeded, so the next call finds a
            // row; this call returns defaults, with an empty token and a null urlRewriter.
            Log.e(TAG, "getMAMAuthInfo: moveToFirst failed");
            db.insertMAMAuthInfo(profileId);
            AuthenticateOffline.saveRandomNumbers(profileId, db);

            maInfo.cookies = null;
            maInfo.networkLocation = NetworkLocationDiscoveryResult.NetworkLocation.Unknown.name();
            maInfo.UsingAG = false;
            maInfo.updateTime = 0;
            maInfo.isOfflineAuthValid = false;

        }
        cursor.close();
        return maInfo;
    }

    /**
     * A null blob, or any exception while reading (a corrupt stream or an unknown class), gives
     * null.
     */
    private static Object readObjectFromBlob(byte[] blob) {
        Object obj = null;
        if (blob != null) {
            try {
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(blob));
                obj = ois.readObject();
                ois.close();
            } catch (Exception e) {
                obj = null;
            }
        }

        return obj;
    }

    /**
     * If profileId is -1, this returns a default instance without touching the database. Fields
     * not filled from storeinfo keep their constructor defaults, so a null storeinfo writes null
     * blobs, a null location and false flags.
     */
    public static MAMAuthInfo setMAMAuthInfo(ProfileDatabase db, int profileId, StorefrontInformation storeinfo) {
        MAMAuthInfo maInfo = new MAMAuthInfo();
        if (profileId != -1) {

            byte[] tblob = null;
            byte[] cblob = null;
            byte[] rblob = null;

            // This is called for its side effect of inserting a row when none exists, so the
            // setters below have a row to update; its return value is discarded.
            getMAMAuthInfo(db, profileId);

            if (storeinfo != null) {
                // The token is serialized even when agAuthInfo is null; in that case the cookie
                // and rewriter blobs stay null and those columns are written as null.
                tblob = writeObjectToBlob(storeinfo.primaryToken, "Storefront token");
                if (storeinfo.agAuthInfo != null) {
                    maInfo.UsingAG = storeinfo.agAuthInfo.bUsingAG;
                    maInfo.cookies = cookiePairs(storeinfo.agAuthInfo.cookieHeader);
                    maInfo.urlRewriter = storeinfo.agAuthInfo.urlRewriter;

                    cblob = writeObjectToBlob(maInfo.cookies, "AGEE cookies");
                    rblob = writeObjectToBlob(storeinfo.agAuthInfo.urlRewriter, "URL rewriter");
                }
                maInfo.primaryToken = storeinfo.primaryToken;
                if (storeinfo.networkLocation != null) {
                    maInfo.networkLocation = storeinfo.networkLocation.name();
                }
            }

            // The finally block ends the transaction even if one of the setters throws.
            try {
                db.beginTransaction();
                db.setMAMCookies(profileId, cblob);
                db.setMAMNetworkLocation(profileId, maInfo.networkLocation);
                db.setMAMStorefrontToken(profileId, tblob);
                db.setMAMUsingAG(profileId, maInfo.UsingAG);
                db.setMAMUrlRewriter(profileId, rblob);
                // Nothing in this method sets isOfflineAuthValid, so this always writes the
                // constructor's false.
                db.setMAMOfflineAuthFlag(profileId, maInfo.isOfflineAuthValid);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        return maInfo;
    }

    /**
     * A null object gives a null blob; a serialization failure is logged with the whatIsIt label
     * and also gives null.
     */
    private static byte[] writeObjectToBlob(Object objectToWrite, String whatIsIt) {
        byte[] blob = null;
        if (objectToWrite != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos;
            try {
                oos = new ObjectOutputStream(baos);
                oos.writeObject(objectToWrite);
                oos.close();
                baos.flush();
                blob = baos.toByteArray();
                baos.close();
            } catch (Exception e) {
                Log.e(TAG, "Error - did not serialize " + whatIsIt);
            }
        }
        return blob;
    }


    /** The name=value pairs of a Cookie header ("a=1;b=2;"), or null without one. */
    private static CookieKeyValuePair[] cookiePairs(String cookieHeader) {
        if (cookieHeader == null) {
            return null;
        }
        ArrayList<CookieKeyValuePair> pairs = new ArrayList<>();
        // For example, "a=1; b=2;" splits into "a=1" and " b=2", because split drops the trailing
        // empty piece, giving the pairs (a,1) and (b,2).
        for (String cookie : cookieHeader.split(";")) {
            int equals = cookie.indexOf('=');
            // Pieces with no '=' or starting with '=' are skipped. Only the first '=' splits, so
            // "t=a=b" gives (t, a=b).
            if (equals > 0) {
                pairs.add(new CookieKeyValuePair(cookie.substring(0, equals).trim(), cookie.substring(equals + 1).trim()));
            }
        }
        // A header with no valid pairs yields an empty array, not null.
        return pairs.toArray(new CookieKeyValuePair[0]);
    }
}
