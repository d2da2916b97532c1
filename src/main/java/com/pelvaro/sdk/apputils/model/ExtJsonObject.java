/*
 * Adds typed getters and setters to JSONObject for the SDK's model values, so those values can be
 * kept as JSON text. Each opt method returns null when the key is absent or holds the wrong JSON
 * type, and otherwise builds a new Java value from the JSON. Each put method writes the JSON shape
 * that its matching opt method reads back. IObjectCreator turns stored bytes into a model and
 * IObjectWriter turns a model into JSON; secure storage uses the two together.
 */
package com.pelvaro.sdk.apputils.model;

import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject that reads and writes the SDK's model types (lists, maps, URLs, byte arrays, resources), so
 * that they can be kept in secure storage as JSON text.
 */
public class ExtJsonObject extends JSONObject {

    /** Builds an object from the bytes that secure storage returns. */
    public interface IObjectCreator<T> {
        T create(byte[] bytes) throws IOException, JSONException;
    }

    /** Gives the JSON form of an object that is kept in secure storage. */
    public interface IObjectWriter {
        JSONObject toJSONObject() throws IOException, JSONException;
    }

    public ExtJsonObject() {
    }

    public ExtJsonObject(String json) throws JSONException {
        super(json);
    }

    /** Byte arrays are kept as Base64 text; every other value as JSONObject keeps it. */
    @Override
    public JSONObject put(String name, Object value) throws JSONException {
        // A byte array passed directly as the value becomes one unbroken Base64 string, which
        // optByteArray decodes with the same NO_WRAP flag; stored text that is not Base64 makes
        // decoding throw IllegalArgumentException.
        if (value instanceof byte[]) {
            value = Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
        }
        return super.put(name, value);
    }

    public byte[] optByteArray(String name) {
        String value = optString(name, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    /** The URL under this name; null when there is none, an exception when it is not a URL. */
    public URL optURL(String name) throws MalformedURLException {
        return toUrl(optString(name, null));
    }

    public void putUrl(String name, URL url) throws JSONException {
        // A null URL becomes a null value, which removes the key.
        put(name, url == null ? null : url.toString());
    }

    public ArrayList<String> optArrayListString(String name) {
        JSONArray array = optJSONArray(name);
        if (array == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // optString turns non-string elements into their text, so the number 5 becomes "5" and
            // a null element becomes an empty string.
            list.add(array.optString(i));
        }
        return list;
    }

    public void putListString(String name, List<String> list) throws JSONException {
        put(name, list == null ? null : new JSONArray(list));
    }

    public ArrayList<URL> optArrayListURL(String name) throws MalformedURLException {
        ArrayList<String> strings = optArrayListString(name);
        if (strings == null) {
            return null;
        }
        ArrayList<URL> list = new ArrayList<>();
        for (String each : strings) {
            // Empty strings are skipped, but any other text that is not a URL throws
            // MalformedURLException for the whole list.
            URL url = toUrl(each);
            if (url != null) {
                list.add(url);
            }
        }
        return list;
    }

    public void putArrayListUrl(String name, List<URL> list) throws JSONException {
        // A null list removes the key, so optArrayListURL then returns null rather than an empty
        // list.
        if (list == null) {
            remove(name);
            return;
        }
        JSONArray array = new JSONArray();
        for (URL url : list) {
            array.put(url.toString());
        }
        put(name, array);
    }

    public HashMap<String, String> optHashMapStringString(String name) {
        JSONObject object = optJSONObject(name);
        if (object == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values that are not strings are read as their text.
            map.put(key, object.optString(key));
        }
        return map;
    }

    public void putHashMapStringString(String name, Map<String, String> map) throws JSONException {
        put(name, map == null ? null : new JSONObject(map));
    }

    public HashMap<String, Boolean> optHashMapStringBoolean(String name) {
        JSONObject object = optJSONObject(name);
        if (object == null) {
            return null;
        }
        HashMap<String, Boolean> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optBoolean gives false for any value that is neither a boolean nor the text "true"
            // or "false".
            map.put(key, object.optBoolean(key));
        }
        return map;
    }

    public void putHashMapStringBoolean(String name, Map<String, Boolean> map) throws JSONException {
        put(name, map == null ? null : new JSONObject(map));
    }

    /** The members of a JSON object as a Bundle, each under its own type. */
    public Bundle optBundle(String name) {
        JSONObject object = optJSONObject(name);
        if (object == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.opt(key);
            // Integer is tested before Long and before the general Number case, so 5 stays an int,
            // 5000000000 a long and 1.5 a double.
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else {
                // Anything else, nested objects and arrays included, is stored as its JSON text,
                // and JSONObject.NULL becomes the string "null".
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }

    /** Pairs of longs (such as IP ranges) kept as two-element arrays. */
    public List<Pair<Long, Long>> optListPairLongLong(String name) {
        JSONArray array = optJSONArray(name);
        if (array == null) {
            return null;
        }
        List<Pair<Long, Long>> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Elements that are not arrays are skipped, and a missing second element reads as 0,
            // so [7] gives the pair (7, 0).
            JSONArray pair = array.optJSONArray(i);
            if (pair != null) {
                list.add(new Pair<>(pair.optLong(0), pair.optLong(1)));
            }
        }
        return list;
    }

    public void putListPairLongLong(String name, List<Pair<Long, Long>> list) throws JSONException {
        if (list == null) {
            remove(name);
            return;
        }
        JSONArray array = new JSONArray();
        for (Pair<Long, Long> each : list) {
            // Each pair is written as a two-element array [first, second], the shape
            // optListPairLongLong reads.
            array.put(new JSONArray().put(each.first).put(each.second));
        }
        put(name, array);
    }

    public ArrayList<Resource> optListOfResources(String name) {
        JSONArray array = optJSONArray(name);
        if (array == null) {
            return null;
        }
        ArrayList<Resource> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject each = array.optJSONObject(i);
            if (each != null) {
                // Each resource receives its JSON as text, for Resource's own parser.
                list.add(new Resource(each.toString()));
            }
        }
        return list;
    }

    public void putListOfResources(String name, List<Resource> list) throws JSONException {
        if (list == null) {
            remove(name);
            return;
        }
        JSONArray array = new JSONArray();
        for (Resource each : list) {
            array.put(each.toJSONObject());
        }
        put(name, array);
    }

    private static URL toUrl(String value) throws MalformedURLException {
        // Null and empty text both mean no URL, so an empty stored value reads as null instead of
        // throwing.
        return value == null || value.isEmpty() ? null : new URL(value);
    }
}
