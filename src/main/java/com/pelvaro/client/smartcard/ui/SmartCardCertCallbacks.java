/*
 * Groups two callback shapes: one reports a chosen certificate index or none, the other an
 * obtained password or none.
 */
package com.pelvaro.client.smartcard.ui;

public interface SmartCardCertCallbacks
{
    interface SelectedCertCallback
    {
        void onCertificateSelected( int index );
        void onNoCertificateSelected();
    }

    interface GetPasswordCallback
    {
        void onPasswordObtained( String password );
        void onNoPasswordObtained();
    }

}
