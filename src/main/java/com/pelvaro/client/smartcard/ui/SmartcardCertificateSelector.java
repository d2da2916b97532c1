/*
 * Chooses which smartcard client certificate a connection presents and obtains its PIN, posting
 * dialogs to an activity's UI thread and reading their results after
 * BaiNative.blockConditionVariable returns. selectCertificateByHandle narrows the handles to
 * currently valid, non-duplicate certificates, picks one automatically or asks the user, and
 * remembers the chosen handle in m_selectedCertName. getPasswordForSmartcard prompts for a PIN and
 * keeps it in m_pin. Once cachePINAndCertificateData encrypts that PIN and marks the pair valid,
 * later calls reuse the stored name and decrypt the PIN instead of prompting, until
 * clearCachedData resets the state.
 */
package com.pelvaro.client.smartcard.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.ActivitiesManager;
import com.pelvaro.client.certificatehandling.CertificateInfo;
import com.pelvaro.client.security.SecretKeyDecryptor;
import com.pelvaro.client.security.SecretKeyEncryptor;
import com.pelvaro.client.smartcard.ndk.BaiNative;
import com.pelvaro.cck.jsse.ssl.ClientCertificateSelector;
import com.pelvaro.cck.jsse.ssl.CertificateHandler;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;

import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

public class SmartcardCertificateSelector implements ClientCertificateSelector {
	public static final int NoCertificateSelectedIndex = -1;
	private SecretKeyEncryptor m_encryptor;
	private String m_pin = null;
	private String m_selectedCertName = null;
	/**
	 * Set by cachePINAndCertificateData; while true, selection reuses m_selectedCertName, and
	 * together with a non-null password it lets getPasswordForSmartcard skip the prompt.
	 */
	private boolean m_bPINAndCertNameValid = false;
	/**
	 * Number of PINs obtained for the current certificate; it is passed to both dialogs and reset
	 * to 0 when the selection changes, is cancelled or is cleared.
	 */
	private int m_retryCount = 0;
	private byte[] m_cipherText = null;
	private int m_IVType = 0;

	public SmartcardCertificateSelector() {
	}

	public void clearCachedData() {
		m_pin = null;
		m_selectedCertName = null;
		m_cipherText = null;
		m_bPINAndCertNameValid = false;
		m_retryCount = 0;
	}

