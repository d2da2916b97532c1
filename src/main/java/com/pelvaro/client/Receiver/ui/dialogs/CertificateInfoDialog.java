package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.certificatehandling.CertificateInfo;

import javax.security.cert.X509Certificate;

/**
 * Shows a dialog with the details of an X509 certificate. showSecurityInfoAlertDialog wraps the
 * certificate in a CertificateInfo, which supplies the subject, issuer and validity strings.
 * buildSecurityInfoDialog inflates the securitycertinfo layout and copies the eight strings into
 * its text views. The resulting view is set as the dialog's custom view, the title icon is picked
 * from the caution flag, and then the dialog is shown.
 */
public class CertificateInfoDialog extends BaseDialog
{

	public CertificateInfoDialog(@NonNull Context context, @NonNull LayoutInflater inflater)
	{
		super(context, inflater);
	}

	/**
	 * Static, so it depends only on the context it is given. Inflating with a null parent returns
	 * the layout's root view unattached, and the caller owns that view.
	 */
	private static View buildSecurityInfoDialog(Context context,
												String issuedToCommonName,
	                                            String issuedToOrganization,
	                                            String issuedToOrganizationalUnit,
	                                            String issuedByCommonName,
	                                            String issuedByOrganization,
	                                            String issuedByOrganizationalUnit,
	                                            String validityIssuedOn,
	                                            String validityExpiresOn)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View label = inflater.inflate(R.layout.securitycertinfo, null);

		((TextView) label.findViewById(R.id.issuedTo_commonName)).setText(issuedToCommonName);
		((TextView) label.findViewById(R.id.issuedTo_organization)).setText(issuedToOrganization);
		((TextView) label.findViewById(R.id.issuedTo_organizationalUnit)).setText(issuedToOrganizationalUnit);

		((TextView) label.findViewById(R.id.issuedBy_commonName)).setText(issuedByCommonName);
		((TextView) label.findViewById(R.id.issuedBy_organization)).setText(issuedByOrganization);
		((TextView) label.findViewById(R.id.issuedBy_organizationalUnit)).setText(issuedByOrganizationalUnit);

		((TextView) label.findViewById(R.id.validity_issuedOn)).setText(validityIssuedOn);
		((TextView) label.findViewById(R.id.validity_expiresOn)).setText(validityExpiresOn);

		return label;
	}

	public void showSecurityInfoAlertDialog(X509Certificate x509Cert, boolean isSecureWithCaution)
	{
		// The fields read below all come from this wrapper rather than from the certificate
		// directly.
		final CertificateInfo certInfo = new CertificateInfo(x509Cert);

		// The context is the one inherited from BaseDialog and set by the constructor.
		final Resources res = context.getResources();
		this.setIconUrl(res.getString(R.string.strSecurityCert));
		this.setCustomView(buildSecurityInfoDialog(context,
				certInfo.issuedToCommonName,
				certInfo.issuedToOrganization,
				certInfo.issuedToOrganizationalUnit,
				certInfo.issuedByCommonName,
				certInfo.issuedByOrganization,
				certInfo.issuedByOrganizationalUnit,
				certInfo.issuedOn,
				certInfo.expiresOn));

		// A certificate that is secure with caution gets the partially-secure icon, and any other
		// certificate gets the secure icon.
		if (isSecureWithCaution)
			this.setTitleIcon(R.drawable.ic_dialog_browser_certificate_partially_secure);
		else
			this.setTitleIcon(R.drawable.ic_dialog_browser_certificate_secure);
		// This string is resolved through the Receiver_Classic R class, not the R imported at the
		// top of the file.
		this.setMessage(res.getString(com.pelvaro.Receiver_Classic.R.string.strOk));
		// Called last, after the view, icons and message are set.
		this.show(false);
	}
}
