/*
 * A prompt result that carries a key-value map next to the outcome and exception. Its toString
 * prints the map with secret-looking values masked.
 */
package app.params2;

import com.pelvaro.client.Receiver.params.PromptParams;

import java.util.Map;

public class MapPromptResponse extends PromptResponseBase
{

    /**
     * The constructor does not set this. setMap must be called with a non-null map before
     * toString, or the isEmpty call throws NullPointerException.
     */
    private Map mMap;

    public MapPromptResponse(PromptParams.PromptResponseType result,
                             Exception exception)
    {
        super(result, exception);
    }

    public Map getMap()
    {
        return mMap;
    }

    public void setMap(Map dataMap)
    {
        mMap = dataMap;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(super.toString());
        if (!mMap.isEmpty())
        {
            sb.append("\n Map={\n");
            // Casts the entries to String keys and values, so an entry of any other type fails
            // here with ClassCastException.
            for (Map.Entry<String, String> entry : ((Map<String, String>) mMap).entrySet())
            {
                String value = entry.getValue();
                // Matches case-insensitively anywhere in the key. For example, key UserPin with
                // value 1234 prints as UserPin:****.
                if (entry.getKey().toLowerCase().contains("pass") || entry.getKey().toLowerCase().contains("pin"))
                {
                    // Mask only the printed value, the map itself stays untouched
                    StringBuilder mask = new StringBuilder(value.length());
                    for (int i = 0; i < value.length(); ++i) mask.append('*');
                    value = mask.toString();
                }
                sb.append(entry.getKey());
                sb.append(":");
                sb.append(value);
                sb.append("\n");
            }
            sb.append("}");
        }
        return sb.toString();
    }

}
