/*
 * Static wrappers that delegate conversion to CasMapUtils; toQueryString and parseQueryString also
 * use its JSON string-map converters.
 */
package app.json;

import app.bundle.CasMapUtils;

import java.util.Map;

public class TypeConverters {
    public static String toJson(Map map) {
        return CasMapUtils.mapToJsonString(map);
    }

    public static String toQueryString(Map map) {
        return CasMapUtils.stringMapToJsonString(map);
    }

    public static Map parseJson(String json) {
        return CasMapUtils.jsonToParcelableMap(json);
    }

    public static Map parseQueryString(String queryString) {
        return CasMapUtils.jsonToStringMap(queryString);
    }
}
