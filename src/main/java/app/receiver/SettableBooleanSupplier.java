package app.receiver;

import com.pelvaro.hdx.client.util.BooleanSource;

/**
 * Boolean supplier whose value can be set.
 */
public class SettableBooleanSupplier implements BooleanSource {
	/**
	 * The value is read without synchronisation.
	 */
	public void setValue(boolean value) {
		this.value = value;
	}
	private boolean value;
	@Override
	public boolean getAsBoolean() {
		return value;
	}
}
