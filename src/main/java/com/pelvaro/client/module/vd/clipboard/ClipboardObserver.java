/*
 * Polls the Android text clipboard about once a second on a background thread and notifies
 * registered ClipboardListeners when the text differs from the last value seen. All state is
 * static and shared. The listener Vector also serves as the lock for registration and
 * notification, and the poll loop keeps running while observerThread is non-null.
 * getSystemClipboard(Context) must be called first, or systemClipboard stays null and polling
 * never reads text.
 */
package com.pelvaro.client.module.vd.clipboard;

import android.content.Context;
import android.text.ClipboardManager;

import java.util.Vector;

public final class ClipboardObserver extends Thread
	{
		// Static data
		private final static int CLIPBOARD_THREAD_WAIT = 1000;
		private static ClipboardManager systemClipboard;
		private static Vector<ClipboardListener> listeners = new Vector<ClipboardListener>();
		private static String oldstring = null;
		private static String newstring = null;
		private static volatile ClipboardObserver observerThread = null;
		final static Object selectionLock = new Object();

		/**
		 * Caches the manager after the first successful lookup; if the lookup throws, null is
		 * returned and a later call tries again.
		 */
		synchronized static ClipboardManager getSystemClipboard(Context context) {
			if (systemClipboard == null) {
				try {
					systemClipboard = (ClipboardManager)(context.getSystemService(Context.CLIPBOARD_SERVICE));
				} catch (RuntimeException re) {
					// May not be able to access clipboard
				}
			}
			return systemClipboard;
		}
		
		// Private constructor
		private ClipboardObserver()
		{
			super("ClipboardObserver");
		}

		/**
		 * Add new listener to listener vector
		 */
		public static void
		addClipboardListener(ClipboardListener listener)
		{
			synchronized (listeners)
			{
				if (!listeners.contains(listener))
				{
					listeners.addElement(listener);
					// A newly added listener is told at once, so it can match the current
					// clipboard without waiting for a change.
					ClipboardEvent changeEvent = new ClipboardEvent(systemClipboard, 1);
					listener.clipboardChanged(changeEvent);
				}
				if ((observerThread == null) || !observerThread.isAlive())
				{
					observerThread = new ClipboardObserver();
					observerThread.start();
				}
			}
		}


		/**
		 * Remove listener
		 */
		public static void
		removeClipboardListener(ClipboardListener listener)
		{
			synchronized (listeners)
			{
				listeners.removeElement(listener);
				if (listeners.isEmpty())
				{
					// Clearing the field is the stop signal: run() exits when it next checks
					// observerThread, after its current sleep.
					observerThread = null;
				}
			}
		}


		/**
		 * Run method
		 *
		 * @see java.lang.Runnable#run()
		 */
		public final void
		run()
		{
			while (observerThread != null)
			{
				try
				{
					Thread.sleep(CLIPBOARD_THREAD_WAIT);
				}
				catch (InterruptedException ie)
				{
					ie.printStackTrace();
				}

				if (systemClipboard != null) {
					CharSequence data = systemClipboard.getText();
					if (data != null) {
						newstring = data.toString();
					}
				}

				// Use empty string instead of null
				if (newstring == null)
				{
					newstring = "";
				}

				// If string changed then clipboard has changed
				// so signal listeners.
				if (!newstring.equals(oldstring))
				{
					ClipboardEvent changeEvent = new ClipboardEvent(systemClipboard, 1);

					synchronized (listeners)
					{
						for (int i = 0, n = listeners.size(); i < n; i++)
						{
							ClipboardListener listener = (ClipboardListener) listeners.elementAt(i);
							listener.clipboardChanged(changeEvent);
						}
					}
					oldstring = newstring;
				}
			}
		}
	}
