/*
 * Implements a client-side virtual channel driver that speaks a small binary command protocol
 * carrying JSON telemetry and connection-quality (CQI) data. processCommand reads an 8-byte header
 * (little-endian 16-bit byte count, command byte, flag byte, 32-bit execution context) and
 * dispatches to bind or data handlers. A bind request is answered with a capability list holding a
 * data mask. The bind commit marks the driver ready and may send a verbose CQI request. Data
 * pushes are reassembled across chunks in mergedDataStream; general events are forwarded to
 * AnalyticsTracker, while CQI replies update SessionStatus and SessionInfo2.
 */
package com.pelvaro.client.module.vd.supportability;

import app.resources.ResourceIds;

import app.analytics.AnalyticsTracker;

import android.content.Context;

import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.common.uihdx.analytics.tap.TAPEventType;
import com.pelvaro.hdx.client.gui.SessionStatus;
import com.pelvaro.hdx.client.gui.toolbar.csi.CsiUtil;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.util.LogFacade;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import audio.FeatureFlags;

public class SupportabilityVirtualDriver extends VirtualDriver {

	public static final String EVENT_DOMAIN_KEY = "domain";
	public static final String EVENT_SUB_DOMAIN_KEY = "subDomain";
	private static final String TAG = "SupportabilityVirtualDriver";
	/**
	 * Size of the fixed command header that parseCmdHeader reads and that both outgoing messages
	 * begin with.
	 */
	public static final int TLMTVD_HEADER_SIZE = 8;
	public static final byte TLMTVD_CMD_BIND_REQUEST = 0x01;
	public static final byte TLMTVD_CMD_BIND_RESPONSE = 0x02;
	public static final byte TLMTVD_CMD_BIND_COMMIT = 0x03;
	public static final byte TLMTVD_CMD_DATA_REQUEST = 0x10;
	public static final byte TLMTVD_CMD_DATA_PUSH = 0x11;
	public static final byte TLMTVD_CMD_DATA_PUSH_CQI = 0x12;

	public static final int TLMTVD_CAP_HEADER_SIZE = 0x04;
	public static final int TLMTVD_CAP_LIST_SIZE = 0x04;
	public static final int TLMTVD_CAP_DATAMASK = 2;
	public static final int TLMTVD_CAP_DATAMASK_SIZE = 0x04;

	/**
	 * Bit in the header flag byte meaning another chunk of the same JSON payload follows, so
	 * readJsonDataFromStream keeps appending instead of decoding.
	 */
	public static final int TLMTVD_FLAG_MORE_DATA = 0x01;

	public static final int HOST_DATA_REQUEST = 0x10000;
	public static final int HOST_DATA_PUSH = 0x20000;
	public static final int HOST_DATA_UPLOAD = 0x40000;
	public static final int CLIENT_DATA_REQUEST = 0x01;
	public static final int CLIENT_DATA_PUSH = 0x02;
	public static final int CLIENT_DATA_UPLOAD = 0x04;
	private static final VirtualDriverParameters TELEMETRY_VD_PARAMETERS =
			new VirtualDriverParameters("Supportability", 1, 0, "CTXTLMT",
					2048, 1, 0);
	/**
	 * Static and shared by every instance; sendClientDataRequest writes the current value into
	 * each request's header and then increments it, so the first request carries 1.
	 */
	public static int EXECTION_CONTEXT_SEQ = 1;
	/**
	 * Set by the constructor to the most recently built driver, so getInstance returns null until
	 * one exists.
	 */
	private static SupportabilityVirtualDriver _instance = null;
	/**
	 * Holds lower-case event names only, because isLicensingEvent lower-cases the incoming name
	 * before the lookup.
	 */
	static final Set licensingEvents = Set.of("wvda_machine", "lvda_machine", "mvda_machine");

	/**
	 * Accumulates chunk bytes until a chunk without TLMTVD_FLAG_MORE_DATA arrives; a non-null
	 * mergedJsonString together with an empty stream means one complete payload is waiting.
	 */
	private ByteArrayOutputStream mergedDataStream = new ByteArrayOutputStream();
	private String mergedJsonString;
	private boolean hasGotCQIEnableStatus = false;
	private boolean isDriverReady = false;
	private Context mContext;

