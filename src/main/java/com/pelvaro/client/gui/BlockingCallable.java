/*
 * Runs a Callable on a handler's looper thread and blocks the calling thread until the Callable
 * finishes or a timeout passes, then returns its value or rethrows its exception. A call made on
 * the looper thread itself runs the Callable directly, because posting and waiting there would
 * block the thread that has to run the task. m_task is the monitor for handing the latch, value
 * and exception between the two threads.
 */
package com.pelvaro.client.gui;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BlockingCallable<T> implements Callable<T>
{
	private final Handler m_handler ;
	private final long m_timeoutMillis ;
	private final Callable<T> m_callable ;
	private final Runnable m_task ;

	private T m_value ;
	private Exception m_exception ;
	/**
	 * A new latch is created for each call, so each wait counts down only its own run.
	 */
	private CountDownLatch m_countDownLatch ;

	public BlockingCallable(Callable<T> callable, Handler handler, long timeoutMillis)
	{
		m_handler = handler ;
		m_callable = callable ;
		m_timeoutMillis = timeoutMillis ;
		m_task = new Runnable(){

			public void run() {

				// Holding m_task while writing the result pairs with the caller's synchronized
				// reads, so the value and exception are visible to the waiting thread.
				synchronized(m_task)
				{
					try
					{
						m_value = callable.call() ;
					}
					catch(Exception e)
					{
						m_exception = e ;
					}
					finally
					{
						if(null != m_countDownLatch)
						{
							m_countDownLatch.countDown();
						}
					}
				}
			}
		} ;
	}

	public T call() throws Exception
	{
		if(Thread.currentThread() == m_handler.getLooper().getThread())
		{
			return m_callable.call() ;
		}
		else
		{
			// Serialises concurrent callers of the same instance, because they share the latch and
			// the result fields.
			synchronized(this)
			{
				T value = null ;

				Exception exception = null ;

				synchronized(m_task)
				{
					// The latch is set before the post and under m_task, so the task always finds
					// it when it counts down.
					m_countDownLatch = new CountDownLatch(1) ;

					if(!m_handler.post(m_task))
					{
						throw new Exception("Failed to post task to handler") ;
					}
				}

				// When the wait times out, call throws TimeoutException without reading any
				// result.
				if(!m_countDownLatch.await(m_timeoutMillis, TimeUnit.MILLISECONDS))
				{
					throw new TimeoutException("Timeout while waiting for value") ;
				}

				// Reads and clears the result so that nothing from this run carries over to the
				// next call.
				synchronized(m_task)
				{
					value = m_value ;
					m_value = null ;

					exception = m_exception ;
					m_exception = null ;
				}

				if(null != exception)
				{
					throw exception ;
				}

				return value ;
			}
		}
	}

	/**
	 * A null handler, or a call made on the handler's own thread, runs the callable inline; any
	 * other call blocks through a new instance.
	 */
	static <T> T call(Callable<T> callable, Handler handler, long timeoutMillis) throws Exception
	{
		return (null == handler || Thread.currentThread() == handler.getLooper().getThread())? callable.call() : new BlockingCallable<T>(callable, handler, timeoutMillis).call() ;
	}
}
