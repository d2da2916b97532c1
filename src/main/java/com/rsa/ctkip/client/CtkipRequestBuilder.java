/*
 * Builds and answers the client's XML request messages, keeping protocol state and device fields
 * in a device store created from the crypto provider. The expected order is setAuthData and
 * setProvisioningData, then buildRequest, then parseResponse on each server reply, then
 * applyStatus. parseResponse saves the reply's ProvisioningData and AuthData, passes its binary
 * Response to the device store, and wraps the store's answer in the next request. applyStatus
 * decodes the saved ProvisioningData, copies PIN, nickname and serial fields into the store, and
 * records a status code. The getters return store fields that have different names there.
 */
package com.rsa.ctkip.client;

import com.rsa.ctkip.crypto.CtkipCodec;
import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.UnsupportedEncodingException;

public class CtkipRequestBuilder {
	private String provisioningData;
	private String authData;

	// ProvisioningData and AuthData taken from the last server response
	private String responseData;

	private String responseAuthData;

	private CtkipClient deviceStore;

	/**
	 * Returns the status code that applyStatus saved through setTimeout.
	 */
	public int getAddPinStatus() throws CTKIPException {
		return deviceStore.getTimeout();
	}

	public String getDeviceName() throws CTKIPException {
		return deviceStore.getLabel();
	}

	public String getDeviceId() throws CTKIPException {
		return deviceStore.getKeyId();
	}

	public String getDeviceSecret() throws CTKIPException {
		return deviceStore.getDescription();
	}

	public int getDeviceBlob() throws CTKIPException {
		return deviceStore.getOtpLength();
	}

	public int getNicknameValue() throws CTKIPException {
		return deviceStore.getOtpMode();
	}

	public int getPinType() throws CTKIPException {
		return deviceStore.getTimeInterval();
	}

	public CtkipRequestBuilder(CryptoProvider cryptoProvider)
			throws InvalidCryptoException {
		this.provisioningData = null;
		this.responseData = null;
		this.authData = null;
		this.responseAuthData = null;
		this.deviceStore = new CtkipClient(cryptoProvider);
	}

	public void setAuthData(String authData) {
		this.authData = authData;
	}

	/**
	 * Reads responseData from the last parseResponse, so it must run after one; if responseData is
	 * empty, -2 is returned and stored.
	 */
	public int applyStatus(CtkipXmlParser deviceInfoParser) throws CTKIPException {
		int returnValue = -2;
		int pinAndNickStatus = -1;
		int addPinStatus = -1;
		String pin = null;

		if (this.responseData.length() != 0) {

			int payloadStart = -1;
			// xmlRequest keeps the text as decoded, and all the element lookups below read it;
			// only the parser gets the rewritten bytes.
			byte[] xmlPayload = CtkipCodec.decode(this.responseData);
			String xmlRequest = new String(xmlPayload);

			// Without an encoding declaration, replace everything up to the
			// first '>' with a UTF-8 XML declaration
			if (xmlRequest.indexOf("encoding") < 0) {

				byte[] encoding;
				try {
					encoding = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					encoding = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							.getBytes();
				}

				// The declaration is cut at the first '>'. For the decoded text <?xml
				// version="1.0"?><A/>, '>' is at index 20, so payloadStart is 21 and the result is
				// the UTF-8 declaration followed by <A/>.
				for (int i = 0; i < xmlPayload.length; i++) {
					if (xmlPayload[i] == '>') {
						payloadStart = i + 1;
						break;
					}
				}

				byte[] newXmlPayload = new byte[encoding.length
						+ xmlPayload.length - payloadStart];
				System.arraycopy(encoding, 0, newXmlPayload, 0, encoding.length);
				System.arraycopy(xmlPayload, payloadStart, newXmlPayload,
						encoding.length, xmlPayload.length - payloadStart);
				xmlPayload = newXmlPayload;
			}

			// Parser failures are swallowed so that status extraction still runs.
			if (deviceInfoParser != null) {
				try{
					deviceInfoParser.parse2(xmlPayload);
				}catch(Exception e){
					
				}
			}

			try {
				// PinType: 1 for '1', 0 for '0',
				// -1 when missing or of any other value

				pin = deviceStore.extractNthElement(xmlRequest, "PinType", 1);
				// If the lookup throws or returns null, the catch leaves pinAndNickStatus at -1;
				// only a leading '1' or '0' sets it and the store's active flag.
				if (pin.length() != 0){
						if (pin.charAt(0) == '1') {
							pinAndNickStatus = 1;
							deviceStore.setActive(true);
						}
						{

							if (pin.charAt(0) == '0') {
								pinAndNickStatus = 0;
								deviceStore.setActive(false);
							}
						}
				}
			}catch (Exception e) {				
			}

			try {
				// AddPIN: 1 for '1', 0 for '0',
				// -1 when missing or of any other value

				pin = deviceStore.extractNthElement(xmlRequest, "AddPIN", 1); 
				// Same rule as PinType: a leading '1' or '0' sets addPinStatus and the enabled
				// flag, and anything else leaves -1.
				if (pin.length() != 0){
						if (pin.charAt(0) == '1') { 
							addPinStatus = 1;
							deviceStore.setEnabled(true);
						}
						{

							if (pin.charAt(0) == '0') {
								addPinStatus = 0;
								deviceStore.setEnabled(false);
							}
						}
				}
			}catch (Exception e) {				
			}

			try {

				String nickname;
				// With a parser, the nickname comes untrimmed from its first Nickname field;
				// without one, it comes from the decoded text and is trimmed.
				if(deviceInfoParser != null){
					nickname = deviceInfoParser.getFieldAt("Nickname", 0);
					deviceStore.setLabel(nickname);
				}else{
					nickname = deviceStore.extractNthElement(xmlRequest, "Nickname", 1);
					
					if (nickname == null || nickname.trim() == "")
						deviceStore.setLabel("");
					else
						deviceStore.setLabel(nickname.trim());
				}
			} catch (Exception e) {
			}

			try {

				// The device serial number is stored as the store's description, which
				// getDeviceSecret returns.
				String serialNumber = deviceStore.extractNthElement(xmlRequest,
						"DeviceSerialNumber", 1);
				if (serialNumber == null
						|| serialNumber.trim() == "")
					deviceStore.setDescription("");
				else
					deviceStore.setDescription(serialNumber.trim());
			} catch (Exception e) {
			}

			// Status table: PinType 1 always gives 32. If PinType is missing, AddPIN missing gives
			// 32, '0' gives 31 and '1' gives 33. If PinType is 0, AddPIN '0' gives 31 and anything
			// else gives 33. For example, PinType missing and AddPIN 1 gives 33.
			if (pinAndNickStatus == -1) {
				if (addPinStatus == -1)
					returnValue = 32;
				else if (addPinStatus == 0) {
					returnValue = 31;
				} else if (addPinStatus == 1) {
					returnValue = 33;
				}

			} else if (pinAndNickStatus == 0) {
				if (addPinStatus == -1)
					returnValue = 33;
				else if (addPinStatus == 0) {
					returnValue = 31;
				} else if (addPinStatus == 1) {
					returnValue = 33;
				}
			} else if (pinAndNickStatus == 1) {
				if (addPinStatus == -1)
					returnValue = 32;
				else if (addPinStatus == 0) {
					returnValue = 32;
				} else if (addPinStatus == 1) {
					returnValue = 32;
				}
			}
		}


		// Any failure while storing the status is rethrown as a CTKIPException.
		try {
			deviceStore.setTimeout(returnValue);
		} catch (Exception e) {
			throw new CTKIPException();
		}
		return returnValue;
	}

