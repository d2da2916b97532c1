package com.pelvaro.auth.exceptions;

/**
 * Represents an exception when primary authentication fails
 *
 */
public class PrimaryAuthException extends AuthManException {
	private static final long serialVersionUID = 4451693035858114711L;

	/**
	 * Specific reasons for primary authentication failure
	 */
	public enum ErrorCode {
		Other,
		BadGatewaySessionCredentials,
		UnsuitableProtocol,
		InvalidGatewaySession,
		GatewayOutOfLicenses,
		GatewayVPNErrorCookieCode
    }

	/**
	 * Specific reasons for primary authentication failure based on CookieCode returned
	 */
	public enum VpnErrorCookieCode {
        InvalidCredentials(4001),
		LoginNotPermitted(4002),
		ServerTimeout(4003),
		SystemError(4004),
		SocketErrorToAuthServer(4005),
		UsernameBadFormat(4006),
		PasswordBadFormat(4007),
		PaswordMismatch(4008),
		UserNotFound(4009),
		RestrictedLoginHours(4010),
		AccountDisabled(4011),
		PasswordExpired(4012),
		NoDialInPermission(4013),
		ErrorChangingPassword(4014),
		AccountLocked(4015),
		Unknown(-9999999);
        
		private int numVal;
        
		VpnErrorCookieCode(int numVal) {
			this.numVal = numVal;
		}

		public int getNumVal() {
			return numVal;
		}
    	
		public static VpnErrorCookieCode fromCookieString(String errCodeStr) {
			try {
				// Surrounding whitespace is ignored; a null value fails parsing and maps to
				// Unknown through the catch below.
				int cookieNum = Integer.parseInt((errCodeStr) != null ? errCodeStr.trim() : errCodeStr);
				// A linear scan is enough for this short list; the first match wins, so numeric
				// values must stay distinct.
				for (VpnErrorCookieCode errCode : VpnErrorCookieCode.values()) {
					if (errCode.getNumVal() == cookieNum)
						return errCode;
				}
				
				// Valid numbers outside the listed codes also map to Unknown; for example "5000"
				// gives Unknown.
				return VpnErrorCookieCode.Unknown;
			}
			catch( NumberFormatException ex) {
				return VpnErrorCookieCode.Unknown;
			}
			
		}
    }
		
	
	// Member variables
	private final ErrorCode m_error;
	private final String m_vpnErrorCookieString;
	private final VpnErrorCookieCode m_vpnErrorCode;

	// Constructor
	public PrimaryAuthException(String message) {
		super(message);

		// Without a specific reason the code is Other and no cookie value is recorded.
		m_error = ErrorCode.Other;
		m_vpnErrorCookieString = null;
		m_vpnErrorCode = VpnErrorCookieCode.Unknown;
	}

	// Constructor
	public PrimaryAuthException(String message, ErrorCode error){
		super(message);
		
		m_error = error;
		m_vpnErrorCookieString = null;
		m_vpnErrorCode = VpnErrorCookieCode.Unknown;
	}

	// Constructor
	public PrimaryAuthException(String message, ErrorCode error, String vpnErrorString){
		super(message);
		
		m_error = error;
		
		m_vpnErrorCookieString = vpnErrorString;
		// The code is always derived from the stored string, so the two values stay consistent;
		// null gives Unknown.
		m_vpnErrorCode = VpnErrorCookieCode.fromCookieString(m_vpnErrorCookieString);
	}

	/**
	 * Gets the detailed information about primary authentication error
	 * @return
	 */
	public ErrorCode getErrorCode(){
		return m_error;
	}
	
	/**
	 * Gets the error code returned for the NSC_VPNERR cookie
	 * Returns Unknown if no VPNERR cookie was returned or its value was not recognised
	 * @return VPNErrorCookieCode Enum
	 */
	public VpnErrorCookieCode getVpnErrorCookieCode() {
		return m_vpnErrorCode;
	}

	/**
	 * Gets the value of the NSC_VPNERR cookie
	 * Returns null if no VPNERR cookie was returned
	 * @return String value of the original NSC_VPNERR code value
	 */
	public String getVpnErrorCookieString() {
		return m_vpnErrorCookieString;
	}
	
}
