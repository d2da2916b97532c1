/*
 * Builds an SFWebConfig from a clientSettings document by reading the getUsernameURL attribute of
 * each authManager element. parseXML requires the cursor on the clientSettings root, creates the
 * config, and scans to END_DOCUMENT. It sends authManager elements to addAuthMan and everything
 * else to skip().
 */
package com.pelvaro.client.Receiver.repository.parsers;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.documents.SFWebConfig;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * parser class responsible for transforming webconfig to SFWebConfig.
 */
public class SFWebConfigParser extends BaseParser implements CParser<SFWebConfig> {

    private static final String AUTH_MAN_TAG = "authManager";
    private static final String CLIENT_SETTINGS_TAG = "clientSettings";
    private static final String USERNAME_URL = "getUsernameURL";

    /**
     * Null until parseXML runs; generate returns the config from the last parse.
     */
    @NonNull
    private SFWebConfig mDocument;

    public SFWebConfigParser(XmlPullParser pullParser){
        super(pullParser);
    }
    @NonNull
    @Override
    public SFWebConfig generate() {
        return mDocument;
    }

    @Override
    protected void parseXML() throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, CLIENT_SETTINGS_TAG);
        mDocument = new SFWebConfig();

        while(mParser.next() != XmlPullParser.END_DOCUMENT){
            if(mParser.getEventType() != XmlPullParser.START_TAG){
                continue ;
            }
            String tagType = mParser.getName();
            if(tagType.equalsIgnoreCase(AUTH_MAN_TAG)){
                this.addAuthMan(mDocument);
            }
            else{
                skip();
            }
        }
    }

    public void addAuthMan(@NonNull SFWebConfig config) throws IOException, XmlPullParserException {
        mParser.require(XmlPullParser.START_TAG, ns, AUTH_MAN_TAG);
        // The attribute may be missing, in which case null is passed to setUserNameRelativePath.
        // With several authManager elements, the calls are made in document order.
        String userNameArg = mParser.getAttributeValue(ns, USERNAME_URL);
        config.setUserNameRelativePath(userNameArg);
        // Advances one event past the start tag; the outer loop in parseXML continues from there.
        mParser.next();
    }
}
