package com.rsa.securidlib;

/**
 * Contains one-time password and related values
 *
 */
public final class Otp {

	/**
	 * The one-time password
	 */
	private String otp;

	/**
	 * The number of seconds until the token code expires
	 */
	private int timeRemaining;

	/**
	 * default constructor
	 */
	private Otp() {
		// The no-argument form uses an empty code and -1 as its time-remaining value; a real
		// interval never leaves -1 seconds.
		this.otp = "";
		this.timeRemaining = -1;
	}

	/**
	 * Constructor
	 * 
	 * @param otp The one-time password
	 * @param timeRemaining The number of seconds until the token code expires
	 */
	Otp(String otp, int timeRemaining){
		if(null == otp)
		{
			// Throwing null raises a NullPointerException, so a null code is rejected before any
			// field is set.
			throw null;
		}
		this.otp = otp;
		this.timeRemaining = timeRemaining;
	}

	/**
	 * Returns the one-time password
	 * 
	 * @return The one-time password
	 */
	public String getOtp(){
		return otp;
	}

	/**
	 * Returns the number of seconds remaining until the token expires
	 * 
	 * @return the number of seconds remaining until the token expires
	 */
	public int getTimeRemaining(){
		return timeRemaining;
	}

}
