package com.pelvaro.sdk.mamservices.implementation.services.device;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.SdkVersionInfo;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.services.BaseNetworkService;
import com.pelvaro.sdk.mamservices.model.NetworkServicesClient;
import com.pelvaro.sdk.mamservices.model.NetworkServicesRequest;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.NonNull;

import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.w3c.dom.Document;

/**
 * Register current device with server.
 */
public class DeviceRegistration extends BaseNetworkService {
    private static Logger logger4 = Logger.getLogger("DeviceRegistration");

    private String serverFqdn;
    private Context context;

    /**
     * Create the device registration.
     * @param context application context.
     * @param serviceId id of service to associate request with.
     */
    public DeviceRegistration(@NonNull Context context, @NonNull String serviceId) {
        super(serviceId);
        this.context = context;
        SdkVersionInfo.init(context);
    }

    /**
     * Generates the sha-256 hash of the token.
     * @param token input
     * @return sha-256 hash of input
     * @throws NoSuchAlgorithmException exception
     */
    private static @NonNull String hashToken(@NonNull String token) throws NoSuchAlgorithmException {
        // Guards against an empty token reaching the digest; this is unchecked, so callers do not
        // have to catch it.
        if (TextUtils.isEmpty(token)) {
            logger4.critical("SHA256: Token is empty. This should never happen");
            throw new RuntimeException("Unable to generate Sha256 hash of null or empty token");
        }

        return sha256Hex(token);
    }

    /**
     * Generate the sha-256 hash of the input string.
     *
     * @param toHash The string to hash
     * @return The sha-256 hash
     * @throws NoSuchAlgorithmException exception
     */
    @NonNull
    static String sha256Hex(@NonNull String toHash) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The length passed is the char count, not the byte count; for non-ASCII input getBytes
        // returns more bytes than chars, so only part of the encoded string is hashed.
        md.update(toHash.getBytes(), 0, toHash.length());

        // BigInteger drops leading zeros, so the hex can be shorter than 64 characters; a digest
        // starting 0x0a gives "a..." rather than "0a...".
        return new BigInteger(1, md.digest()).toString(16);
    }

    /**
     * Set server fully qualified domain name.
     *
     * @param serverFQDN The mAppstore FQDN
     */
    public void setServerFqdn(@NonNull String serverFQDN) {
        this.serverFqdn = serverFQDN;
    }

    /**
     * Runs the request through the base service without building the device registration body.
     */
    @NonNull
    public Response executeBase(@NonNull MAMServices mamServices,
                                        @NonNull NetworkServicesClient client,
                                        @NonNull NetworkServicesRequest request) {
        // Skips the body construction done in execute, leaving whatever body and token the request
        // already carries.
        return super.execute(mamServices, client, request);
    }

    @NonNull
    @Override
    public Response execute(@NonNull MAMServices mamServices,
                                        @NonNull NetworkServicesClient client,
                                        @NonNull NetworkServicesRequest request) {

        // Checked failures from hashing, DOM creation and serialization are each mapped to a
        // distinct MAMServicesException status.
        try {
            String deviceToken = request.getDeviceToken();

            // A token already on the request is reused as is; otherwise one is derived and stored
            // on the request so later calls reuse it.
            if (deviceToken == null) {
                // serverFqdn must be set first; a null value becomes the text "null" in the token.
                deviceToken = getRegistrationHash(context, serverFqdn);
                request.setDeviceToken(deviceToken);
            }
            Document doc = buildDeviceInfo(deviceToken).toDocument();

            String body = documentToString(doc);
            MediaType mediaType = MediaType.parse(
                    "application/xml");
            // The charset is set separately from the application/xml media type.
            request.setContentType("UTF-8");
            request.setRequestBody(RequestBody.create(mediaType, body));

        } catch (NoSuchAlgorithmException e) {
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusErrorDeviceRegistrationTokenHashingFailed);
        } catch (ParserConfigurationException e) {
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusParserConfigurationException);
        } catch (TransformerException e) {
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusTransformerException);
        }
        return super.execute(mamServices, client, request);
    }

    @NonNull
    private static DeviceProperties buildDeviceInfo(@NonNull String hashedDeviceToken) {
        // Passcode and root flags are always reported as 1 and 0, not detected from the device.
        return DeviceProperties.builder()
                .setType("Android")
                .setModel(Build.MODEL)
                .setOsVersion(Build.VERSION.RELEASE)
                .setShVersionCode(SdkVersionInfo.getVersionCode())
                .setShVersionName(SdkVersionInfo.getVersionName())
                .setMobileIdentity(checkHashedToken(hashedDeviceToken))
                .setPasscodePresent(1)
                .setRooted(0).build();
    }

    @NonNull
    private static String checkHashedToken(@NonNull String hashedDeviceToken) {
        // TODO add SHA-256 if necessary
        return hashedDeviceToken;
    }

    /**
     * Get string from document.
     * @param doc input
     * @return string of document
     * @throws TransformerException exception
     */
    @NonNull
    private static String documentToString(@NonNull Document doc) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Keeps the XML declaration and writes the document without indentation.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.INDENT, "no");

        StringWriter strWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(strWriter);
        transformer.transform(new DOMSource(doc), streamResult);

        return strWriter.toString();
    }

    /**
     * Gets registration hash.
     *
     * @param context    the context
     * @param address the server address
     * @return the registration hash
     * @throws NoSuchAlgorithmException the no such algorithm exception
     */
    public String getRegistrationHash(@NonNull Context context, @NonNull String address) throws NoSuchAlgorithmException {
        // The same device and address always give the same hash, so the token is stable across
        // registrations.
        String deviceGUID = getDeviceId(context);

        //------------------------------------------------------------------------------------------            
        // PASSWORD format: 1:<deviceGuid>:CitrixReceiver:<server>
        //------------------------------------------------------------------------------------------        
        String strToken = "1" + ":" + deviceGUID + ":" + "CitrixReceiver" + ":" + address;
        String strHash = hashToken(strToken);

        return strHash;
    }

    /**
     * Gets the device id.
     *
     * @param context the context
     * @return the device id
     */

    @SuppressLint("HardwareIds")
    @NonNull
    private String getDeviceId(Context context) {
        // Returns the platform ANDROID_ID, or the AppUtils GUID when that is unavailable or equals
        // the fixed shared value.
        ContentResolver resolver = context.getContentResolver();
        String deviceGUID = null;

        // Fixed android_id value that is not unique per device.
        final String programmed_android_id = "9774d56d682e549c";

        try {
            // A failing lookup is swallowed and treated like a missing id.
            deviceGUID = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) {
            // Nothing to do here
        }

        // If the android_id is missing or is the fixed value above, fall back to the
        // device GUID kept by AppUtils.
        if (deviceGUID == null || programmed_android_id.equals(deviceGUID)) {
            deviceGUID = AppUtils.getOrCreateDeviceGuid(context);
        }

        return deviceGUID;
    }

}