	public enum CqiType {
		Simple,
		Verbose,
	}

	public SupportabilityVirtualDriver() {
		super(TELEMETRY_VD_PARAMETERS);
		_instance = this;
	}

	/**
	 * Consumes the completed payload, returning it once and clearing mergedJsonString; it returns
	 * an empty string while chunks are still pending or nothing has arrived.
	 */
	private String extractCQIData() {
		String result = "";
		if (mergedJsonString != null && mergedDataStream.size() == 0) {
		result = mergedJsonString;
		LogFacade.logVerbose(TAG, "CQIData=" + result);
		mergedJsonString = null;
		}
		return result;
		}

	public static SupportabilityVirtualDriver getInstance() {
		return _instance;
	}

	/**
	 * The first argument is the top-level rtt: if it is non-zero it wins, otherwise the EDT
	 * object's "RTT" key is used, e.g. rtt 0 with {"RTT":35} gives 35, and with no "RTT" key gives
	 * 0.
	 */
	private int getRttValue(int edtTimeout, JSONObject edtClient) {
		return edtTimeout == 0 ? edtClient.optInt("RTT", 0) : edtTimeout;
	}

	/**
	 * The capability list in a commit is skipped so the stream is left at the next header; the CQI
	 * request goes out only after isDriverReady is set.
	 */
	private void handleBindCommit(SupportabilityCmdHeader cmdHeader) throws EOFException {
		skipServerCapList(cmdHeader);
		LogFacade.logInfoFeature(TAG, "Supportability", "Bind commit completed: Driver is now ready for data transmission.");
		isDriverReady = true;
		// Send CQI data request to confirm if CQI is enabled on VDA
		sendCQIDataRequestIfNeeded();
	}

	/**
	 * Reads the server's capability offset and count (4 bytes) and skips the remainder of the
	 * message, so a request longer than 8 bytes is expected to be at least 12.
	 */
	private void handleBindRequest(SupportabilityCmdHeader cmdHeader) throws Exception {
		if (cmdHeader.getByteCount() > TLMTVD_HEADER_SIZE) {
			int capListOffset = vStream.readInt2();
			int capCount = vStream.readInt2();
			vStream.skipBytes(cmdHeader.getByteCount()
					- TLMTVD_HEADER_SIZE - TLMTVD_CAP_HEADER_SIZE);
			LogFacade.logVerbose(TAG, "Server side CAP_LIST is ignored, "
					+ "cap count=" + capCount + ", offset=" + capListOffset);
		}

		// The reply is 20 bytes: 8-byte header, 4-byte capability header (offset 4, count 1), then
		// one capability of 4 bytes of size/id followed by the 32-bit mask.
		int clientCapHeaderSize = TLMTVD_CAP_LIST_SIZE + TLMTVD_CAP_DATAMASK_SIZE;
		int bindMsgBodyByteCount = TLMTVD_HEADER_SIZE + TLMTVD_CAP_HEADER_SIZE + clientCapHeaderSize;
		ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream(bindMsgBodyByteCount);
		LittleEndianUtils.writeInt16(byteArrayStream, bindMsgBodyByteCount);
		byteArrayStream.write(TLMTVD_CMD_BIND_RESPONSE);
		byteArrayStream.write(0x00);
		// Execution context of the reply is always zero, unlike data requests, which use
		// EXECTION_CONTEXT_SEQ.
		LittleEndianUtils.writeInt32(byteArrayStream, 0);
		LittleEndianUtils.writeInt16(byteArrayStream, TLMTVD_CAP_HEADER_SIZE);
		LittleEndianUtils.writeInt16(byteArrayStream, 1);
		LittleEndianUtils.writeInt16(byteArrayStream, TLMTVD_CAP_DATAMASK_SIZE);
		LittleEndianUtils.writeInt16(byteArrayStream, 2);
		// The mask is 7 when upload is allowed and 3 otherwise, as computed by getClientDataMask.
		byte clientDataMask = getClientDataMask();
		LittleEndianUtils.writeInt32(byteArrayStream, clientDataMask);
		vStream.writeBytes(byteArrayStream.toByteArray(), 0, byteArrayStream.size());
		vStream.flush();
		LogFacade.logInfoFeature(TAG, "Supportability", "Client initialization response sent to server with DataMaskFlag: "
				+ clientDataMask + ". This flag indicates the client's supported capabilities.");
	}
	/**
	 * Acts only once the last chunk has arrived; a top-level JSON array is taken as a list of
	 * events and any other text is parsed as one object and wrapped in an array.
	 */
	private void handleCmdDataPush(SupportabilityCmdHeader cmdHeader) throws IOException {
		readJsonDataFromStream(cmdHeader);
		if (mergedJsonString != null && mergedDataStream.size() == 0) {
			try {
				JSONArray eventsArray = new JSONArray();

				if (mergedJsonString.startsWith("[")) {
					eventsArray = new JSONArray(mergedJsonString);
				} else {
					eventsArray.put(new JSONObject(mergedJsonString));
				}

				// Each event needs payload, payload.eventName and payload.eventMetadata; a missing
				// key throws, which the catch logs, abandoning the remaining events of that
				// payload.
				for (int index = 0; index < eventsArray.length(); index++) {
					JSONObject eventObject = eventsArray.getJSONObject(index);
					JSONObject innerPayload = eventObject.getJSONObject("payload");
					String eventName = innerPayload.getString("eventName");
					JSONObject metadata = innerPayload.getJSONObject("eventMetadata");
					boolean isLicensingS = isLicensingEvent(eventObject);

					// Both branches forward the event with the same type and arguments; they
					// differ only in the log line written.
					if (isLicensingS) {
						AnalyticsTracker.getInstance().sendEvent(TAPEventType.Metadata, eventName, metadata);
						LogFacade.logInfo(TAG, "Licensing event detected: " + eventName);
					} else {
						LogFacade.logDebug(TAG, "Not a Licensing event detected: " + eventName);
						AnalyticsTracker.getInstance().sendEvent(TAPEventType.Metadata, eventName, metadata);
					}
				}
			} catch (Exception e) {
				LogFacade.logErrorFeature(TAG, "Supportability", "parse JSON string error:" + e.getMessage());
			}
			// Cleared whether or not parsing succeeded, so a malformed payload is dropped rather
			// than retried on the next push.
			mergedJsonString = null;
		}
	}
	
