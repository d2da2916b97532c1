/*
 * Holds client data fields as public strings, with no behaviour of its own.
 */
package com.pelvaro.client.module.vd.fido2;

public class ClientDataPojo {
    public String challenge;
    public String origin;
    public String type;
    public String crossOrigin;
    public String androidPackageName;
}
