package com.pelvaro.sdk.cgp;

/**
 * Abstract base class for a CGP service.
 */
public abstract class CGPService {

	public static final int PRIORITY_LOW = CGPConstants.CGP_CHANNEL_PRIORITY_LOW;
	public static final int PRIORITY_NORMAL = CGPConstants.CGP_CHANNEL_PRIORITY_NORMAL;
	public static final int PRIORITY_REALTIME = CGPConstants.CGP_CHANNEL_PRIORITY_REALTIME;
	private final String serviceName;
	private boolean bound = false;

	private int serviceId;

	private final int serviceVersion;
	private CGPServiceToCore serviceToCore;
	private int versionToUse;

	protected CGPService(String name, int version) {
		this.serviceName = name;
		this.serviceVersion = version;
	}

	/**
	 * Notify this service that it has been bound to the connection
	 * 
	 * @param serviceId
	 *            New serviceId for this service
	 */
	final void bind(int versionToUse, int serviceId) {
		if (this.bound) {
			throw new IllegalStateException("Service has already been bound");
		}
		this.bound = true;
		this.versionToUse = versionToUse;
		this.serviceId = serviceId;
	}

	/**
	 * Trivial check, throws IllegalStateException if not bound
	 */
	protected void checkBound() throws IllegalStateException {
		if (!this.bound) {
			throw new IllegalStateException("Service has not been bound");
		}
	}

	/**
	 * Called by CGP core. Notification of channel close.
	 * 
	 * @param channel
	 *            Non-null channel being closed
	 */
	protected abstract void channelClosed(CGPChannel channel);

	/**
	 * Called by CGP core. Notification of a local channel open request. A
	 * channel opened successfully by this service will not be closed until
	 * after this call is complete.
	 * 
	 * @param channel
	 *            Non-null channel about to be opened
	 */
	protected void channelOpenRequest(CGPChannel channel) {

	}

	/**
	 * Called by CGP core. Notification of channel open/failure response.
	 * 
	 * @param channel
	 *            Non-null channel being responded to
	 * @param data
	 *            Non-null returned data to the open request
	 * @param status
	 *            Status returned from the server, one of the
	 *            CGP_CHANNEL_OPEN_STATUS_* values
	 * @param failureStatus
	 *            Status reason returned from the server, one of the
	 *            CGP_CHANNEL_CLOSE_STATUS_* values
	 */
	protected abstract void channelOpenResponse(
			CGPChannel channel,
			CGPBuffer data,
			int status,
			int failureStatus);

	/**
	 * Called by CGP core. Notification that the CGP connection has been lost.
	 */
	protected abstract void connectionClosed();

	/**
	 * Called by CGP core. Notification that the CGP connection is being lost,
	 * but not yet confirmed as lost.
	 */
	protected abstract void connectionClosing();

	/**
	 * Called by CGP core for service-specific data received on a channel.
	 * 
	 * @param channel
	 *            Channel the data was received on
	 * @param data
	 *            Non-null data received
	 */
	protected abstract void dataArrived(CGPChannel channel, CGPBuffer data);

	/**
	 * Get a list of capabilities this service wishes to advertise for
	 * connections.
	 * @return An array containing instances of Capability.
	 */
	protected CGPCapability[] getCapabilities() {
		return null;
	}

	/**
	 * Get the ID of this service, assigned for use by CGP core.
	 * 
	 * @return An integer value in range [0, 255].
	 */
	final int getServiceId() {
		this.checkBound();
		return this.serviceId;
	}

	/**
	 * Get the textual name of this service, for lookup by name on the server.
	 */
	public final String getServiceName() {
		return this.serviceName;
	}

	/**
	 * Get the version of this service.
	 */
	public final int getServiceVersion() {
		return this.serviceVersion;
	}

	protected final CGPChannel openChannel(boolean isMessageFramed, byte[] extraData) {
		return this.openChannel(isMessageFramed, CGPConstants.CGP_CHANNEL_PRIORITY_NORMAL, extraData);
	}

	final void register(CGPServiceToCore c) {
		if (this.serviceToCore != null) {
			throw new IllegalStateException("Service is already registered");
		}
		this.serviceToCore = c;
	}

	/**
	 * Open a new channel on the connection.
	 * 
	 * @param isMessageFramed
	 *            true for message framed (one complete message passed to
	 *            callback across multiple write calls), false for stream
	 *            (arbitrarily split up messages passed to callback).
	 * @param priority
	 *            One of PRIORITY_LOW, PRIORITY_NORMAL, or PRIORITY_REALTIME.
	 * @param extraData
	 *            Non-null array of extra data
	 * @return An instance of CGPChannel which has been opened.
	 */
	protected final CGPChannel openChannel(boolean isMessageFramed, int priority, byte[] extraData) {
		this.checkBound();
		if (priority != PRIORITY_LOW && priority != PRIORITY_NORMAL && priority != PRIORITY_REALTIME) {
			throw new IllegalArgumentException("Unsupported priority");
		}
		return this.serviceToCore.openChannel(isMessageFramed, priority, extraData);
	}

	protected void setCapability(int type, CGPBuffer data) {
	}
}