	/**
	 * updateCQIEnableStatus runs on every CQI chunk, even a partial one, while the stats are
	 * parsed only when extractCQIData returns a complete payload.
	 */
	private void handleCmdDataPushCQI(SupportabilityCmdHeader cmdHeader) throws IOException {
		readJsonDataFromStream(cmdHeader);
		updateCQIEnableStatus();
		String jsonString = extractCQIData();
		if (!jsonString.isEmpty()) {
			parseCQIDataToStatsWindow(jsonString);
		}
	}

	private boolean isTAPAccessible() {
		boolean isTAPAccessible = AnalyticsTracker.getInstance().isAccessible();
		LogFacade.logVerbose(TAG, "Check TAP accessibility=" + isTAPAccessible);
		return isTAPAccessible;
	}

	/**
	 * Consumes exactly TLMTVD_HEADER_SIZE bytes in wire order; every handler reads its body
	 * relative to this position.
	 */
	private SupportabilityCmdHeader parseCmdHeader() throws EOFException {
		SupportabilityCmdHeader cmdHeader = new SupportabilityCmdHeader();
		cmdHeader.setByteCount(vStream.readInt2());
		cmdHeader.setCommandId(vStream.readByte());
		cmdHeader.setFlagBitMask(vStream.readByte());
		cmdHeader.setExecutionContext(vStream.readInt4());
		return cmdHeader;
	}

	/**
	 * Missing keys default to 0 rather than failing.
	 */
	private void parseSimpleFormat(JSONObject json, SessionStatus sessionStatus) {
		sessionStatus.setRoundTripTime(json.optInt("rtt", 0));
		sessionStatus.setSentBandwidth( json.optInt("sentBandwidth", 0));
	}

