/*
 * Defines a soft keyboard whose show and hide requests finish asynchronously by calling a
 * StateListener, plus decorators that combine such keyboards. Impl builds wrappers that chain two
 * keyboards, run requests one by one on a Handler thread, log calls, or add a second listener;
 * each returns the same interface, so they can be nested. StateChangeCallbackQueue holds listeners
 * until a transition completes and then calls them all with the current state.
 * StatefulSoftKeyboard drives that queue from onSizeChanged and settles transitional states there,
 * while s_nullSoftKeyboard completes every request at once.
 */
package com.pelvaro.client.gui;

import android.os.Handler;
import android.os.Looper;

import com.pelvaro.client.LogHelper;
import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;

import java.util.ArrayList;
import java.util.List;

public interface IAsyncSoftKeyboard extends ISoftKeyboard
{
	static class Impl
	{
		// Parent is shown before and hidden before the child; unexpected changes of one are mirrored onto the other.
		public static IAsyncSoftKeyboard chainWrapper(final IAsyncSoftKeyboard parent, IAsyncSoftKeyboard child)
		{
			// Either side may be absent; then the other is returned unwrapped, and null comes back
			// only when both are.
			if (parent == null && child == null)
				return null;

			if (parent == null)
				return child;

			if (child == null)
				return parent;

			// The original child is kept in a final local because child is reassigned to the
			// wrapper returned below.
			final IAsyncSoftKeyboard childSoftKeyboard = child;
			child = new IAsyncSoftKeyboard()
			{
				// Outer listener of the onSizeChanged call in progress; it is set only during that
				// call and is null otherwise.
				private StateListener m_unexpectedChange;
				// A state change the parent reports on resize is replayed onto the child, and the
				// next field replays the child's changes onto the parent.
				private StateListener m_unexpectedParentStateChange = wrapUnexpectedStateChange(childSoftKeyboard);
				private StateListener m_unexpectedChildStateChange = wrapUnexpectedStateChange(parent);

				@Override
				public State getState()
				{
					return childSoftKeyboard.getState();
				}

				@Override
				public void show2(final StateListener onStateChange)
				{
					// Only UP from the parent starts the child; any other state the parent reports
					// goes straight to the caller, and the child is not shown.
					parent.show2(new StateListener()
					{
						@Override
						public void onStateChanged(State state)
						{
							if (state == State.UP)
								childSoftKeyboard.show2(onStateChange);
							else
								onStateChange.onStateChanged(state);
						}
					});
				}

				@Override
				public void hide2(final StateListener onStateChange)
				{
					// The child is hidden only after the parent reports DOWN; any other state goes
					// straight to the caller.
					parent.hide2(new StateListener()
					{
						@Override
						public void onStateChanged(State state)
						{
							if (state == State.DOWN)
								childSoftKeyboard.hide2(onStateChange);
							else
								onStateChange.onStateChanged(state);
						}
					});

				}

				private StateListener wrapUnexpectedStateChange(final IAsyncSoftKeyboard softKeyboard)
				{
					return new StateListener()
					{
						@Override
						public void onStateChanged(ISoftKeyboard.State state)
						{
							// m_unexpectedChange is read when this listener fires, not when it was
							// built, so only changes reported during onSizeChanged reach that
							// call's listener; transitional states are ignored.
							switch (state)
							{
								case UP:
									softKeyboard.show2(m_unexpectedChange);
									break;
								case DOWN:
									softKeyboard.hide2(m_unexpectedChange);
									break;
							}
						}
					};
				}

				@Override
				public void onSizeChanged(int width, int height, int oldWidth, int oldHeight, StateListener onStateChange)
				{
					// The child is resized first, so a change it reports is mirrored onto the
					// parent before the parent itself is resized.
					m_unexpectedChange = onStateChange;
					childSoftKeyboard.onSizeChanged(width, height, oldWidth, oldHeight, m_unexpectedChildStateChange);

					m_unexpectedChange = onStateChange;
					parent.onSizeChanged(width, height, oldWidth, oldHeight, m_unexpectedParentStateChange);

					// Cleared so that later reports don't reach the listener of an earlier resize.
					m_unexpectedChange = null;
				}
			};
			return child;
		}

