/*
 * Probes a server for store information. It derives a store URL and a discovery URL from the given
 * URL, fetches the service record from the discovery URL, and then fetches endpoint details from
 * the endpoint service URL that the record names. Endpoint kinds are checked in a fixed order, and
 * the first one found decides what StoreInformation is recorded. Both requests share one empty
 * AGAuthenticationInfo. Every listed checked failure is printed and swallowed, so callers get an
 * empty result instead of an exception.
 */
package com.pelvaro.client.deliveryservices.utilities;

import android.util.Log;

import com.pelvaro.client.deliveryservices.endpointservice.EndpointClient;
import com.pelvaro.client.deliveryservices.endpointservice.EndpointParser;
import com.pelvaro.client.deliveryservices.servicerecord.ServiceRecordClient;
import com.pelvaro.client.deliveryservices.servicerecord.parser.ServiceRecordParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.xml.sax.SAXException;

public class DeliveryServicesAutoDetection {
    public static DeliveryServicesAutoDetectionResult getStorefrontStoreInformation(HttpClient httpClient, URL url) {
        DeliveryServicesAutoDetectionResult autoDetectionResult = new DeliveryServicesAutoDetectionResult();

        try {
            // With the default path (""), guess the store path.
            URL urlToUseForUI;
            // A URL that is only scheme, host and port gets the fixed store path below. A URL with
            // any path, even "/", is used unchanged. A missing port is passed on as -1, which
            // keeps the scheme's default.
            if ("".equals(url.getPath())) {
                urlToUseForUI = new URL(url.getProtocol(),url.getHost(),url.getPort(), "/Citrix/store");
            } else {
                urlToUseForUI = url;
            }
            URL discoveryServiceUrl;
            // Joins "discovery" with exactly one slash, so both /a/store and /a/store/ give
            // /a/store/discovery. Only getPath is reused, so any query string of the original URL
            // is dropped.
            if (urlToUseForUI.getPath().endsWith("/")) {
                discoveryServiceUrl = new URL(urlToUseForUI.getProtocol(), urlToUseForUI.getHost(), urlToUseForUI.getPort(), urlToUseForUI.getPath() + "discovery");
            } else {
                discoveryServiceUrl = new URL(urlToUseForUI.getProtocol(), urlToUseForUI.getHost(), urlToUseForUI.getPort(), urlToUseForUI.getPath() + "/discovery");
            }

            // An empty info has bUsingAG false and no cookie header.
            AGAuthenticationInfo agInfo = new AGAuthenticationInfo();

            ServiceRecordParser srp = ServiceRecordClient.getServiceRecordParser(
                httpClient, discoveryServiceUrl, null, agInfo);

            // The endpoint service URL is read from the parsed service record; a malformed value
            // ends in the MalformedURLException handler below.
            EndpointParser epp = EndpointClient.getEndpointServiceInformation(
                httpClient, new URL(srp.m_endPointServiceUrl), agInfo);

            // At most one store is added. The WebUI case records the endpoint's own URL and passes
            // true as the extra flag, while the other two cases record the derived store URL.
            if (null != epp.getWebUIEndpoint()) {
                Log.d("isDeliveryServicesV2Server", "Detected WebUI endpoint");
                autoDetectionResult.stores.add
                    (new StoreInformation(epp.getWebUIEndpoint().endpointUrl, discoveryServiceUrl, srp, StoreFrontUtilities.StoreInformationSource.SourceDiscoveryDocument, true));
            } else if (null != epp.getResourcesEndpoint()) {
                Log.d("isDeliveryServicesV2Server", "Detected resources endpoint without autoconfig");
                autoDetectionResult.stores.add
                    (new StoreInformation(urlToUseForUI, discoveryServiceUrl, srp, StoreFrontUtilities.StoreInformationSource.SourceDiscoveryDocument));
            } else if (null != epp.getResourcesAutoProvisionEndpoint()) {
                Log.d("isDeliveryServicesV2Server", "Detected resources endpoint without autoconfig");
                autoDetectionResult.stores.add
                    (new StoreInformation(urlToUseForUI, discoveryServiceUrl, srp, StoreFrontUtilities.StoreInformationSource.SourceDiscoveryDocument));
            }else{
                    // Nothing is added here, so the returned result stays empty.
                    Log.e("isDeliveryServicesV2Server", "Did not find either resources or resources with autoprovision endpoint on this server");
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DeliveryServicesException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        return autoDetectionResult;
    }
}
