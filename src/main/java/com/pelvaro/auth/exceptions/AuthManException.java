package com.pelvaro.auth.exceptions;

import com.pelvaro.auth.impl.AuthUtils;
import com.pelvaro.auth.impl.NetworkExceptionCauseAnalyser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Base class of all exceptions thrown by user facing APIs.
 * @method setInnerException - Sets the inner exception associated with this exception
 * @method getInfo - Returns the full error message including any additional nested information
 * @method toVerboseString - Returns the same details as getInfo, but including stack trace - suitable for writing to a log
 */
public class AuthManException extends Exception {
	/**
	 * Bump this only when the serialized form changes, so stored or sent instances keep
	 * deserializing.
	 */
	private static final long serialVersionUID = 3391274129624705067L;

	/**
	 * Extra context lines appended by addInfo and shown by getInfo in insertion order; duplicates
	 * are kept.
	 */
	private List<String> m_additionalInfo = new ArrayList<>();

	/**
	 * Constructs a new exception with the specified message.
	 * @param message the detail message
	 */
	protected AuthManException(String message) {
		super(message);
	}
	
	/**
	 * Constructs a new exception with the specified message and cause.
	 * @param message the detail message
	 * @param cause the cause
	 */
	protected AuthManException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Bad argument exception
	 * @param context - additional message
	 * @return
	 */
	public static BadArgumentException badArgument(String context) {
		// Every factory logs at debug level before building the exception, so a record exists even
		// if the caller never throws it.
		AuthUtils.logDebugFormatted("AuthManException.illegalArgument: %s", context);
		return new BadArgumentException(context);
	}
	
	/**
	 * Cancelled by user exception
	 * @param message - additional message
	 * @return
	 */
	public static CancelledByUserException cancelledByUser(String message) {
		AuthUtils.logDebugFormatted("AuthManException.cancelledByUser: %s", message);
		return new CancelledByUserException(message);
	}

	/**
	 * Session expired exception
	 * @param context - additional message
	 * @return
	 */
	public static SessionExpiredException sessionExpired(String context) {
		AuthUtils.logDebugFormatted("AuthManException.cancelledByUser: %s", context);
		return new SessionExpiredException(context);
	}
	
	/**
	 * Authentication service exception
	 * @param fmt - message and format args
	 * @return
	 */
	public static AuthManException authServiceError(String fmt, Object...args) {
		// The message is formatted once here and the same text is both logged and used as the
		// exception message.
		String message = AuthUtils.formatMessage(fmt, args);
		AuthUtils.logDebugFormatted("AuthManException.authServiceError: %s", message);
		return new PrimaryAuthException(message);
	}
	
	/**
	 * Logon not allowed - the request flags disallowed logon, but the requested operation
	 * requires the user to logon
	 * @return
	 */
	public static AuthManException logonNotAllowed() {
		String message = "A logon was required, but the request flags disallowed logon";
		AuthUtils.logDebugFormatted("AuthManException.logonNotAllowed: %s", message);
		return new PrimaryAuthException(message);
	}
	
	/**
	 * Temporary failure exception
	 * @param context - additional message
	 * @return
	 */
	public static TemporaryFailureException temporaryFailure(String context){
		AuthUtils.logDebugFormatted("AuthManException.temporaryFailure: %s", context);
		return new TemporaryFailureException(context);
	}
	
	/**
	 * Primary authentication error
	 * @return
	 */
	public static AuthManException primaryAuthError(PrimaryAuthException.ErrorCode reason) {
		String args = AuthUtils.formatMessage("Primary authentication error: %s", reason);
		AuthUtils.logDebugFormatted("AuthManException.primaryAuthError: %s", args);
		return new PrimaryAuthException(args, reason);
	}
	
	/**
	 * The gateway returned a VPN error cookie code
	 * @param vpnErrorCode - The CookieValue of the NSC_VPNERR cookie set by the Gateway
	 * @return - an AuthManException
	 */
	public static AuthManException gatewayErrorFromVpnCookie(String vpnErrorCode) {
		// An unparsable or unrecognised cookie value still produces a message, shown with the
		// Unknown code.
		String message = String.format("The gateway response contained an NSC_VPNERR cookie with value '%s' (%s)", vpnErrorCode, PrimaryAuthException.VpnErrorCookieCode.fromCookieString(vpnErrorCode));
		AuthUtils.logDebugFormatted("AuthManException.gatewayErrorFromVpnCookie: %s", message);
		// The raw cookie string is passed on so the exception can expose both the original text
		// and the parsed code.
		return new PrimaryAuthException(message, PrimaryAuthException.ErrorCode.GatewayVPNErrorCookieCode, vpnErrorCode);
	}

	/**
	 * An HTTP proxy reported an error status while accessing the request's URI
	 * @param request - the request being sent
	 * @param status - the status reported by the proxy
	 * @return - an AuthManException
	 */
	public static AuthManException httpProxyError(HttpUriRequest request, int status) {
		String message = AuthUtils.formatMessage("An HTTP proxy reported error %s while accessing '%s'", status, request.getURI());
		AuthUtils.logDebugFormatted("AuthManException.httpProxyError: %s", message);
		// Proxy errors are reported as network failures, not protocol errors, so callers treat
		// them like connectivity problems.
		return new NetworkException("IOException: " + message);
	}
	