	/**
	 * EDT statistics come from "edtR" when present, otherwise from "edtU"; with neither, bandwidth
	 * and MTU stay 0 and the top-level rtt is kept.
	 */
	private void parseVerboseFormat(JSONObject jsonObject, SessionStatus sessionState) {
		int edtTimeout = 0;
		int edtMTU = 0;
		
		int rtt = jsonObject.optInt("rtt", 0);
		JSONObject edtClient = jsonObject.has("edtR")
				? jsonObject.optJSONObject("edtR")
				: jsonObject.has("edtU") ? jsonObject.optJSONObject("edtU") : null;

		if (edtClient != null) {
			edtTimeout = edtClient.optInt("bandwidth", 0);
			edtMTU = edtClient.optInt("MTU", 0);
			rtt = getRttValue(rtt, edtClient);
		}

		sessionState.setSentBandwidth(edtTimeout);
		sessionState.setEdtMtu(edtMTU);
		sessionState.setRoundTripTime(rtt);
		
		SessionInfo2 inst = SessionInfo2.getInstance();
		// The bandwidth value is scaled by 1024 before being stored, e.g. 500 becomes 512000.
		inst.setLaunchDeadline(edtTimeout * 1024L);
		inst.setInitialHeight(rtt);

		updateStatsFromJson(jsonObject, sessionState, inst);
	}

	/**
	 * After the header, each data chunk has 8 bytes: a 32-bit value and a 16-bit value that are
	 * read and discarded, then a 16-bit length of the JSON bytes that follow.
	 */
	private void readJsonDataFromStream(SupportabilityCmdHeader cmdHeader) throws IOException {
		vStream.readInt4();
		vStream.readInt2();
		int dataLen = vStream.readInt2();
		byte[] data = new byte[dataLen];
		vStream.readBytes(data, 0, dataLen);
		mergedDataStream.write(data);
		// Example: a chunk with flag 0x01 followed by one with flag 0x00 produces one string
		// decoded as UTF-8 from both chunks joined in order, and the buffer is emptied for the
		// next message.
		if ((cmdHeader.getFlagBitMask() & TLMTVD_FLAG_MORE_DATA) == 0x00) {
			mergedJsonString = new String(mergedDataStream.toByteArray(), StandardCharsets.UTF_8);
			mergedDataStream.reset();
		}
	}

	/**
	 * Sends nothing when SessionInfo2.getWidth() is null or once CQI status has been obtained; the
	 * value from getWidth() is passed as the request's session id.
	 */
	private void sendCQIDataRequestIfNeeded() {
		SessionInfo2 sessionInstance = SessionInfo2.getInstance();
		Integer width = sessionInstance.getWidth();
		if (width != null) {
			if (!hasGotCQIEnableStatus) {
				LogFacade.logVerbose(TAG, "Send CQI data request to confirm if CQI enabled on VDA.");
				sendClientDataRequest(CqiType.Verbose, width);
			}
		}
	}

	private void skipServerCapList(SupportabilityCmdHeader cmdHeader) throws EOFException {
		if (cmdHeader.getByteCount() > TLMTVD_HEADER_SIZE) {
			LogFacade.logVerbose(TAG, "Server side capList is not empty, but ignored for now");
			vStream.skipBytes(cmdHeader.getByteCount() - TLMTVD_HEADER_SIZE);
		}
	}
	/**
	 * Runs its body at most once per driver, on the first CQI push seen while getWidth() is
	 * non-null; the flag it sets also stops later requests from sendCQIDataRequestIfNeeded.
	 */
	private void updateCQIEnableStatus() {
		Integer cqiEnabledSessionId = SessionInfo2.getInstance().getWidth();
		if (!hasGotCQIEnableStatus && cqiEnabledSessionId != null) {
			LogFacade.logInfoFeature(TAG, "Supportability", "Set supportability virtual driver enabled and update session id to notify UI to enable CSI feature.");
			SessionInfo2.getInstance().setTouchEnabled(true);
			hasGotCQIEnableStatus = true;
			CsiUtil.Companion.startCsiDataSync(cqiEnabledSessionId, SessionManager.getInstance().getContext());
		}
	}

