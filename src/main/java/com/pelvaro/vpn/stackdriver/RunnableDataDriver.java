/*
 * Runnable with an empty run method; it performs no work when executed.
 */
package com.pelvaro.vpn.stackdriver;

class RunnableDataDriver implements Runnable
{
    @Override
	public void run()
    {
    }
}
