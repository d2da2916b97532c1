/*
 * Checked exception that carries an AsyncTaskStatus, so callers read the failure reason through
 * getErrorCode rather than from a message.
 */
package com.pelvaro.client.deliveryservices.utilities;

import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

public class DeliveryServicesException extends Exception {

	private static final long serialVersionUID = 1L;
	private AsyncTaskStatus m_errCode;
	
	public DeliveryServicesException(AsyncTaskStatus err) {
		m_errCode = err;
	}
	
	public AsyncTaskStatus getErrorCode(){
		return m_errCode;
	}
}