	public String getSerialNumber() throws CTKIPException {
		return deviceStore.getKeyExpiryDate();
	}

	public byte[] getKeyBytes() throws CTKIPException {
		return deviceStore.getSessionKey();
	}

	/**
	 * AuthData goes in as a text element and ProvisioningData as a binary element; when either is
	 * null, an empty element is written. The Request element carries the device store's client
	 * hello bytes.
	 */
	public String buildRequest() {
		String requestData = "<ClientRequest xmlns=\"http://provisioning-service.example\">";
		if (this.authData != null) {
			requestData += deviceStore.buildElement("AuthData", "",
					this.authData);
		} else {
			requestData += deviceStore.buildElement("AuthData", "", "");
		}
		if (this.provisioningData != null) {
			requestData += deviceStore.buildBinaryElement(
					"ProvisioningData", "", this.provisioningData.getBytes());
		} else {
			requestData += deviceStore.buildElement("ProvisioningData",
					"", "");
		}
		String clientHello = deviceStore.buildClientHello();
		requestData += deviceStore.buildBinaryElement("Request", "",
				clientHello.getBytes());
		requestData += "</ClientRequest>";
		return requestData;
	}

	public void setProvisioningData(String provisioningData) {
		this.provisioningData = provisioningData;
	}

	/**
	 * Throws if the reply has no binary Response element. Returns null when the device store
	 * produces no answer. Otherwise, the server's AuthData and ProvisioningData are echoed back as
	 * text elements, with empty elements when either is missing.
	 */
	public String parseResponse(String response) throws CTKIPException,
			InvalidParameterException, EncryptFailException {
		this.responseData = deviceStore.extractElement("ProvisioningData",
				response);
		this.responseAuthData = deviceStore.extractElement("AuthData", response);
		byte[] binaryResponse = deviceStore.extractBinaryElement("Response",
				response);
		if (binaryResponse == null) {
			throw new CTKIPException();
		}
		String binaryResponseStr = new String(binaryResponse);
		String temp = deviceStore.processServerResponse(binaryResponseStr);

		if (temp != null) {
			String requestData = "<ClientRequest xmlns=\"http://provisioning-service.example\">";
			if (this.responseAuthData != null) {
				requestData += deviceStore.buildElement("AuthData", "",
						this.responseAuthData);
			} else {
				requestData += deviceStore.buildElement("AuthData", "", "");
			}
			if (this.responseData != null) {
				requestData += deviceStore.buildElement(
						"ProvisioningData", "", this.responseData);
			} else {
				requestData += deviceStore.buildElement(
						"ProvisioningData", "", "");
			}
			requestData += deviceStore.buildBinaryElement("Request", "",
					temp.getBytes());
			requestData += "</ClientRequest>";
			return (requestData);
		} else {
			return (null);
		}
	}
}
