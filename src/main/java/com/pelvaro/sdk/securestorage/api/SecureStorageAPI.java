/*
 * Provides a process-wide singleton that stores and reads typed values by key through
 * SecureStorageProviderClient, which performs the blob query, update and delete calls. Int, float
 * and String values are wrapped in a one-entry ContentValues under their own key and marshalled
 * through a Parcel into a byte array, then unmarshalled the same way on read. Byte arrays pass
 * through unchanged, and JSON objects are stored as the bytes of their string form. A client
 * status of 1 counts as success in every method that checks it. Change notifications need both a
 * local Messenger registration with SecureStorageReceiver and a notification request sent through
 * the client.
 */
package com.pelvaro.sdk.securestorage.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Messenger;
import android.os.Parcel;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.blob.SecureStorageProviderClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureStorageAPI
{
    /**
     * Bit flags passed unchanged to every SecureStorageProviderClient call; FLAG_NONE sets no
     * bits.
     */
    public static final int FLAG_NONE = 0x00000000;

    public static final int FLAG_DO_NOT_PERSIST = 0x00000001;

    public static final int FLAG_SHARE_BETWEEN_APPS = 0x00000002;

    /**
     * Notification codes, numbered from 0x10000 so they never overlap the FLAG_ bits.
     */
    public static final int SECURE_DATA_CREATED = 0x00010000;

    public static final int SECURE_DATA_CHANGED = 0x00010001;

    public static final int SECURE_DATA_DELETED = 0x00010002;

    private static final Logger logger = Logger.getLogger("SecureStorage");

    /**
     * Created lazily by getInstance under the class lock, and replaceable through setInstance.
     */
    private static SecureStorageAPI instance;

    private SecureStorageAPI()
    {
    }

    public static synchronized SecureStorageAPI getInstance()
    {
        if( instance == null )
        {
            instance = new SecureStorageAPI();
        }
        return instance;
    }

    /**
     * Swaps in the given instance and returns the previous one. Each call prefixes the logger tag
     * again, so two calls on tag "SecureStorage" give "TEST-TEST-SecureStorage".
     */
    protected static synchronized SecureStorageAPI setInstance(SecureStorageAPI api)
    {
        SecureStorageAPI oldInstance = instance;
        instance = api;
        logger.setTag("TEST-" + logger.getTag());
        return oldInstance;
    }

    public boolean deleteData(Context context, String key, int flags)
    {
        int status = SecureStorageProviderClient.deleteBlob(context, key, flags);

        // Only a client status of exactly 1 counts as a deletion; 0 or any other value returns
        // false.
        boolean success = status == 1;

        if( success )
        {
            logger.warning("Deleted '" + key + "' from SecureStorage");
        }
        else
        {
            logger.warning("Failed to delete '" + key + "' from SecureStorage");
        }

        return success;
    }

    /**
     * Returns the raw stored bytes without Parcel decoding, so it pairs with putByteArray rather
     * than the typed putters.
     */
    public byte[] getByteArray(Context context, String key, int flags)
    {
        byte[] bytes = SecureStorageProviderClient.queryBlob(context, key, flags);

        logger.exit("getByteArray", key, bytes);

        return bytes;
    }

    /**
     * Returns null when nothing is stored, when the bytes do not unmarshal to ContentValues, or
     * when the entry under key is missing or cannot be converted to a Float.
     */
    public Float getFloat(Context context, String key, int flags)
    {
        byte[] bytes = SecureStorageProviderClient.queryBlob(context, key, flags);

        Float value;

        if( bytes != null && bytes.length > 0 )
        {
            ContentValues values = deserializeValues(bytes);

            if( values != null )
            {
                value = values.getAsFloat(key);
            }
            else
            {
                value = null;
            }
        }
        else
        {
            value = null;
        }

        logger.exit("getFloat", key, value);

        return value;
    }

    public Integer getInt(Context context, String key, int flags)
    {
        byte[] bytes = SecureStorageProviderClient.queryBlob(context, key, flags);

        // No length check is needed here because deserializeValues returns null for null or empty
        // input.
        ContentValues values = deserializeValues(bytes);

        // The lookup uses the same key the putter stored the single entry under, so the key passed
        // here must match the one used on write.
        Integer value = values != null ? values.getAsInteger(key) : null;

        logger.exit("getInt", key, value);

        return value;
    }

    /**
     * The creator builds the object from the raw stored bytes. Parse failures are logged and give
     * null, and the outcome is recorded as an analytics hit when an analytics instance exists.
     */
    public <T> T getJsonObject(Context context, ExtJsonObject.IObjectCreator<T> creator, String key, int flags)
    {
        T obj = null;

        byte[] bytes = SecureStorageProviderClient.queryBlob(context, key, flags);

        if( bytes != null && bytes.length > 0 )
        {
            try
            {
                obj = creator.create(bytes);
            }
            catch( IOException | JSONException e )
            {
                logger.critical("Exception thrown creating JSONObject for " + key, e);
            }
        }

        GoogleAnalyticsAPI gaApi = GoogleAnalyticsAPI.getNullableInstance();
        if( gaApi != null )
        {
            // The event value is 1 on failure and 0 on success, the inverse of the label.
            gaApi.saveEventHit("FeatureFlags", "LoadFeatures", obj == null ? 1 : 0, obj == null ? "Failure" : "Success");
        }

        // Only the class name of the result is logged, never its contents.
        logger.exit("getJsonObject", obj == null ? "null" : obj.getClass().getName());

        return obj;
    }

    public Cursor getSecureStorageLog(Context context, int flags)
    {
        return SecureStorageProviderClient.getSecureStorageLog(context, flags);
    }

    public String getString(Context context, String key, int flags)
    {
        byte[] bytes = SecureStorageProviderClient.queryBlob(context, key, flags);

        ContentValues values = deserializeValues(bytes);

        String value = values != null ? values.getAsString(key) : null;

        logger.exit("getString", key, value);

        return value;
    }

    /**
     * Stores the bytes as given, without Parcel wrapping, so getString, getInt and getFloat cannot
     * read them back.
     */
    public boolean putByteArray(Context context, String key, byte[] value, int flags)
    {
        int status = SecureStorageProviderClient.updateBlob(context, key, value, flags);

        logger.exit("putByteArray", key, status);

        return status == 1;
    }

    public boolean putFloat(Context context, String key, float value, int flags)
    {
        ContentValues values = new ContentValues();

        values.put(key, value);

        byte[] bytes = serializeValues(values);

        // Status starts at 0, so an empty serialization returns false without calling the client.
        int status = 0;

        if( bytes != null && bytes.length > 0 )
        {
            status = SecureStorageProviderClient.updateBlob(context, key, bytes, flags);
        }

        logger.exit("putFloat", key, status);

        return status == 1;
    }

    public boolean putInt(Context context, String key, int value, int flags)
    {
        ContentValues values = new ContentValues(1);

        values.put(key, value);

        byte[] bytes = serializeValues(values);

        int status = 0;

        if( bytes != null && bytes.length > 0 )
        {
            status = SecureStorageProviderClient.updateBlob(context, key, bytes, flags);
        }

        logger.exit("putInt", key, status);

        return status == 1;
    }

    public boolean putJsonObject(Context context, String key, ExtJsonObject.IObjectWriter doWriter, int flags)
    {
        boolean success;

        try
        {
            JSONObject root = doWriter.toJSONObject();

            // Encodes with the platform default charset; getJsonObject's creator later receives
            // these same bytes.
            byte[] bytes = root.toString().getBytes();

            int status = SecureStorageProviderClient.updateBlob(context, key, bytes, flags);

            // Even when writing fails, the analytics hit below is still recorded.
            success = status == 1;
        }
        catch( IOException | JSONException e )
        {
            logger.critical("IOException thrown writing Json Object " + key);
            success = false;
        }

        GoogleAnalyticsAPI gaApi = GoogleAnalyticsAPI.getNullableInstance();
        if( gaApi != null )
        {
            gaApi.saveEventHit("FeatureFlags", "SaveFeatures", success ? 0 : 1, success ? "Success" : "Failure");
        }

        logger.exit("putJsonObject", key, success);

        return success;
    }

    public boolean putString(Context context, String key, String value, int flags)
    {
        ContentValues values = new ContentValues(1);

        values.put(key, value);

        byte[] bytes = serializeValues(values);

        int status = 0;

        if( bytes != null && bytes.length > 0 )
        {
            status = SecureStorageProviderClient.updateBlob(context, key, bytes, flags);
        }

        logger.exit("putString", key, status);

        return status == 1;
    }

    public void registerSecureStorageMessenger(Context context, String key, Messenger messenger, int flags)
    {
        if( key == null || messenger == null )
        {
            throw new IllegalArgumentException("Invalid null arguments");
        }

        // Registers locally before adding the provider-side notification for the key.
        SecureStorageReceiver.registerForNotification(key, messenger);

        SecureStorageProviderClient.addNotification(context, key, flags);
    }

    public boolean unregisterSecureStorageMessenger(Context context, String key, Messenger messenger, int flags)
    {
        if( key == null )
        {
            throw new IllegalArgumentException("Invalid null argument 'name'");
        }

        // The count is read before this messenger is unregistered, so the provider-side
        // notification is removed only if no messenger was registered for the key when the call
        // began.
        if( SecureStorageReceiver.countNotificationsForName(key) == 0 )
        {
            SecureStorageProviderClient.removeNotification(context, key, flags);
        }

        return SecureStorageReceiver.unregisterForNotification(key, messenger);
    }

    /**
     * writeParcelable writes the class name and then the map, and marshall copies the parcel into
     * a byte array. recycle returns the parcel to the pool, so it must come after marshall.
     * Returns null for null or empty values.
     */
    private byte[] serializeValues(ContentValues values)
    {
        byte[] data = null;

        if( values != null && values.size() > 0 )
        {
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(values, 0);
            data = parcel.marshall();
            parcel.recycle();
        }

        return data;
    }

    private ContentValues deserializeValues(byte[] data)
    {
        ContentValues values = null;

        if( data != null && data.length > 0 )
        {
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so the position is rewound
            // before reading; otherwise the read would start past the data.
            parcel.setDataPosition(0);

            // The ContentValues class loader resolves the class name that writeParcelable stored.
            values = parcel.readParcelable(ContentValues.class.getClassLoader());

            parcel.recycle();
        }

        return values;
    }
}