		// Runs show/hide requests one at a time on the handler's thread, collapsing repeated requests.
		public static IAsyncSoftKeyboard oneByOneWrapper(final Handler handler, final IAsyncSoftKeyboard softKeyboard)
		{
			return new StateChangeCallbackQueue()
			{
				// Runners that move to the handler's thread and then record the request;
				// m_currentTask and m_nextTask hold the inner tasks, the one running and the
				// latest requested.
				private final Runnable m_showKeyboardTask;
				private final Runnable m_hideKeyboardTask;
				private Runnable m_currentTask;
				private Runnable m_nextTask;

				{
					final StateListener checkForPendingTasks = new StateListener()
					{
						@Override
						public void onStateChanged(ISoftKeyboard.State state)
						{
							// Called when a running task finishes. Example: show, then hide while
							// show runs: next becomes hide, so hide starts here; when it finishes,
							// current equals next, both are cleared and every queued listener gets
							// DOWN.
							if (m_nextTask != null)
							{
								if (m_currentTask == m_nextTask)
								{
									m_nextTask = m_currentTask = null;
									deliverCallbacks();
								}
								else
								{
									m_currentTask = m_nextTask;
									m_currentTask.run();
								}
							}
						}
					};
					m_showKeyboardTask = getTaskRunner(handler, new Runnable()
					{
						@Override
						public void run()
						{
							softKeyboard.show2(checkForPendingTasks);
						}
					});

					m_hideKeyboardTask = getTaskRunner(handler, new Runnable()
					{
						@Override
						public void run()
						{
							softKeyboard.hide2(checkForPendingTasks);
						}
					});

					m_currentTask = m_nextTask = null;

				}

				@Override
				public synchronized void show2(StateListener then)
				{
					// The caller's listener is queued before the request, so even a collapsed
					// request is notified when the queue drains.
					queueCallback(then);
					m_showKeyboardTask.run();
				}

				@Override
				public synchronized void hide2(StateListener then)
				{
					queueCallback(then);
					m_hideKeyboardTask.run();
				}

				@Override
				public State getState()
				{
					return softKeyboard.getState();
				}

				@Override
				public void onSizeChanged(int width, int height, int oldWidth, int oldHeight,
						StateListener unexpectedChange)
				{
					softKeyboard.onSizeChanged(width, height, oldWidth, oldHeight, unexpectedChange);
				}

				private Runnable getTaskRunner(final Handler handler, final Runnable task)
				{
					return new Runnable()
					{
						@Override
						public void run()
						{
							// Off the handler thread the runner reposts itself, so the task fields
							// are only touched on that thread.
							if (Looper.myLooper() != handler.getLooper())
								handler.post(this);
							else if (m_nextTask != task)
							{
								// Asking again for the task already requested changes nothing; a
								// new task starts now only if none is running, otherwise
								// checkForPendingTasks starts it when the current one finishes.
								m_nextTask = task;
								if (m_currentTask == null)
								{
									m_currentTask = m_nextTask;
									m_currentTask.run();
								}
							}
						}
					};
				}
			};
		}

		public static IAsyncSoftKeyboard wrapWithLogging(final IAsyncSoftKeyboard softKeyboard,
														 final LogHelper.ILogger logger)
		{
			// Without a logger the keyboard is returned as it is, with no wrapper.
			if (logger == null)
				return softKeyboard;

			return new IAsyncSoftKeyboard()
			{

				@Override
				public void onSizeChanged(int width, int height, int oldWidth, int oldHeight, StateListener unexpectedChange)
				{
					logger.log("onSizeChanged(" + width + "," + height + "," + oldWidth + "," +  oldHeight + ") before, state: " + softKeyboard.getState().name());
					softKeyboard.onSizeChanged(width, height, oldWidth, oldHeight, unexpectedChange);
					logger.log("onSizeChanged() after, state: " + softKeyboard.getState().name());
				}

				@Override
				public State getState()
				{
					return softKeyboard.getState();
				}

				@Override
				public void show2(StateListener onStateChange)
				{
					// The after state may still be a transitional one when the request completes
					// asynchronously.
					logger.log("show() before, state: " + softKeyboard.getState().name());
					softKeyboard.show2(onStateChange);
					logger.log("show() after, state: " + softKeyboard.getState().name());
				}

				@Override
				public void hide2(StateListener onStateChange)
				{
					logger.log("hide() before, state: " + softKeyboard.getState().name());
					softKeyboard.hide2(onStateChange);
					logger.log("hide() after, state: " + softKeyboard.getState().name());
				}
			};
		}

		public static IAsyncSoftKeyboard wrapWithStateChange(final IAsyncSoftKeyboard softKeyboard, final StateListener extraOnStateChange)
		{
			return new IAsyncSoftKeyboard()
			{
				private StateListener wrapWithExtraOnStateChange(final StateListener onStateChange)
				{
					// The caller's listener runs before the extra one; the same wrap is applied to
					// the unexpected-change listener of onSizeChanged.
					return new StateListener()
					{
						@Override
						public void onStateChanged(State state)
						{
							onStateChange.onStateChanged(state);
							extraOnStateChange.onStateChanged(state);
						}
					};
				}

				@Override
				public State getState()
				{
					return softKeyboard.getState();
				}

				@Override
				public void show2(StateListener onStateChange)
				{
					softKeyboard.show2(wrapWithExtraOnStateChange(onStateChange));
				}

				@Override
				public void hide2(StateListener onStateChange)
				{
					softKeyboard.hide2(wrapWithExtraOnStateChange(onStateChange));
				}

				@Override
				public void onSizeChanged(int width, int height, int oldWidth, int oldHeight, StateListener unexpectedChange)
				{
					softKeyboard.onSizeChanged(width, height, oldWidth, oldHeight, wrapWithExtraOnStateChange(unexpectedChange));
				}
			};
		}
	}

