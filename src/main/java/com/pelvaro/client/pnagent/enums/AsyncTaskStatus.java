/*
 * Enumerates the outcomes an asynchronous task can report. StatusSuccess marks success, and each
 * other constant names one failure cause. Comments group the causes into areas such as password
 * expiry, workflow, subscription, gateway, account service, data SSO, smart card and device
 * registration or check. PNAgent500ErrorMap turns error strings into some of these constants and
 * falls back to StatusErrorOther for anything it does not recognise. The constants carry no fields
 * or methods, so a constant has only its name and position. ordinal() follows declaration order,
 * so adding a constant anywhere but the end shifts the ordinal of every constant after it.
 */
package com.pelvaro.client.pnagent.enums;

public enum AsyncTaskStatus 
{
	/**
	 * Declared first, so it is the only constant with ordinal 0.
	 */
	StatusSuccess,
	StatusKeyManagementException,
	StatusNoSuchAlgorithmException,
	StatusKeyStoreException,
	StatusMalformedUrlException,
	StatusIOException,
	StatusParserConfigurationException,
	StatusSAXException,
	StatusParsingConfigXMLFailed,
	StatusFactoryConfiurationError,
	StatusParsingAppEnumXMLFailed,
	StatusUnknownLocalIP,
	StatusSSLCertificateRejected, 
	StatusSSLException,
	StatusSSLHandshakeFailure,
	StatusInvalidAddress, 
	/**
	 * PNAgent500ErrorMap returns this for the error string charlotteerrorbadcredentials, matched
	 * case-insensitively.
	 */
	StatusBadCredentials, 
	StatusSocketTimeout, 
	/**
	 * This and the three constants after it are what PNAgent500ErrorMap returns for
	 * noconfigurationfile, resourceunavailable, appremoved and activesessionlimitreached.
	 */
	StatusNoConfigurationFile,
	StatusResourceUnavailable, 
	StatusApplicationRemoved, 
	StatusActiveSessionLimitReached, 
	/**
	 * This is the fallback of PNAgent500ErrorMap.getPnAgentStatus for a null or unmapped string.
	 * It is also the mapped value of charlotteerrorunspecified and charlotteerrorother, so those
	 * two strings give the same result as an unknown one.
	 */
	StatusErrorOther,
	StatusInvalidICAFileReceived,
	StatusPNAgentResponseUnauthorized,
	StatusPNAgentResponseForbidden,
	//Password expiry and change
	StatusAccountDisabled,
	StatusCredentialsMustChange,
	StatusCredentialsExpired,
	StatusInvalidLogonHours,
	StatusAccountLockedOut,
	StatusNoAvailableWorkstation,
	StatusOperationInProgress,
	StatusWorkstationConnectionRefused,
	StatusWorkstationInMaintenance,
	
	/**
	 * No string in PNAgent500ErrorMap maps to this constant or to any constant after it, so none
	 * of them can be reached through that map.
	 */
	StatusOutOfMemory, 
	StatusFileNotFound, 
	StatusURISyntaxException, 
	StatusTransformerException,
	StatusClientUninitializedException,
	StatusXPathException,
	StatusErrorUnexpectedContentTypeResponse,
	StatusErrorUnexpectedProtocolChoiceResponse,
	StatusErrorUnsupportedAuthProtocol,
	StatusErrorUnsupportedLaunchProtocol,
	StatusErrorUnexpectedChallenge,
	StatusErrorUnexpectedResourcesResponse,
	
	// workflow errors
	StatusErrorWorkflowApprovalPending,
	StatusErrorResourceDisabled,
	
	// subscribe errors
	StatusErrorResourceSubscriptionStatusInvalid,
	StatusErrorResourceSubscriptionStatusDenied,
	StatusErrorResourceSubscriptionStatusUnknown,
	StatusErrorResourceSubscriptionDisabled,
	
	NOTUSED_StatusErrorResourcePolicyCheckFailed,
	
	StatusErrorUnexpectedIconResponse,
	StatusErrorUnexpectedICAFileResponse,
	
	StatusDeliveryServicesChallengeReceived,
	
	StatusDeliveryServicesErrorNotFound,
	
