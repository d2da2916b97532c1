package http;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpHeaders
{
    private Charset charset = StandardCharsets.ISO_8859_1;
    private String boundary = null;
    LinkedHashMap headers = new LinkedHashMap();

    public HttpHeaders()
    {

    }

    private void setCharset(String charsetName)
    {
        if(charsetName != null)
        {
            String charsetNameCleaned = charsetName.toUpperCase().trim();
            try
            {
                charset = Charset.forName(charsetNameCleaned);
            }
            catch (IllegalArgumentException e)
            {
                // Use the platform's default charset.
                charset = Charset.defaultCharset();
            }
        }
    }

    public String getHost(boolean includePort)
    {
        String host = getHeader("host");
        if(!includePort)
        {
            int idx = host.indexOf(":");
            if(idx > -1)
                host = host.substring(0,idx);
        }

        return host;
    }

    public String serialize(boolean isHeadersBlockFinished, boolean maskValues)
    {
        StringBuilder sb = new StringBuilder();

        Set<Map.Entry<String,List<String>>> entries = headers.entrySet();
        for (Map.Entry<String, List<String>> entry : entries)
        {
            String key = entry.getKey();
            List<String> values = entry.getValue();

            for (String value : values)
            {
                sb.append(key).append(":").append(" ");
                if(!maskValues)
                {
                    if(!value.isEmpty())
                        sb.append(value);
                }
                else // If maskValues is true, don't show real headers value.
                    sb.append("*****");

                sb.append("\r\n");
            }
        }

        if(isHeadersBlockFinished)
            sb.append("\r\n");

        return sb.toString();
    }

    public LinkedHashMap getHeaders() {
        return headers;
    }

    public Map<String, List<String>> asMap() {
        return headers;
    }

    public void addHeaderLine(String headerLine)
    {
        if (headerLine != null && !headerLine.isEmpty())
        {
            String headerName;
            String headerValue = "";

            int idx = headerLine.indexOf(":");
            if (idx != -1) {
                headerName = headerLine.substring(0, idx);
                headerValue = headerLine.substring(idx + 1).trim();
            } else {
                headerName = headerLine;
            }

            addHeader(headerName, headerValue);
        }
    }

    public void addHeader(String headerName, String headerValue)
    {
        if (headerName != null && !headerName.isEmpty())
        {
            String key = headerName.toLowerCase();
            if(headerValue == null)
                headerValue = "";

            List<String> values = null;
            if(hasHeader(key))
            {
                values = (List<String>) headers.get(key);
                if(values == null)
                    values = new ArrayList<String>();
            }
            else
                values = new ArrayList<String>();

            values.add(headerValue);
            headers.put(key, values);
        }
    }

    public void addHeaders(String headerName, List<String> headerValues)
    {
        if (headerName != null && !headerName.isEmpty())
        {
            if (headerValues != null)
            {
                for (String value : headerValues)
                    addHeader(headerName, value);
            }
            else
                addHeader(headerName, null);
        }
    }

    public void removeHeader(String headerName, boolean removeAll)
    {
        if (headerName != null && !headerName.isEmpty())
        {
            String key = headerName.toLowerCase();
            if (headers.containsKey(key))
            {
                if (removeAll)
                    headers.remove(key);
                else
                {
                    List<String> values = (List<String>) headers.get(key);

                    if(values != null)
                        values.remove(0);

                    headers.put(key, values);
                }
            }
        }
    }

    public String getBoundary()
    {
        return this.boundary;
    }

    public void setHeader(String headerName, String headerValue)
    {
        if (headerName != null && !headerName.isEmpty() && (headerValue != null))
        {
            String key = headerName.toLowerCase();

            List<String> values = null;
            if(headers.containsKey(key))
            {
                values = (List<String>) headers.get(key);
                if(values != null)
                    values.set(0, headerValue);
            }

            if(values == null)
            {
                values = new ArrayList<String>();
                values.add(headerValue);
            }

            headers.put(key, values);
        }
    }

    public boolean hasHeader(String headerName)
    {
        if (headerName != null && !headerName.isEmpty())
        {
            String key = headerName.toLowerCase();
            Set<Map.Entry<String,List<String>>> entries = headers.entrySet();
            for (Map.Entry<String, List<String>> entry : entries)
            {
                if (entry.getKey().equals(key))
                    return true;
            }
        }

        return false;
    }

    public String getHeaderValue(String key)
    {
        key = key.toLowerCase();
        if(hasHeader(key))
        {
            StringBuilder sb = new StringBuilder();
            List<String> values = (List<String>) headers.get(key);
            if(values != null)
            {
                for (String value : values)
                {
                    if(!sb.toString().isEmpty())
                        sb.append(",").append(" ");

                    sb.append(value);
                }
            }

            return sb.toString();
        }
        return null;
    }

    public Charset getCharset() {
        return charset;
    }

    public String getCookie() {
        return getHeaderValue("cookie");
    }

    public String getUserAgent() {
        return getHeader("user-agent");
    }

    public String getHeader(String headerName)
    {
        String headerValue = null;
        if (headerName != null && !headerName.isEmpty())
        {
            String key = headerName.toLowerCase();
            Set<Map.Entry<String,List<String>>> entries = headers.entrySet();
            for (Map.Entry<String, List<String>> entry : entries)
            {
                if (entry.getKey() != null && entry.getKey().equals(key) && entry.getValue() != null)
                    headerValue = entry.getValue().get(0);
            }
        }
        return headerValue;
    }

    public int getPort()
    {
        int port = -1;
        String host = getHeader("host");

        int idx = host.indexOf(":");
        if(idx > -1)
        {
            if(host.length() > idx)
                port = Integer.parseInt(host.substring(idx + 1));
        }

        return port;
    }

    public List getHeaderValues(String headerName)
    {
        List values = new ArrayList<String>();

        if (headerName != null && !headerName.isEmpty())
        {
            String key = headerName.toLowerCase();
            Set<Map.Entry<String,List<String>>> entries = headers.entrySet();
            for (Map.Entry<String, List<String>> entry : entries)
            {
                if (entry.getKey().equals(key))
                    values.addAll((Collection) entry.getValue());
            }
        }

        return  values;
    }

    public void parseContentType()
    {
        String contentTypeHeader = getHeader("content-type");
        if(contentTypeHeader != null && !contentTypeHeader.isEmpty())
        {
            if(contentTypeHeader.toLowerCase().contains("boundary"))
            {
                String[] elements = contentTypeHeader.split(";");
                for(String element : elements)
                {
                    if(element.toLowerCase().contains("boundary"))
                    {
                        int idx = element.indexOf("=");
                        String boundary = element.substring(idx + 1);
                        this.boundary = boundary.trim() + "--";
                        break;
                    }
                }
            }

            if(contentTypeHeader.toLowerCase().contains("charset"))
            {
                String[] elements = contentTypeHeader.split(";");
                for(String element : elements)
                {
                    if(element.toLowerCase().contains("charset"))
                    {
                        int idx = element.indexOf("=");
                        String charsetName = element.substring(idx + 1);
                        setCharset(charsetName.trim());
                        break;
                    }
                }
            }
        }
    }
}
