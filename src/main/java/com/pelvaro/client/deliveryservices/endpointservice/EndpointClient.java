package com.pelvaro.client.deliveryservices.endpointservice;

import android.util.Log;

import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;
import org.xml.sax.SAXException;

/**
 * Code to issue a request to the endpoint service through HTTP GET
 *  
 */
public class EndpointClient
{
	/**
	 * Content type for the endpoint document
	 */
	public final static String EndpointContentType = "application/vnd.citrix.endpoints+xml";
	
	/**
	 * Accept header for the endpoint service GET request
	 */
	public final static String AcceptEndpointsHeader = "application/vnd.citrix.endpoints+xml";
	
	/**
	 * Method to invoke the endpoint service through HTTP GET
	 * 
	 * @param client Http client
	 * @param endpointServiceUrl Endpoint service URL
	 * @param agInfo AG Reverse Proxy Info
	 * 
	 * @return A parser with the the endpoint service response
	 * 
	 * @throws ClientProtocolException bad or unexpected response
	 * @throws MalformedURLException bad or unexpected response
	 * @throws IOException bad or unexpected response
	 * @throws DeliveryServicesException bad or unexpected response
	 * @throws URISyntaxException bad or unexpected response
	 * @throws XPathExpressionException bad or unexpected response
	 * @throws SAXException bad or unexpected response
	 * @throws ParserConfigurationException bad or unexpected response 
	 */
	public static EndpointParser getEndpointServiceInformation(HttpClient client, URL endpointServiceUrl, AGAuthenticationInfo agInfo)
		throws ClientProtocolException, MalformedURLException, IOException, DeliveryServicesException, URISyntaxException, XPathExpressionException, SAXException, ParserConfigurationException
	{
		// Used as the log tag for every message from this method.
		final String functionName = "EndpointClient::getEndpointServiceInformation";
		Map<String, String> agHeaders = null;
		HttpGet get = new HttpGet();
		
		    // If we are using AG we need to add the semi-final info (info computed during the config document processing) 
			URI httpUri = null;
			// agInfo is dereferenced without a null check, so callers must always pass one, even
			// without AG.
			if (agInfo.bUsingAG)
			{
				agHeaders = agInfo.getAGHeaders();

				// In the case of AG we need to translate the URLs since the base enumeration URL will 
				// refer to a site path of the native StoreFront site 
				URL endpointServiceUrlTranslated = agInfo.urlRewriter.translateUrl(endpointServiceUrl);
				
				// the URL will be escaped if it contains characters that needs to be escaped
				httpUri = new URI(endpointServiceUrlTranslated.toExternalForm());
			}
			else
			{
				// the URL will be escaped if it contains characters that needs to be escaped
				httpUri = new URI(endpointServiceUrl.toExternalForm());
			}
			
			// Logs the final URI, which is the translated one when AG is used.
			Log.d(functionName, "Endpoint service URL=" + httpUri.toString());
			
			get.setURI(httpUri); 
			// setHeader replaces any earlier Accept header, while the AG headers below are added
			// with addHeader so duplicates are kept.
			get.setHeader( new BasicHeader ("Accept", AcceptEndpointsHeader) );
			
			// if using AG then add AG headers to request
			if (agHeaders != null)
			{
				Set<Map.Entry<String, String>> entries = agHeaders.entrySet();
				Iterator<Map.Entry<String, String>> iter = entries.iterator();
				// Each AG header is added as its own request header, in the map's iteration order.
				while (iter.hasNext())
				{
					Map.Entry<String, String> pair = iter.next();
					get.addHeader( new  BasicHeader(pair.getKey(), pair.getValue()) );
				}
			}
			
			// These are the request's own parameters, so the redirect setting applies to this GET
			// only.
			HttpParams req_params = get.getParams();
			
			// follow redirects automatically
			HttpClientParams.setRedirecting(req_params, true);
			
			// Network errors propagate as IOException; the body is consumed only on the paths
			// below that return or throw.
			HttpResponse    response = client.execute(get);
			HttpEntity 		entity = response.getEntity();
			int             nStatusCode = response.getStatusLine().getStatusCode();
			
			// Only 200 is accepted; other 2xx codes fall through to the unexpected-status error.
			if (nStatusCode == HttpStatus.SC_OK)
			{
				// Retrieve the content type
				Header contentTypeHeader = response.getFirstHeader("Content-Type");

				// Each error path consumes the body before throwing, so the connection is released
				// back to the client.
				if (contentTypeHeader == null)
				{
					Log.e(functionName, "Content-Type header not returned");
					
					// consume the remaining response body
					entity.consumeContent();
					
					// errors reported as a DeliveryServicesException
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
				}
				
				// The content type shall be compatible XML
				String contentType = contentTypeHeader.getValue();
				// A prefix match, so a value like "application/vnd.citrix.endpoints+xml;
				// charset=utf-8" is still accepted.
				if (contentType.startsWith(EndpointContentType) == false)
				{
					Log.e(functionName, "Content-Type of " + contentType + " invalid for endpoint service response");
					
					// consume the remaining response body
					entity.consumeContent();
					
					// errors reported as a DeliveryServicesException
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
				}
				
				// About to close the stream that can only be consumed once, build the final result
				EndpointParser endPointParser = EndpointParser.createFromStream(entity.getContent());
					
				// consume the remaining response body
				entity.consumeContent();

				// The parser is fully built before the body is consumed, since the stream can be
				// read only once.
				return endPointParser;
			}
			else
			{
				// A 403 gets a specific exception built from the response, so the body is consumed
				// only after that exception is created.
				if (nStatusCode == HttpStatus.SC_FORBIDDEN)
				{
					Log.e(functionName, "Received 403 response");

					// consume the remaining response body
					entity.consumeContent(); 
					
					// errors reported as a DeliveryServicesException
					throw StoreFrontUtilities.getDSExceptionForForbiddenResponse(response, AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
				}
				// Any status other than 200 or 403, redirects included once following gives up,
				// ends here.
				Log.e(functionName, "Received unexpected HTTP " + nStatusCode + " response");
				
				// consume the remaining response body
				entity.consumeContent(); 
				
				// errors reported as a DeliveryServicesException
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
			}

	}
}
