/*
 * Contract for handing off touch data, plus a do-nothing instance for when no receiver is set.
 * Impl.wrapWithLogging, given a log sink, returns a wrapper that logs each call with its data
 * before forwarding it to the wrapped callback. With a null sink it returns the callback itself,
 * unwrapped.
 */
package com.pelvaro.client.module.vd.multitouch;

import com.pelvaro.hdx.client.LogHelper;

public interface IMtVcTouchEventsCallback {
	public abstract void sendTouchData(MtVcTouchData p_MtVcTouchData);

	public static final IMtVcTouchEventsCallback NullTouchEventsCallback = new IMtVcTouchEventsCallback() {
		@Override
		public void sendTouchData(MtVcTouchData p_MtVcTouchData) {
			// NO-OP
		}
	};

	public static class Impl {
		public static IMtVcTouchEventsCallback wrapWithLogging(final IMtVcTouchEventsCallback p_MtVcTouchEventsCallback, final LogHelper.LogSink p_Logger) {
			if (p_Logger != null) {
				return new IMtVcTouchEventsCallback() {

					@Override
					public void sendTouchData(MtVcTouchData p_MtVcTouchData) {
						p_Logger.log("sendTouchData" + "(" + p_MtVcTouchData + ")");
						p_MtVcTouchEventsCallback.sendTouchData(p_MtVcTouchData);
					}
				};

			} else {
				return p_MtVcTouchEventsCallback;
			}
		}
	}

}
