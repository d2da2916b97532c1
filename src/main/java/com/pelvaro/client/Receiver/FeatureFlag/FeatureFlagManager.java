/*
 * Keeps per-store feature flags: it reads a feature list and a custom-properties template from
 * bundled assets, fills the template with app, device and store values, and hands both to
 * FeatureFlagValueProvider. UpdateClientKey drives the flow by Base64-encoding the client key,
 * registering it with the provider, then parsing each feature into a default map and a map keyed
 * by encoded key, "-" and feature name. IsFeatureEnabled reads both maps, while provider callbacks
 * update the second map and rerun UpdateSharedPreferences, which turns two flags into EDT and IME
 * settings. Until UpdateClientKey has run both maps are empty and every feature reads as enabled.
 */
package com.pelvaro.client.Receiver.FeatureFlag;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.pelvaro.Receiver.featureflag.FeatureFlagValueProvider;
import com.pelvaro.Receiver.featureflag.FeatureFlagValueProviderCallback;
import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.contracts.PreferencesStore;
import com.pelvaro.client.Receiver.injection.PresenterFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.util.AndroidUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureFlagManager {

    private static final String TAG_APP_VERSION ="AppVersion";
    private static final String TAG_VERSION_SDK = "APILevel";
    private static final String TAG_OS_VERSION = "OSVersion";
    private static final String TAG_DEVICE_MANUFACTURER = "Manufacturer";
    private static final String TAG_DEVICE_MODEL = "Model";
    private static final String TAG_DEVICE_BOARD = "Board";
    private static final String TAG_DEVICE_PRODUCT = "Product";
    private static final String TAG_DEVICE_BRAND = "Brand";
    private static final String TAG_STORE_ID = "StoreID";


    private final static String TAG = "FeatureFlagManager";
    private String ClientKey;

    /**
     * Provider values keyed by encoded client key, a hyphen and feature name, e.g. "YWJj-Foo" for
     * key "abc" and feature Foo; filled by ParseJson, updated by the change callbacks.
     */
    private HashMap<String, FeatureObject> mFeatureMap = new HashMap<String, FeatureObject>();

    /**
     * Raw "default" strings from features.json by feature name; a feature missing here counts as
     * enabled.
     */
    private HashMap<String, String> mFeatureDefaultMap = new HashMap<String, String>();

    private String jsonCustomProperties;
    private String JsonFeatureList;
    private PreferencesStore m_preferencePresenter;
    private HashMap<String, HashMap<String,FeatureObject>> ClientKeyFeatureMap;

    /**
     * Holder idiom: the instance, and with it the asset reads in the constructor, is created on
     * the first getInstance call, and class initialization prevents a second one.
     */
    private static class LazyHolder {
        static final FeatureFlagManager INSTANCE = new FeatureFlagManager();
    }

    public static FeatureFlagManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * If an asset cannot be opened, ReadJsonFile returns null and that field stays null.
     */
    private FeatureFlagManager() {
        jsonCustomProperties = ReadJsonFile(CitrixApplication.getInstance().getContext(),"UserCustomProperties.json");
        JsonFeatureList = ReadJsonFile(CitrixApplication.getInstance().getContext(),"features.json");
        m_preferencePresenter = PresenterFactory.getSharedPreferencesPresenter();
    }

    /**
     * Matches the property name case-insensitively against the nine tags and writes the live value
     * into "value"; other names are left untouched.
     */
    private void UpdateJsonObject(JSONObject prop, String Tag, String _StoreID) throws JSONException{
        if(Tag.equalsIgnoreCase(TAG_APP_VERSION)){
            prop.put("value", AndroidUtil.getAppVersionName());
        }
        else if(Tag.equalsIgnoreCase(TAG_VERSION_SDK)){
            prop.put("value", android.os.Build.VERSION.SDK_INT);
        }
        else if(Tag.equalsIgnoreCase(TAG_OS_VERSION)){
            prop.put("value",Build.VERSION.RELEASE);
        }
        else if(Tag.equalsIgnoreCase(TAG_DEVICE_MANUFACTURER)){
            prop.put("value", Build.MANUFACTURER);
        }
        else if(Tag.equalsIgnoreCase(TAG_DEVICE_MODEL)){
            prop.put("value", Build.MODEL);
        }
        else if(Tag.equalsIgnoreCase(TAG_DEVICE_BOARD)){
            prop.put("value", Build.BOARD);
        }
        else if(Tag.equalsIgnoreCase(TAG_DEVICE_PRODUCT)){
            prop.put("value", Build.PRODUCT);
        }
        else if(Tag.equalsIgnoreCase(TAG_DEVICE_BRAND)){
            prop.put("value", Build.BRAND);
        }
        else if(Tag.equalsIgnoreCase(TAG_STORE_ID)){
            prop.put("value", _StoreID);
        }
    }
    /**
     * Updates each CustomProperties entry in place and reserializes; a missing array or an entry
     * without "name" throws JSONException to the caller.
     */
    private String UpdateJson(String jsonCustomProperties, String _storeID) throws JSONException{
            JSONObject jsonObj = new JSONObject(jsonCustomProperties);
            JSONArray CustomProperties = jsonObj.getJSONArray("CustomProperties");
            for(int i=0;i<CustomProperties.length(); i++) {
                JSONObject prop = CustomProperties.getJSONObject(i);
                String name = prop.getString("name");
                UpdateJsonObject(prop, name, _storeID);
            }
            return jsonObj.toString();
    }

    public void InitContext(){
        FeatureFlagValueProvider.getInstance().InitContext(CitrixApplication.getInstance().getContext(), true);
    }

    /**
     * The value written into the StoreID property is the encoded clientKey, while storeid only
     * reaches the callbacks via ParseJson. On a JSON error the trace is printed and the previous
     * template text is still sent to the provider.
     */
    public void UpdateClientKey(Context context, String clientKey,String storeid) {
        ClientKey = getEncodedStore(clientKey);
        try {
            jsonCustomProperties  = UpdateJson(jsonCustomProperties, ClientKey);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        FeatureFlagValueProvider.getInstance().UpdateClientKey(context,ClientKey,jsonCustomProperties,JsonFeatureList);
        ParseJson(JsonFeatureList, ClientKey,storeid);
    }

    /**
     * Base64 of the default-charset bytes, e.g. "abc" gives "YWJj"; both registered keys and store
     * addresses pass through here, so lookups match only when the two strings are equal.
     */
    private String getEncodedStore(String storeID ){
        byte[] encodedBytes = Base64.encodeBase64(storeID.getBytes());
        return new String(encodedBytes);
    }

    /**
     * Resolves the store's preferred address, encodes it and looks up "encoded-FeatureName"; an
     * empty id, unknown store, missing preferred store or missing entry all return Boolean true.
     */
    private Object getFeatureFlagValue(String FeatureName,String storeid){
        if((storeid != null) && !storeid.isEmpty()) {
            IStoreRepository repo = StoreInjectionFactory.getStoreRepository();
            IStoreRepository.UserStoreInput wrapper = repo.getStore(storeid);
            if ((wrapper != null) && (wrapper.getPreferredStore()!= null)) {
                String clientKey = getEncodedStore(wrapper.getPreferredStore().getAddress());
                FeatureObject data = mFeatureMap.get(clientKey+"-"+ FeatureName);
                if(data != null){
                    return data.getValue();
                }
            }
        }
        return true;
    }

    /**
     * Starts from the parsed default, which is true only for "true" in any case (so "FALSE" gives
     * false), or true if the feature was never parsed.
     */
    public Boolean IsFeatureEnabled(String FeatureName,String storeid){
        Boolean showFeature = true;
        String defaultvalue = mFeatureDefaultMap.get(FeatureName);
        if(defaultvalue != null){
            showFeature = defaultvalue.equalsIgnoreCase(Boolean.TRUE.toString());
        }

        // With a store id the lookup result wins, including its fallback true when no entry
        // exists, so the default decides only when storeid is null or empty or the stored value is
        // not a Boolean.
        if((storeid != null) && !storeid.isEmpty()) {
            Object value = getFeatureFlagValue(FeatureName, storeid);
            if ((value != null) && (value instanceof Boolean)) {
                showFeature = (Boolean) value;
            }
        }
        return showFeature;
    }

    /**
     * A disabled spyder flag forces EDT off, otherwise EDT copies the user's EDT choice (1 maps to
     * True, anything else to False); a disabled ime flag forces IME off, but an enabled one leaves
     * IME as it is.
     */
    public void UpdateSharedPreferences(String storeid) {

        if (IsFeatureEnabled(CitrixApplication.getInstance().getContext().getString(R.string.rfandroid_spyder), storeid) == Boolean.FALSE) {
            m_preferencePresenter.setSetting(PreferencesContract.SettingType.EDTSetting, PreferencesContract.DefaultBoolean.False);
        }
        else{
            int enebaledByUser = m_preferencePresenter.getSetting(PreferencesContract.SettingType.UserEDTSetting);
            m_preferencePresenter.setSetting(PreferencesContract.SettingType.EDTSetting, PreferencesContract.DefaultBoolean.valueOf((enebaledByUser == 1) ? "True" : "False"));
        }

        if (IsFeatureEnabled(CitrixApplication.getInstance().getContext().getString(R.string.rfandroid_ime), storeid) == Boolean.FALSE) {
            m_preferencePresenter.setSetting(PreferencesContract.SettingType.IMESetting, PreferencesContract.DefaultBoolean.False);
        }
    }

    private class FeatureObject{
        String featureName;
        Object value;
        String clientKey;

        public Object getValue() { return value;}
        public void setValue(Object value) {
            this.value = value;
        }

        FeatureObject(String _featureName, Object _value, String _clientKey){
            featureName = _featureName;
            value = _value;
            clientKey = _clientKey;
        }
    }

    /**
     * A missing "Features", "name" or "default" throws JSONException, which ends the loop but
     * keeps the features already handled.
     */
    private void ParseJson(String _JsonFeatureList, String clientKey,String storeid){
        try {
            JSONObject obj = new JSONObject(_JsonFeatureList);
            JSONArray Features = obj.getJSONArray("Features");

            for(int i = 0; i < Features.length(); i++){
                JSONObject f = Features.getJSONObject(i);
                final String FeatureName = f.getString("name");

                String defaultValue = f.getString("default");
                mFeatureDefaultMap.put(FeatureName,defaultValue);

                // The helper always returns a Boolean, so each parsed feature gets an entry here.
                Object value = getFeatureFlagValuefromProvider(clientKey, FeatureName);
                if(value != null) {
                    mFeatureMap.put(clientKey+"-"+ FeatureName, new FeatureObject(FeatureName, value, clientKey));
                }

                FeatureFlagValueProvider.getInstance().setFeatureChangeCallback(clientKey+"-"+FeatureName, new FeatureFlagValueProviderCallback() {
                    @Override
                    public void onCallback(String clientKey_FeatureName, Object value) {
                        Boolean value_bool = false;
                        if((value != null) && (value instanceof Boolean)){
                            value_bool = (Boolean)value;
                        }
                        // Only existing entries are updated, keeping the raw value even if not
                        // Boolean; the settings refresh below runs either way, with the storeid
                        // captured at parse time.
                        final FeatureObject feature = mFeatureMap.get(clientKey_FeatureName);
                        if(feature!= null) {
                            feature.setValue(value);
                        }

                        UpdateSharedPreferences(storeid);

                        if(value_bool){
                            Log.i(TAG, "Callback - Showing feature" + clientKey_FeatureName);
                        }
                        else {
                            Log.i(TAG, "Callback - Not Showing feature" + clientKey_FeatureName);

                        }
                    }
                });
                Log.i(TAG, FeatureName);
            }
        } catch (JSONException e) {
            // JSON error
            Log.e(TAG, "Json parsing error: " + e.getMessage());
        }
    }

    /**
     * Sizes the buffer from available(), reads once and decodes as UTF-8; an IOException prints
     * its trace and yields null.
     */
    private String ReadJsonFile(Context context,String FileName){
        String json = null;
        try {
            InputStream inputstrm = context.getAssets().open(FileName);
            int size = inputstrm.available();
            byte[] buffer = new byte[size];
            inputstrm.read(buffer);
            inputstrm.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Null or any non-Boolean provider value becomes true, so a feature the provider does not know
     * reads as shown.
     */
    private Object getFeatureFlagValuefromProvider(String clientKey, String FeatureName){
        Object showFeature = FeatureFlagValueProvider.getInstance().getFeatureValue(clientKey,FeatureName);
        Boolean showFeature_bool = true;
        if((showFeature != null) && (showFeature instanceof Boolean)){
            showFeature_bool = (Boolean)showFeature;
        }
        if(showFeature_bool){
            Log.i(TAG, "Showing feature "+ FeatureName);
        }
        else {
            Log.i(TAG, "Not Showing feature "+ FeatureName);
        }

        return showFeature_bool;

    }
}
