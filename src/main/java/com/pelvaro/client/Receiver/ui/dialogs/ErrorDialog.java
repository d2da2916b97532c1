/*
 * Shows error dialogs for the receiver. showErrorForType maps each ErrorType to a message
 * resource, and for some types a title resource, formats the type's error code into the message,
 * and passes everything through showErrorMessage. Two static fields, shared by every instance,
 * carry a pending inspect-connection error. showErrorForType sets them when CalraNiaHelper reports
 * the feature enabled and its resources ready. The next showErrorMessage call consumes them and
 * routes the error to CalraNiaErrorStateManager instead of showing this dialog. A few types show
 * nothing, and unmatched types fall back to a generic message that carries the error code.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import res.ResourceIds;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.calraNia.CalraNiaErrorStateManager;
import com.pelvaro.client.Receiver.calraNia.CalraNiaHelper;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.ReceiverUtils.PlatformHelper;

public class ErrorDialog extends BaseDialog {
	
	/**
	 * Static, so a value set through one instance affects whichever instance next calls
	 * showErrorMessage; true means the next message goes to CalraNiaErrorStateManager rather than
	 * to this dialog.
	 */
	private static Boolean pendingInspectError = false;
	/**
	 * Type recorded together with the flag; it is read only while the flag is true and is not
	 * reset when the flag is cleared.
	 */
	private static ErrorType inspectErrorType = null;


	public ErrorDialog(Context c, LayoutInflater inflater) {
		super(c, inflater);
		
		// Set defaults
		setIcon(ResourceIds.errorTitle);
	}
	
	/**
	 * Fallback for types that no case matches: formats the error code into genericErrorMessage and
	 * shows it under the literal title "Error", not under the errorTitle resource used by the
	 * other paths.
	 */
	private void showGenericError(ErrorType error)
	{
		AppLogger.warn("ErrDialog","Showing Error:"+error);
		String text =  String.format(context.getResources().getString(ResourceIds.genericErrorMessage),  error.getErrorCode());
		setMessage(resources.getString(ResourceIds.errorDialogText));
		showErrorMessage("Error", text);
		return;
	}


	// helper function to consolidate error handling for the inspect connection enabled case
	void showErrorMessage(String title, String text){

		// Inspect route: the pending type is mapped to a key, a non-empty key shows the mapped
		// error, and an empty one hands the given title and text over instead; this dialog is not
		// shown on either branch.
		if(pendingInspectError) {
			String err_msg = CalraNiaHelper.mapErrorType(inspectErrorType);
			if (!err_msg.isEmpty()) CalraNiaErrorStateManager.showErrorForType(err_msg);
			else CalraNiaErrorStateManager.setErrorMessages(title, text);
			// Clearing here makes the inspect route one-shot: the following message shows the
			// dialog unless showErrorForType sets the flag again first.
			pendingInspectError = false;
		} else {
			// Normal route: the title goes to setIconUrl and the text to setButtonText, then the
			// dialog is shown.
			setIconUrl(title);
			setButtonText(text);
			show(true);
		}
	}

	// Shows the error dialog with the default error title and the given message.
	protected void showDefaultTitleError(String text) {			
		showErrorDialog(resources.getString(ResourceIds.errorTitle), text);
	}
	
	/**
	 * Logs the title and message, sets the message to the fixed errorDialogText resource, then
	 * defers to showErrorMessage, so a pending inspect error takes precedence over this dialog as
	 * well.
	 */
	public void showErrorDialog(String title, String text) {	
		AppLogger.traceError2("ErrDialog", "ErrorDialog", "Dialog shown with title = \"" + title + "\" and message = \"" + text + "\"");
		setMessage(resources.getString(ResourceIds.errorDialogText));
		showErrorMessage(title, text);
	}
		
	public void showErrorForType(ErrorType error) {

		// Only records the pending inspect error; the switch below still runs and builds the text,
		// which showErrorMessage then redirects.
		if(CalraNiaHelper.isCalraNiaEnabled() && CalraNiaHelper.isResourceReady()) {
			AppLogger.verbose("ErrDialog", "Inspect Connection is enabled. Error key found for type: " + error);
			pendingInspectError = true;
			inspectErrorType = error;
		}

		// Each group of related types shares one message resource, and every branch makes at most
		// one show call before leaving. For example, ERROR_PNA_ICA_STORE_NULL formats its error
		// code into icaStoreNullError and shows it under the errorTitle resource.
		switch (error) {
		case ERROR_ACCOUNTS_DOCUMENT_INVALID_REQUEST:
		case ERROR_DISCOVERY_DOCUMENT_INVALID_REQUEST: 
		case ERROR_ENDPOINT_DOCUMENT_INVALID_REQUEST:
		case ERROR_SF_RESOURCE_DOCUMENT_INVALID_REQUEST:
		case ERROR_PNA_RESOURCE_DOCUMENT_INVALID_REQUEST:
			showErrorResource(ResourceIds.documentInvalidRequestError, error);
			return;
		case ERROR_ACCOUNTS_DOCUMENT_STORE_NULL:
		case ERROR_DISCOVERY_DOCUMENT_STORE_NULL: 
		case ERROR_ENDPOINT_DOCUMENT_STORE_NULL:
		case ERROR_SF_RESOURCE_DOCUMENT_STORE_NULL:
		case ERROR_PNA_RESOURCE_DOCUMENT_STORE_NULL:
		// An unavailable PNA response resource is grouped with the null-store errors and shares
		// their message.
		case ERROR_PNA_RESPONSE_RESOURCE_UNAVAILABLE:
			showErrorResource(ResourceIds.documentStoreNullError, error);
			return;
		case ERROR_DISCOVERY_DOCUMENT_NO_STORE_URL: 
		case ERROR_ENDPOINT_DOCUMENT_NO_STORE_URL:
		case ERROR_SF_RESOURCE_DOCUMENT_NO_STORE_URL:
		case ERROR_PNA_RESOURCE_DOCUMENT_NO_STORE_URL:
			showErrorResource(ResourceIds.documentNoStoreUrlError, error);
			return;
		case ERROR_DISCOVERY_DOCUMENT_URI_NULL: 
		case ERROR_ENDPOINT_DOCUMENT_URI_NULL:
		case ERROR_SF_RESOURCE_DOCUMENT_URI_NULL:
		case ERROR_PNA_RESOURCE_DOCUMENT_URI_NULL:
			showErrorResource(ResourceIds.documentUriNullError, error);
			return;
		case ERROR_ACCOUNTS_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION:
		case ERROR_DISCOVERY_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION:
		case ERROR_ENDPOINT_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION:
		case ERROR_SF_RESOURCE_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION:
		case ERROR_PNA_RESOURCE_DOCUMENT_CREATE_REQUEST_AUTHMAN_EXCEPTION:
			showErrorResource(ResourceIds.documentCreateRequestError, error);
			return;	
		case ERROR_ACCOUNTS_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
		case ERROR_DISCOVERY_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
		case ERROR_ENDPOINT_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
		case ERROR_SF_RESOURCE_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
		case ERROR_PNA_RESOURCE_DOCUMENT_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
			// Execute-request failures on documents get the network error title instead of the
			// default title.
			showErrorWithTitleResource(ResourceIds.documentExecuteRequestError, error, ResourceIds.networkErrorTitle);
			return;		
		case ERROR_ACCOUNTS_DOCUMENT_RESPONSE_UNEXPECTED:
		case ERROR_DISCOVERY_DOCUMENT_RESPONSE_UNEXPECTED:
		case ERROR_ENDPOINT_DOCUMENT_RESPONSE_UNEXPECTED:
		case ERROR_PNA_RESOURCE_DOCUMENT_RESPONSE_UNEXPECTED:
			showErrorResource(ResourceIds.documentResponseUnexpectedError, error);
			return;
		case ERROR_ACCOUNTS_DOCUMENT_RESPONSE_COPY_EXCEPTION:
		case ERROR_DISCOVERY_DOCUMENT_RESPONSE_COPY_EXCEPTION:
		case ERROR_ENDPOINT_DOCUMENT_RESPONSE_COPY_EXCEPTION:
		case ERROR_SF_RESOURCE_DOCUMENT_RESPONSE_COPY_EXCEPTION:
		case ERROR_PNA_RESOURCE_DOCUMENT_RESPONSE_COPY_EXCEPTION:
			showErrorResource(ResourceIds.documentResponseCopyError, error);
			return;
		case ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION:
		case ERROR_DISCOVERY_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION:
		case ERROR_ENDPOINT_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION:
		case ERROR_PNA_RESOURCE_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION:
			showErrorResource(ResourceIds.xmlParserInstantiationError, error);
			return;
		case ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION:
		case ERROR_DISCOVERY_DOCUMENT_XML_PARSER_PARSING_EXCEPTION:
		case ERROR_ENDPOINT_DOCUMENT_XML_PARSER_PARSING_EXCEPTION:
		case ERROR_SF_RESOURCE_DOCUMENT_XML_PARSER_PARSING_EXCEPTION:
		case ERROR_PNA_RESOURCE_DOCUMENT_XML_PARSER_PARSING_EXCEPTION:
		// This token-validation parser error shares the parsing message rather than the
		// instantiation one.
		case ERROR_SF_TOKEN_VALIDATE_XML_PARSER_INSTANTIATION_EXCEPTION:
			showErrorResource(ResourceIds.xmlParserParsingError, error);
			return;
		case ERROR_ACCOUNTS_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR:
		case ERROR_DISCOVERY_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR:
		case ERROR_ENDPOINT_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR:
		case ERROR_PNA_RESOURCE_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR:
			showErrorResource(ResourceIds.documentServiceReturnNullError, error);
			return;
		case ERROR_SF_IMAGE_INVALID_REQUEST:
		case ERROR_SF_ICA_INVALID_REQUEST:
		case ERROR_PNA_ICA_INVALID_REQUEST:
			showErrorResource(ResourceIds.icaInvalidRequestError, error);
			return;
		case ERROR_SF_IMAGE_STORE_NULL:
		case ERROR_SF_ICA_STORE_NULL:
		case ERROR_PNA_ICA_STORE_NULL:
			showErrorResource(ResourceIds.icaStoreNullError, error);
			return;
		case ERROR_SF_IMAGE_NO_STORE_URL:
		case ERROR_SF_ICA_NO_STORE_URL:
		case ERROR_PNA_ICA_NO_STORE_URL:
			showErrorResource(ResourceIds.icaNoStoreUrlError, error);
			return;
		case ERROR_SF_IMAGE_RESOURCES_NULL_OR_EMPTY:
		case ERROR_SF_ICA_RESOURCE_NULL:
		case ERROR_PNA_ICA_RESOURCE_NULL:
			showErrorResource(ResourceIds.icaResourceNullError, error);
			return;
		case ERROR_SF_IMAGE_AM_PARAMS_NULL:
		case ERROR_SF_ICA_AM_PARAMS_NULL:
		case ERROR_PNA_ICA_AM_PARAMS_NULL:
			showErrorResource(ResourceIds.icaAmParamsNullError, error);
			return;
		case ERROR_SF_IMAGE_CREATE_REQUEST_AUTHMAN_EXCEPTION:
		case ERROR_SF_ICA_CREATE_REQUEST_AUTHMAN_EXCEPTION:
		case ERROR_PNA_ICA_CREATE_REQUEST_AUTHMAN_EXCEPTION:
			showErrorResource(ResourceIds.icaCreateRequestError, error);
			return;	
		case ERROR_SF_IMAGE_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
		case ERROR_SF_ICA_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
		case ERROR_PNA_ICA_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
			showErrorResource(ResourceIds.icaExecuteRequestError, error);
			return;		
		case ERROR_SF_IMAGE_RESPONSE_UNEXPECTED:
		case ERROR_SF_ICA_RESPONSE_UNEXPECTED:
		case ERROR_PNA_ICA_RESPONSE_UNEXPECTED:
			showErrorResource(ResourceIds.icaResponseUnexpectedError, error);
			return;
		case ERROR_SF_IMAGE_RESPONSE_COPY_EXCEPTION:
		case ERROR_SF_ICA_RESPONSE_COPY_EXCEPTION:
		case ERROR_PNA_ICA_RESPONSE_COPY_EXCEPTION:
			showErrorResource(ResourceIds.icaResponseCopyError, error);
			return;
		case ERROR_SF_IMAGE_SERVICE_RETURN_NULL_WITHOUT_ERROR:
		case ERROR_SF_ICA_SERVICE_RETURN_NULL_WITHOUT_ERROR:
		case ERROR_PNA_ICA_SERVICE_RETURN_NULL_WITHOUT_ERROR:
			showErrorResource(ResourceIds.icaServiceReturnNullError, error);
			return;
		case ERROR_SF_ICA_NO_MORE_ACTIVE_SESSION_ERROR:
			showErrorResource(ResourceIds.noMoreActiveSessionError, error);
			return;			
		case ERROR_SF_ICA_NO_LICENSE_ERROR:
			showErrorResource(ResourceIds.noLicenseError, error);
			return;	
		case ERROR_SF_ICA_NO_DESKTOP_AVAILABLE_ERROR:
			showErrorResource(ResourceIds.noDesktopAvailableError, error);
			return;	
		case ERROR_SF_ICA_CANNOT_CONNECT_TO_WORKSTATION_ERROR:
			showErrorResource(ResourceIds.cannotConnectToWorkstationError, error);
			return;			
		case ERROR_SF_ICA_MAINTENANCE_ERROR:
			showErrorResource(ResourceIds.maintenanceError, error);
			return;		
		case ERROR_SF_ICA_RESOURCE_ERROR:
			showErrorResource(ResourceIds.resourceError, error);
			return;
		case ERROR_SF_ICA_GENERAL_APP_LAUNCH_ERROR:
			showErrorResource(ResourceIds.generalAppLaunchError, error);
			return;
		case ERROR_SF_ICA_RETRY_UNKNOWN_ERROR:
			showErrorResource(ResourceIds.retryUnknownError, error);
			return;		
		case ERROR_SF_ICA_RETRY_REBOOTING_ERROR:
			showErrorResource(ResourceIds.retryRebootingError, error);
			return;
		case ERROR_SF_ICA_RETRY_RESUMING_ERROR:
			showErrorResource(ResourceIds.retryResumingError, error);
			return;
		case ERROR_LOG_DOWNLOAD_FAILED:
			showErrorResource(ResourceIds.logDownloadFailedError, error);
			return;	
		// Store conflicts are shown under the store error title.
		case ERROR_MSTORE_STORE_ALREADY_IN_USE:
			showErrorWithTitleResource(ResourceIds.storeAlreadyInUseError, error, ResourceIds.storeErrorTitle);
			return;		
		case ERROR_MSTORE_STORE_IS_SECOND_FD_XM_STORE:
			showErrorWithTitleResource(ResourceIds.secondFdXmStoreError, error, ResourceIds.storeErrorTitle);
			return;		
		case ERROR_AUTHMAN_NETWORK_EXCEPTION:
			showErrorWithTitleResource(ResourceIds.networkExceptionError, error, ResourceIds.networkErrorTitle);
			return;
		// These types return without any show call, so a flag set above stays set until some later
		// showErrorMessage call consumes it.
		case ERROR_AUTHMAN_CANCELLED_BY_USER:	
		case ERROR_CFACTORY_USER_CANCELLED:
		case ERROR_MSTORE_STORE_SELECTION_USER_CANCELLED:
		case ERROR_CFACTORY_TIMEOUT_ERROR:
			// These errors need not show any error message dialog
			return;
		case ERROR_DETECTION_DNS_LOOKUP_FAILED:
			showErrorResource(ResourceIds.dnsLookupFailedError, error);
			return;
		case SERVICE_RECORD_FILE_NOT_FOUND: 
			showErrorResource(ResourceIds.serviceRecordFileNotFoundError, error);
			return;
		case ERROR_GATEWAY_DETECTION_AUTHMAN_EXCEPTION:
			showErrorWithTitleResource(ResourceIds.gatewayDetectionError, error, ResourceIds.gatewayErrorTitle);
			return;
		case ERROR_AUTHMAN_PROTOCOL_EXCEPTION:
			showErrorWithTitleResource(ResourceIds.protocolError, error, ResourceIds.protocolErrorTitle);
			return;
		// Smartcard messages are plain strings with no error code formatted in, and they go
		// straight to the default-title path.
		case SMARTCARD_COULD_NOT_BE_DETECTED:
			//Show Generic Title Information
			showDefaultTitleError(resources.getString(ResourceIds.smartcardNotDetected));
			return;
		case SMARTCARD_DISABLED:
			//Show Generic Title Information
			showDefaultTitleError(resources.getString(ResourceIds.smartcardDisabled));
			return;
		case ERROR_SMARTCARD_EJECTED:
			//Show Generic Title Information
			showDefaultTitleError(resources.getString(ResourceIds.smartcardEjected));
			return;
		case ERROR_MSTORE_PREFEERED_STORE_DIALOG_RESPONE_EMPTY:
			//Show Generic Title Information
			showErrorResource(ResourceIds.preferredStoreResponseEmptyError, error);
			return;
		// Every SaaS app failure shares one message, told apart only by the error code formatted
		// into it.
		case GET_SAAS_APP_STORE_NULL:
		case GET_SAAS_APP_STORE_NO_STORE_URL:
		case GET_SAAS_APP_STORE_INVALID_REQUEST:
		case GET_SAAS_APP_PARAMS_NULL:
		case GET_SAAS_APP_ACCESS_TOKEN_URI_NULL:
		case GET_SAAS_APP_CREATE_REQUEST_AUTHMAN_EXCEPTION:
		case GET_SAAS_APP_EXECUTE_REQUEST_AUTHMAN_EXCEPTION:
		case GET_SAAS_APP_RESPONSE_UNEXPECTED:
		case GET_SAAS_APP_RESPONSE_COPY_EXCEPTION:
		case GET_SAAS_APP_REQUEST_TYPE_INCORRECT:
		case GET_SAAS_APP_RESPONSE_TYPE_INCORRECT:
			showErrorResource(ResourceIds.saasAppError, error);
			return;
		case ERROR_FILE_URI_NULL:
			showErrorResource(ResourceIds.fileUriNullError, error);
			return;
		case ERROR_AUTHMAN_SESSION_EXPIRED:
			// Session expired: clear the session cookies first
			PlatformHelper.clearSessionCookies();
			showErrorResource(ResourceIds.sessionExpiredError, error);
			return;
		case ERROR_NO_NETWORK:
			showErrorResource(ResourceIds.noNetworkError, error);
			return;
		case ERROR_LAUNCH_SESSION_INVALID_RESPONSE_RESULT:
			showErrorResource(ResourceIds.launchSessionInvalidResponseError, error);
			return;
		case ERROR_DETECTION_CANNOT_DETECT_SERVER:
			showErrorResource(ResourceIds.cannotDetectServerError, error);
			return;
		case ERROR_AUTHMAN_ACCESS_DENIED:
			showErrorResource(ResourceIds.accessDeniedError, error);
			return;
		case ERROR_STORE_CONFIG_NO_STORE_ID:
			showErrorResource(ResourceIds.noStoreIdError, error);
			return;
		case ERROR_MSTORE_STORE_SELECTION_INCORRECT_RESPONSE:
			showErrorResource(ResourceIds.storeSelectionIncorrectResponseError, error);
			return;
		case ERROR_MSTORE_PREFERRED_STORE_TYPE_UNKNOWN:
			showErrorResource(ResourceIds.preferredStoreTypeUnknownError, error);
			return;
		case ERROR_MSTORE_PREFEERED_STORE_CLASS_TYPE_INCORRECT:
			showErrorResource(ResourceIds.preferredStoreClassTypeIncorrectError, error);
			return;
		case ERROR_LOADER_PNA_AUTH_RESPONSE_ERROR:
			showErrorResource(ResourceIds.pnaAuthResponseError, error);
			return;
		case ERROR_AUTO_CONFIGURATION_FAILED:
			showErrorResource(ResourceIds.autoConfigurationFailedError, error);
			return;
		case ERROR_STORE_DETECTION_FAILED:
		case ERROR_STORE_DETECTION_FAILED_WITH_NONE:
			showErrorResource(ResourceIds.storeDetectionFailedError, error);
			return;
		case ERROR_DETECTION_MALFORMED_URL:
			// Malformed URLs reuse the network exception message under the default title, whereas
			// ERROR_AUTHMAN_NETWORK_EXCEPTION also uses the network title.
			showErrorResource(ResourceIds.networkExceptionError, error);
			return;
		case ERROR_MSTORE_INVALID_RESPONSE:
			showErrorResource(ResourceIds.invalidResponseError, error);
			return;
		case ERROR_LOADER_STOREFRONT_INVALID_RESPONSE_TYPE:		
		case ERROR_MSTORE_INVALID_RESPONSE_RESULT:
			showErrorResource(ResourceIds.invalidResponseResultError, error);
			return;
		case ERROR_POLICY_SIGNING_VALIDATION_FAILED:
			// Title and message both come straight from resources, without the error code; break
			// leaves the switch, which ends the method just as the returns do.
			showErrorAndDismiss(getContext().getString( ResourceIds.policySigningValidationTitle),
					getContext().getString( ResourceIds.policySigningValidationMessage ) );
			break;
		case ERROR_SF_RESOURCE_DOCUMENT_RESPONSE_UNEXPECTED:
			//Generic error message for SF document response Unexpected error.
			showErrorWithTitleResource(ResourceIds.resourceDocumentResponseUnexpectedError, error, ResourceIds.resourceDocumentErrorTitle);
			return;
		default:
			//Show Generic Information
			showGenericError(error);
			return;
		}

	}

	/**
	 * Like showErrorDialog but without setting the errorDialogText message; it still goes through
	 * showErrorMessage, so a pending inspect error is consumed here too.
	 */
	public void showErrorNoInspect(String title, String text) {
		AppLogger.traceError2("ErrDialog", "ErrorDialog", "Dialog shown with title = \"" + title + "\" and message = \"" + text + "\"");
		showErrorMessage(title, text);
	}

	/**
	 * Formats the error code into the message resource with String.format and shows the result
	 * under the default errorTitle title.
	 */
	protected void showErrorResource(int resourceIndex, ErrorType error) {
		String text =  String.format(resources.getString(resourceIndex), error.getErrorCode());
		showDefaultTitleError(text);
	}	


	/**
	 * Same formatting as showErrorResource, but the title comes from its own resource and the pair
	 * goes to showErrorDialog directly.
	 */
	protected void showErrorWithTitleResource(int resourceIndex, ErrorType error, int titleResourceIndex) {
		String text =  String.format(resources.getString(resourceIndex),  error.getErrorCode());
		String title =  resources.getString(titleResourceIndex);
		showErrorDialog(title, text);
		return;
	}

	/**
	 * Sets the message through setMessageResource with the resource id rather than a resolved
	 * string, then follows the same showErrorMessage path.
	 */
	public void showErrorAndDismiss(String title, String text) {	
		AppLogger.traceError2("ErrDialog", "ErrorDialog", "Dialog shown with title = \"" + title + "\" and message = \"" + text + "\"");
		setMessageResource(ResourceIds.errorDialogText);
		showErrorMessage(title, text);
	}	
}
