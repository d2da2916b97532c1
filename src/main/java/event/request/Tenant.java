/*
 * Converts the authorization's string map into the tenant JSON object, substituting an empty
 * object when the conversion returns null, so EventRequest gets a tenant value unless that
 * fallback throws.
 */
package event.request;

import android.util.Log;

import app.bundle.CasMapUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Tenant {
    private Map data;

    Tenant(Map data){
        this.data = data;
    }

    public JSONObject toJson() {
        JSONObject object = CasMapUtils.stringMapToJsonObject(data);
        if(object != null){
            return object;
        } else {
            try {
                return new JSONObject("{}");
            } catch (JSONException je){
                Log.e("Tenant","JSONException occurred, " + je);
                return null;
            }
        }
    }
}
