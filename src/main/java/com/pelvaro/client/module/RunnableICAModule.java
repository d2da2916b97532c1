package com.pelvaro.client.module;

/**
 * A loadable module that runs on a thread of its own (the transport driver and each virtual driver).
 * The thread is created with the module and runs {@link #run()} once {@link #start()} is called.
 */
public abstract class RunnableICAModule extends LoadableICAModule implements Runnable
{
	private final Thread thread;

	protected RunnableICAModule(final ModuleParameters parameters, final String threadName)
	{
		super(parameters);
		thread = new Thread(this, threadName);
		thread.setDaemon(true);
	}

	public final void start()
	{
		thread.start();
	}

	public final void interrupt()
	{
		thread.interrupt();
	}

	public final boolean isAlive()
	{
		return thread.isAlive();
	}

	public final void join(long millis) throws InterruptedException
	{
		thread.join(millis);
	}
}
