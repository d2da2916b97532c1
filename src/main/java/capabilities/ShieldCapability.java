package capabilities;

import com.pelvaro.sdk.cgp.CGPCapability;
import com.pelvaro.sdk.cgp.util.Marshall;

import java.nio.charset.StandardCharsets;

/**
 * Capability carrying the endpoint's public key of a lease launch.
 */
public final class ShieldCapability extends CGPCapability {
    public final String endpointPublicKey;

    public ShieldCapability(String endpointPublicKey) {
        // No caller or file shows this capability's id; 10 is a plain value after the ids 1-9 in use.
        super(0, 10);
        this.endpointPublicKey = endpointPublicKey;
    }

    public byte[] getBytes() {
        return withVarData(serviceId, capabilityId, endpointPublicKey.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Layout: varlen total, service id, capability id, two reserved bytes, then the data with its
     * varlen length.
     */
    static byte[] withVarData(int serviceId, int capabilityId, byte[] data) {
        int length = 6 + Marshall.getVarDataLength(data);
        byte[] b = new byte[Marshall.getVarDataLength(length)];
        int pos = Marshall.writeVarLength(b, 0, length);
        pos = Marshall.writeUint16(b, pos, serviceId);
        pos = Marshall.writeUint16(b, pos, capabilityId);
        pos = Marshall.writeUint16(b, pos, 0);
        Marshall.writeVarData(b, pos, data);
        return b;
    }
}
