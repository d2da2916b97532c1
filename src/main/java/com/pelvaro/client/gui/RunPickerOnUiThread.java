/*
 * Shows a list-picker dialog from a Runnable and reports the choice through a ConditionVariable.
 * run() opens the dialog with a callback that stores the chosen index, or -1 on cancel, and then
 * opens the lock. A thread waiting on the lock can then read the result via getSelectedIndex.
 */
package com.pelvaro.client.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.ConditionVariable;

public class RunPickerOnUiThread implements Runnable
{
	public static final int NoDataSelectedIndex = -1;
	/**
	 * Static, so the title used by displayPickerDialog is the one given to the most recently
	 * constructed instance.
	 */
	private static int m_pickerDialogTitleID;
	private Activity m_activity;
	private ConditionVariable m_lock;
	private String[] m_data;
	/**
	 * Starts at -1, the same value as NoDataSelectedIndex.
	 */
	private int m_selectedIndex = -1;
	
	public RunPickerOnUiThread(Activity activity, ConditionVariable lock, String[] data, int pickerDialogTitleID)
	{
		// Assign reference values rather than allocate copies for these objects as
		// they will remain valid for the duration of this instance.
		m_lock = lock;
		m_data = data;
		m_activity = activity;
		m_pickerDialogTitleID = pickerDialogTitleID;
	}

	@Override
	public void run()
	{		
		displayPickerDialog(m_activity, m_data, new SelectedDataCallback()
		{
			public void onNoDataSelected()
			{
				m_selectedIndex = NoDataSelectedIndex;
				m_lock.open();
			}
			
			public void onDataSelected(int index)
			{
				m_selectedIndex = index;
				m_lock.open();
			}
		});
	}
	
	public static void displayPickerDialog(Activity activity, String[] data, final SelectedDataCallback callback)
	{
		// With an empty array no dialog appears and neither callback runs, so the lock is not
		// opened.
		if (data.length > 0)
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setTitle(m_pickerDialogTitleID);
			alertDialog.setItems(data, new DialogInterface.OnClickListener()
			{		
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					callback.onDataSelected(which);
				}
			});
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					callback.onNoDataSelected();
				}
			});
	
			alertDialog.show();
		}
	}

	public interface SelectedDataCallback
	{
		void onDataSelected(int index);
		void onNoDataSelected();
	}
	
	public int getSelectedIndex()
	{
		return m_selectedIndex;
	}
}
