package com.pelvaro.sdk.appcore.mdx;

import android.os.Bundle;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored form of an MDX dictionary (name, bundle, sequence number). The app's own
 * com.pelvaro.mdx.common.MDXDictionary objects are read and built through reflection, as the SDK
 * does not link against the app.
 */
public class MdxDictionaryRep implements ExtJsonObject.IObjectWriter {
    public static final String USER_DICTIONARY = "MDXUserDictionary";
    private static final String MDX_DICTIONARY_CLASS = "com.pelvaro.mdx.common.MDXDictionary";

    public static final ExtJsonObject.IObjectCreator<MdxDictionaryRep> OBJECT_CREATOR = bytes -> {
        ExtJsonObject json = new ExtJsonObject(new String(bytes));
        return new MdxDictionaryRep(json.getString("name"), json.optBundle("bundle"), json.optLong("sequence"));
    };

    private final String name;
    private final Bundle bundle;
    private final long sequence;

    public MdxDictionaryRep(String name, Bundle bundle, long sequence) {
        this.name = name;
        this.bundle = bundle == null ? new Bundle() : bundle;
        this.sequence = sequence;
    }

    /**
     * Null when the object is not a dictionary (no getName/getBundle/getSequence).
     */
    public static MdxDictionaryRep fromReflected(Object dictionary) {
        if (dictionary == null) {
            return null;
        }
        try {
            Class<?> type = dictionary.getClass();
            return new MdxDictionaryRep((String) type.getMethod("getName").invoke(dictionary),
                    (Bundle) type.getMethod("getBundle").invoke(dictionary),
                    (Long) type.getMethod("getSequence").invoke(dictionary));
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }

    /**
     * The user dictionary made from the LDAP attributes the server sends ("mail=a@b.c,uid=ab"),
     * with the feature flag identity values added.
     */
    public static MdxDictionaryRep createUserDictionary(String ldapAttributes, Bundle identity) {
        Bundle bundle = new Bundle();
        for (String attribute : ldapAttributes.split(",")) {
            String[] keyValue = attribute.split("=", 2);
            if (keyValue.length == 2) {
                bundle.putString(keyValue[0].trim(), keyValue[1].trim());
            }
        }
        if (identity != null) {
            bundle.putAll(identity);
        }
        return new MdxDictionaryRep(USER_DICTIONARY, bundle, 1);
    }

    /**
     * The app's MDXDictionary for this representation; null when the app has no such class.
     */
    public Object toReflected() {
        try {
            return Class.forName(MDX_DICTIONARY_CLASS).getConstructor(String.class, Bundle.class, long.class)
                    .newInstance(name, bundle, sequence);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public long getSequence() {
        return sequence;
    }

    @Override
    public JSONObject toJSONObject() throws IOException, JSONException {
        JSONObject values = new JSONObject();
        for (String key : bundle.keySet()) {
            values.put(key, JSONObject.wrap(bundle.get(key)));
        }
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("bundle", values);
        json.put("sequence", sequence);
        return json;
    }
}