	/**
	 * Throws an authentication exception indicating that the function failed during logon because no
	 * license slot was available on the server.
	 * @return - an AuthManException
	 */
	public static AuthManException outOfLicenses() {
		String message = "The server is out of licenses";
		AuthUtils.logDebugFormatted("AuthManException.primaryAuthError: %s", message);
		return new PrimaryAuthException(message, PrimaryAuthException.ErrorCode.GatewayOutOfLicenses);
	}

	/**
	 * Access denied exception
	 * @param context - additional message
	 * @return
	 */
	public static AuthManException accessDenied(String context) {
		AuthUtils.logDebugFormatted("AuthManException.accessDenied: %s", context);
		return new AccessDeniedException(context);
	}

	/**
	 * Protocol error exception
	 * @param fmt - message format string
	 * @param args - format arguments
	 * @return
	 */
	public static AuthManException protocolError(String fmt, Object... args) {
		return protocolError(AuthUtils.formatMessage(fmt, args));		
	}

	/**
	 * Protocol error exception
	 * @param context - additional message
	 * @return
	 */
	public static AuthManException protocolError(String context) {
		AuthUtils.logDebugFormatted("AuthManException.protocolError: %s", context);
		return new ProtocolException(context);
	}

	/**
	 * No connectivity exception
	 * @param context - additional message
	 * @param innerException - the inner exception
	 * @return
	 */
	public static NetworkException noConnectivity(Exception innerException, String context) {
		AuthUtils.logDebugFormatted("AuthManException.noConnectivity: %s", context);
		NetworkException e = new NetworkException(context);
		// A null inner exception leaves the cause unset, because setInnerException ignores null.
		e.setInnerException(innerException);
		return e;
	}

	/**
	 * No connectivity exception
	 * @param context - additional message
	 * @return
	 */
	public static NetworkException noConnectivity(String context) {
		AuthUtils.logDebugFormatted("AuthManException.noConnectivity: %s", context);
		return new NetworkException(context);
	}

	/**
	 * User interaction was required, but the request flags disallowed it
	 * @return - an AuthManException
	 */
	public static AuthManException interactionNotAllowed(){
		String context = "User interaction was required, but the request flags disallowed logon";
		AuthUtils.logDebugFormatted("AuthManException.interactionNotAllowed: %s", context);
		return new InteractionNotAllowedException(context);
	}
	
	/**
	 * Creates an exception indicating Certificate auth against the gateway failed
	 * because no key manager was available.
	 * @return - an AuthManException
	 */
	public static AuthManException noKeyManagerForCertificateAuth(){
		String context = "Certificate auth to gateway failed." ;
		AuthUtils.logDebugFormatted("AuthManException.noKeyManagerForCertificateAuth: %s", context);
		return new NoKeyManagerException(context);
	}
	
	/**
	 * Records an exception indicating that the function failed because of an unexpcted error during reading a network entity at a certain URI.  
	 * @param Exception exc - The original exception
	 * @param String msg - The supplemental details 
	 * @return the populated internal exception
	 */
	public static AuthManException networkEntityReadError(Exception exc, String msg) {
		AuthUtils.logDebugFormatted("AuthManException.networkEntityReadError caught exception: %s", msg);
		AuthManException e = new NetworkException("NetworkException: " + msg);
		e.setInnerException(exc);
		return e;
	}
	
	/**
	 * Generate a network IO error from a message, an exception and whether we allow certificate authentication.
	 */
	public static AuthManException networkIOError(Exception exn, boolean allowCertificateAuth, String message) {
		if (exn != null) {
			// The analyser picks the exception subtype; the certificate flag changes which SSL
			// failures it reports.
			NetworkExceptionCauseAnalyser.AnalysisResult analysis = NetworkExceptionCauseAnalyser.analyse(exn, allowCertificateAuth);
			String msg = analysis.getMessage();
			AuthManException ex;
			
			switch (analysis.getFailureCause()) {
				case NetworkFailure:
					ex = new NetworkException(msg, exn);
					break;
				case ServerCertificateRejected:
					// The certificate exception from the analysis is carried along so callers can
					// inspect the rejected server certificate.
					ex = new ServerCertificateException(msg, exn, analysis.getCertificateException());
					break;
				case ClientCertificateExpired:
					ex = new ClientCertificateException(msg, exn, analysis.getSslException());
					break;
				case SSLFailure:
					ex = new SSLFailureException(msg, exn, analysis.getSslException());
					break;
				default:
					AuthUtils.logDebugFormatted("###### Unhandled NetworkFailureCause case! #####");
					// Any new failure cause added to the analyser ends up here as a
					// SystemException until it gets its own case.
					ex = new SystemException("Unhandled NetworkFailureCause case " + analysis.getFailureCause().toString());
					break;
			}
			
			// The caller's message goes into the extra info, while the analyser's message stays
			// the main message.
			ex.addInfo(message);	
			return ex;
		}
		else {
			// A null exception is rejected outright instead of producing an exception with no
			// cause to analyse.
			throw new NullPointerException("AuthManException.networkIOError given null exception.");
		}
	}
	
