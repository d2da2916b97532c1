/*
 * Implements the client side of a telemetry virtual channel. processCommand reads an 8-byte header
 * from vStream and dispatches on the command id to a handler that consumes that message's body. A
 * bind request is answered with a bind response that advertises the client's data-mask capability,
 * and a bind commit's body is skipped. Data pushes can arrive in segments: readJsonDataFromStream
 * buffers them in mergedDataStream and exposes the joined UTF-8 text in mergedJsonString after the
 * last one. Plain pushes then become analytics events, and CQI pushes update SessionStatus.
 * sendClientDataRequest writes a CQI request in the same framing.
 */
package com.pelvaro.client.module.vd.telemetry;

import android.content.Context;

import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.common.uihdx.analytics.tap.TAPEventType;
import com.pelvaro.hdx.client.gui.SessionStatus;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.LittleEndianUtils;

import com.pelvaro.util.LogFacade;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.analytics.AnalyticsTracker;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelemetryVirtualDriver extends VirtualDriver {
    private static final VirtualDriverParameters TELEMETRY_VD_PARAMETERS = new VirtualDriverParameters("Telemetry", 1, 0, "CTXTLMT", 2048, 1, 0);
    private static final String TAG = "TelemetryVirtualDriver";
    public static final byte TLMTVD_CMD_BIND_REQUEST = 0x01;
    public static final byte TLMTVD_CMD_BIND_RESPONSE = 0x02;
    public static final byte TLMTVD_CMD_BIND_COMMIT = 0x03;
    public static final byte TLMTVD_CMD_DATA_REQUEST = 0x10;
    public static final byte TLMTVD_CMD_DATA_PUSH = 0x11;
    public static final byte TLMTVD_CMD_DATA_PUSH_CQI = 0x12;
    /**
     * Header layout as parseCmdHeader reads it: 2-byte byteCount, 1-byte commandId, 1-byte flag
     * and 4-byte execution context; byteCount includes these 8 bytes.
     */
    public static final int TLMTVD_HEADER_SIZE = 8;
    /**
     * While this bit is set in a segment's flag, its data is only buffered.
     */
    public static final int TLMTVD_FLAG_MORE_DATA = 0x01;
    /**
     * Sizes of the bind-response parts after the header; with the header they add up to a 20-byte
     * response.
     */
    public static final int TLMTVD_CAP_HEADER_SIZE = 0x04;
    public static final int TLMTVD_CAP_LIST_SIZE = 0x04;
    public static final int TLMTVD_CAP_DATAMASK_SIZE = 0x04;
    public static final int TLMTVD_CAP_DATAMASK = 0x02;
    /**
     * Client capability bits: getClientBitmask ORs them into 0x01|0x02|0x04 = 7 when analytics is
     * accessible, otherwise 3.
     */
    public static final int CLIENT_DATA_REQUEST = 0x01;
    public static final int CLIENT_DATA_PUSH = 0x02;
    public static final int CLIENT_DATA_UPLOAD = 0x04;
    /**
     * Host bits occupy bits 16 to 18 (0x10000, 0x20000, 0x40000), clear of the client bits.
     */
    public static final int HOST_DATA_REQUEST = 1 << 16;
    public static final int HOST_DATA_PUSH = 1 << 17;
    public static final int HOST_DATA_UPLOAD = 1 << 18;
    /**
     * Written and then incremented by sendClientDataRequest, so the first request carries 1;
     * static, so it is shared by all instances.
     */
    public static int EXECTION_CONTEXT_SEQ = 1;
    /**
     * Each constructor call overwrites this, so getInstance returns the latest driver, or null
     * before one exists.
     */
    private static TelemetryVirtualDriver _instance = null;
    /**
     * A non-empty buffer means a payload still awaits its final segment; it is reset once that
     * segment arrives.
     */
    private ByteArrayOutputStream mergedDataStream = new ByteArrayOutputStream();
    /**
     * Last fully decoded payload; the push handlers clear it after consuming it.
     */
    private String mergedJsonString;
    private Context mContext;
    /**
     * Chooses the format string sent in a CQI request and is matched case-insensitively against
     * the reply's format.
     */
    public enum CqiType {
        Simple,
        Verbose
    }

    public TelemetryVirtualDriver() {
        super(TELEMETRY_VD_PARAMETERS);
        _instance = this;
    }

    public static TelemetryVirtualDriver getInstance() {
        return _instance;
    }

    @Override
    public void initialize(Profile profile) throws ModuleException {

    }

    @Override
    protected void driverShutdown() {
        LogFacade.logInfo(TAG, "driver shutdown");
    }

    @Override
    protected void driverStart() {
        LogFacade.logInfo(TAG, "driver start");
    }

    @Override
    protected void processCommand() throws Exception {
        // Consumes exactly the 8 header bytes; each handler reads its own body, so the next call
        // starts on the next header.
        TelemetryCmdHeader cmdHeader = parseCmdHeader();
        byte commandId = cmdHeader.getCommandId();
        LogFacade.logDebug(TAG, "command header=" + cmdHeader);

        switch (commandId) {
            case TLMTVD_CMD_BIND_REQUEST:
                handleBindRequest(cmdHeader);
                break;
            case TLMTVD_CMD_BIND_COMMIT:
                handelBindCommit(cmdHeader);
                break;
            case TLMTVD_CMD_DATA_PUSH:
                handleCmdDataPush(cmdHeader);
                break;
            case TLMTVD_CMD_DATA_REQUEST:

                break;
            case TLMTVD_CMD_DATA_PUSH_CQI:
                handleCmdDataPushCQI(cmdHeader);
                break;
            default:
                LogFacade.logWarningSimple(TAG, "unknown command received:" + commandId);
                break;
        }
    }

    private void handelBindCommit(TelemetryCmdHeader cmdHeader) throws EOFException {

        // Skips byteCount minus 8 body bytes so the stream stays aligned on the next header.
        if (cmdHeader.getByteCount() > TLMTVD_HEADER_SIZE) {
            LogFacade.logDebug(TAG, "server side capList is not empty, but ignored for now");
            vStream.skipBytes(cmdHeader.getByteCount()-TLMTVD_HEADER_SIZE);
        }

        LogFacade.logInfo(TAG, "Init bind commit completed");
    }

    private void handleBindRequest(TelemetryCmdHeader cmdHeader) throws Exception {
        // A body starts with 2-byte offset and 2-byte count fields, and the remaining byteCount −
        // 8 − 4 bytes are skipped; e.g. byteCount 20 reads 4 bytes, then skips 8.
        if (cmdHeader.getByteCount() > TLMTVD_HEADER_SIZE) {

            int capOffset = vStream.readInt2(); //offset from the start of the capability data
            int capCount = vStream.readInt2();//count of elements of capMaskLength bytes that have been read
            vStream.skipBytes(cmdHeader.getByteCount()-TLMTVD_HEADER_SIZE - TLMTVD_CAP_HEADER_SIZE);

            LogFacade.logDebug(TAG, "Server side CAP_LIST is ignored, cap count=" + capCount + ", offset=" + capOffset);
        }
        // Response of 20 bytes: a header with byteCount 20, a cap-list header (size 4, count 1),
        // one item header (size 4, type data mask) and the 4-byte mask.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(TLMTVD_HEADER_SIZE+TLMTVD_CAP_HEADER_SIZE+TLMTVD_CAP_LIST_SIZE+TLMTVD_CAP_DATAMASK_SIZE);
        //write Header of 8 bytes
        LittleEndianUtils.writeInt16(baos,TLMTVD_HEADER_SIZE+TLMTVD_CAP_HEADER_SIZE+TLMTVD_CAP_LIST_SIZE+TLMTVD_CAP_DATAMASK_SIZE);//byteCount
        baos.write(TLMTVD_CMD_BIND_RESPONSE);//commandId
        baos.write(0);//flag for multiple segment messages
        LittleEndianUtils.writeInt32(baos,0); // execution context not used

        //write cap list
        LittleEndianUtils.writeInt16(baos,TLMTVD_CAP_LIST_SIZE);//bytes of cap list
        LittleEndianUtils.writeInt16(baos,1);//count of the cap list
        //one capability item
        LittleEndianUtils.writeInt16(baos,TLMTVD_CAP_DATAMASK_SIZE);//bytes of data mask
        LittleEndianUtils.writeInt16(baos,TLMTVD_CAP_DATAMASK);//capability type: dataMask

        //data mask flags
        LittleEndianUtils.writeInt32(baos, getClientBitmask());

        vStream.writeBytes(baos.toByteArray(),0, baos.size());
        vStream.flush();
        LogFacade.logInfo(TAG,"client init response to server, DataMaskFlag=" + getClientBitmask());
    }

    private byte getClientBitmask(){

        // Upload is advertised only when the analytics tracker reports itself accessible.
        if (isTAPAccessible()){
            return CLIENT_DATA_REQUEST | CLIENT_DATA_PUSH | CLIENT_DATA_UPLOAD;
        }
        else{
            return CLIENT_DATA_REQUEST | CLIENT_DATA_PUSH;
        }
    }

    private void handleCmdDataPush(TelemetryCmdHeader cmdHeader) throws IOException {
        readJsonDataFromStream(cmdHeader);

        // A null string or a non-empty buffer means the payload is incomplete, so nothing is
        // parsed yet.
        if ( mergedJsonString == null || mergedDataStream.size() != 0 ){
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray();
            // The payload may be one event object or an array; a single object is wrapped so the
            // loop handles both.
            if (mergedJsonString.startsWith("[")){
                jsonArray = new JSONArray(mergedJsonString);
            }
            else{
                jsonArray.put(new JSONObject(mergedJsonString));
            }

            for(int i=0; i < jsonArray.length(); i++) {

                JSONObject jsonBody = jsonArray.getJSONObject(i);

                // schema validation
                String eventName = jsonBody.getJSONObject("payload").getString("eventName");
                JSONObject eventMetaData = jsonBody.getJSONObject("payload").getJSONObject("eventMetadata");

                AnalyticsTracker.getInstance().sendEvent(TAPEventType.Metadata, eventName, eventMetaData);
            }
        }
        catch(Exception ex){
            LogFacade.logError(TAG,"parse JSON string error:" + ex.getMessage());

        }
        finally {
            // Clearing here keeps a later push from re-sending the same events.
            mergedJsonString = null;
        }

    }

    private void handleCmdDataPushCQI(TelemetryCmdHeader cmdHeader) throws IOException {

        readJsonDataFromStream(cmdHeader);

        // Stays empty while segments are pending. Parsing "" then throws inside
        // parseCQIDataToStatsWindow, which logs a warning, returns false and leaves the stats
        // untouched.
        String cqiDataString = "";

        if (mergedJsonString != null && mergedDataStream.size() == 0 ) {
            cqiDataString = mergedJsonString;
            LogFacade.logDebug(TAG, "CQIData=" + cqiDataString);
            mergedJsonString = null;
        }

        parseCQIDataToStatsWindow(cqiDataString);

    }

    private void readJsonDataFromStream(TelemetryCmdHeader cmdHeader) throws IOException {
        // The body begins with a 4-byte status, a 2-byte offset and a 2-byte count. Exactly count
        // bytes are then read, directly after the count field.
        int statusCode = vStream.readInt4();
        int dataOffset = vStream.readInt2(); //data offset
        int dataCount = vStream.readInt2(); //data count

        LogFacade.logInfo(TAG, "push data arrived: executionContext=" + cmdHeader.getExecutionContext()
                + ",statusCode=" + statusCode +",dataOffset=" + dataOffset + ",dataCount=" +dataCount);

        byte[] bytes = new byte[dataCount];

        vStream.readBytes(bytes,0, bytes.length);

        // Segments join in arrival order: a 100-byte segment with the more-data flag, then a
        // 50-byte final one, yield one 150-byte payload.
        mergedDataStream.write(bytes);


        // Decoding waits for the whole payload, so a UTF-8 character split across segments is
        // rejoined first.
        if ((cmdHeader.getFlagBitMask() & TLMTVD_FLAG_MORE_DATA) == 0) { //current send flag is last SEND flag
            mergedJsonString = new String(mergedDataStream.toByteArray(), StandardCharsets.UTF_8);
            mergedDataStream.reset();
        }

    }

    private TelemetryCmdHeader parseCmdHeader() throws EOFException {
        TelemetryCmdHeader cmdHeader = new TelemetryCmdHeader();
        cmdHeader.setByteCount(vStream.readInt2());
        cmdHeader.setCommandId(vStream.readByte());
        cmdHeader.setFlagBitMask(vStream.readByte());
        cmdHeader.setExecutionContext(vStream.readInt4());
        return cmdHeader;
    }

    /**
     * Null cqiType defaults to Simple. The method returns false without sending when sessionId is
     * below 1, and it also returns false when any exception occurs.
     */
    public boolean sendClientDataRequest(CqiType cqiType, int sessionId) {
        try {
            if (cqiType == null) {
                cqiType = CqiType.Simple;
            }
            if (sessionId < 1) {
                return false;
            }

            JSONObject jsonRootObj = new JSONObject();
            jsonRootObj.put("command","CQI");
            jsonRootObj.put("format",(cqiType == CqiType.Simple) ? "simple" : "verbose");
            jsonRootObj.put("sessionId", sessionId);

            byte[] dataBytes = jsonRootObj.toString().getBytes(StandardCharsets.UTF_8);

            // JSON bytes plus a zero terminator plus 12 bytes for the header, offset and count;
            // e.g. 40 JSON bytes give 53.
            int byteLength = dataBytes.length + 1 /*null-terminator*/ + 12 /*header, offset and count*/;

            ByteArrayOutputStream baos = new ByteArrayOutputStream(byteLength);
            LittleEndianUtils.writeInt16(baos,byteLength);
            baos.write(TLMTVD_CMD_DATA_REQUEST);
            baos.write(0); //flag: TLMTVD_FLAG_MORE_DATA
            LittleEndianUtils.writeInt32(baos, EXECTION_CONTEXT_SEQ++); //UINT32_LE
            // Offset 12 is where the JSON begins within the message, and the count includes the
            // terminator.
            LittleEndianUtils.writeInt16(baos,12); //offset: UINT16_LE
            LittleEndianUtils.writeInt16(baos,dataBytes.length+1); //count: UINT16_LE

            baos.write(dataBytes,0, dataBytes.length);
            baos.write(0); //for null-terminator of the string of jsonData

            vStream.writeBytes(baos.toByteArray(), 0, baos.size());

            LogFacade.logDebug(TAG, "client request data=" +  jsonRootObj.toString());

            return true;
        } catch (Exception e) {
            LogFacade.logError(TAG, e.getMessage());
        }
        return false;
    }

    private boolean isTAPAccessible() {
         boolean flag = AnalyticsTracker.getInstance().isAccessible();
        LogFacade.logDebug(TAG, "Check TAP accessibility=" + flag);
         return flag;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Copies CQI reply fields into the SessionStatus singleton. It also returns true when the
     * command isn't CQI or the format matches neither type, and then sets nothing.
     */
    protected boolean parseCQIDataToStatsWindow(String jsonString) {


        try {
            SessionStatus stats = SessionStatus.getInstance();

            JSONObject jsonRootObj = new JSONObject(jsonString);
            String command = jsonRootObj.getString("command");
            if (!command.equals("CQI")) {

                return true;
            }
            String format = jsonRootObj.getString("format");

            // Both formats set rtt and sentBandwidth; verbose adds encryption, addresses, OS,
            // protocols, rendezvous and the MTU from the nested edtR object.
            if (CqiType.Simple.toString().equalsIgnoreCase(format)) {
                stats.setRoundTripTime(jsonRootObj.getInt("rtt"));
                stats.setSentBandwidth(jsonRootObj.getInt("sentBandwidth"));
            }
            else if (CqiType.Verbose.toString().equalsIgnoreCase(format)){

                // A missing key throws partway through, so setters already called keep their
                // values while the method returns false.
                stats.setRoundTripTime(jsonRootObj.getInt("rtt"));
                stats.setSentBandwidth(jsonRootObj.getInt("sentBandwidth"));
                stats.setIcaEncryption(jsonRootObj.getString("ICAenc"));
                stats.setServerAddress(jsonRootObj.getString("rAddr"));
                stats.setLocalAddress(jsonRootObj.getString("lAddr"));
                stats.setServerOs(jsonRootObj.getString("os"));
                stats.setTransportProtocol(jsonRootObj.getString("protocols"));
                stats.setRendezvous(jsonRootObj.getString("rendezvous"));
                JSONObject jsonObjectEdtR = jsonRootObj.getJSONObject("edtR");
                stats.setEdtMtu(jsonObjectEdtR.getInt("MTU"));
            }

        } catch (Exception e) {
            LogFacade.logWarningSimple(TAG,"parse CQI data warning: " + e.getMessage());
            return false;
        }

        return true;
    }

}
