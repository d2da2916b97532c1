package app.cgp;

/**
 * an interface that, given information about a new virtual channel,
 * provides the VirtualChannel object that is used when
 * a] writing to the channel
 * b] receiving data from the channel
 *
 */
interface ChannelFactory {
	/**
	 * wait, type and data are passed through unchanged from ServiceBase.openChannel, where type is
	 * limited to 0, 1 or 2.
	 */
	VirtualChannel createChannel(boolean wait, int type, byte[] data);
}
