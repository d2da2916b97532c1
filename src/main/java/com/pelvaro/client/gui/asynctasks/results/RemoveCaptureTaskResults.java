/*
 * Carries one flag telling whether a capture removal succeeded, fixed at construction because
 * there is no setter.
 */
package com.pelvaro.client.gui.asynctasks.results;

public class RemoveCaptureTaskResults {
	private boolean successfullyRemoved = false;

	public RemoveCaptureTaskResults(boolean successfullyRemoved) {
		this.successfullyRemoved = successfullyRemoved;
	}

	public boolean isSuccessfullyRemoved() {
		return successfullyRemoved;
	}
}
