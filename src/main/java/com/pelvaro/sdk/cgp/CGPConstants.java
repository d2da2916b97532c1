package com.pelvaro.sdk.cgp;

/**
 * This class has symbolic representations of the byte values defined in the CG
 * Streamtransport protocol specification. This class serves as a central
 * location for all of them.
 */
public final class CGPConstants {

	/**
	 * Maximum number of header extensions we will process in an ACK request
	 */
	public static final int MAX_HEADER_EXTENSIONS = 0xE0;

	/**
	 * Non-advanced messages per ACK, the value we advertise as a capability,
	 * and be guaranteed to use in most cases if we are successfully connected.
	 */
	public static final int CGP_DEFAULT_MESSAGES_PER_ACK = 5;

	public static final int CGP_RELIABILITY_ACKING_ALGORITHM_N_MESSAGES_PER_ACK = 1;

	public static final byte CGP_RELIABILITY_EXTENSION_ACK = 0x02;

	// layout of extensions is TRACK_MESSAGE, 0,0,0 | ACK, 0, firstrelInput,
	// lastrelInput
	public static final byte CGP_RELIABILITY_EXTENSION_TRACK_MESSAGE = 0x01;

	/**
	 * Maximum length for UTF-8 encoded service names
	 */
	public static final int MAX_SERVICE_NAME_LENGTH = 255;

	/* Service Ids. */

	/**
	 * CGP core service id
	 */
	public static final int CGP_SERVICEID_CORE = 0;

	/* CGP Protocol header. */

	public static final int CHANNEL_ID_CLIENT_BIT = 0;

	public static final int CHANNEL_ID_SERVER_BIT = 1;

	/**
	 * Index of the extension length byte
	 */
	public static final int CGP_HEADER_EXT_LENGTH__INDEX = 0;

	/**
	 * Index of the monitoring byte
	 */
	public static final int CGP_HEADER_MONITORING__INDEX = 1;

	/**
	 * Index of the compression byte
	 */
	public static final int CGP_HEADER_COMPRESSION__INDEX = 2;

	/**
	 * Index of the reliability byte
	 */
	public static final int CGP_HEADER_RELIABILITY__INDEX = 3;

	/**
	 * CGP protocol header signature bytes
	 */
	public static final byte[] CGP_HEADER = { (byte) 0x1a, 'C', 'G', 'P', '/', '0', '1' };

	/**
	 * Value of the first byte in the command data to indicate this signature
	 * command.
	 */
	public static final int CGP_SIGNATURE_COMMAND = -1;

	public static final int CGP_RESERVED = 0;
	/* Commands */

	public static final int CGP_CM_TIME_PACKET = 0x1;
	public static final int CGP_CM_ROUNDTRIP_TOKEN_REQUEST = 0x2;
	public static final int CGP_CM_ROUNDTRIP_TOKEN_RESPONSE = 0x4;
	public static final int CGP_CM_BANDWIDTH_ESTIMATE = 0x8;

	private CGPConstants() {
	}

	/**
	 * Bind request from client.
	 */
	public static final int CGP_BIND_REQUEST = 0x01;
	/**
	 * Bind response from server.
	 */
	public static final int CGP_BIND_RESPONSE = 0x02;
	/**
	 * Finish request from client
	 */
	public static final int CGP_FINISH_REQUEST = 0x03;
	/**
	 * Finish response from server
	 */
	public static final int CGP_FINISH_RESPONSE = 0x04;
	/**
	 * No operation, received equivalent of TCP keep alive
	 */
	public static final int CGP_NOP = 0x05;
	/**
	 * Open channel, request from either client or server.
	 */
	public static final int CGP_CHANNEL_OPEN_REQUEST = 0x06;
	/**
	 * Open channel response, from either client or server
	 */
	public static final int CGP_CHANNEL_OPEN_RESPONSE = 0x07;
	/**
	 * Close a channel, from either client or server.
	 */
	public static final int CGP_CHANNEL_CLOSE = 0x08;
	/**
	 * Data command on a regular priority channel.
	 */
	public static final int CGP_DATA = 0x09;
	/**
	 * Data command on a realtime-priority channel.
	 */
	public static final int CGP_DATA_REALTIME = 0x0a;
	/**
	 * Data command on a realtime-priority channel that has the reliability
	 * controls turned on. This is a command available only on a
	 * SessionReliability enabled connection and allowing for an additional
	 * reliability information carried in the Header Extensions field, which is
	 * ACK request for the last realtime message (self ACK request).
	 */
	public static final int CGP_DATA_REALTIME_WITH_ACK = 0x0b;

	/* Strings associated with the 'finish' message. */

	/**
	 * Server can close the connection.
	 */
	public static final int CGP_FINISH_TYPE_CLOSE = 0x0;
	/**
	 * Server must restart the connection.
	 */
	public static final int CGP_FINISH_TYPE_RESTART = 0x1;

	// Reason codes for failing to open a channel
	/** Channel successfully opened */
	public static final int CGP_CHANNEL_OPEN_STATUS_ACCEPTED = 0;

