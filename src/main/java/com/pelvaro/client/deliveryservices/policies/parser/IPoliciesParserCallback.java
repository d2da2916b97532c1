package com.pelvaro.client.deliveryservices.policies.parser;

import org.xml.sax.SAXException;

/*
 * Interface defining callbacks for Policies content parsing 
 *
 */
public interface IPoliciesParserCallback
{
    /**
     * Invoked on successful parsing of the policies    
     * @param policies  Defines policies
     * @throws SAXException if the caller wants to short-cut parsing.
     */
    public void onPoliciesParsed(AppPolicies policies) throws SAXException;
    
    /**
     * Invoked when incompatible schema version is encountered 
     * @throws SAXException if the caller wants to short-cut parsing.
     */
    public void onInCompatibleSchemaVersion() throws SAXException;
}
