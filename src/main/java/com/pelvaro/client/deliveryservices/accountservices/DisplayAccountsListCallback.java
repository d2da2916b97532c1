package com.pelvaro.client.deliveryservices.accountservices;

import com.pelvaro.client.deliveryservices.accountservices.parser.AccountInfo;

/**
 * Callbacks that the instantiator of the <code>{@link DisplayAccountsListHandler}</code> will implement 
 * to handle subsequent work based on the selection from the AccountsList.
 */
public interface DisplayAccountsListCallback
{
	/**
	 * Gets the stored credentials from the display call along with the chosen account.
	 */
	public void onAccountSelected(AccountInfo selectedAccount, String username, String password, String domain, String description);
	
	/**
	 * Called when the account list passed to display is empty.
	 */
	public void onNoAccountAvailable();
	
	public void onAccountSelectionCancelled();
}
