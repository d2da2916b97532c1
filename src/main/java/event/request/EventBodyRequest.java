/*
 * Wraps an EventRequest for sending, putting its serialized JSON text under the Body key as a
 * string rather than as a nested object.
 */
package event.request;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBodyRequest {
    private EventRequest event;

    public EventBodyRequest(EventRequest event){
        this.event = event;
    }

    public JSONObject toJson(){
        JSONObject object;

        try {
            object = new JSONObject();
            object.put("Body",event.toString());
            return object;
        } catch (JSONException je){
            Log.e("EventBodyRequest","JSONException occurred");
            return null;
        }

    }

}
