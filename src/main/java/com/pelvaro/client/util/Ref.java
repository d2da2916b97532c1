package com.pelvaro.client.util;

/**
 * A holder through which a method hands a value back to its caller (ConfigFile's getters fill
 * the value and return whether it was found).
 */
public class Ref<T> {
	public T value;
}
