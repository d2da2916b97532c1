// Stand-in for the JSAFE toolkit's JSAFE_MessageDigest (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// the base of the first commit's JG_Digest; the toolkit's FIPS level settings are not kept by this stand-in.
package com.rsa.jsafe;

public abstract class JSAFE_MessageDigest extends JSAFE_Object {
    public void clearSensitiveData() {
    }

    void setJSAFELevelValues(JSAFE_MessageDigest from) {
    }
}
