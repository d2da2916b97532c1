package com.pelvaro.sdk.mamservices.implementation.services.account;

import com.pelvaro.sdk.mamservices.api.AccountsDoc;
import com.pelvaro.sdk.mamservices.api.DiscoveryDoc;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.services.RegistrationResponseParser;
import com.pelvaro.sdk.mamservices.implementation.services.discovery.DiscoveryDocParser;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds an AccountsDoc from a registration response, one Account per "accounts/account" element
 * found anywhere in the document.
 */
public class AccountsDocParser {

    //----------------------------------------------------------------------------------------------
    // Member variables
    private AccountsDoc doc;
    
    //----------------------------------------------------------------------------------------------
    // Methods
    
    /**
     * Initializes a new instance of AccountsDocParser.
     */
    public AccountsDocParser() {
        // Each parser owns a fresh AccountsDoc, so parseDocument never mixes accounts from two
        // documents.
        this.doc = new AccountsDoc();
    }
    
    /**
     * Reads the stream into a DOM through RegistrationResponseParser, then parses it the same way
     * as parseDocument.
     */
    public static AccountsDoc parseStream(InputStream inputStream) throws MAMServicesException, MalformedURLException, URISyntaxException, XPathExpressionException {
        RegistrationResponseParser responseParser = RegistrationResponseParser.fromStream(inputStream);
        Document document = responseParser.getDocument();
        return parseDocument(document);
    }

    /**
     * Parses the specified doc.
     * @param doc the doc.
     * @return AccountsDoc.
     * @throws XPathExpressionException 
     * @throws URISyntaxException 
     * @throws MalformedURLException 
     * @throws MAMServicesException 
     */
    public static AccountsDoc parseDocument(Document doc) throws XPathExpressionException, MalformedURLException, URISyntaxException, MAMServicesException {
        // A new parser per call keeps the static entry point free of shared state between callers.
        AccountsDocParser parser = new AccountsDocParser();
        parser.parseAccounts(doc);
        return parser.doc;
    }


    /**
     * Parses the 'accounts/account' entries of the document into the accounts list.
     * 
     * @param doc
     * @throws XPathExpressionException
     * @throws MalformedURLException 
     * @throws URISyntaxException 
     * @throws MAMServicesException 
     */
    private void parseAccounts(Document doc) throws XPathExpressionException, MalformedURLException, URISyntaxException, MAMServicesException {
        // 1 Create xpath, get the account nodes
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        // The leading "//" matches accounts elements at any depth, not just under the root; no
        // matches gives an empty accounts list.
        NodeList accountNodeList = (NodeList) xpath.evaluate("//accounts/account", doc, XPathConstants.NODESET);
        
        // 1.6 Account is an iteration of 'accounts/account'
        for (int i = 0; i < accountNodeList.getLength(); i++) {
            // 2. 1 id, name, desc, published flag and content hash
            String id = (String) xpath.evaluate("id", accountNodeList.item(i), XPathConstants.STRING);
            String name = (String) xpath.evaluate("name", accountNodeList.item(i), XPathConstants.STRING);
            String desc = (String) xpath.evaluate("description", accountNodeList.item(i), XPathConstants.STRING);
            // Only the exact text "true" counts as published; "TRUE", "1", a padded value or a
            // missing element all give false.
            boolean published = "true".equals(xpath.evaluate("published", accountNodeList.item(i), XPathConstants.STRING));
            String hash = (String) xpath.evaluate("contentHash", accountNodeList.item(i), XPathConstants.STRING);
           
            // A missing details element leaves allDetails empty rather than null.
            Node details = (Node) xpath.evaluate("details", accountNodeList.item(i), XPathConstants.NODE);
            ArrayList<AccountsDoc.AccountDetails> allDetails = new ArrayList<AccountsDoc.AccountDetails>(2); // TODO: THis seems weird to be plural?!
            
            // Without details the account is still added, with an empty details list.
            if (details != null) {
                String detailName = "NotUsed";

                // 2.4 Aggregated details
                NodeList serviceList = (NodeList)xpath.evaluate("annotatedServices/annotatedService", details, XPathConstants.NODESET);
                
                /**
                 * Collect all services
                 */
                List<AccountsDoc.ServiceInfo> services = new ArrayList<AccountsDoc.ServiceInfo>(serviceList.getLength());
                // Only the first store of each service's discovery result is kept; services whose
                // discovery yields no store are skipped entirely.
                for (int j = 0; j < serviceList.getLength(); j++) {
                    // 3 Service and name, serviceType, uris, 
                    Node serviceNode = (Node)xpath.evaluate("Service", serviceList.item(j), XPathConstants.NODE);
                    
                    // Reuse discovery doc parsing.
                    DiscoveryDoc discoveryDoc = DiscoveryDocParser.parse(serviceNode);
                    
                    // TODO: we intend to use a list as most of associacted Discovery doc parsing
                    // can support multiple stores, support as required.
                    // First assumption that has been made is that the list only has one element anyway
                    if (discoveryDoc.stores.isEmpty() == false){
                        // Metadata is read from the annotatedService element, a sibling of
                        // Service, not from inside Service.
                        Node metadataNode = (Node)xpath.evaluate("metadata", serviceList.item(j), XPathConstants.NODE);
                        AccountsDoc.ServiceMetadata serviceMetadata = ServiceMetadataParser.parseMetadata(metadataNode);

                        AccountsDoc.ServiceInfo service = new AccountsDoc.ServiceInfo(
                                AccountsDoc.ServiceInfo.ServiceType.STORE,
                                discoveryDoc.stores.get(0),
                                serviceMetadata);
                        services.add(service);
                    }
                }
               
                // Parse shared store metadata
                Node metadataNode = (Node)xpath.evaluate("metadata", details , XPathConstants.NODE);
                // Metadata directly under details is shared by the account, separate from each
                // service's own metadata.
                AccountsDoc.ServiceMetadata storeMetaData = ServiceMetadataParser.parseMetadata(metadataNode);

                AccountsDoc.AccountDetails accDetail = new AccountsDoc.AccountDetails(detailName, services,storeMetaData);
                allDetails.add(accDetail);
            
            }
            // Accounts are appended in document order.
            AccountsDocParser.this.doc.getAccounts().add(new AccountsDoc.Account(id, name, desc, published, hash, allDetails));
        }
    }
    
}
