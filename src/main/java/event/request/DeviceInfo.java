/*
 * Collects the SDK level, OS release, manufacturer, model, a fixed OS name and a device type read
 * from a string resource into a string map, and converts that map to JSON on request.
 */
package event.request;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.bundle.CasMapUtils;

import com.pelvaro.cas.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    private Map info = new HashMap();
   public DeviceInfo(Context context){
        info.put("sdk_version",String.valueOf(Build.VERSION.SDK_INT));
        info.put("os_version",Build.VERSION.RELEASE);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("os_name","Android");
        info.put("device_type",context.getString(R.string.defaultMessage));
   }

   public JSONObject toJson() {
        // Falls back to an empty JSON object when the conversion returns null; null comes back
        // only if building that empty object throws.
        JSONObject object = CasMapUtils.stringMapToJsonObject(info);
        if(object != null){
            return object;
        } else {
            try {
                return new JSONObject("{}");
            } catch (JSONException je){
                Log.e("DeviceInfor","JSONException occurred, " + je);
                return null;
            }
        }
   }

}
