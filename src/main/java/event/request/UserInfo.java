/*
 * Converts the user's string map to JSON, returning null when the conversion does, which leaves
 * the user key out of the event.
 */
package event.request;

import app.bundle.CasMapUtils;

import java.util.Map;

import org.json.JSONObject;

public class UserInfo {

    private Map data;

    UserInfo(Map data){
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
