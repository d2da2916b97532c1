/*
 * Stores credentials as a map from a name to a set of string values, filled with putValue or
 * putValues and read back as single values, as sets or as a UTF-8 form-encoded HTTP body.
 */
package citrix.auth.api;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.SystemException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * A container for a map that associates credential identifiers with corresponding credential
 * values.
 */

public class CredentialMap {

    private Map entries;

    public CredentialMap()
    {
        entries  = new HashMap();
    }

    public CredentialMap(CredentialMap other)
    {
        if (other == null) {
            entries = new HashMap();
        }
        else {
            // Copies each value set into a new HashSet so later edits to either map do not affect
            // the other; a null set stays null.
            entries = copyMap(other.entries);
        }
    }

    private static Map copyMap(Map credentials )
    {
        Map copy = new HashMap();
        for(Map.Entry<String, Set<String>> entry : (Set<Map.Entry<String, Set<String>>>)credentials.entrySet()) {
            HashSet values = (entry.getValue() == null) ?
                    null : new HashSet(entry.getValue());

            copy.put(entry.getKey(), values);
        }

        return copy;
    }


    /**
     * Emits one name-value pair per value: {user: {a}, pin: {1, 2}} yields three pairs, in no
     * fixed order because the map and the sets are both hashed.
     */
    private List toNameValuePairs()
    {
        List nameValuePairs = new ArrayList(entries.size());
        for(Map.Entry<String, Set<String>> entry : (Set<Map.Entry<String, Set<String>>>)entries.entrySet()) {
            Set<String> values = entry.getValue();
            for(String value : values) {
                nameValuePairs.add(new BasicNameValuePair(entry.getKey(), value));
            }
        }
        return nameValuePairs;
    }


    public boolean hasKey(String key)
    {
        return entries.containsKey(key);
    }

    public String getSingleValue(String key) throws SystemException
    {
        String value = getSingleValueOrNull(key);
        if (value == null)
        {
            throw AuthManException.systemError("CredentialMap.getSingleValue - value count is not 1");
        }
        return value;
    }


    public String getSingleValueOrNull(String key)
    {

        Set<String> values = (Set<String>)entries.get(key);
        String value = null;
        // Returns null for a missing key, a null set, an empty set or a set of two or more values;
        // getSingleValue throws instead of returning that null.
        if (values != null && values.size() == 1)
        {
            value = values.iterator().next();
        }

        return value;
    }

    public Set getValues(String key)
    {
        // Returns the stored set itself, so changes to it change the map.
        Set values = (Set)entries.get(key);
        if (values != null)
        {
            return values;
        }

        return null;
    }

    public Set<String> getKeys()
    {
        // The live key view: removing a key from it removes that entry.
        return entries.keySet();
    }



    public void setValue(String key, String value)
    {
        putValue(key, value);
    }

    public void setValues(String key, Set values)
    {
        putValues(key, values);
    }

    public void removeKey(String key)
    {
        entries.remove(key);
    }


    public void putValues(String key, Set values)
    {
        entries.put(key, values);
    }


    public void putValue(String key, String value)
    {
        // Replaces any existing values for the key with a fresh one-element set.
        Set values = new HashSet();
        values.add(value);
        entries.put(key, values);
    }

    /**
     * Lombok's SneakyThrows lets a checked exception leave this method without a throws clause.
     */
    @SneakyThrows
    public HttpEntity toHttpEntity()
    {
        try
        {
            return new UrlEncodedFormEntity(toNameValuePairs(), "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            throw AuthManException.systemError("Failed to URL encode a CredentialMap");
        }
    }
}
