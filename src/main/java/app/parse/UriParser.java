/*
 * Parses a URI string and splits its query into a key-to-value map, from which getCtfData returns
 * the ctfData entry.
 */
package app.parse;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class UriParser {
    protected URI uri;
    protected Map<String, String> queryMap;

    public UriParser() throws URISyntaxException {
        uri = new URI("");
        queryMap = getQueryMap(uri.getQuery());
    }

    public UriParser(String urlString) throws URISyntaxException, NumberFormatException {
        uri = new URI(urlString);
        try {
            queryMap = getQueryMap(uri.getQuery());
        } catch (Exception ex) {
            // Any failure while splitting, such as a URI with no query or a parameter without "=",
            // is rethrown as URISyntaxException.
            throw new URISyntaxException("CtxsUriParser", "getQueryMap generated an exception");
        }
    }

    /**
     * Splits the query on "&" and then on "=". For example, "a=1&ctfData=x" gives {a=1,
     * ctfData=x}; for "k=v=w" only "v" is kept, and a repeated key keeps its last value.
     */
    protected Map<String, String> getQueryMap(String query) {  
        String[] params = query.split("&");  
        Map<String, String> map = new HashMap<String, String>();  
        for (String param : params)  
        {  
            map.put(param.split("=")[0], param.split("=")[1]);  
        }
        return map;
    }
    
    public String getCtfData()
    {
    	// Returns null when the query has no ctfData key.
    	return queryMap.get("ctfData");
    }
}
