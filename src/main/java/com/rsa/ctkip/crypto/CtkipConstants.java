/*
 * Holds the PRF algorithm URI, the CT-KIP namespace URI and protocol name strings, all assigned
 * once in the static initializer. The fields are public and not final, so an assignment elsewhere
 * would change, for instance, the PRF algorithm URI that CtkipClient passes to CtkipPrf.
 */
package com.rsa.ctkip.crypto;

public class CtkipConstants {
    
    public static String prfAesUri;
    public static String namespaceUri;
    public static String tokenPlatformInfo;
    public static String serverContextInfo;
    public static String initializationTrigger;
    public static String clientContextInfo;
    public static String version;
    public static String ctKipTrigger;
    
    static {
        prfAesUri = "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/12/ct-kip#ct-kip-prf-aes";
        namespaceUri = "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/12/ct-kip#";
        tokenPlatformInfo = "TokenPlatformInfo";
        serverContextInfo = "ServerContextInfo";
        initializationTrigger = "InitializationTrigger";
        clientContextInfo = "ClientContextInfo";
        version = "1.0";
        ctKipTrigger = "CT-KIPTrigger";
    }
}
