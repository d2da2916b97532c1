/*
 * Wraps one parsed authentication form. The XML document is parsed into an AuthResponse, its
 * postback and cancel postback paths are resolved against the URL the form came from, and its
 * result string becomes a Result value. Instances come from the two factories, one reading an HTTP
 * response and one a string. The getters then expose the parsed data, the requirements as an array
 * and the resolved URLs.
 */
package com.pelvaro.auth.impl;

import auth.response.AuthResponse;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

import java.util.ArrayList;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;

/**
 * A Chimera form parsed from an XML document.
 */

public class ChimeraForm {

    private AuthResponse parsedForm;
    private Result result;
    /**
     * Resolved from the cancel postback path.
     */
    private AMUrl serviceUrl;
    private AMUrl sourceUrl;
    /**
     * Resolved from the postback path.
     */
    private AMUrl pageUrl;

    /**
     * The result of the Chimera form submission request. Any result value that is not
     * recognised maps to unknown.
     */
    public static enum Result {
        more_info, cancelled, fail, update_credentials, success, unknown
    };

    /**
     * An XPath failure while parsing is rethrown as a format error naming the source URL.
     */
    private ChimeraForm(AMUrl sourceUrl, Document document) throws AuthManException {
        this.sourceUrl = sourceUrl;
        try {
            this.parsedForm = AuthResponse.parse(document);
        } catch (XPathExpressionException ex) {
            throw AuthManException.formatError(ex, "A form received from '%s' could not be parsed", sourceUrl);
        }
        this.pageUrl = HttpUtils.constructUrlFromHostRelativePath( sourceUrl, parsedForm.getPostBack() );
        this.serviceUrl = HttpUtils.constructUrlFromHostRelativePath( sourceUrl, parsedForm.getCancelPostBack() );
        // Hyphenated server values map to underscored constants, e.g. "more-info" becomes
        // more_info; a missing result or any other string becomes unknown.
        String parsedResult = parsedForm.getResult();
        // setup flags for result value
        if ("success".equals(parsedResult)) {
            result = Result.success;
        } else if ("more-info".equals(parsedResult)) {
            result = Result.more_info;
        } else if ("cancelled".equals(parsedResult)) {
            result = Result.cancelled;
        } else if ("update-credentials".equals(parsedResult)) {
            result = Result.update_credentials;
        } else if ("fail".equals(parsedResult)) {
            result = Result.fail;
        } else {
            result = Result.unknown;
        }
    }

    public static ChimeraForm parseForm(String xml) throws AuthManException {
        // Relative postback paths in the string resolve against the fixed https base given here.
        return new ChimeraForm(new AMUrl("https://dummy"), XmlParser.parseXmlStringNamespaceAware(xml));
    }

    static ChimeraForm fromResponse(AMUrl url, HttpResponse response) throws AuthManException {
        return new ChimeraForm(url, XmlParser.parseXmlResponse(response));
    }
    
    public String getMessage() {
        return parsedForm.getLogMessage();
    }

    AuthResponse getFormData() {
        return parsedForm;
    }

    public AMUrl getPageUrl() {
        return pageUrl;
    }

    AMUrl getSourceUrl() {
        return sourceUrl;
    }

    /**
     * Copies the parsed requirement list into an array of exactly its size.
     */
    public GenericFormsRequirement[] getRequirements() {
        ArrayList list = parsedForm.getRequirements();
        GenericFormsRequirement[] arr = new GenericFormsRequirement[list.size()];
        list.toArray(arr);
        return arr;
    }

    public Result getResult() {
        return result;
    }

    public String getReference() {
        return parsedForm.getStateContext();
    }

    public String getSessionReference() {
        return parsedForm.getStatus();
    }
}
