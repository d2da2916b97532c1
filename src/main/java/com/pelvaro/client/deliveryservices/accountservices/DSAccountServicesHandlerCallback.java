package com.pelvaro.client.deliveryservices.accountservices;

import com.pelvaro.client.deliveryservices.accountservices.asynctasks.results.DSDownloadAccountRecordResult;

/** Callback for the DS Account Service Handler */
/**
 * Callbacks that the instantiator of the <code>{@link DSAccountServicesHandler}</code> will implement to handle subsequent work
 * based on the result of the DS Account Service scan.
 */
public interface DSAccountServicesHandlerCallback 
{
	/**
	 * The handler instance is passed back so the callee can carry on with the same scan.
	 */
	public void onDomainOnlyAccountDetected(DSAccountServicesHandler downloadAccountsRunnable, boolean childOfAGService);
	
	public void onDomainRsaAccountDetected(DSAccountServicesHandler downloadAccountsRunnable);
	
	/**
	 * Success and failure both get the result object; cancellation gets none.
	 */
	public void onDownloadAccountRecordSucceeded(DSDownloadAccountRecordResult result);

	public void onDownloadAccountRecordCancelled();
	
	public void onDownloadAccountRecordFailed(DSDownloadAccountRecordResult result);
	
}
