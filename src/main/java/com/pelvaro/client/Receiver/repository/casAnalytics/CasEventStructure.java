package com.pelvaro.client.Receiver.repository.casAnalytics;

/**
 * This file creates the structure for CAS Developer defined Analytics Event JSON
 */

public class CasEventStructure {

    // Common Headers which will be there in all of the CAS events
    public static final class CasCommonHeaders {
        /**
         * JSON key names used when assembling the common header block of every CAS event; changing
         * a value changes the wire format.
         */
        public static String VER = "ver";
        public static String TYPE = "type";
        public static String PRODUCT = "prod";
        public static String PROD_VER = "prodVer";
        public static String SCHEMA = "$schema";
        public static String DEVICE = "dvc";
        public static String ID = "id";
        public static String STD_TIME = "st";
        public static String IP = "ip";
        public static String USER = "user";
        public static String TENANT = "tenant";
        public static String TOKEN = "token";

        // Is the tag value Mandatory or not
        public static Boolean ver_mandatory = true;
        public static Boolean type_mandatory = true;
        public static Boolean prod_mandatory = true;
        public static Boolean prodVer_mandatory = true;
        public static Boolean $schema_mandatory = true;
        public static Boolean dvc_mandatory = true;
        public static Boolean id_mandatory = true;
        public static Boolean st_mandatory = true;
        public static Boolean ip_mandatory = false;
        public static Boolean user_mandatory = true;
        /**
         * USER_SAMACCOUNT_NAME and TENANT_ID are keys nested inside the user and tenant objects,
         * not top-level headers.
         */
        public static String USER_SAMACCOUNT_NAME = "sAMAccountName";
        public static Boolean tenant_mandatory = true;
        public static String TENANT_ID = "id";
        public static Boolean token_mandatory = false;
    }

    // Common event headers which will be there in all of the CAS events
    public static final class CommonEventHeaders
    {

        public static String DEVICEID = "deviceId";
        public static String PLATFORM_EXTRA_INFO = "platformExtraInfo";
        public static String JAIL_BROKEN = "jailBroken";
        public static String OS = "os";
        public static String TIMEZONE = "timezone";
        /**
         * name, bias and dst are nested inside the timezone object.
         */
        public static String TIMEZONE_NAME = "name";
        public static String TIMESZONE_BIAS = "bias";
        public static String TIMEZONE_DST="dst";
        // Is the tag value Mandatory or not
        public static Boolean deviceId_mandatory = true;
        public static Boolean platformExtraInfo_mandatory = false;
        public static Boolean jailBroken_mandatory = false;
        public static Boolean os_mandatory = true;
        public static Boolean timezone_mandatory = true;
    }

    // Accounts.Logon private properties
    public static final class Accounts_Logon {
        /**
         * latitude, longitude and estimated are nested inside the optional location object.
         */
        public static String LOCATION = "location";
        public static String LOCATION_LATITUDE = "latitude";
        public static String LOCATION_LONGITUDE = "longitude";
        public static String LOCATION_ESTIMATED = "estimated";

        public static Boolean location_mandatory = false;
    }
}
