/*
 * Builds the JSON text for one stored event, combining fields read from a database Event with
 * tenant and token maps from an Authorization. The constructor wraps the maps in Payload, Tenant,
 * UserInfo and TokenInfo, whose toJson results toString nests under their own keys.
 */
package event.request;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.cas.database.entity.Authorization;
import com.pelvaro.cas.database.entity.Event;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRequest {

    private int version;
    private String eventId;
    private String type;
    private String timestamp;
    private String product;
    private String productVersion;
    private String schema;
    private Payload payload;
    private String device;
    private Tenant tenant;
    private UserInfo user;
    private TokenInfo token;

    public EventRequest(Authorization authorization, Event dbEvent) {
        String type = dbEvent.getType();
        String eventId = dbEvent.getEventServerId();

        this.version = 1;
        this.eventId = eventId;
        this.type = type;
        this.timestamp = dbEvent.getEventTimestamp();
        this.product = dbEvent.getPayload();
        this.productVersion = dbEvent.getProductName();
        this.schema = "https://events.example/schemas/event.json";
        this.device = dbEvent.getProductVersion();
        this.tenant = new Tenant(authorization.getProperties());
        this.payload = new Payload(dbEvent.getDeviceInfo());
        this.user = new UserInfo(dbEvent.getAdditionalInfo());
        this.token = new TokenInfo(authorization.getMetadata());
    }

    @Override
    public String toString() {
        JSONObject eventObject;
        try {
            eventObject = new JSONObject();
            eventObject.put("ver",version);
            eventObject.put("id",eventId);
            eventObject.put("type",type);
            eventObject.put("st",timestamp);
            eventObject.put("prod",product);
            eventObject.put("prodVer",productVersion);
            eventObject.put("$schema",schema);
            // Payload and Tenant substitute an empty object when conversion fails, so these two
            // keys carry {} rather than vanishing.
            eventObject.put("payload",payload.toJson());
            eventObject.put("tenant",tenant.toJson());
            // The constructor always sets user and token, but their toJson can return null, and
            // org.json drops a key put with a null value, so either key may still be absent.
            if(user != null){
                eventObject.put("user",user.toJson());
            }
            // The dvc key is written only for a non-empty device string; an empty string is
            // omitted rather than sent.
            if(!TextUtils.isEmpty(device)){
                eventObject.put("dvc",device);
            }
            if(token != null){
                eventObject.put("token",token.toJson());
            }
            return eventObject.toString();
        } catch (JSONException je){
            Log.e("EventRequest","JSONException occurred");
            return null;
        }
    }
}
