// Stand-in for the smart-card library's IFDHandlerStateNotification :
// how a reader driver tells the PC/SC service that a reader came or went; IPCInterfacePcsc implements it.
package com.galrinex.android.pcsc.type;

public interface IFDHandlerStateNotification {
    void notifyClientsOfAttachment(InterfaceDescription reader, VendorDescription vendorDescription);

    void notifyClientsOfDetachment(InterfaceDescription reader);
}