	/**
	 * One shared instance for all users: requests change its state at once and call the listener
	 * synchronously, and resizes are ignored.
	 */
	IAsyncSoftKeyboard s_nullSoftKeyboard = new IAsyncSoftKeyboard()
	{
		private State m_state = State.DOWN;

		@Override
		public State getState()
		{
			return m_state;
		}

		@Override
		public void show2(StateListener onStateChange)
		{
			m_state = State.UP;
			onStateChange.onStateChanged(m_state);
		}

		@Override
		public void hide2(StateListener onStateChange)
		{
			m_state = State.DOWN;
			onStateChange.onStateChanged(m_state);
		}

		@Override
		public void onSizeChanged(int width, int height, int oldWidth, int oldHeight, StateListener unexpectedChange)
		{
		}
	};

	/**
	 * unexpectedChange receives state changes that a resize brings about, rather than ones
	 * requested through show or hide.
	 */
	void onSizeChanged(int width, int height, int oldWidth, int oldHeight, StateListener unexpectedChange);

	/**
	 * Forwards each call to the wrapped keyboard, so subclasses override only the calls they
	 * change.
	 */
	static abstract class PassThroughIAsyncKeyboard implements IAsyncSoftKeyboard
	{
		private final IAsyncSoftKeyboard m_softKeyboard;

		public PassThroughIAsyncKeyboard(IAsyncSoftKeyboard softKeyboard)
		{
			m_softKeyboard = softKeyboard;
		}


		@Override
		public void onSizeChanged(int width, int height, int oldWidth, int oldHeight, StateListener unexpectedChange)
		{
			m_softKeyboard.onSizeChanged(width, height, oldWidth, oldHeight, unexpectedChange);
		}

		@Override
		public State getState()
		{
			return m_softKeyboard.getState();
		}

		@Override
		public void show2(StateListener onStateChange)
		{
			m_softKeyboard.show2(onStateChange);
		}

		@Override
		public void hide2(StateListener onStateChange)
		{
			m_softKeyboard.hide2(onStateChange);
		}
	}

	static abstract class StatefulSoftKeyboard extends StateChangeCallbackQueue
	{
		protected State m_state = State.DOWN;

		/**
		 * Hook for subclasses to infer the state from the new size; the default keeps the current
		 * state.
		 */
		protected State amendState(State state, int width, int height, int oldWidth, int oldHeight)
		{
			return state;
		}

		@Override
		synchronized public State getState()
		{
			return m_state;
		}


		@Override
		public void onSizeChanged(int width, int height, int oldWidth, int oldHeight, StateListener unexpectedChange)
		{
			State state = amendState(m_state, width, height, oldWidth, oldHeight);

			// A change found by amendState is queued as unexpected and is reported along with any
			// pending show or hide listeners.
			if (state != m_state)
			{
				m_state = state;
				queueCallback(unexpectedChange);
			}

			// Transitional states settle on the next resize: COMING_UP becomes UP and GOING_DOWN
			// becomes DOWN, and only then are queued listeners called; a change straight to UP or
			// DOWN stays queued until a later delivery.
			switch (m_state)
			{
				case COMING_UP:
					m_state = State.UP;
					deliverCallbacks();
					break;

				case GOING_DOWN:
					m_state = State.DOWN;
					deliverCallbacks();
					break;

			}
		}
	}


	static abstract class StateChangeCallbackQueue implements IAsyncSoftKeyboard
	{
		final private List<StateListener> m_pendingCallbacks = new ArrayList<IAsyncSoftKeyboard.StateListener>();

		public synchronized void queueCallback(IAsyncSoftKeyboard.StateListener onStateChange)
		{
			// Null listeners are dropped, so delivery never calls one.
			if (onStateChange != null)
				m_pendingCallbacks.add(onStateChange);
		}

		protected void deliverCallbacks()
		{
			// Listeners are copied and the list cleared under the lock, then called outside it, so
			// a listener can queue a new one or make a new request; those wait for the next
			// delivery.
			List<StateListener> callsToMake = new ArrayList<StateListener>();
			synchronized (this)
			{
				callsToMake.addAll(m_pendingCallbacks);
				m_pendingCallbacks.clear();
			}

			// Each listener gets the state current at its own call, which an earlier listener may
			// have changed.
			for (StateListener pendingCallback : callsToMake)
				pendingCallback.onStateChanged(getState());
		}
	}


}