	/**
	 * Even when no PIN is held, the pair is still marked valid and the retry count reset, so later
	 * selections reuse the stored certificate name.
	 */
	public void cachePINAndCertificateData() {
		Log.d("cachePINAndCertificateData", "PIN and cert cached");
		Activity activity = findSuitableRunningActivity();
		m_encryptor = SecretKeyEncryptor.getInstance(activity);
		if (null != m_pin && !m_pin.equals("")) {
			try {
				byte[] clearText = m_pin.getBytes("UTF-8");
				m_cipherText = m_encryptor.getCipherText(clearText);
				m_IVType = m_encryptor.getEncryptionIVType();

				m_pin = null;

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		m_bPINAndCertNameValid = true;
		m_retryCount = 0;
	}

	/**
	 * Last password returned, kept across calls; the cached path in getPasswordForSmartcard is
	 * taken only while this is non-null.
	 */
	String password = null;

	public String getPasswordForSmartcard() {
		String tag = "getPasswordForCertificate";
		Log.d(tag, "Entry");
		Activity activityForUi = this.findSuitableRunningActivity();
		if (m_bPINAndCertNameValid && null != password) {
			// Decrypt the cached PIN
			if (m_cipherText != null && m_pin == null) {
				// A null m_pin means the PIN was encrypted and dropped by
				// cachePINAndCertificateData, so it is decrypted with the IV type recorded then.
				// If decryption yields null, the previous password is returned unchanged.
				SecretKeyDecryptor decryptor = SecretKeyDecryptor
						.createInstance(activityForUi, m_IVType);
				byte[] clearText = decryptor.getPlainText(m_cipherText);
				if (null != clearText) {
					try {
						password = new String(clearText, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// The prompt is posted to the UI thread, and its answer is read from the work item
			// only after BaiNative.blockConditionVariable returns.
			RunGetCertPasswordOnUiThread workItem = new RunGetCertPasswordOnUiThread(
					activityForUi, m_selectedCertName, m_retryCount);
			activityForUi.runOnUiThread(workItem);

			BaiNative.blockConditionVariable();

			password = workItem.getCertificatePassword();
			// A non-null answer counts as one more attempt and is kept in m_pin for a later
			// cachePINAndCertificateData. A null answer means none was given, so the selection and
			// the valid flag are cleared.
			if (null != password) {
				m_retryCount++;
				m_pin = password;
			} else {
				m_selectedCertName = null;
				m_bPINAndCertNameValid = false;
				m_retryCount = 0;
			}
		}

		Log.d(tag, password == null ? "Password is null"
				: "Obtained non-null password");
		return password;
	}

	private Activity findSuitableRunningActivity() {
		Activity activityForUi = ActivitiesManager.getInstance()
				.getCurrentActivity();

		if (activityForUi.isFinishing()) {
			// If the current activity is finishing or destroyed and can't be
			// used to show dialogs, simply use the main activity.
			activityForUi = ActivitiesManager.getInstance().getMainActivity();
		}
		return activityForUi;
	}

	@Override
	public int selectCertificateByHandle(String[] certificateHandles,
			Socket socket) {
		String tag = "selectCertificateByHandle";
		int selectedCertIndex = NoCertificateSelectedIndex;
		Log.d(tag, "selectCertificateByHandle");
		// Every branch returns an index into certificateHandles as passed in, or -1, never an
		// index into the filtered list.
		if (m_bPINAndCertNameValid && m_selectedCertName != null) {
			selectedCertIndex = getCertificateIndex(m_selectedCertName,
					certificateHandles);
		} else {
			ArrayList<String> validCertHandles = fetchHandlesOfValidCertificates(certificateHandles);
			ArrayList<CertificateInfo> filter = new ArrayList<CertificateInfo>();
			// Removes handles whose CertificateInfo equals an earlier one, and after remove(i),
			// i-- makes the loop recheck the element that slid into slot i. For [a, b, c] with b
			// equal to a, b is removed at i = 1 and c is then checked at i = 1. A handle that
			// cannot be decoded is skipped but left in the list.
			for (int i = 0; i < validCertHandles.size(); i++) {
				String crt = validCertHandles.get(i);
				X509Certificate x509cert;
				try {
					x509cert = CertificateHandler.getX509CertFromHandle(crt);
				} catch (CertificateException e) {
					e.printStackTrace();
					continue;
				}

				CertificateInfo ci = new CertificateInfo(x509cert);
				if (filter.contains(ci)) {
					Log.d(tag, "Certificate Duplication : " + ci);
					validCertHandles.remove(i);
					i--;
				} else {
					filter.add(ci);
				}
			}
			int numberOfValidCerts = validCertHandles.size();
			Log.d(tag, "Number of valid certificates: " + numberOfValidCerts);

			// With no usable certificate the dialog is posted without waiting, and the method
			// returns -1.
			if (numberOfValidCerts == 0) {
				Log.d(tag, "No valid certificates found");
				Activity activity = findSuitableRunningActivity();
				RunDisplayDialog displayDialogWorker = new RunDisplayDialog(
						activity, R.string.scNoValidCertificates);
				activity.runOnUiThread(displayDialogWorker);

			} else if (numberOfValidCerts == 1) {
				m_selectedCertName = validCertHandles.get(0);
				selectedCertIndex = getCertificateIndex(m_selectedCertName,
						certificateHandles);
			} else {
				Activity activity = findSuitableRunningActivity();

				String[] validCertsArray = new String[numberOfValidCerts];
				validCertHandles.toArray(validCertsArray);

				RunPickerOnUiThread workItem = new RunPickerOnUiThread(
						activity, validCertsArray, m_retryCount);
				activity.runOnUiThread(workItem);

				BaiNative.blockConditionVariable();
				int pickedIndex = workItem.getSelectedIndex();
				// Example: handles [h0, h1, h2] with h1 expired give the choices [h0, h2]; picking
				// row 1 selects h2, which getCertificateIndex maps back to 2.
				if (NoCertificateSelectedIndex != pickedIndex) {
					if (pickedIndex < validCertsArray.length) {
						String selectedCertName = validCertsArray[pickedIndex];
						// Choosing a certificate other than the remembered one, compared ignoring
						// case, restarts the PIN attempt count.
						if (!TextUtils.isEmpty(m_selectedCertName)
								&& !m_selectedCertName
										.equalsIgnoreCase(selectedCertName)) {
							m_retryCount = 0;
						}
						m_selectedCertName = validCertsArray[pickedIndex];
						selectedCertIndex = getCertificateIndex(
								m_selectedCertName, certificateHandles);
					} else {
						Log.e(tag, "The selected item index is out range: "
								+ pickedIndex);
						m_retryCount = 0;
					}
				} else {
					m_retryCount = 0;
				}
			}
		}

		Log.d(tag, "Selected index = " + selectedCertIndex);

		return selectedCertIndex;
	}

	/**
	 * Keeps non-null handles whose certificate is within its validity period at the current time;
	 * expired and not-yet-valid ones are logged and dropped. Any other CertificateException ends
	 * the loop, returning only the handles accepted so far, and a null array yields an empty list.
	 */
	private ArrayList<String> fetchHandlesOfValidCertificates(
			String[] certificateHandles) {
		ArrayList<String> validCertsHandles = new ArrayList<String>();

		if (certificateHandles != null) {
			try {

				for (String certificateHandle : certificateHandles) {

					Log.d("fetchHandlesOfValidCertificates",
							"Checking the validity of certificate with handle: "
									+ certificateHandle);

					if (null != certificateHandle) {
						X509Certificate cert = CertificateHandler
								.getX509CertFromHandle(certificateHandle);
						try {
							cert.checkValidity();
							validCertsHandles.add(certificateHandle);

						} catch (CertificateExpiredException e) {
							Log.d("fetchHandlesOfValidCertificates",
									"Expired certificate: with handle "
											+ certificateHandle);

						} catch (CertificateNotYetValidException e) {
							Log.d("fetchHandlesOfValidCertificates",
									"Not yet valid certificate: with handle "
											+ certificateHandle);
						}
					}
				}
			} catch (CertificateException e) {
				e.printStackTrace();
				Log.d("fetchHandlesOfValidCertificates",
						"Could not check the validity of certificates");
			}
		}

		return validCertsHandles;
	}

	/**
	 * Exact, case-sensitive linear search that returns the first matching index or
	 * NoCertificateSelectedIndex. Each entry before a match must be non-null, since equals is
	 * called on it.
	 */
	private int getCertificateIndex(String certName, String[] certificates) {
		int certIndex = NoCertificateSelectedIndex;

		for (int i = 0; i < certificates.length; i++) {
			if (certificates[i].equals(certName)) {
				certIndex = i;
				break;
			}
		}

		return certIndex;
	}

	public interface SelectedCertCallback {
		void onCertificateSelected(int index);

		void onNoCertificateSelected();
	}

	public interface GetPasswordCallback {
		void onPasswordObtained(String password);

		void onNoPasswordObtained();
	}

}
