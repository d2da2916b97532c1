/*
 * Emulates clipboard change notification by polling the older text clipboard once a second on a
 * background thread. setClipboardChangeCallback stores the callback and starts the poller, and
 * removeClipboardChangeCallback clears it and joins the thread. The callback field doubles as the
 * poller's run flag, and m_callbackLock makes clearing it wait for any callback in progress.
 */
package com.pelvaro.client.clipboardmanager;

import android.content.Context;
import android.text.ClipboardManager;

public class PreHoneycombClipboardManager implements ICitrixClipboardManager
{
    private ClipboardManager m_manager;

    private static final int CLIPBOARD_THREAD_WAIT = 1000;

    private IClipboardChangedCallback m_clipboardChangeCallback;
    private Thread m_observerThread;
    private final Object m_callbackLock;
    private String m_oldString;
    private String m_newString;

    public PreHoneycombClipboardManager(Context context)
    {
        m_manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        m_callbackLock = new Object();
    }

    @Override
    public void setText(String data)
    {
        m_manager.setText(data);
    }

    @Override
    public CharSequence getText()
    {
        return m_manager.getText();
    }

    @Override
    public void setClipboardChangeCallback(IClipboardChangedCallback callback)
    {
        synchronized(m_callbackLock)
        {
        	m_clipboardChangeCallback = callback;
            startClipboardChangeObserverThread();
        }
    }

    @Override
    public void removeClipboardChangeCallback()
    {
        stopClipboardChangeObserverThread();
    }

    private void stopClipboardChangeObserverThread()
    {
    	synchronized(m_callbackLock)
    	{
    	    m_clipboardChangeCallback = null;
    	}

    	if(m_observerThread != null)
    	{
            try
            {
            	// Waits without a timeout, so the caller can block for up to one polling sleep
            	// plus any running callback.
            	m_observerThread.join();
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
    	}
    }

    private void startClipboardChangeObserverThread()
    {
    	final ICitrixClipboardManager manager = this;
        m_observerThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                do
                {
                    try
                    {
                    	Thread.sleep(CLIPBOARD_THREAD_WAIT);
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    // continue in a do-while jumps to the loop condition, so a cleared callback
                    // ends the thread here after at most one sleep.
                    if(m_clipboardChangeCallback == null)
                    {
                    	continue;
                    }

                    CharSequence seq = m_manager.getText();
                    // On a null read the previous string is kept, so a null clipboard does not
                    // count as a change.
                    if(seq != null)
                    {
                    	m_newString = seq.toString();
                    }

                    if(m_newString == null) // setText can only set non-null string
                    {
                        m_newString = "";
                    }

                    // m_oldString starts null, so the first poll with a callback always fires it;
                    // for example, clipboard text "abc" compares unequal to null.
                    if(m_newString.equals(m_oldString))
                    {
                    	continue;
                    }

                    synchronized(m_callbackLock)
                    {
                    	// Double checking...
                    	if(m_clipboardChangeCallback != null)
                    	{
                    		m_clipboardChangeCallback.onPrimaryClipChanged(manager);
                    	}
                    }

                    m_oldString = m_newString;

                }
                while(m_clipboardChangeCallback != null);
            }
        }, "Pre-Honeycomb Clipboard Observer Thread");
        m_observerThread.start();
    }
}
