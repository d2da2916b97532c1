/*
 * Turns a comma-separated list of key=value items, such as a challenge's parameter section, into a
 * map with trimmed keys and values and surrounding quotes stripped.
 */
package com.pelvaro.client.authmanager.storefront;

import java.util.Hashtable;
import java.util.Map;

class PairParser
{
    
    public static Map<String, String> ParsePairs(String pairContainingString)
    {
        Hashtable<String, String> table = new Hashtable<String, String>();
        String[] keyvalueset = pairContainingString.split(",");
        for (String item : keyvalueset)
        {
            // split
            String[] element = item.split("=", 2);
            // Items with no '=' are dropped; the split limit of 2 keeps any further '=' in the
            // value, so "a=b=c" gives key "a" and value "b=c".
            if (element.length == 2)
            {
                element[0] = element[0].trim();
                element[1] = element[1].trim();
                // remove double or single quotes
                if (element[1].contains("\""))
                {
                    element[1] = element[1].replace("\"", "");
                }
                else if (element[1].contains("'"))
                {
                    element[1] = element[1].replace("'", "");
                }

                // A repeated key keeps the value of its last occurrence; an empty value such as
                // "k=" is stored as an empty string.
                table.put(element[0], element[1]);
            }
        }

        return table;
    }
}
