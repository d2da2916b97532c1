/*
 * Converts a string map to JSON and, unlike Tenant, passes a null conversion result straight
 * through instead of substituting an empty object.
 */
package event.request;

import app.bundle.CasMapUtils;

import java.util.Map;

import org.json.JSONObject;

public class TokenInfo {

    private Map data;

    TokenInfo(Map data){
        this.data = data;
    }

    public JSONObject toJson() {
        JSONObject object = CasMapUtils.stringMapToJsonObject(data);
        if(object != null){
            return object;
        } else {
            return null;
        }
    }
}
