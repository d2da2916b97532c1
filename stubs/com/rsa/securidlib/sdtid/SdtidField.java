// Stand-in for the soft-token library's SdtidField (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it):
// one field of a token file, as android/xml/XmlDocument collects them.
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
}
