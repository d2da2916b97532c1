package app.cgp;

/**
 * Base class for a CGP frame header holding a frame id and flags
 */
public abstract class FrameHeader {
	/**
	 * Frame id of message
	 */
	protected final int id;
	/**
	 * Flags associated with frame
	 */
	protected final int flags;

	/**
	 * id and flags are fixed at construction. Subclasses encode them in toBytes().
	 */
	protected FrameHeader(int id, int flags) {
		this.id = id;
		this.flags = flags;
	}

	/**
	 * Get the raw bytes for this frame
	 */
	public abstract byte[] toBytes();
}
