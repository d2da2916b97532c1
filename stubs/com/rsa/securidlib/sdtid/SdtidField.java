// Stand-in for the soft-token library's SdtidField (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it):
// one field of a token file, as android/xml/XmlDocument collects them: its section, name and value, which
// sdtid/TokenVerifier reads back as key, value and data.
package com.rsa.securidlib.sdtid;

public class SdtidField {
    private final String section;
    private final String name;
    private final String value;

    public SdtidField(String section, String name, String value) {
        this.section = section;
        this.name = name;
        this.value = value;
    }

    public String getKey() {
        return section;
    }

    public String getValue() {
        return name;
    }

    public String getData() {
        return value;
    }
}
