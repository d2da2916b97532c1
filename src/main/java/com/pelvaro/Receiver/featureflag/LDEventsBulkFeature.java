/*
 * An event record for one feature evaluation, whose toString builds its JSON text by hand and
 * replaces the inherited Gson form.
 */
package com.pelvaro.Receiver.featureflag;

public class LDEventsBulkFeature extends  GsonClass {
    public long creationDate;
    public String key;
    public LDUser user;
    public Object featureKeyValue;

    private static final String KIND_FEATURE = "feature";

    public LDEventsBulkFeature() {

    }

    /**
     * String values are written in quotes and Booleans are written bare; a null value or any other
     * type throws IllegalArgumentException. user is inserted through its own toString. For
     * example, key flagA with value true gives "key" : "flagA", "kind" : "feature" and
     * "featureKeyValue" : true.
     */
    public String toString() {
        if (featureKeyValue == null) {
            throw new IllegalArgumentException("featureKeyValue should not be null");
        }
        String string = "{\n" +
                "    \"creationDate\" : " + creationDate + ",\n" +
                "    \"key\" : \"%s\",\n" +
                "    \"kind\" : \"%s\",\n" +
                "    \"featureKeyValue\" : %s,\n" +
                "    \"user\" : %s\n" +
                "  }";

        String formartString;
        if (featureKeyValue instanceof String) {
            formartString = "\""+featureKeyValue+"\"";
        }else if (featureKeyValue instanceof Boolean) {
            formartString = String.valueOf(featureKeyValue);
        }else{
            throw new IllegalArgumentException("featureKeyValue is neither String nor Boolean");
        }
        string = String.format(string, key, KIND_FEATURE, formartString, user);
        return string;
    }
}