	/**
	 * Absent string keys default to empty, except the VDA version, which keeps the value already
	 * held in sessionInfo2.
	 */
	private void updateStatsFromJson(JSONObject jsonObject,
									 SessionStatus sessionState,
									 SessionInfo2 sessionInfo2) {
		String clientVersion = jsonObject.optString("lAddr", "");
		String clientName = jsonObject.optString("rAddr", "");
		String serverAddress = jsonObject.optString("os", "");
		String sessionToken = jsonObject.optString("protocols", "");
		String vdaVersion = jsonObject.optString("CVAD", sessionInfo2.getVdaVersion());

		sessionState.setIcaEncryption(jsonObject.optString("ICAenc", ""));
		sessionState.setLocalAddress(clientVersion);
		sessionState.setServerAddress(clientName);
		sessionState.setServerOs(serverAddress);
		sessionState.setTransportProtocol(sessionToken);
		sessionState.setRendezvous(jsonObject.optString("rendezvous", ""));
		sessionInfo2.setClientVersion(clientVersion);
		sessionInfo2.setClientName(clientName);
		sessionInfo2.setServerAddress(serverAddress);
		sessionInfo2.setSessionToken(sessionToken);
		sessionInfo2.setVdaVersion(vdaVersion);
	}

	/**
	 * The feature flag is read via a resource key from the session manager's context; when
	 * enabled, reachability of the analytics server decides upload, and when disabled,
	 * accessibility via isTAPAccessible decides it.
	 */
	byte getClientDataMask() {
		if (FeatureFlags.getInstance().isEnabled(SessionManager.getInstance().getContext().getString(ResourceIds.licenseTelemetryFeatureKey), false)) {
			// Feature is enabled - check if TAP server is reachable
			if (AnalyticsTracker.getInstance().isServerReachable()) {
				LogFacade.logInfoFeature(TAG, "Supportability", "License telemetry feature is enabled and TAP server is reachable, enabling CLIENT_DATA_UPLOAD capability.");
				return (byte) (CLIENT_DATA_REQUEST | CLIENT_DATA_PUSH | CLIENT_DATA_UPLOAD);
			} else {
				LogFacade.logInfoFeature(TAG, "Supportability", "License telemetry feature is enabled, but TAP server is not reachable, disabling CLIENT_DATA_UPLOAD capability.");
				return (byte) (CLIENT_DATA_REQUEST | CLIENT_DATA_PUSH);
			}
		} else {
			// Feature is disabled - only check if TAP server is accessible
			if (isTAPAccessible()) {
				LogFacade.logVerbose(TAG, "License telemetry feature is disable and TAP server is accessible, enabling CLIENT_DATA_UPLOAD capability.");
				return (byte) (CLIENT_DATA_REQUEST | CLIENT_DATA_PUSH | CLIENT_DATA_UPLOAD);
			} else {
				LogFacade.logDebug(TAG, "CLIENT_DATA_UPLOAD mask isn't added");
				return (byte) (CLIENT_DATA_REQUEST | CLIENT_DATA_PUSH);
			}
		}
	}

	/**
	 * Returns true only when domain and subDomain match case-insensitively and the lower-cased
	 * event name is in licensingEvents; a missing payload or field throws inside and yields false.
	 */
	boolean isLicensingEvent(JSONObject jsonObj) {
		try {
			JSONObject payload = jsonObj.getJSONObject("payload");
			String domain = payload.getString("domain");
			String subDomain = payload.getString("subDomain");
			String eventName = payload.getString("eventName");

			// Present but empty fields are also rejected.
			if (domain.isEmpty() || subDomain.isEmpty() || eventName.isEmpty()) {
				LogFacade.logVerbose(TAG, "Event missing required fields: domain, subDomain, or eventName");
				return false;
			}

			if ("SITE_VDA_Events".equalsIgnoreCase(domain)
					&& "Licensing".equalsIgnoreCase(subDomain)
					&& licensingEvents.contains(eventName.toLowerCase())) {
				return true;
			}
		} catch (Exception e) {
			LogFacade.logErrorFeature(TAG, "Supportability", "Error checking licensing event: " + e.getMessage());
		}
		return false;
	}

	@Override
	protected void driverShutdown() {
		LogFacade.logInfoFeature(TAG, "Supportability", "SupportabilityVirtualDriver shutdown: Releasing telemetry resources, clearing data streams, and stopping command handlers.");
	}

	@Override
	protected void driverStart() {
		LogFacade.logInfoFeature(TAG, "Supportability", "SupportabilityVirtualDriver starting: Initializing telemetry parameters, preparing data streams, and setting up command handlers.");
	}

	public boolean hasGotCQIEnableStatus() {
		return hasGotCQIEnableStatus;
	}

