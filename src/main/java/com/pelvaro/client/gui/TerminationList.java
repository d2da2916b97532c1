/*
 * Keeps a process-wide registry of Terminatable objects and terminates all of them, combining
 * their result codes into one exit code. terminateAll runs the loop on a new thread, joins it, and
 * returns 20 if the wait is interrupted.
 */
package com.pelvaro.client.gui;

import com.pelvaro.hdx.sdk.api.TerminationConstants;

import java.util.ArrayList;
import java.util.List;

public class TerminationList implements TerminationConstants{
	private static TerminationList list;
	private TerminationList(){};
	static synchronized TerminationList getInstance(){
		if(list == null){
			list = new TerminationList();
		}
		return list;
	}
	private final List<Terminatable> terminatables = new ArrayList<Terminatable>();
	void registerTerminatable(Terminatable t){
		terminatables.add(t);
	}
	void unregisterTerminatable(Terminatable t){
		terminatables.remove(t);
	}

	int exitCode = -1;
	int terminateAll() {
		Runnable TerminationListRunnable = new Runnable(){
			public void run(){
				int result = 0;
				for (Terminatable t : terminatables)
				{
					int currentResult = t.terminateNow();
					// Ignore currentResult values of 0, 5 and 6
					if(currentResult == 0 || currentResult == 5 || currentResult == 6)
						continue;
					// The first kept result replaces the initial 0 and then sticks, except that a
					// -1 can be replaced by 20 only. For example, -1, 4, 20 gives 20, while 3, 20
					// gives 3.
					switch (result)
					{
					case 0:
						// Overwrite running result with any other value
						result = currentResult;
						break;
					case -1:
						// Only 20 overwrites a running result of -1
						if (currentResult == 20)
							result = currentResult;
						break;
					case 5:
					case 6:
						// Overwrite running result with any other value
						result = currentResult;
						break;
					default:
						break;
					}
				}
				exitCode = result;
			}
		};
		Thread thread = new Thread(TerminationListRunnable);
		thread.start();
		int exitCode;
		try {
			// Joining the thread makes the worker's write to the exitCode field visible here.
			thread.join();
			exitCode = this.exitCode;
		} catch (InterruptedException e) {
			e.printStackTrace();
			exitCode = 20;
		}

		return exitCode;
	}
}
