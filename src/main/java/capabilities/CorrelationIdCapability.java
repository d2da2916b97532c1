package capabilities;

import com.pelvaro.sdk.cgp.CGPCapability;

import java.nio.charset.StandardCharsets;

/**
 * Capability carrying the launch's transaction id, so the gateway can tie its logs to the client's.
 */
public final class CorrelationIdCapability extends CGPCapability {
    public final String correlationId;

    public CorrelationIdCapability(String correlationId) {
        // No caller or file shows this capability's id; 11 is a plain value after the ids 1-9 in use.
        super(0, 11);
        this.correlationId = correlationId;
    }

    public byte[] getBytes() {
        return ShieldCapability.withVarData(serviceId, capabilityId, correlationId.getBytes(StandardCharsets.UTF_8));
    }
}
