/*
 * Contract for adding and removing string entries in a certificate exception list.
 */
package app.ssl;

public interface CertificateExceptionList {
    void add(String string);

    void remove(String string);
}