	/**
	 * Format error exception
	 * @param fmt - message format string
	 * @param args - format arguments
	 * @return 
	 */
	public static FormatException formatError(String fmt, Object...args) {
		// Passing null means the resulting FormatException has no cause.
		return formatError(null, fmt, args);
	}

	/**
	 * Format error exception
	 * @param innerException - the inner exception
	 * @param fmt - message format string
	 * @param args - format arguments
	 * @return 
	 */
	public static FormatException formatError(Exception innerException, String fmt, Object...args) {
		return formatError(innerException, AuthUtils.formatMessage(fmt, args));
	}

	/**
	 * Format error exception
	 * @param innerException - the inner exception
	 * @param context - Error
	 * @return 
	 */
	public static FormatException formatError(Exception innerException, String context) {
		AuthUtils.logDebugFormatted("AuthManException.formatError: %s", context);
		FormatException e = new FormatException(context);
		e.setInnerException(innerException);
		return e;
	}

	/**
	 * Records an exception indicating that an internal error occurred during execution of the function.
	 * @param innerException 
	 * @param context 
	 * @return an AuthManException, populated.
	*/
	public static SystemException systemError(Throwable innerException, String context) {
		SystemException e = new SystemException(context);
		e.setInnerException(innerException);
		// The verbose string includes the stack trace, so the debug log gets the full cause chain
		// for internal errors.
		AuthUtils.logDebugFormatted("AuthManException.systemError: %s", e.toVerboseString());
		
		return e;
	}
	
	/**
	 * Records an exception indicating that an internal error occurred during execution of the function.
	 */
	public static SystemException systemError(String context) {
		// The cast picks the Throwable overload; without it the call would be ambiguous with the
		// varargs overload.
		return systemError((Throwable)null, context);
	}

	/**
	 * Records an exception indicating that an internal error occurred during execution of the function.
	 */
	public static SystemException systemError(String fmt, Object... args) {
		// The null here picks the two-argument overload with no cause after formatting.
		return systemError(null, AuthUtils.formatMessage(fmt, args));
	}

	/**
	 * Maximum auth attempts reached in a loop
	 * @return AuthManException
	 */
	public static AuthManException maxAuthLoopAttemptsExceeded() {
		return protocolError("The maximum allowed attempts using the authentication loop has been exceeded");
	}
	
	/**
	 * No suitable logon protocol 
	 * @return - an AuthManException
	 */
	public static AuthManException noSuitableLogonProtocol() {
		String context = "None of the logon protocols offered by the Authentication Service were both supported and allowed";
		AuthUtils.logDebugFormatted("AuthManException.noSuitableLogonProtocol: %s", context);
		return new PrimaryAuthException(context);
	}
	

	/**
	 * Aborted operation
	 * @return - an AuthManException
	 */
	public static AuthManException operationAborted() {
		return operationAborted("The operation was cancelled programatically");
	}

	/**
	 * Aborted operation
	 * @return - an AuthManException
	 */
	public static AuthManException operationAborted(String context) {
		// Only the event is logged, not the context text.
		AuthUtils.logDebugFormatted("AuthManException.operationAborted");
		return new OperationAbortedException(context);
	}
	
	/**
	 * Add additional contextual information to this exception
	 * @param fmt
	 * @param args
	 */
	public void addInfo(String fmt, Object... args) {
		addInfo(AuthUtils.formatMessage(fmt, args));
	}	
	
	/**
	 * Add additional contextual information to this exception
	 * @param info
	 */
	public void addInfo(String info) {
		// Null is accepted and will show as "null" in getInfo.
		m_additionalInfo.add(info);
	}
	
	/**
	 * Gets the detailed message for this error, plus any additional context
	 * @return
	 */
	public String getInfo(){
		StringBuilder sb = new StringBuilder();
		sb.append(getMessage());
		// The "Extra info" section is left out entirely when nothing was added, so getInfo then
		// equals getMessage.
		if (m_additionalInfo.size() > 0) {
			sb.append("\n    Extra info:");
			for (String info : m_additionalInfo) {
				sb.append("\n        ");
				sb.append(info);
			}
		}
		return sb.toString();
	}

	/**
	 * Sets the inner exception for the current exception.
	 * @param innerException 
	 */
	void setInnerException(Throwable innerException) {
		if (innerException != null) {
			// initCause may be called only once and not after a cause was given to the
			// constructor; a second call throws IllegalStateException.
			initCause(innerException);
		}
	}

	/**
	 * Return an verbose descriptive string.
	 * @return a detailed string
	 */
	public String toVerboseString() {
		StringWriter sw = new StringWriter();
		printStackTrace(new PrintWriter(sw));
		String stack = sw.toString();

		// Tab-indented stack frames are re-indented with eight spaces to line up with the extra
		// info lines above.
		return AuthUtils.formatMessage("%s\n    Stack:\n        %s", getInfo(), stack.replace("\n\t", "\n        "));
	}
}
