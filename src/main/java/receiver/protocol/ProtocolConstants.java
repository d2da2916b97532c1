/*
 * Holds the map keys, the receiver scheme and the two server paths that ProtocolUrlCodec splices
 * into endpoints.
 */
package receiver.protocol;

public abstract class ProtocolConstants {
    static String serverProtocolVersionKey = "serverProtocolVersion";
    static String transportKey = "transport";

    static String receiverScheme = "receiver://";
    static String detectionStatusPath = "/clientAssistant/reportDetectionStatus";
    static String icaFilePath = "/clientAssistant/getIcaFile";

}
