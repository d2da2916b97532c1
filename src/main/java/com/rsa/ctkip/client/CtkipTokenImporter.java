/*
 * Provisions a token from a server URL and an activation code. It validates the inputs, runs the
 * exchange through a CtkipClient2, builds a Token from the results and hands it to the
 * TokenImportHandler before returning it. The activation code is XML-escaped before it enters the
 * exchange, and the device version text comes from DeviceVersionInfo. The shared CryptoManager
 * receives this importer's CryptoDelegate only if it has none yet, and every collaborator is fixed
 * at construction and may not be null.
 */
package com.rsa.ctkip.client;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlLengthException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.util.SecureBytes;
import com.rsa.securidlib.crypto.CryptoDelegate;
import com.rsa.securidlib.crypto.CryptoManager;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.Token;
import com.rsa.securidlib.tokenstorage.TokenImportHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CtkipTokenImporter {
    private CtkipXmlParser parser;
    private CryptoProvider engine;
    private CtkipKeyMaterial keyMaterial;
    private CryptoDelegate cryptoProvider;
    private DeviceInfo tokenFactory;
    private TokenImportHandler tokenStore;

    public Token importToken(String url, String activationCode)
            throws InvalidParameterException,
                   CtkipInvalidActivationCodeLengthException,
                   CtkipInvalidUrlLengthException,
                   CtkipServerErrorException,
                   CtkipCommunicationException,
                   CtkipUntrustedCertException,
                   DeviceIDInaccessibleException,
                   InvalidDeviceBindingException,
                   ExpiredTokenException,
                   UnsupportedTokenFormatException,
                   CTKIPException,
                   TokenImportFailureException {
        Token token = null;
        // Null arguments give InvalidParameterException and empty ones a length exception. The
        // activation code is checked before the URL.
        if ((null == url) || (null == activationCode)) {
            throw new InvalidParameterException();
        }
        if (0 == activationCode.length()) {
            throw new CtkipInvalidActivationCodeLengthException();
        }
        if (0 == url.length()) {
            throw new CtkipInvalidUrlLengthException();
        }
        DeviceVersionInfo versionInfo = new DeviceVersionInfo(this, tokenFactory);
        CtkipClient2 client = null;
        try {
            // A crypto engine rejected by CtkipClient2 is reported as InvalidParameterException.
            client = new CtkipClient2(keyMaterial, engine, parser);
        } catch (InvalidCryptoException ice) {
            throw new InvalidParameterException();
        }
        try {
            client.provision(url, escapeXml(activationCode), versionInfo.toString());
            String nickname = client.getDeviceName();
            nickname = ((null == nickname) ? "" : nickname);

            String serialNumber = client.getDeviceId();
            // These int values reach the Token constructor by position, in the order they are read
            // here.
            int deviceName = client.getDeviceBlob();
            int pinType = client.getPinType();
            int deviceBlob = client.getNicknameValue();
            int addPinStatus = client.getAddPinStatus();

            String deviceSecret = client.getDeviceSecret();
            deviceSecret = ((null == deviceSecret) ? "" : deviceSecret);

            SimpleDateFormat formatter = null;
            TimeZone timeZone = null;

            Date date = null;
            // The value from getSerialNumber, when it is at least 10 characters long, is cut to
            // its first 10 and parsed as yyyy-MM-dd in GMT. Its milliseconds become the Token's
            // date argument, which is 0 when the value is missing or shorter.
            String validBefore = client.getSerialNumber();
            if ((null != validBefore) && (10 <= validBefore.length())) {
                validBefore = validBefore.substring(0, 10);
                timeZone = TimeZone.getTimeZone("GMT-0");
                formatter = new SimpleDateFormat("yyyy-MM-dd");
                formatter.setTimeZone(timeZone);
                date = formatter.parse(validBefore);
            }
            long dateValue = ((null != date) ? date.getTime() : 0);
            byte[] key = client.getKeyBytes();
            CryptoManager manager = CryptoManager.getInstance();
            // The delegate is installed only when the manager has none, so an earlier one stays in
            // place. A refused installation is reported as InvalidParameterException.
            if (!manager.hasDelegate()) {
                try {
                    manager.setDelegate(cryptoProvider);
                } catch (CryptoInitializationException crie) {
                    throw new InvalidParameterException();
                }
            }
            // Once the key is wrapped, the raw key array is passed to SecureBytes.wipe, and only
            // the SecureBytes form is used afterwards.
            SecureBytes secureKey = new SecureBytes(key);
            SecureBytes.wipe(key);
            // Labels are cut to 0x20 (32) characters, and a missing device name gives an empty
            // label.
            String label = ((nickname.length() > 0x20) ? nickname
                    .substring(0, 0x20) : nickname);
            token = new Token(secureKey, label, serialNumber, dateValue,
                    deviceName, pinType, deviceBlob, addPinStatus, deviceSecret);
            // The token is stored before it is returned, so if handle throws, importToken returns
            // nothing.
            tokenStore.handle(token);
        } catch (EncryptFailException efe) {
            throw new TokenImportFailureException();
        } catch (ParseException pe) {
            throw new CTKIPException();
        }
        return token;
    }

    // Turns already escaped entities back into characters, then escapes everything once
    private String escapeXml(String activationCode) {
        String rval = activationCode
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                .replaceAll("&quot;", "\"")
                .replaceAll("&apos;", "'")
                .replaceAll("&amp;", "&")
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
        return rval;
    }

    public CtkipTokenImporter(CryptoProvider engine, CtkipXmlParser parser,
            CtkipKeyMaterial keyMaterial, CryptoDelegate cryptoProvider,
            DeviceInfo tokenFactory, TokenImportHandler tokenStore)
            throws InvalidParameterException {
        if ((null == engine) || (null == parser) || (null == keyMaterial)
                || (null == cryptoProvider) || (null == tokenFactory)
                || (null == tokenStore)) {
            throw new InvalidParameterException();
        }
        this.engine = engine;
        this.parser = parser;
        this.keyMaterial = keyMaterial;
        this.cryptoProvider = cryptoProvider;
        this.tokenFactory = tokenFactory;
        this.tokenStore = tokenStore;
    }
}
