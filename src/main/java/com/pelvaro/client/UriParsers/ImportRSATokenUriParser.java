/*
 * Parses a token-import URI through CtxsUriParser without checking its scheme or host. getToken
 * returns the ctfData query value as stored by the base parser.
 */
package com.pelvaro.client.UriParsers;

import java.net.URISyntaxException;

public class ImportRSATokenUriParser extends CtxsUriParser {

        public ImportRSATokenUriParser(String uriString)
                throws URISyntaxException, NumberFormatException {
            super(uriString);
        }

        public String getToken() {
            return m_queryStringMap.get("ctfData");
        }

}
