/*
 * Fetches a discovery document over HTTP and turns a successful response into a
 * ServiceRecordParser. The single static method gets the translated URL and the request headers
 * from StoreFrontUtilities, using the gateway authentication info and the device id. It then
 * issues a GET through the caller's HttpClient and branches on the status code. Only a 200 with an
 * accepted Content-Type yields a parser; every other outcome consumes the response body and throws
 * a DeliveryServicesException carrying an AsyncTaskStatus.
 */
package com.pelvaro.client.deliveryservices.servicerecord;

import android.util.Log;

import com.pelvaro.client.deliveryservices.servicerecord.parser.ServiceRecordParser;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.HttpHelpers;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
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
import org.apache.http.protocol.HTTP;
import org.xml.sax.SAXException;

public class ServiceRecordClient
{
  /**
   * Only the newer media type is requested in Accept, though the response check below also lets
   * the legacy type through.
   */
  private final static String AcceptHeader = "application/vnd.citrix.discovery+xml";
  private final static String ContentType = "application/vnd.citrix.discovery+xml";
  // Older content type, still accepted
  private final static String ContentTypeLegacy = "application/vnd.citrix.receiver.configure";
  
  /**
   * The caller's client is used as given, so its connection and trust settings apply to this
   * request.
   */
  public static ServiceRecordParser getServiceRecordParser(HttpClient client, URL serviceRecordURL, String deviceId, AGAuthenticationInfo agAuthInfo)
       throws URISyntaxException, ClientProtocolException, IOException, DeliveryServicesException, XPathExpressionException, SAXException, ParserConfigurationException, IllegalArgumentException
  {
    Log.d("getServiceRecordParser", "Entry");
    
    // The request is sent to the translated URL rather than to serviceRecordURL itself.
    URL translatedServiceRecordURL = StoreFrontUtilities.getTranslatedUrl(serviceRecordURL, agAuthInfo);
    
    Map<String, String> authenticationHeaders = StoreFrontUtilities.getHeaders(agAuthInfo, deviceId);
    HttpGet httpGet = new HttpGet();
    
    // A URL that is not a valid URI throws URISyntaxException here, before any request is made.
    URI Uri = translatedServiceRecordURL.toURI();

    Log.d("getServiceRecordParser", "Discovery document URL=" + Uri.toString());
    
    httpGet.setURI(Uri);
    httpGet.setHeader("Accept", AcceptHeader);
    httpGet.setHeader("Accept-Language", HttpHelpers.getAcceptLanguage());
    
    // add the headers supplied by StoreFrontUtilities
    Set<Map.Entry<String, String>> userAgentHeaders = authenticationHeaders.entrySet();
    
    // addHeader appends rather than replaces, so a supplied header sharing a name with Accept or
    // Accept-Language is sent alongside it.
    for (Map.Entry<String, String> h : userAgentHeaders)
    {
      httpGet.addHeader(new BasicHeader(h.getKey(), h.getValue()));
    }
    
    HttpParams params = httpGet.getParams();
    // Redirects are enabled on this request's own params, so the status checked below is that of
    // the final response after redirects are followed.
    HttpClientParams.setRedirecting(params, true);
    
    HttpResponse response = client.execute(httpGet);
    
    HttpEntity entity = response.getEntity();
    int statusCode = response.getStatusLine().getStatusCode();

    Log.d("getServiceRecordParser", "Get of discovery document URL returned " + statusCode);
    
    if (HttpStatus.SC_OK == statusCode)
    {
      Header contentTypeHeader = response.getFirstHeader(HTTP.CONTENT_TYPE);
      
      if (null == contentTypeHeader) {
      	// we expect to see a Content-type header here
        Log.e("getServiceRecordParser", "Content-Type header not returned");    	
        // Each failure path consumes the entity before throwing so the connection is released back
        // to the client.
        entity.consumeContent();
        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
      }
   
      // The prefix match allows parameters after the media type: an accepted type followed by ";
      // charset=utf-8" passes, while any other type fails.
      String contentTypeValue = contentTypeHeader.getValue();
      
      // Validate Content-type: either ContentType or ContentTypeLegacy, ignoring any text following the content type
    	
      if (!(contentTypeValue.startsWith(ContentType) || contentTypeValue.startsWith(ContentTypeLegacy))) {
        // if we didn't receive the content type we were expecting then flag it as an error    	
        Log.e("getServiceRecordParser", "Content-Type invalid content type returned " + contentTypeHeader.getValue());
        entity.consumeContent();
        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
      }
      
      // The parser reads the stream before consumeContent runs; reversing these two calls would
      // leave nothing to parse.
      ServiceRecordParser parser = ServiceRecordParser.createFromStream(entity.getContent());
      Log.d("getServiceRecordParser", "Successfully created discovery document parser");
      entity.consumeContent();
      
      return parser;
    }
    else if (HttpStatus.SC_FORBIDDEN == statusCode)
    {
      Log.e("getServiceRecordParser", "Received 403 response");
      entity.consumeContent();
      // The exception for a 403 is built by StoreFrontUtilities from the response and the
      // service-record status, after the body has been consumed.
      throw StoreFrontUtilities.getDSExceptionForForbiddenResponse(response, AsyncTaskStatus.StatusErrorUnexpectedServiceRecordResponse);
    }
    else
    {
      Log.e("getServiceRecordParser", "Received unexpected HTTP " + statusCode + " response");
      entity.consumeContent();
      // Any other status, such as 404 or a 5xx, ends here with a generic service-record error.
      throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedServiceRecordResponse);
    }
  }
}
