package com.pelvaro.client.deliveryservices.accountservices;

import android.app.Activity;
import android.os.ConditionVariable;
import android.os.Handler;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.deliveryservices.accountservices.parser.AccountInfo;
import com.pelvaro.client.gui.RunPickerOnUiThread;

import java.util.ArrayList;

/**
 * Chooses an account from a list, asking the user only when there are two or more.
 */
public class DisplayAccountsListHandler 
{
	private DisplayAccountsListCallback m_completionCallback;
	private Activity m_activity;
	private Handler m_handler;
	private ArrayList<AccountInfo> m_accounts;
	
	private String m_username;
	private String m_password;
	private String m_domain;
	private String m_description;
	
	public DisplayAccountsListHandler(Activity activity,
			Handler handler,
			DisplayAccountsListCallback completionCallback)
	{
		m_activity = activity;
		m_completionCallback = completionCallback;
		m_handler = handler;
	}
	
	/**
	 * Exactly one account is picked at once and the callback runs on the calling thread; with
	 * several, a picker runs on a new thread and the callback is posted through the handler.
	 */
	public void display(final ArrayList<AccountInfo> accounts, String username, String password, String domain, String description)
	{

		m_accounts = accounts;
		m_username = username;
		m_password = password;
		m_domain = domain;
		m_description = description;

		String[] accountNames = getPublishedAccountNames(m_accounts);

		final int numberOfPublishedAccounts = accountNames.length;

		if (numberOfPublishedAccounts == 1)
		{
			m_completionCallback.onAccountSelected(m_accounts.get(0),
					m_username, m_password, m_domain,
					m_description);
		}
		else if (numberOfPublishedAccounts > 1)
		{
			Runnable r = new Runnable()
			{
				public void run()
				{
					// This runs on a worker thread because the picker call blocks until dismissed.
					final int indexOfSelectedAccount = selectAccountByHandle(accountNames);
					if (indexOfSelectedAccount != -1)
					{
						// The account is looked up again by name, so duplicate names resolve to
						// the last account with that name.
						final AccountInfo selectedAccount = getPublishedAccountWithName(accountNames[indexOfSelectedAccount], m_accounts);

						// If no account is found, neither callback is called.
						if (selectedAccount != null)
						{
							m_handler.post(new Runnable()
							{
								public void run()
								{
									m_completionCallback.onAccountSelected(
											selectedAccount,
											m_username,
											m_password,
											m_domain,
											m_description);
								}
							});

						}
					}
					else
					{
						// We don't proceed with anything after this.
						// In normal cases, user can cancel account selection dialog anytime
						// So, in this case, there is no success or error to report
						m_handler.post(new Runnable()
						{
							public void run() {
								m_completionCallback.onAccountSelectionCancelled();
							}
						});

					}
				}
			};
			Thread t = new Thread(r);
			t.start();
		}
		else
		{
			m_completionCallback.onNoAccountAvailable();
		}
	}
	
	/**
	 * Returns the display names of the given accounts, in the same order as the accounts,
	 * so that the index of a chosen name is the index of the corresponding account.
	 * If there are no accounts, the returned array is empty.
	 */
	private static String[] getPublishedAccountNames(ArrayList<AccountInfo> accounts)
	{
		int size = accounts.size();
		ArrayList<String> accountNames = new ArrayList<String>(size);
		for (AccountInfo info: accounts)
		{
			accountNames.add(info.name);
		}
		return accountNames.toArray(new String[accountNames.size()]);
	}

	/**
	 * Given its name, returns the matching account from the given list, or null if there is none.
	 * The name comparison is case sensitive; if several accounts match, the last one is returned.
	 */
	private static AccountInfo getPublishedAccountWithName(String accountName, ArrayList<AccountInfo> accounts)
	{
		AccountInfo selectedAccount = null;
		
		for (int i = 0 ; i < accounts.size(); i++)
		{
			AccountInfo account = accounts.get(i);
			if (account.name.equals(accountName))
			{
				selectedAccount = account;
			}
		}
		return selectedAccount;
	}

	/**
	 * Shows the account picker on the UI thread and blocks the calling thread until it is
	 * dismissed, so it must not be called from the UI thread. Returns the index chosen in the picker.
	 */
	public int selectAccountByHandle(String[] accountDisplayNames)
	{
		// The variable starts closed so block waits until the picker opens it on dismissal.
		ConditionVariable lock = new ConditionVariable();
		lock.close();		
		RunPickerOnUiThread workItem = new RunPickerOnUiThread(m_activity, lock, accountDisplayNames, R.string.strSelectAccount);
		m_activity.runOnUiThread(workItem);
		lock.block();
		// -1 means the picker was cancelled.
		return workItem.getSelectedIndex();
	}
}
