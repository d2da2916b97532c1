/*
 * Converts string-keyed maps of Data or String values to and from Android Bundles, JSON objects
 * and JSON text through static helpers that share one pattern: a null input, and for JSON also an
 * empty one, yields null instead of an empty result. The JSON-string helpers build on the
 * JSON-object ones, so both report failure the same way, by logging the JSONException at debug
 * level and returning null. Nothing is cached, and each call builds a fresh Bundle, HashMap or
 * JSONObject.
 */
package app.bundle;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.cas.Data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CasMapUtils {
	
	/*map->Bundle support for Data*/
	public static Bundle toParcelableBundle(Map<String, Data> map)
	{
		Bundle extras = null;
		
		// A null map gives a null Bundle, while an empty map gives an empty Bundle.
		if( map != null)
		{
			extras = new Bundle();
			
			for(Map.Entry<String, Data> entry : ((Map<String,Data>)map).entrySet())
			{
				// Each Data value is stored as a Parcelable under its key, so
				// bundleToParcelableMap can read it back by the same key.
				extras.putParcelable( entry.getKey(), entry.getValue() );
			}
		}
		
		return extras;
	}

	/*map->Bundle support for String*/
	public static Bundle toStringBundle(Map<String, String> map)
	{
		Bundle extras = null;

		if( map != null)
		{
			extras = new Bundle();

			for(Map.Entry<String, String> entry : ((Map<String,String>)map).entrySet())
			{
				extras.putString( entry.getKey(), entry.getValue() );
			}
		}

		return extras;
	}
	
	/*Bundle->map support for Data*/
	public static Map<String,Data> bundleToParcelableMap(Bundle aBundle)
	{
		Map<String,Data> map = null;
		
		if(aBundle != null)
		{
			map = new HashMap<String,Data>();
			
			for (String key : aBundle.keySet()) 
			{
				// Every key is read back as a Parcelable, so the Bundle is expected to hold only
				// Data values, as toParcelableBundle writes them.
				Data value = aBundle.getParcelable(key);
				
				map.put(key, (Data)value);
			}
		}
			
		return map;
	}
	
	/*JSON->map support for Data*/
	public static Map<String,Data> jsonToParcelableMap(String aJson)
	{
		Map<String,Data> map = null;
		String logTag = "CAS-Utility";
		
		// TextUtils.isEmpty treats null and the empty string alike, so both return null without
		// any parsing.
		if(!TextUtils.isEmpty(aJson))
		{
			try 
			{
				JSONObject payload = new JSONObject(aJson);
				Iterator<String> iter = payload.keys();
				
				// The map is created only after parsing succeeds, so malformed text leaves no
				// partial map, and the catch block also resets it to null for errors raised inside
				// the loop.
				map = new HashMap<String,Data>();
				
				while (iter.hasNext()) 
				{
				    String key = iter.next();
				    Object value = payload.get(key);
				    map.put(key, new Data(value));
				}
			} 
			catch (JSONException e) 
			{
				Log.d(logTag, "JSONException occurred in stringToMap, " + e);
				map = null;
			}
		}

		return map;
	}
	
	/*map->JSONObject support for Data*/
	public static JSONObject mapToJsonObject(Map<String, Data> map)
	{
		JSONObject jsonelem = null;
		String logTag = "CAS-Utility";
		
		// An empty map returns null rather than an empty JSONObject, so mapToJsonString gives
		// null, not "{}", for it.
		if(map != null && !map.isEmpty())
		{
			try 
			{
				jsonelem = new JSONObject();
				
				for( String key : map.keySet() )
				{
					// Each value is unwrapped through getValue before it is stored, which reverses
					// the wrapping done in jsonToParcelableMap.
					jsonelem.put( key, map.get(key).getValue() );
				}
				
			} 
			catch (JSONException e) 
			{
				Log.d(logTag, "JSONException occurred in mapToString, " + e);
				jsonelem = null;
			}
		}
		return jsonelem;
	}

	/*map->JSONObject support for String*/
	public static JSONObject stringMapToJsonObject(Map<String, String> map)
	{
		JSONObject jsonelem = null;
		String logTag = "CAS-Utility";

		if(map != null && !map.isEmpty())
		{
			try
			{
				jsonelem = new JSONObject();

				for( String key : map.keySet() )
				{
					jsonelem.put( key, map.get(key) );
				}

			}
			catch (JSONException e)
			{
				Log.d(logTag, "JSONException occurred in mapToString, " + e);
				jsonelem = null;
			}
		}
		return jsonelem;
	}
	
	/*map->JSON string support for Data*/
	public static String mapToJsonString(Map<String, Data> map)
	{
		String jsonstr = null;
		
		JSONObject jsonelem = CasMapUtils.mapToJsonObject(map);
		
		if(jsonelem != null)
		{
			jsonstr = jsonelem.toString();
		}
			
		return jsonstr;
	}

	/*map->JSON string support for String*/
	public static String stringMapToJsonString(Map<String, String> map)
	{
		String jsonstr = null;

		JSONObject jsonelem = CasMapUtils.stringMapToJsonObject(map);

		if(jsonelem != null)
		{
			jsonstr = jsonelem.toString();
		}

		return jsonstr;
	}
	
	/*
	 * Bundle -> Map support
	 */
	public static Map<String,String> bundleToStringMap(Bundle aBundle)
	{
		Map<String,String> map = null;
		
		if(aBundle != null)
		{
			map = new HashMap<String,String>();
			
			for (String key : aBundle.keySet()) 
			{
				Object value = aBundle.get(key);
				// The cast throws ClassCastException if any value is not a String, for example an
				// int stored with putInt.
				map.put(key, (String)value);
			}
		}
			
		return map;
	}
	
	/*
	 * JSON -> Map support
	 */
	public static Map<String,String> jsonToStringMap(String aJson)
	{
		Map<String,String> map = null;
		String logTag = "CAS-Utility";
		
		if(!TextUtils.isEmpty(aJson))
		{
			try 
			{
				JSONObject payload = new JSONObject(aJson);
				Iterator<String> iter = payload.keys();
				
				map = new HashMap<String,String>();
				
				while (iter.hasNext()) 
				{
				    String key = iter.next();
				    Object value = payload.get(key);
				        
				    if(value instanceof String)
				    {
				        map.put(key, (String)value);
				    }
				    else
				    {
				        String msg = "value is not string for key : " + key + ", Json : " + aJson;
				        Log.e(logTag, msg);
				        // A non-string value such as {"n":1} aborts the whole conversion, and the
				        // JSONException handler below does not catch IllegalArgumentException, so
				        // it reaches the caller.
				        throw new IllegalArgumentException(msg);
				    }
				}
			} 
			catch (JSONException e) 
			{
				Log.d(logTag, "JSONException occurred in stringToMap, " + e);
				map = null;
			}
		}

		return map;
	}
}