	/** Server rejected the channel */
	public static final int CGP_CHANNEL_OPEN_STATUS_REJECTED = 1;
	/** Server failed to open the channel */
	public static final int CGP_CHANNEL_OPEN_STATUS_FAILURE = 2;
	/**
	 * The server is not online, switched off, or does not have proper
	 * certificate authentication, or is otherwise unable to provide its
	 * service.
	 */
	public static final int CGP_CONNECT_OPEN_STATUS_SERVICE_FAILURE = 3;
	/**
	 * Communication with server now complete. Channel being closed.
	 */
	public static final int CGP_CHANNEL_CLOSE_STATUS_NORMAL = 0;
	/** Communication with the server failed.*/
	public static final int CGP_CHANNEL_CLOSE_SERVICE_ERROR = 1;
	/** Channel uses stream framing, i.e. no framing */
	public static final int CGP_CHANNEL_FRAMING_STREAM = 0;
	/**
	 * Channel uses message framing, i.e. guaranteed message boundaries in data
	 * delivery
	 */
	public static final int CGP_CHANNEL_FRAMING_MESSAGE = 1;
	/** 
	 * Low priority data channel
	 */
	public static final int CGP_CHANNEL_PRIORITY_LOW = 0;
	/** 
	 * Normal priority data channel
	 */
	public static final int CGP_CHANNEL_PRIORITY_NORMAL = 1;
	/**
	 * Real time priority data channel
	 */
	public static final int CGP_CHANNEL_PRIORITY_REALTIME = 2;
	/**
	 * Partial flag in data messages, indicates that this message is not the end
	 * of client's message.
	 */
	public static final int CGP_DATA_FLAG_PARTIAL = 0x01;
	/**
	 * Medium priority data command. Data with this flag should be forwarded and
	 * multiplexed with priority among other medium priority messages.
	 */
	public static final int CGP_DATA_FLAG_PRIORITY_MEDIUM = 0x02;
	/**
	 * Real time priority data command. Data with this flag should be forwarded
	 * and multiplexed with priority among other realtime messages.
	 */
	public static final int CGP_DATA_FLAG_PRIORITY_REALTIME = 0x04;
	/**
	 * Push data flag in data messages, indicates that this message should be
	 * processed / sent without further buffering higher up the chain, e.g. from
	 * a websocket.
	 */
	public static final int CGP_DATA_FLAG_PUSH_DATA = 0x08;
	/**
	 * Security ticket address.This is the ticket address type is used to
	 * indicate a CGP Gateway port number, stored in a security ticket. This
	 * security ticket address must be transmitted as packed bytes (a length
	 * byte, followed by the service name) in Domain Name System (DNS) label
	 * format. Service names can only contain letters, digits, underscores (_),
	 * and hyphens (-), periods are allowed to seperate the DNS sub-domains. The
	 * length byte value specifies the length of the service name string that
	 * follows straight away. For the internet Stream Protocol, the service name
	 * should be set to the string "cgp/01".
	 */
	public static final int CGP_ADDRESSTYPE_SECURITY_TICKET = 0x0003;
	/**
	 * Security ticket stream address. This ticket address type is used to
	 * indicate a STA port number, stored in a security ticket. This security
	 * ticket address is a two-byte value that is transmitted in network byte
	 * order (i.e., most significant byte first).
	 */
	public static final int CGP_ADDRESSTYPE_TICKET_STA = 0x0002;
	/**
	 * Hostname address. This address type is used to indicate the hostname as a
	 * string. For example, "foobar.example". Other '.' separated (DNS)
	 * connection strings are also allowed here, e.g "foobar.1234", but no
	 * globbing.
	 */
	public static final int CGP_ADDRESSTYPE_HOSTNAME = 0x0001;
	/**
	 * Default address. This address type provides no information and is added
	 * to any existing address (or no address) to instruct the server to use the
	 * previous port and hostname configured in the associated service.
	 */
	public static final int CGP_ADDRESSTYPE_DEFAULT = 0x0000;
	/**
	 * CGP Channel-monitoring capability. This capability gives the service the
	 * requested information about the round-trip time of an item and the
	 * bandwidth of the link.
	 */
	public static final int CGP_CAPABILITY_CHANNEL_MONITORING = 0x03;
	public static final int CGP_CAPABILITY_COMPRESSION = 0x04;
	/**
	 * Endpoint-address capability. This capability gives the client control over
	 * service usage in terms of the host and port number for each service.
	 */
	public static final int CGP_CAPABILITY_ENDPOINT_ADDRESS = 0x02;
	/**
	 * SessionReliability capability. This capability allows any CGP Core
	 * messages, CGP channel management commands, and data commands between the
	 * client and server to be protected from any unplanned break in the
	 * underlying TCP transport.
	 */
	public static final int CGP_CAPABILITY_SESSION_RELIABILITY = 0x05;
	/**
	 * Security-ticket capability. This capability allows the connection request
	 * to gain authentication or authorization credentials from the security
	 * agent.
	 */
	public static final int CGP_CAPABILITY_SECURITY_TICKET = 0x06;
	/**
	 * Keep-alives capability. This capability allows the connection to be
	 * periodically checked for activity.
	 */
	public static final int CGP_CAPABILITY_KEEP_ALIVES = 0x07;
	/**
	 * Allows multiple data streams between the CGP Gateway and an authentication
	 * web server.Prevents the queuing of a real-time channel behind several
	 * lower-priority channels.
	 */
	public static final int CGP_CAPABILITY_MULTI_STREAM_ICA = 0x08;
	/**
	 * Reliability parameter capability.
	 */
	public static final int CGP_CAPABILITY_RELIABILITY_PARAMETER = 0x09;
	/**
	 * Defines a set of services that the client requires.
	 */
	public static final int CGP_CAPABILITY_SERVICES_BINDING = 0x01;
	/**
	 * STA ticket type.
	 */
	public static final int CGP_TICKET_TYPE_STA = 0x0;
}
