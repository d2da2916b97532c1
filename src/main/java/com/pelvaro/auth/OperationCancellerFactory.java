/*
 * Creates cancellers that report cancelled when their wrapped canceller is cancelled or when a
 * cancel-all came after their creation. Each canceller gets an increasing number, and cancel-all
 * sets a threshold just above the current count. One lock guards both counters.
 */
package com.pelvaro.auth;

public class OperationCancellerFactory
{
	public OperationCancellerFactory() {}

	public OperationCanceller createWrapOperationCanceller( OperationCanceller toWrap )
	{
		synchronized( m_lock )
		{
			return new OperationCancellerImpl(toWrap, ++m_operationCount);
		}

	}

	/** Cancels current (as of now) operations. */
	public void cancelAllCurrentOperations()
	{
		synchronized( m_lock )
		{
			// Example: after three creations the count is 3, so the threshold becomes 4. Orders 1
			// to 3 are cancelled, and the next canceller gets order 4 and is not cancelled.
			m_cancelAllOperationsBefore = m_operationCount + 1;
		}
	}

	final private Object m_lock = new Object();
	private long m_operationCount = 0;
	private long m_cancelAllOperationsBefore = 0;

//#############################################
//#     OperationCancellerFactory.OperationCancellerImpl
//#############################################

	private class OperationCancellerImpl implements OperationCanceller
	{
		OperationCancellerImpl( OperationCanceller toWrap, long order)
		{
			m_wrapped = toWrap;
			m_creationOrder = order;
		}

		public boolean isCancelled()
		{
			synchronized( m_lock )
			{
				// A null wrapped canceller is allowed. Then only the factory threshold decides.
				return (m_wrapped != null && m_wrapped.isCancelled())
					|| m_creationOrder < m_cancelAllOperationsBefore;
			}
		}

		OperationCanceller m_wrapped;
		long m_creationOrder;
	}
}