	StatusErrorUnexpectedSubscribeResponse,

	//Client action errors
	StatusErrorUnsupportedAction,
	StatusUnexpectedResponseToTokenRequest,
	StatusUnableToConnect,
	StatusErrorUnexpectedTokenResponse,
	StatusErrorUnAuthorizedTokenResponse,
	StatusErrorUnexpectedEndpointServiceResponse,
	StatusErrorUnexpectedServiceRecordResponse,
	StatusErrorInvalidServiceRecord,

	StatusDesktopUnavailable,
	StatusNotLicensed,
	
	StatusSubscriptionFailed,
	
	//AG scenarios
	StatusAGAuthenticationFailed,
	StatusProtocolException,
	
	StatusEpaEnabled,
	StatusConfigXmlPathNotDetermined,
	StatusUserCancelled,
	StatusAGUnexpectedResponse,
	
	StatusAGPreAuthEnabled,
	StatusAGNewPinRequired,
	StatusAGNextTokencodeRequired,
	StatusAGRSAPasscodeError,
	
	// Account Service Errors
	StatusErrorUnexpectedAccountServiceResponse,
	StatusErrorAGAccountDiscoveryNotConfigured,
	
	// Data SSO Errors
	StatusDataSSOInvalidSAMLResponse,
	StatusErrorAccountServiceNotDetected,
	StatusErrorInvalidAccountRecord,
	StatusErrorInvalidDiscoveryDocument,
	
	//Smart Card Errors
	StatusErrorSmartCardBluetoothIsOff,
	StatusErrorSmartCardPCSCServiceNotFound,
	StatusErrorSmartCardInUseByAnotherApp,
	StatusErrorSmartCardFailedToConnect,
	StatusErrorSmartCardInitializationTimedOut,
	StatusErrorSmartCardInitializationFailed,
	StatusErrorSmartCardNoBaiCardPaired,
	StatusErrorSmartCardFailedToLoadAnyCerts,
	StatusErrorSmartCardPINIncorrect,
	StatusErrorSmartCardPINLocked,
	StatusErrorSmartCardPINExpired,
	StatusErrorSmartCardHandshakeFailure,
	StatusErrorSmartCardNoBaiCardFoundForPairing,
	StatusErrorSmartCardIOExceptionWhenPairing,
	StatusErrorSmartCardFailedPairing,
	StatusErrorSmartCardNoBluetoothSupport,
	StatusErrorSmartCardUserAbort,
	
	//Device Registration Errors
	StatusErrorDeviceRegistrationFailed,
	StatusErrorDeviceRegistrationBadRequest,
    StatusErrorDeviceRegistrationIDNotReceived,
    StatusErrorDeviceRegistrationDeviceNameNotReceived,
	StatusErrorDeviceRegistrationUnexpectedResponse,
    StatusErrorDeviceRegistrationTokenHashingFailed,
    StatusErrorDeviceRegistrationAddressNotFound,
    //Device Check Errors
    StatusErrorDeviceBadState,
    StatusErrorAppBadState,
    StatusErrorDeviceStateCheckFailed,
    StatusErrorDeviceCheckAddressNotFound,
    StatusErrorDeviceCheckUnexpectedResponse,
    StatusErrorDeviceManagementDBInvalidState,
    StatusErrorMAMInvalidApkFile,
    StatusDSAuthFailed,
    StatusErrorDeviceUpdateFailed,
    StatusErrorDeviceUpdateUnexpectedResponse,
    StatusErrorDeviceUpdateDeviceNotFound,
    StatusErrorDeviceUpdateBadRequest,
    StatusErrorDeviceStatusLocked,
    StatusErrorDeviceStatusWiped,
    StatusErrorSilentAuthFailed,
	StatusDeliveryServicesInvalidAudience,
	StatusErrorEncryption,

	StatusErrorInvalidAGCookie,
	
	StatusAGLicenseExceeded,
	StatusAGClientCertAndDomainAuthConfigured,
	
	StatusDeliveryServicesUnexpectedResponse,

    //Device Check
    StatusInstallAppToRegisterWithReceiver,

    StatusErrorInternalServerError
	}
