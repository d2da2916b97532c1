package app.receiver;

/**
 * Supplies an int value.
 */
public interface IntSource {
	/**
	 * May be called repeatedly and return a different value each time.
	 */
	int get();
}
