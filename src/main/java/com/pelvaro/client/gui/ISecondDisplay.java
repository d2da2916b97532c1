/*
 * Extends the session renderer contract with a layout request, and provides one shared instance
 * whose every method does nothing.
 */
package com.pelvaro.client.gui;

public interface ISecondDisplay extends ICACanvas.ISessionRenderer {
	void requestLayout();

	/**
	 * Callers can hold this instance instead of null, so their calls need no null check.
	 */
	static final ISecondDisplay s_nullDisplay = new ISecondDisplay() {
		@Override
		public void start() {
		}
		@Override
		public void stop() {
		}
		@Override
		public void render() {
		}
		@Override
		public void render(int xUpdate, int yUpdate, int wUpdate, int hUpdate) {
		}
		@Override
		public void requestLayout() {
		}
	};
}
