package com.pelvaro.client.certificatehandling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.http.SslCertificate;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.Receiver.R;

import javax.security.cert.X509Certificate;

public class CertificateUtility
{
    /**
     * Return the view that displays the security certificate information (such
     * as the organization it is issued to, the expiry date, etc).
     * 
     * @param applicationContext
     * @param issuedToCommonName
     * @param issuedToOrganization
     * @param issuedToOrganizationalUnit
     * @param issuedByCommonName
     * @param issuedByOrganization
     * @param issuedByOrganizationalUnit
     * @param issuedOn
     * @param expiresOn
     * @return A view element that contains the fields for the security
     *         certificate.
     */
    public static View getSecurityInfoDialog(Context applicationContext, String issuedToCommonName, String issuedToOrganization,
            String issuedToOrganizationalUnit, String issuedByCommonName, String issuedByOrganization, String issuedByOrganizationalUnit, String issuedOn,
            String expiresOn)
    {

        LayoutInflater inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View securityInfoDialogView = inflater.inflate(R.layout.securitycertinfo, null);

        TextView issuedToCommonNameView = (TextView) securityInfoDialogView.findViewById(R.id.issuedTo_commonName);
        issuedToCommonNameView.setText(issuedToCommonName);

        TextView issuedToOrganizationView = (TextView) securityInfoDialogView.findViewById(R.id.issuedTo_organization);
        issuedToOrganizationView.setText(issuedToOrganization);

        TextView issuedToOrganizationalUnitView = (TextView) securityInfoDialogView.findViewById(R.id.issuedTo_organizationalUnit);
        issuedToOrganizationalUnitView.setText(issuedToOrganizationalUnit);

        TextView issuedByCommonNameView = (TextView) securityInfoDialogView.findViewById(R.id.issuedBy_commonName);
        issuedByCommonNameView.setText(issuedByCommonName);

        TextView issuedByOrganizationView = (TextView) securityInfoDialogView.findViewById(R.id.issuedBy_organization);
        issuedByOrganizationView.setText(issuedByOrganization);

        TextView issuedByOrganizationalUnitView = (TextView) securityInfoDialogView.findViewById(R.id.issuedBy_organizationalUnit);
        issuedByOrganizationalUnitView.setText(issuedByOrganizationalUnit);

        TextView issuedOnView = (TextView) securityInfoDialogView.findViewById(R.id.validity_issuedOn);
        issuedOnView.setText(issuedOn);

        TextView expiresOnView = (TextView) securityInfoDialogView.findViewById(R.id.validity_expiresOn);
        expiresOnView.setText(expiresOn);
        return securityInfoDialogView;
    }

    /**
     * Get the dialog that displays the security information about the
     * certificate.
     * 
     * @param applicationContext
     * @param sslCert
     *            - The SSL certificate to display.
     * @param bPartaillySecure
     *            - A flag to indicate whether the SSL certificate used in the
     *            view is verified by a trusted CA. This determines what the
     *            icon for the dialog will be.
     * @return {@link AlertDialog} The security certificate information dialog.
     */
    public static AlertDialog getSecurityInfoAlertDialog(Context applicationContext, SslCertificate sslCert, boolean bPartaillySecure)
    {
        CertificateInfo info = new CertificateInfo(sslCert);
        return getSecurityInfoAlertDialog(applicationContext, info, bPartaillySecure);
        
    }


    /**
     * Get the dialog that displays the security information about the
     * certificate.
     * 
     * @param applicationContext
     * @param sslCert
     *            - The SSL certificate to display.
     * @param bPartaillySecure
     *            - A flag to indicate whether the SSL certificate used in the
     *            view is verified by a trusted CA. This determines what the
     *            icon for the dialog will be.
     * @return {@link AlertDialog} The security certificate information dialog.
     */
    public static AlertDialog getSecurityInfoAlertDialog(Context applicationContext, X509Certificate sslCert, boolean bPartaillySecure)
    {
        CertificateInfo info = new CertificateInfo(sslCert);
        return getSecurityInfoAlertDialog(applicationContext, info, bPartaillySecure);
    }

    public static AlertDialog getSecurityInfoAlertDialog(Context applicationContext, CertificateInfo info, boolean bPartaillySecure)
    {
        // Build an alert dialog with the specified properties
        AlertDialog.Builder builder = new AlertDialog.Builder(applicationContext);
        AlertDialog securityDialog = builder.create();

        Resources resources = applicationContext.getResources();


        securityDialog.setTitle(resources.getString(R.string.strSecurityCert));

        securityDialog.setView(CertificateUtility.getSecurityInfoDialog(applicationContext, info.issuedToCommonName, info.issuedToOrganization,
                info.issuedToOrganizationalUnit, info.issuedByCommonName, info.issuedByOrganization, info.issuedByOrganizationalUnit, info.issuedOn,
                info.expiresOn));

        // Set the icon for this dialog
        if (bPartaillySecure == true)
        {
            securityDialog.setIcon(R.drawable.ic_dialog_browser_certificate_partially_secure);
        }
        else
        {
            securityDialog.setIcon(R.drawable.ic_dialog_browser_certificate_secure);
        }

        // Set an empty onClick listener when the "OK" button is clicked so that
        // the dialog disappears.

        securityDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.strOk), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        return securityDialog;
    }
}
