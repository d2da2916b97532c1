/*
 * Keeps a table of Boolean feature flags for the app, filled from FeatureFlagValueProvider. The
 * singleton is built on first use. It reads the client key from the current activity's intent and
 * loads two asset JSON files: custom properties and the feature list. UpdateClientKey
 * Base64-encodes a new key and fills each custom property's value from build info or that key. It
 * hands both JSON strings to the provider, then ParseJson stores each feature's value under
 * "key-name" and registers a callback that rewrites it on change. IsFeatureEnabled reads that
 * table and falls back to the caller's default.
 */
package com.pelvaro.client.FeatureFlag;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pelvaro.Receiver.featureflag.FeatureFlagValueProvider;
import com.pelvaro.Receiver.featureflag.FeatureFlagValueProviderCallback;
import com.pelvaro.client.ActivitiesManager;
import com.pelvaro.client.VERSION;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HdxFeatureFlagManager {
	/**
	 * Keyed by client key, a hyphen and the feature name, e.g. "YWJj-Chat". ParseJson fills it and
	 * provider callbacks update entries in place.
	 */
	private HashMap<String,FeatureObject> mFeatureList;
	private static final String TAG = "FeatureFlagManager";

	private static final String TAG_APP_VERSION = "AppVersion";
	private static final String TAG_VERSION_SDK = "APILevel";
	private static final String TAG_OS_VERSION = "OSVersion";
	private static final String TAG_DEVICE_MANUFACTURER = "Manufacturer";
	private static final String TAG_DEVICE_MODEL = "Model";
	private static final String TAG_DEVICE_BOARD = "Board";
	private static final String TAG_DEVICE_PRODUCT = "Product";
	private static final String TAG_DEVICE_BRAND = "Brand";
	private static final String TAG_STORE_ID="StoreID";

	/**
	 * Holds the raw intent extra until UpdateClientKey replaces it with the Base64 form. Lookups
	 * only match entries stored under the same form.
	 */
	private String ClientKey;
	/**
	 * Raw asset contents; each is null if its asset could not be read.
	 */
	private String jsonCustomProperties,JsonFeatureList;


	private class FeatureObject
	{
		String featureName,clientKey;
		Object value;
		public Object getValue() {
			return value;
		}
		public void setValue(Object value) {
			this.value = value;
		}
		FeatureObject(String _featureName, Object _value,String _clientKey){
			featureName = _featureName;
			value = _value;
			clientKey = _clientKey;
		}

	}
	/**
	 * The JVM initializes INSTANCE once, thread-safely, on the first getInstance call, so the
	 * constructor runs lazily.
	 */
	private static class LazyHolder {
		static final HdxFeatureFlagManager INSTANCE = new HdxFeatureFlagManager();
	}

	public static HdxFeatureFlagManager getInstance() {

		return LazyHolder.INSTANCE;
	}

	/**
	 * Runs against whichever activity is current at the first getInstance call, so that activity's
	 * intent must carry the ClientKey extra for the key to be set here.
	 */
	private HdxFeatureFlagManager(){
		Intent intent = ActivitiesManager.getInstance().getCurrentActivity().getIntent();
		mFeatureList = new HashMap<String,HdxFeatureFlagManager.FeatureObject>();
		ClientKey = intent.getStringExtra("ClientKey");
		jsonCustomProperties = ReadJsonFile(ActivitiesManager.getInstance().getCurrentActivity(),"HDXCustomProperties.json");
		JsonFeatureList = ReadJsonFile(ActivitiesManager.getInstance().getCurrentActivity(),"hdxfeatures.json");

	}

	/**
	 * Matches Tag case-insensitively against the known names and writes "value" into prop; e.g.
	 * name "apilevel" gets the int SDK_INT. Other names leave prop untouched.
	 */
	private void UpdateJsonObject(JSONObject prop,String Tag,String _StoreID) throws JSONException{
		if (Tag.equalsIgnoreCase(TAG_APP_VERSION)) {
			prop.put("value", VERSION.getVersionString());
		}
		else if (Tag.equalsIgnoreCase(TAG_VERSION_SDK)) {
			prop.put("value", Build.VERSION.SDK_INT);
		}
		else if (Tag.equalsIgnoreCase(TAG_OS_VERSION)) {
			prop.put("value", Build.VERSION.RELEASE);
		}
		else if (Tag.equalsIgnoreCase(TAG_DEVICE_MANUFACTURER)) {
			prop.put("value", Build.MANUFACTURER);
		}
		else if (Tag.equalsIgnoreCase(TAG_DEVICE_MODEL)) {
			prop.put("value", Build.MODEL);
		}
		else if (Tag.equalsIgnoreCase(TAG_DEVICE_BOARD)) {
			prop.put("value", Build.BOARD);
		}
		else if (Tag.equalsIgnoreCase(TAG_DEVICE_PRODUCT)) {
			prop.put("value", Build.PRODUCT);
		}
		else if (Tag.equalsIgnoreCase(TAG_DEVICE_BRAND)) {
			prop.put("value", Build.BRAND);
		}
		else if (Tag.equalsIgnoreCase(TAG_STORE_ID)) {
			prop.put("value", _StoreID);
		}
	}
	//Update JSon string with storeID..
	private String UpdateJson(String jsonCustomProperties,String _storeID) throws JSONException{
		// Expects an object with a "CustomProperties" array whose entries each have a "name". A
		// missing key throws JSONException and aborts the whole update.
		JSONObject jsonObj = new JSONObject(jsonCustomProperties);
		JSONArray properties = jsonObj.getJSONArray("CustomProperties");

		for (int i = 0; i < properties.length(); i++) {
			JSONObject prop = properties.getJSONObject(i);
			UpdateJsonObject(prop, prop.getString("name"),_storeID);
		}

		return jsonObj.toString();
	}
	//function to initialize the featureflagprovider with the current activity
	public void InitContext(){
		FeatureFlagValueProvider.getInstance().InitContext(ActivitiesManager.getInstance().getCurrentActivity(), true);
	}

	//function to update the store ID
	public void UpdateClientKey(Context context,String clientKey) {
		// After this, ClientKey and the StoreID property both hold the Base64 form, e.g. "abc"
		// becomes "YWJj".
		ClientKey = getEncodedStore(clientKey);
		try {
			jsonCustomProperties = UpdateJson(jsonCustomProperties,ClientKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		FeatureFlagValueProvider.getInstance().UpdateClientKey(context, ClientKey, jsonCustomProperties, JsonFeatureList);
		// Entries are stored under the encoded key, which matches the lookups in
		// getFeatureFlagValue.
		ParseJson(JsonFeatureList, ClientKey);
	}
	////function to encode store name ///
	private String getEncodedStore(String storeID) {

		byte[] encodedBytes = Base64.encodeBase64(storeID.getBytes());
		return new String(encodedBytes);
	}
	// function to get feature flag value using the key stored in the hashmap
	private Object getFeatureFlagValue(String FeatureName)
	{
		//Get the value of feature from featurelist hashmap
		FeatureObject data=null;
		// With no client key yet, every lookup misses and returns null.
		if(ClientKey != null){
			data =  (FeatureObject)mFeatureList.get(ClientKey+"-"+FeatureName);
		}
		if(data != null){
			return data.getValue();
		}
		return null;
	}

	//function to check if the feature is Enabled based on the name of the feature
	public Boolean IsFeatureEnabled(String FeatureName,Boolean defaultValue){
		// defaultValue is returned when the feature has no entry or its stored value is not a
		// Boolean.
		Boolean enabled = defaultValue;
		Object value = null;
		value = getFeatureFlagValue(FeatureName);
		if(value != null && value instanceof Boolean)
			enabled = (Boolean)value;
		return enabled;
	}
	//reads a json file from the app assets, null on failure
	private String ReadJsonFile(Context context,String FileName)
	{
		String json = null;
		try {

			// Sizes the buffer from available() and fills it with one read before decoding it as
			// UTF-8.
			InputStream is = context.getAssets().open(FileName);

			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			json = new String(buffer, "UTF-8");


		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}
	//function to parse the json file containing the feature list.. ALSO to add them into the hashmap
	public void ParseJson(String _JsonFeatureList, String clientKey)
	{


		try {
			JSONObject obj = null;
			obj = new JSONObject(_JsonFeatureList);

			// A missing "Features" array or an entry without "name" throws, which stops the loop
			// and leaves features already processed in place.
			JSONArray List = obj.getJSONArray("Features");

			for(int i=0;i<List.length();i++)
			{
				JSONObject child = List.getJSONObject(i);
				String FeatureName = child.getString("name");
				// This helper always returns a Boolean, so each listed feature gets an entry.
				Object value = getFeatureFlagValuefromProvider(clientKey,FeatureName);
				if(value!=null)
					mFeatureList.put((clientKey+"-"+FeatureName), new FeatureObject(FeatureName,value,clientKey));
				// Registered for every feature under the same "key-name" string the map uses, so
				// the callback's first argument can be looked up directly.
				FeatureFlagValueProvider.getInstance().setFeatureChangeCallback((clientKey+"-"+FeatureName), new FeatureFlagValueProviderCallback() {

					@Override
					public void onCallback(String clientKey_FeatureName, Object value) {
						// Non-Boolean values count as disabled only for logging. The raw value is
						// still stored, and IsFeatureEnabled then falls back to its default.
						Boolean enabled = false;
						if(value != null && value instanceof Boolean)
							enabled = (Boolean)value;
						FeatureObject feature = (FeatureObject) mFeatureList.get(clientKey_FeatureName);
						// Only updates entries created above; a callback for a key with no entry
						// changes nothing.
						if(feature != null)
							feature.setValue(value);
						if(enabled){
							Log.i(TAG,"Callback - Showing feature" + clientKey_FeatureName);
						}
						else{
							Log.i(TAG,"Callback - Not Showing feature" + clientKey_FeatureName);
						}

					}
				});
				Log.i(TAG,FeatureName);
			}

		}
		catch(JSONException e)
		{
			Log.e(TAG, "Json parsing error: " + e.getMessage());

		}
	}
	//local function  to get featureflags value from FeatureFlagManagerProvider
	private Object getFeatureFlagValuefromProvider(String clientKey,String FeatureName){
		// Returns true when the provider's value is null or not a Boolean, otherwise that Boolean.
		// A feature therefore counts as enabled unless the provider gives false.
		Object value = null;
		value = FeatureFlagValueProvider.getInstance().getFeatureValue(clientKey, FeatureName);
		Boolean enabled = true;
		if(value != null && value instanceof Boolean)
			enabled = (Boolean)value;

		if(enabled){
			Log.i(TAG,"Showing feature " + FeatureName);
		}
		else{
			Log.i(TAG,"Not Showing feature " + FeatureName);
		}
		return enabled;
	}
}
