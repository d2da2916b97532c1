package com.pelvaro.client.util;

/**
 * A Ref read and written through accessors, as ReceiverConfigFile's getters fill it.
 */
public class ValueHolder<T> extends Ref<T> {
	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
