/*
 * Holds the data-formats part of the user's preferences. Nothing in the class assigns the private
 * fields, so each getter returns null unless a reflective parser filled the field from a matching
 * JSON key.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

/**
 * The user's preferences that the web UI hands over (setUserPreferences), read with Gson.
 */
public class UserPreferences {
    private DataFormats dataFormats;

    public DataFormats getDataFormats() {
        return dataFormats;
    }

    public static class DataFormats {
        private String dateFormat;
        private String timeFormat;
        private String decimalSeparator;
        private String thousandSeparator;

        public String getDateFormat() {
            return dateFormat;
        }

        public String getTimeFormat() {
            return timeFormat;
        }

        public String getDecimalSeparator() {
            return decimalSeparator;
        }

        public String getThousandSeparator() {
            return thousandSeparator;
        }
    }
}
