/*
 * Runs the client side of a CT-KIP key-provisioning exchange as a small state machine.
 * buildClientHello produces the first XML message, and each server reply is then passed to
 * processServerResponse. A ServerHello reply is answered with a ClientNonce message carrying the
 * client nonce, transformed by the CryptoProvider with the server's modulus and exponent. A
 * ServerFinished reply fills the token attributes, derives the session key through CtkipPrf and
 * checks the server MAC. Parsing uses the CtkipXmlParser when one is set and otherwise scans the
 * response text, and the step field gates which accessors may run.
 */
package com.rsa.ctkip.client;

import com.rsa.crypto.math.BigNumber;
import com.rsa.ctkip.crypto.CtkipCodec;
import com.rsa.ctkip.crypto.CtkipConstants;
import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public class CtkipClient {

    /**
     * Status code paired with step: -2 after construction, 0 after each accepted message, -4 when
     * a reply is neither ServerHello nor ServerFinished, and -5 when the server MAC does not
     * match.
     */
    private int state;
    /**
     * Protocol position: -1 after construction, 1 after ClientHello, 2 after ServerHello, 0 after
     * a verified ServerFinished and -2 after a failure. Every attribute getter and setter except
     * getSessionKey throws unless this is 0.
     */
    private int step;
    /**
     * When null, field and element lookups fall back to scanning the raw response text.
     */
    private CtkipXmlParser xmlParser;
    private CryptoProvider cryptoEngine;
    private byte[] keyId = null;
    private byte[] sessionKey = null;
    private String sessionTag = null;
    private byte[] tokenId = null;
    /**
     * 16-byte nonce that is transformed for the ClientNonce message and is later an input to the
     * session key and MAC derivations.
     */
    private byte[] clientNonce = new byte[0x10];
    private byte[] serverNonce = new byte[0x10];
    private String userId = null;
    private String serviceId = null;
    private byte[] serverMac = null;
    private String keyExpiryDate = null;
    private String otpFormat = null;
    /**
     * Set to 1 when the server's OTPMode carries no TimeInterval attribute; otherwise it is left
     * as is and timeInterval is filled instead.
     */
    private int otpMode = 0;
    private int timeInterval = 0;
    private int otpLength = 0;
    private int timeout = 30;
    /**
     * Cleared by buildClientHello. When true, a ServerHello must carry a Mac equal to the PRF
     * output over both nonces and the session key.
     */
    private boolean macRequired = false;
    private boolean enabled = true;
    private boolean active = true;
    private String label = null;
    private String description = null;
    /**
     * Raw bytes from ds:Modulus. They are kept as bytes for session key derivation and as
     * modulusKey for the nonce transform.
     */
    private byte[] modulus;
    private byte[] exponent;
    private BigNumber modulusKey;
    private BigNumber exponentKey;

    /**
     * Returns the fixed ClientHello, which offers SecurID-AES keys, rsa-1_5 encryption and the
     * ct-kip PRF as the MAC, and resets the exchange to step 1. It takes no input, so the message
     * is identical on every call.
     */
    public String buildClientHello() {
        macRequired = false;
        String rval = "<ClientHello xmlns=\"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"1.0\"> <SupportedKeyTypes xmlns=\"\"> <Algorithm xsi:type=\"xsd:anyURI\">http://www.rsasecurity.com/rsalabs/otps/schemas/2005/09/otps-wst#SecurID-AES</Algorithm> </SupportedKeyTypes> <SupportedEncryptionAlgorithms xmlns=\"\"> <Algorithm xsi:type=\"xsd:anyURI\">http://www.w3.org/2001/04/xmlenc#rsa-1_5</Algorithm> </SupportedEncryptionAlgorithms> <SupportedMACAlgorithms xmlns=\"\"> <Algorithm xsi:type=\"xsd:anyURI\">http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#ct-kip-prf-aes</Algorithm> </SupportedMACAlgorithms> </ClientHello> ";
        state = 0;
        step = 1;
        return rval;
    }

    /**
     * Chooses the handler by substring: a response containing ServerHello is handled first, then
     * one containing ServerFinished; any other response sets step -2 and state -4. Returns the
     * ClientNonce XML for a ServerHello and null after a verified ServerFinished. Any rejected
     * reply ends in CTKIPException.
     */
    protected String processServerResponse(String base64Response)
            throws CTKIPException, InvalidParameterException,
            EncryptFailException {
        String rval = null;
        String prfAlgorithmURI = CtkipConstants.prfAesUri;
        int p = base64Response.indexOf("ServerHello");
        if (p >= 0) {
            byte[] tempNonce;
            String clientNonceElement;
            String status = getFieldValue("Status", base64Response);
            if (status.compareTo("Continue") >= 0 || status.compareTo("Success") >= 0) {
                String version = getFieldValue("Version", base64Response);
                String sessionId = getFieldValue("SessionID", base64Response);
                // Both key parts and the server nonce are decoded from the reply, and the two key
                // parts are also turned into BigNumber values for the transform.
                exponent = extractBinaryElement("ds:Exponent",
                        base64Response);
                modulus = extractBinaryElement("ds:Modulus",
                        base64Response);
                modulusKey = new BigNumber(1, modulus);
                exponentKey = new BigNumber(1, exponent);
                serverNonce = extractBinaryElement("Nonce", base64Response);
                String extensions;
                try {
                    // The first Extensions element is echoed back unchanged inside the ClientNonce
                    // message; a missing one aborts the exchange.
                    extensions = extractNthElement(base64Response, "Extensions", 1);
                } catch (Exception e) {
                    throw new CTKIPException();
                }
                if (macRequired) {
                    String serverClientNonceMac;
                    try {
                        serverClientNonceMac = extractNthElement(
                                base64Response, "Mac", 1);
                    } catch (Exception e) {
                        throw new CTKIPException();
                    }
                    byte[] computedMac = CtkipCodec.decode(serverClientNonceMac);
                    byte[] verifyMac = CtkipPrf.deriveMac(clientNonce,
                            serverNonce, sessionKey, 16, prfAlgorithmURI);
                    boolean macGood = macMatches(verifyMac, computedMac, 16);
                    if (!macGood) {
                        throw new CTKIPException();
                    }
                }
                try {
                    // The engine receives clientNonce through loadKey before transformData runs.
                    // An initialization failure surfaces as EncryptFailException.
                    cryptoEngine.loadKey(clientNonce);
                    tempNonce = cryptoEngine.transformData(clientNonce,
                            modulusKey, exponentKey);
                } catch (CryptoInitializationException cie) {
                    throw new EncryptFailException();
                }
                // The transformed nonce becomes EncryptedNonce and is followed by the echoed
                // Extensions. Both sit inside a ClientNonce root that repeats the server's Version
                // and SessionID attributes.
                clientNonceElement = buildBinaryElement(
                        "EncryptedNonce", "xmlns=\"\"", tempNonce);
                clientNonceElement += buildElement("Extensions",
                        "xmlns=\"\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ",
                        extensions);
                String clientNonceResponse = "<ClientNonce xmlns=\"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\""
                        + version + "\" SessionID=\"" + sessionId + "\">"
                        + clientNonceElement + "</ClientNonce>";
                rval = clientNonceResponse;
                state = 0;
                step = 2;
            } else {
                throw new CTKIPException();
            }
        } else {
            p = base64Response.indexOf("ServerFinished");
            if (p >= 0) {
                String status = getFieldValue("Status",
                        base64Response);
                if (status.compareTo("Continue") >= 0 || status.compareTo("Success") >= 0) {

                    // A missing element leaves its field null, because extractElement swallows
                    // lookup errors.
                    serverMac = extractBinaryElement("Mac",
                            base64Response);
                    tokenId = extractBinaryElement("TokenID",
                            base64Response);
                    keyId = extractBinaryElement("KeyID",
                            base64Response);
                    keyExpiryDate = extractElement(
                            "KeyExpiryDate", base64Response);
                    serviceId = extractElement("ServiceID",
                            base64Response);
                    userId = extractElement("UserID",
                            base64Response);
                    // OTP fields are looked up by their full, possibly prefixed tag name, which
                    // findTagName supplies.
                    otpFormat = extractElement(
                            findTagName("OTPFormat", base64Response),
                            base64Response);
                    String otpLengthStr = extractElement(
                            findTagName("OTPLength", base64Response),
                            base64Response);
                    if (otpLengthStr != null) {
                        // A non-numeric OTPLength throws NumberFormatException, which is not
                        // wrapped in CTKIPException.
                        otpLength = (new Integer(otpLengthStr)).intValue();
                    }
                    String otpModeStr = extractElement(
                            findTagName("OTPMode", base64Response),
                            base64Response);
                    // OTPMode is required, and the exchange fails here without it.
                    if (otpModeStr == null) {
                        throw new CTKIPException();
                    }
                    int q = otpModeStr.indexOf("TimeInterval");
                    if (q == -1) {
                        otpMode = 1;
                    } else {
                        // Skips TimeInterval=" to reach the value
                        q += 14;
                        // For TimeInterval="60", the value starts 14 characters after the match
                        // and endq stops at the closing quote, so timeInterval becomes 60. otpMode
                        // keeps its previous value in this branch.
                        int endq = otpModeStr.indexOf("\"", q);
                        if (q > otpModeStr.length() || endq < 0) {
                            throw new CTKIPException();
                        }
                        timeInterval = (new Integer(otpModeStr.substring(q,
                                endq))).intValue();
                    }
                    serverMac = extractBinaryElement("Mac",
                            base64Response);
                    // The session key comes from both nonces and the server modulus. It is then
                    // used to derive the value that the first 16 bytes of the server's Mac must
                    // match.
                    sessionKey = CtkipPrf.deriveSessionKey(clientNonce,
                            serverNonce, modulus, 16, prfAlgorithmURI);
                    byte[] serverVerifyMac = CtkipPrf.deriveServerMac(
                            clientNonce, sessionKey, 16, prfAlgorithmURI);
                    if (!macMatches(serverVerifyMac, serverMac, 16)) {
                        // On a mismatch the key is dropped, so getSessionKey returns null instead
                        // of an unverified key.
                        step = -2;
                        state = -5;
                        sessionKey = null;
                        throw new CTKIPException();
                    }
                    // Reaching step 0 unlocks the attribute getters and setters.
                    state = 0;
                    step = 0;
                    rval = null;
                } else {
                    throw new CTKIPException();
                }
            } else {
                step = -2;
                state = -4;
                throw new CTKIPException();
            }
        }
        return rval;
    }

    // Compares the first length bytes of both values in constant time
    private boolean macMatches(byte[] expected, byte[] received, int length) {
        // Null inputs, or arrays shorter than length, return false before any byte is compared.
        // Otherwise each of the length byte differences is folded into diff, so the result is true
        // only when all of them match.
        if (expected == null || received == null
                || expected.length < length || received.length < length) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < length; i++) {
            diff |= expected[i] ^ received[i];
        }
        return diff == 0;
    }

    public String getKeyExpiryDate() throws CTKIPException {
        if (step != 0) {
            throw new CTKIPException();
        } else {
            return keyExpiryDate;
        }
    }

    public String getKeyId() throws CTKIPException {
        if (step != 0) {
            throw new CTKIPException();
        } else {
            // Builds the string from the decoded KeyID bytes using the platform default charset.
            return new String(keyId);
        }
    }

    /**
     * Converts the 1-based index used by extractNthElement into the parser's 0-based position.
     */
    private String getXmlField(String tagName, int index) throws Exception {
        if (xmlParser == null) {
            throw new Exception("CTKIPClient.getXmlField> Invalid Xml Parser");
        } else {
            return xmlParser.getFieldAt(tagName, index - 1);
        }
    }

    /**
     * Without a parser, this returns the text between the first two double quotes after the first
     * occurrence of name, so Status="Continue" gives Continue. Returns null when name does not
     * occur.
     */
    private String getFieldValue(String name, String response) {
        String value = null;
        if (xmlParser != null) {
            value = xmlParser.decodeField(name);
        } else {
            int nameIndex = response.indexOf(name);
            if (-1 != nameIndex) {
                int valueIndex = response.indexOf("\"", nameIndex) + 1;
                int endIndex = response.indexOf("\"", valueIndex);
                value = response.substring(valueIndex, endIndex);
            }
        }
        return value;
    }

    // Returns the full tag name, including any namespace prefix, that ends with tagName
    private String findTagName(String tagName, String response) {
        // For <ns:OTPFormat> and tagName OTPFormat, this finds the last '<' before the match and
        // returns ns:OTPFormat. Returns null when tagName does not occur.
        String rval = null;
        int start = response.indexOf(tagName);
        int nameGreaterThan = -1;
        if (start != -1) {
            nameGreaterThan = response.lastIndexOf('<', start);
            rval = response.substring(nameGreaterThan + 1, start + tagName.length());
        }
        return rval;
    }

    /**
     * Like every attribute setter here, this is refused with CTKIPException unless the exchange
     * has reached step 0.
     */
    public void setLabel(String newLabel) throws CTKIPException {
        if (step != 0) {
            throw new CTKIPException();
        } else {
            label = newLabel;
            return;
        }
    }

    public void setActive(boolean newActive) throws CTKIPException {
        if (step != 0) {
            throw new CTKIPException();
        } else {
            active = newActive;
            return;
        }
    }

    /**
     * Returns the first matching element's content, or null on any lookup failure. This is how
     * optional ServerFinished fields end up null.
     */
    protected String extractElement(String name, String response) {
        String value = null;
        try {
            value = extractNthElement(response, name, 1);
        } catch (Exception e) {
            value = null;
        }
        return value;
    }

    public void setDescription(String newDescription) throws CTKIPException {
        if (step != 0) {
            throw new CTKIPException();
        } else {
            description = newDescription;
            return;
        }
    }

    /**
     * Returns the element text decoded by CtkipCodec.decode, or null when the element is absent.
     */
    protected byte[] extractBinaryElement(String name, String response) {
        String base64Value = extractElement(name, response);
        byte[] binaryValue = null;
        if (base64Value != null) {
            binaryValue = CtkipCodec.decode(base64Value);
        }
        return binaryValue;
    }

    /**
     * Returns the inner text of the index-th (1-based) element named tagName. While scanning, a
     * match counts only when the tag name is followed by a space or '>', so a search for Mac skips
     * <MacAlgorithm. A missing tag, '>' or closing tag throws an Exception carrying ERR_FORMAT.
     */
    public String extractNthElement(String xmlString, String tagName, int index)
            throws Exception {
        String rval = null;
        if (xmlParser != null) {
            rval = getXmlField(tagName, index);
        } else {
            String startTag = "<" + tagName;
            String endTag = "</" + tagName + ">";
            int startIndex = 0;
            int passStartIndex = 0;
            String passChar = null;
            while (index > 0) {
                startIndex = xmlString.indexOf(startTag, passStartIndex);
                if (startIndex < 0) {
                    throw new Exception("ERR_FORMAT");
                }
                passChar = xmlString.substring(startIndex
                        + startTag.length(), startIndex + startTag.length()
                        + 1);
                if (passChar.compareTo(" ") == 0
                        || passChar.compareTo(">") == 0)
                    index--;
                passStartIndex = startIndex + startTag.length();
            }
            int temp;
            if ((temp = xmlString.indexOf(">", startIndex)) < 0) {
                throw new Exception("ERR_FORMAT");
            }
            passStartIndex = temp;
            int endIndex;
            if ((temp = xmlString.indexOf(endTag, passStartIndex)) < 0) {
                throw new Exception("ERR_FORMAT");
            }
            endIndex = temp;
            // For <Nonce a="1">abc</Nonce>, the '>' ending the opening tag and the closing tag
            // bound the result abc.
            rval = xmlString.substring(passStartIndex + 1, endIndex);
        }
        return rval;
    }

    /**
     * An empty attribute string omits the space, so ("A", "", "x") yields <A>x</A>. The value is
     * inserted as is, without escaping.
     */
    protected String buildElement(String name, String attribute, String value) {
        StringBuffer messageBuffer = new StringBuffer();
        messageBuffer.append("<");
        messageBuffer.append(name);
        if (attribute.length() != 0) {
            messageBuffer.append(" ");
            messageBuffer.append(attribute);
        }
        messageBuffer.append(">");
        messageBuffer.append(value);
        messageBuffer.append("</");
        messageBuffer.append(name);
        messageBuffer.append(">");
        return messageBuffer.toString();
    }

    protected String buildBinaryElement(String name, String attribute,
            byte[] nByte) {
        // The bytes are encoded with CtkipCodec.encode before they are wrapped as element text.
        return buildElement(name, attribute, CtkipCodec.encode(nByte, 8));
    }

    public void setTimeout(int newTimeout) throws CTKIPException {
        if (step != 0) {
            throw new CTKIPException();
        } else {
            timeout = newTimeout;
            return;
        }
    }

    public void setEnabled(boolean newEnabled) throws CTKIPException {
        if (step != 0) {
            throw new CTKIPException();
        } else {
            enabled = newEnabled;
            return;
        }
    }

    /**
     * Unlike the other accessors, this has no step check and returns the field array itself. It is
     * null until ServerFinished passes its MAC check, and null again after a failed check.
     */
    public byte[] getSessionKey() {
        return sessionKey;
    }

    public CtkipClient(CryptoProvider cryptoEngine)
            throws InvalidCryptoException {
        // state and step are set before the engine check. An engine that is not initialized aborts
        // construction with InvalidCryptoException.
        this.cryptoEngine = cryptoEngine;
        state = -2;
        step = -1;
        if (cryptoEngine.isInitialized() == false) {
            throw new InvalidCryptoException();
        } else {
            return;
        }
    }

    public String getDescription() throws CTKIPException {
        if (step != 0)
            throw new CTKIPException();
        else
            return description;
    }

    public int getOtpMode() throws CTKIPException {
        if (step != 0)
            throw new CTKIPException();
        else
            return otpMode;
    }

    public int getTimeout() throws CTKIPException {
        if (step != 0)
            throw new CTKIPException();
        else
            return timeout;
    }

    /**
     * Stays 0 when the server sent no OTPLength.
     */
    public int getOtpLength() throws CTKIPException {
        if (step != 0)
            throw new CTKIPException();
        else
            return otpLength;
    }

    public String getLabel() throws CTKIPException {
        if (step != 0)
            throw new CTKIPException();
        else
            return label;
    }

    /**
     * Stays 0 unless OTPMode carried a TimeInterval attribute.
     */
    public int getTimeInterval() throws CTKIPException {
        if (step != 0)
            throw new CTKIPException();
        else
            return timeInterval;
    }
}
