/*
 * Holds one certificate read from a token. It ties the parsed common name, usages and full parsed
 * text to the owning InfoToken, and derives label_slot from the label.
 */
package com.galrinex.android.credential.library.tabs.status;

public class InfoCertificate {
    public InfoToken token;
    public String parsedCommonName;
    public String parsedUsages;
    public String parsedText;
    public String label;
    public String label_slot;

    public InfoCertificate(InfoToken token, String parsedCommonName, String parsedUsages, String parsedText, String label) {
        this.label = label;
        this.token = token;
        this.parsedCommonName = parsedCommonName;
        this.parsedUsages = parsedUsages;
        this.parsedText = parsedText;

        // Four known labels map to fixed slot codes, so "Signature" gives "9C"; any other label is
        // copied unchanged. A null label throws NullPointerException at this switch.
        switch (label) {
            default:
                label_slot = label;
                break;
            case "Card ID":
                label_slot = "9E";
                break;
            case "Signature":
                label_slot = "9C";
                break;
            case "Identity":
                label_slot = "9A";
                break;
            case "Encryption":
                label_slot = "9D";
                break;
        }

    }
}
