package com.pelvaro.sdk.cgp;

/**
 * A capability advertised or requested during connection establishment.
 * Implementations write themselves to a byte buffer. To advertise a
 * capability a service will instantiate a Capability.
 */
public abstract class CGPCapability {
	final public int capabilityId;

	final public int serviceId;

	protected CGPCapability(int serviceId, int capabilityId) {
		this.serviceId = serviceId;
		this.capabilityId = capabilityId;
	}

	/**
	 * Get the byte representation of this Capability. The byte rep is of the
	 * contents of the capability, and does not include the serviceId, type and
	 * size values.
	 */
	public abstract byte[] getBytes();
}
