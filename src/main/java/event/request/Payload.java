/*
 * Turns an arbitrary map into a JSON object through CasMapUtils.mapToJsonObject, substituting an
 * empty object when that returns null; unlike Tenant, it uses the general map conversion rather
 * than the string-map one.
 */
package event.request;

import android.util.Log;

import app.bundle.CasMapUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Payload {

    private Map data;

    Payload(Map data){
        this.data = data;
    }

    public JSONObject toJson() {
        JSONObject object = CasMapUtils.mapToJsonObject(data);
        if(object != null){
            return object;
        } else {
            try {
                return new JSONObject("{}");
            } catch (JSONException je){
                Log.e("Payload","JSONException occurred, " + je);
                return null;
            }
        }
    }
}