	@Override
	public void initialize(Profile profile) throws ModuleException {
	}

	public boolean isDriverReady() {
		return isDriverReady;
	}

	/**
	 * Returns false for a non-CQI command or unparseable JSON, and true for any CQI command even
	 * when its format is neither simple nor verbose, in which case nothing is updated.
	 */
	protected boolean parseCQIDataToStatsWindow(String jsonString) {
		try {
			SessionStatus sessionState = SessionStatus.getInstance();
			JSONObject jsonObject = new JSONObject(jsonString);
			String command = jsonObject.optString("command");
			if (!"CQI".equalsIgnoreCase(command)) {
				return false;
			}
			String format = jsonObject.optString("format");
			if (CqiType.Simple.toString().equalsIgnoreCase(format)) {
				parseSimpleFormat(jsonObject, sessionState);
			} else if (CqiType.Verbose.toString().equalsIgnoreCase(format)) {
				parseVerboseFormat(jsonObject, sessionState);
			}
			return true;
		} catch (Exception e) {
			LogFacade.logWarningFeature(TAG, "Supportability", "parse CQI data warning: " + e.getMessage() + ", data: " + jsonString);
		}
		return false;
	}

	@Override
	protected void processCommand() throws Exception {
		// Every command starts with the header; the handlers then read their own bodies from the
		// same stream.
		SupportabilityCmdHeader cmdHeader = parseCmdHeader();
		byte commandId = cmdHeader.getCommandId();

		switch (commandId) {
			case TLMTVD_CMD_BIND_REQUEST:
				handleBindRequest(cmdHeader);
				break;

			case TLMTVD_CMD_BIND_COMMIT:
				handleBindCommit(cmdHeader);
				break;

			case TLMTVD_CMD_DATA_PUSH:
				handleCmdDataPush(cmdHeader);
				break;

			case TLMTVD_CMD_DATA_PUSH_CQI:
				handleCmdDataPushCQI(cmdHeader);
				break;

			case TLMTVD_CMD_DATA_REQUEST:
				// Data requests from the host are ignored.
				break;

			// Unknown commands are only logged; their bodies are not read here.
			default:
				LogFacade.logWarningFeature(TAG, "Supportability", "unknown command received:" + commandId);
		}
	}

	/**
	 * A null type defaults to simple, and a session id below 1 returns false before anything is
	 * written.
	 */
	public boolean sendClientDataRequest(CqiType cqiType, int sessionId) {
		try {
			if (cqiType == null) {
				cqiType = CqiType.Simple;
			}

			if (sessionId < 1) {
				return false;
			}

			JSONObject object = new JSONObject();
			object.put("command", "CQI");
			object.put("format", cqiType == CqiType.Simple ? "simple" : "verbose");
			object.put("sessionId", sessionId);

			byte[] jsonBytes = object.toString().getBytes(StandardCharsets.UTF_8);
			// Header (8) plus offset and length fields (4) plus a trailing zero byte (1): e.g. 40
			// JSON bytes give a total of 53 and a length field of 41.
			int totalSize = 8 + 4 + 1 + jsonBytes.length;

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(totalSize);
			LittleEndianUtils.writeInt16(outputStream, totalSize);
			outputStream.write(TLMTVD_CMD_DATA_REQUEST);
			outputStream.write(0x00);
			LittleEndianUtils.writeInt32(outputStream, EXECTION_CONTEXT_SEQ++);
			// The offset 12 points past the header and the two 16-bit fields to where the JSON
			// starts.
			LittleEndianUtils.writeInt16(outputStream, 12);
			LittleEndianUtils.writeInt16(outputStream, jsonBytes.length + 1);
			outputStream.write(jsonBytes, 0, jsonBytes.length);
			// The JSON text is written followed by a terminating zero byte, which the length field
			// includes.
			outputStream.write(0x00);

			vStream.writeBytes(outputStream.toByteArray(), 0, outputStream.size());

			return true;
		} catch (Exception e) {
			LogFacade.logError(TAG, e.getMessage());
			return false;
		}
	}

	/**
	 * Stores the context only; the other methods in this class get their context from
	 * SessionManager instead.
	 */
	public void setContext(Context context) {
		mContext = context;
	}
}
