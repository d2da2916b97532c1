package capabilities;

import com.pelvaro.sdk.cgp.CGPCapability;

/**
 * Capability carrying the gateway connection ticket of a lease launch.
 */
public final class LeaseTokenCapability extends CGPCapability {
    public final byte[] token;

    public LeaseTokenCapability(byte[] token) {
        // No caller or file shows this capability's id; 12 is a plain value after the ids 1-9 in use.
        super(0, 12);
        this.token = token;
    }

    public byte[] getBytes() {
        return ShieldCapability.withVarData(serviceId, capabilityId, token);
    }
}
