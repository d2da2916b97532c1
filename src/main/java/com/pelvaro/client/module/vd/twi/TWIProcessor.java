/*
 * Runs the client side of a seamless-window channel. dispatchPacket reads host packets from the
 * VirtualStream by ID and parses each payload through TwiWire or the app-switcher context. The
 * results go to TwiSeamlessManager and to the seamless callbacks. Host capabilities from the init
 * request are kept in the shared TwiContextInfo; they decide which flags the start acknowledgement
 * advertises and which client-info packet form is sent. One host packet sets a pause state and
 * another clears it; while paused, many handlers and outgoing commands do nothing, but payloads
 * are still read. Fragmented icons and previews are collected across packets in keyed maps before
 * decoding, and twiSendVcPacket frames every outgoing command.
 */
package com.pelvaro.client.module.vd.twi;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.pelvaro.client.module.vd.twi.TwiStruct.TwiChangeWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiContextInfo;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiDeleteProcessData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiExtData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiIconData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiIconDataV1;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiIconDataV2;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewProcessData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowDataV2;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiWindowRegion;
import com.pelvaro.client.module.vd.twi.TwiWire.TwiWire;
import com.pelvaro.client.module.vd.twi.appswitcher.TwiAppSwitcherContext;
import com.pelvaro.client.module.vd.twi.appswitcher.TwiPreviewPacket;
import com.pelvaro.client.module.vd.twi.appswitcher.TwiPreviewRawData;
import com.pelvaro.client.module.vd.twi.callbacks.ISeamlessCallbacks;
import com.pelvaro.client.module.vd.twi.callbacks.SeamlessCallbacks;
import com.pelvaro.client.module.vd.twi.callbacks.SeamlessVCCallbackClasses;
import com.pelvaro.client.module.vd.twi.client.AppSwitchFeatureHandler;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HClientInfoData;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HClientInfoDataEx;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HClientInfoDataV2;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HCloseWindow;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HPreviewControl;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HResendWin;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HRestore;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HSendMessage;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HSetFocus;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HSetPosData;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HSetWindowMobile;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HStartACKData;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiReplyCmdInterface;
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiSeamlessManager;
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.hdx.client.SessionExitHandler;
import com.pelvaro.hdx.client.session.SessionStack;
import com.pelvaro.hdx.client.util.LaunchMetrics;
import com.pelvaro.util.LogFacade;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

public class TWIProcessor {

    private static final String TAG = "Seamless-TWIProcessor";

    /**
     * Holds partly assembled icon fragments, keyed by the "hostId/processId/type" string that
     * addIconDataToMap and getIconDataFromMap build. Entries are stored as Object and cast back to
     * TwiIconData on lookup.
     */
    private ConcurrentHashMap<String, Object> iconCache = new ConcurrentHashMap<String, Object>();

    /**
     * Keeps the best icon bitmap per host window ID. updateIconBitmap replaces an entry only with
     * a larger bitmap, and getIconImageBitmap reads it.
     */
    private ConcurrentHashMap<Long, Object> iconBitmapSet = new ConcurrentHashMap<Long, Object>();

    /**
     * Set by setStack from the session stack; only getWd reads it here.
     */
    private WinstationDriver wd;

    /**
     * Set by initialize. It supplies the VirtualStream, the session info used by isAppSesssion,
     * and the stream used by writeSimpleCommand.
     */
    private TWIVirtualDriver vd;

    /**
     * Shared host and client state: host info from the init request, client config, code pages,
     * sys info and the pause flag. Most handlers read or update it.
     */
    private TwiContextInfo contextInfo = new TwiContextInfo();

    /**
     * Stays null until the first dispatchPacket call fills it from vd. Handlers and
     * twiSendVcPacket use it without a null check, so they assume a packet has already been
     * dispatched.
     */
    protected VirtualStream vStream;

    /**
     * Holds the last icon bitmap decoded by either icon handler; each decode overwrites it.
     */
    private Bitmap m_iconImageBitmap;

    /**
     * Supplies the Android context for preferences in dispatchPacket and for exiting the app in
     * writeSimpleCommand. It stays null until setStack runs.
     */
    private SessionStack m_stack;

    private String appName;

    /**
     * Built with this processor as its argument, so the manager can call back into the processor's
     * send methods and context.
     */
    protected TwiSeamlessManager seamlessManager = new TwiSeamlessManager(this);

    private static final String TWI_MODE_SETTING = "TWIMode";

    public static final String APP_SESSION_FULLSCREEN_WINDOW = "appSessionFullscreenWindow";

    //seamless callbacks interface
    ISeamlessCallbacks seamlessCallbacks = new SeamlessCallbacks();

    /**
     * Adds extended-icon bits to the acknowledgement flags by OR, so flags set earlier are kept.
     * It is only called when the host advertises 0x800. Bit 0x80 depends only on client config;
     * 0x100 also needs host bit 0x1000; 0x800 needs host bit 0x8000 and client icon caching.
     */
    private void checkIconV2Flags(TwiC2HStartACKData ackData) {
        //If client can support Extended Iconv2.
        if (contextInfo.getClientConfig().isExtraIconV2()){
            ackData.setClientAgentFlags( ackData.getClientAgentFlags() | 0x80);

        }
        //if server also support extended iconv2, tell server client. will support it.
        if (((contextInfo.getHostInfo().hostAgentFlags & 0x1000L)!= 0) && (contextInfo.getClientConfig().isExtraIconV2())) {
            ackData.setClientAgentFlags( ackData.getClientAgentFlags() | 0x100);
        }
        //if server support caching iconv2, and client support caching, tell server client will support it.
        if (((contextInfo.getHostInfo().hostAgentFlags & 0x8000L)!= 0) && (contextInfo.getClientConfig().isExtraIconV2())&& (contextInfo.getClientConfig().isCacheIcon())){
            ackData.setClientAgentFlags( ackData.getClientAgentFlags() | 0x800);
        }

    }

    /**
     * Builds the same key format as addIconDataToMap; for example, hostId 5, processId 7 and type
     * 1 give "5/7/1". Returns null when no fragment buffer exists for that key.
     */
    private TwiIconData getIconDataFromMap(long hostId, long processId, long type) {
        String iconMapKey = Long.toString(hostId)
                + "/" + Long.toString(processId)
                + "/" + Long.toString(type);

        TwiIconData iconData = null;

        if (iconCache.containsKey(iconMapKey)) {
            iconData = (TwiIconData)iconCache.get(iconMapKey);
        }

        return iconData;
    }

    /**
     * Marks the host as paused. Until an open packet clears the flag, many handlers drop parsed
     * data and the C2H send methods stay silent. No payload bytes are read here.
     */
    private void handleClosePacket(int packetSize) {
        //Pause Message received from HOST
        boolean hostPauseFlag = true;
        contextInfo.getHostInfo().hostPausedFlag = hostPauseFlag;
    }

    @SneakyThrows
    void handleCreateProcess(int packetSize) {
        TwiNewProcessData newProcessData = new TwiNewProcessData();
        // The payload is read before the pause check, so the stream stays aligned on the next
        // packet even when the data is thrown away.
        TwiWire.marshallReadTwiNewProcessData(vStream, newProcessData,
                packetSize, contextInfo.getG_dwClientCP());
        if (contextInfo.getHostInfo().hostPausedFlag == true)
            return;
        seamlessManager.createProcess(newProcessData);
    }

    /**
     * Rebuilds window preview bitmaps that can span several packets. Bit 0x80 of the extra flags
     * marks a fragment that is not the last; 0x40 together with 0x80 marks the first fragment.
     * Fragments are joined per host ID in TwiAppSwitcherContext's map, and parsing starts
     * asynchronously once the data is complete.
     */
    private void handlePreviewData(int packetSize) throws EOFException {
        TwiPreviewPacket previewPacket = new TwiPreviewPacket();

        TwiAppSwitcherContext.Companion.parseTwiPreviewPacketFromWire(vStream, previewPacket, packetSize);
        LogFacade.logVerbose(TAG, "get preview data from server for id=" +
                previewPacket.getHostID()  + " isDifferential=" + previewPacket.isDifferentialBitmap() + " packetSize=" + packetSize);

        // The last or only packet. If no merge is in progress for this host ID, the packet holds
        // the whole preview and is parsed at once. Otherwise it finishes a fragmented preview.
        if ((previewPacket.getExtraFlags() & 0x80) == 0) {
            if (!TwiAppSwitcherContext.Companion.isPreviewRawDataBeingMerged(previewPacket.getHostID())) {
                // Single-packet case: the total size comes from the packet's own preview byte
                // count, and the entry is marked as not extended.
                TwiPreviewRawData previewRawData = new TwiPreviewRawData();
                previewRawData.setHostID(previewPacket.getHostID());
                previewRawData.setDifferentialBitmap(previewPacket.isDifferentialBitmap());
                previewRawData.appendRawPreviewData(previewPacket.getCurrentPacketPreviewData());
                previewRawData.setTotalRawDataByteCount(previewPacket.getPreviewInfoByteCount());
                previewRawData.setPacketExtended(false);
                TwiAppSwitcherContext.Companion.addRawDataToMap(previewRawData);

                TwiAppSwitcherContext.Companion.parseBitmapRawDataAsync(previewRawData);
            } else {
                // Final fragment: append it, mark the merge complete and start parsing. A missing
                // entry is only logged and the fragment is dropped.
                TwiPreviewRawData existingRawData = TwiAppSwitcherContext.Companion.getRawDataFromMap(previewPacket.getHostID());

                if (existingRawData != null) {
                    existingRawData.appendRawPreviewData(previewPacket.getCurrentPacketPreviewData());
                    existingRawData.setPacketMergeComplete(true);
                    TwiAppSwitcherContext.Companion.parseBitmapRawDataAsync(existingRawData);
                } else {
                    LogFacade.logInfo(TAG, "existingRawData is null when Last Packet is being combined!");
                }
            }
        } else {
            // Not Last Packet, Check if it is the first packet
            if ((previewPacket.getExtraFlags() & 0x40) != 0 && (previewPacket.getExtraFlags() & 0x80) != 0) {
                // First fragment: the total size comes from the extended-data count rather than
                // the per-packet count. The entry is stored unmerged so that later fragments and
                // the last packet can find it by host ID.
                TwiPreviewRawData previewRawData = new TwiPreviewRawData();
                previewRawData.setHostID(previewPacket.getHostID());
                previewRawData.setDifferentialBitmap(previewPacket.isDifferentialBitmap());
                previewRawData.appendRawPreviewData(previewPacket.getCurrentPacketPreviewData());
                previewRawData.setTotalRawDataByteCount(previewPacket.getExtendedDataTotalByteCount());
                previewRawData.setPacketExtended(true);
                previewRawData.setPacketMergeComplete(false);
                TwiAppSwitcherContext.Companion.addRawDataToMap(previewRawData);

            } else {
                // From now on, only extended data should be received
                // Consecutive packet, just append.
                if ((previewPacket.getExtraFlags() & 0x80) != 0) {
                    // A middle fragment only appends data. Parsing waits for the packet whose 0x80
                    // bit is clear.
                    TwiPreviewRawData existingRawData = TwiAppSwitcherContext.Companion.getRawDataFromMap(previewPacket.getHostID());

                    if (existingRawData != null) {
                        existingRawData.appendRawPreviewData(previewPacket.getCurrentPacketPreviewData());
                    } else {
                        LogFacade.logInfo(TAG, "rawData is null for fragmented extended command with hostID " + previewPacket.getHostID());
                    }
                }
            }
        }
    }

    @SneakyThrows
    void handleCreateWindow(int packetSize, boolean processCacheable) {
        // processCacheable is true only for packet 23 and false for packet 10. Otherwise both IDs
        // follow the same path: read the payload, skip if paused, create the window, then notify
        // the callbacks with the host ID.
        TwiNewWindowData newWindowData = new TwiNewWindowData();
        TwiWire.marshallReadTwiNewWindowData( vStream, newWindowData,
                packetSize, contextInfo.getG_dwClientCP());
        if (contextInfo.getHostInfo().hostPausedFlag == true)
            return;
        seamlessManager.createWindow(newWindowData, processCacheable);
        seamlessCallbacks.onDataChanged(new SeamlessVCCallbackClasses.CreateWindow(newWindowData.hostID));
    }

    /**
     * The work area always starts at the origin and spans the host resolution from the init
     * request. For example, xRes 1920 and yRes 1080 give the rectangle (0,0)-(1920,1080).
     */
    private void twiGetWorkArea(TwiRect rect){
        rect.setLeft(0);
        rect.setTop(0);
        rect.setRight((contextInfo.getHostInfo().xRes));
        rect.setBottom(contextInfo.getHostInfo().yRes);
    }

    /**
     * Keeps the larger of the stored and incoming bitmaps, compared by byte count. An equal or
     * smaller incoming bitmap leaves the stored one in place, so the cache keeps the
     * highest-resolution icon seen for each window.
     */
    private void updateIconBitmap(long hostID, Bitmap incomingIconBitmap){

        LogFacade.logVerbose(TAG, "incoming icon bitmap size is " + incomingIconBitmap.getHeight() +"x"+ incomingIconBitmap.getWidth());
        Bitmap existingIconBitmap = (Bitmap) iconBitmapSet.get(hostID);
        if (existingIconBitmap == null) {
            iconBitmapSet.put(hostID, incomingIconBitmap);
        } else if (existingIconBitmap.getByteCount() <  incomingIconBitmap.getByteCount()){
            iconBitmapSet.put(hostID, incomingIconBitmap);
            LogFacade.logVerbose(TAG, "New icon bitmap is bigger, update it!");
        }
    }

    /**
     * Builds and sends the start acknowledgement for the host's init request. It also decides
     * seamless and preview mode and sets the client code page, which later packet reads use.
     */
    private void writeInitReplyPacket() {
        int action;

        TwiC2HStartACKData startACKData = new TwiC2HStartACKData();

        int clientType = 0;

        startACKData.setClientType((byte) clientType);
        startACKData.setClientVersion(contextInfo.getClientConfig().getClientversion());
        startACKData.settWIVersion(contextInfo.getClientConfig().getProtocolversion());

        // Flags start at zero and each capability below ORs in its own bit, so the order of the
        // checks does not change the result.
        startACKData.setClientAgentFlags(0);

        // Both modes start equal to isAppSesssion. They are switched off again below unless the
        // host also advertises 0x20000.
        boolean isAppSession = isAppSesssion();
        contextInfo.getClientConfig().setPreviewEnabled(isAppSession);
        contextInfo.getClientConfig().setSeamlessMode(isAppSession);

        if ((contextInfo.getHostInfo().hostAgentFlags & 0x800L )!= 0)
        {
            checkIconV2Flags(startACKData);
        }

        // Switching the client code page here changes how every later string-bearing packet is
        // decoded, because the handlers pass getG_dwClientCP to TwiWire.
        if ((contextInfo.getHostInfo().hostAgentFlags & 0x10000L) != 0) {
            //Unicode is supported by host
            //so set charset as UTF-8
            contextInfo.setG_dwClientCP(65001);

            startACKData.setClientAgentFlags(startACKData
                    .getClientAgentFlags()
                    | 0x1000);

        }

        // Preview needs both host bit 0x20000 and an app session. Otherwise seamless and preview
        // are both cleared, so after this check the two settings are always equal.
        if (((contextInfo.getHostInfo().hostAgentFlags & 0x20000L) != 0) && (contextInfo.getClientConfig().isPreviewEnabled())) {
            startACKData.setClientAgentFlags(startACKData.getClientAgentFlags() | 0x2000);
        } else {
            contextInfo.getClientConfig().setSeamlessMode(false);
            contextInfo.getClientConfig().setPreviewEnabled(false);
        }

        // Action 0 with the app switcher enabled only when both modes survived; every other case
        // sends action 1 and disables the switcher.
        if (contextInfo.getClientConfig().isSeamlessMode() && contextInfo.getClientConfig().isPreviewEnabled()) {
            action = 0;
            AppSwitchFeatureHandler.INSTANCE.enableAppSwitcher();
        } else {
            action = 1;
            AppSwitchFeatureHandler.INSTANCE.disableAppSwitcher();
        }

        startACKData.setAction((byte) action);

        long g_tWIVersionSupported = contextInfo.getHostInfo().hostAgentFlags;

        if ((contextInfo.getHostInfo().hostAgentFlags & 0x1000000L) != 0) {
            /* add the capability for alt EUDC support so that server can enable the same if needed*/
            startACKData.setClientAgentFlags(startACKData
                    .getClientAgentFlags()
                    | 0x1000000);
        }

        // Bits 0xc are always added, whatever the host flags are.
        startACKData.setClientAgentFlags(startACKData
                .getClientAgentFlags()
                | 0xc);

        /* Send TWI_PACKET_C2H_CLIENT_INFO_DATA packet */
        twiSendClientInfo(true);

        // Client info is sent before the acknowledgement. Because fReply is true,
        // twiSendClientInfo takes its last branch and sends packet 53 unless the host is paused.
        twiSendVcPacket((byte) 1, startACKData, startACKData.size());

    }

    /**
     * Asks the host to close a window with packet 60, unless the host is paused.
     */
    public void closeC2HWindow(long hostID) {
        if (contextInfo.getHostInfo().hostPausedFlag == false ) {
            TwiC2HCloseWindow closeWindow = new TwiC2HCloseWindow(hostID);
            twiSendVcPacket((byte) 60, closeWindow, closeWindow.size());
        }
    }

    /**
     * Discards exactly packetSize bytes one at a time, so the next packet header is read at the
     * right stream position. With a size of zero, nothing is read.
     */
    protected void consumeData(int packetSize) throws IOException {
        for (int i = 0; i < packetSize; i++) {
            vStream.readByte();
        }
    }

    /**
     * Routes one host packet by ID. Each branch must read exactly packetSize payload bytes, or
     * later packets will be misread. Unknown IDs, as well as 25 and 26, are skipped through
     * consumeData.
     */
    @SneakyThrows
    void dispatchPacket(byte packetID, int packetSize) {
        //vStream can be null if VirtualStream is not ready. get it from vd if value is null. It'll
        //be null during first dispatchPacket call.
        if (vStream == null) {
            vStream = vd.getVirtualStream();
        }
        // Packet 1 must arrive before the window packets. It fills the host info, flags and code
        // page that the other handlers and the send methods depend on.
        switch (packetID) {
            case 1:
                handleInitRequest(packetSize);
                break;

            case 2:
                handleOpenPacket(packetSize);
                break;

            case 3:
                handleClosePacket(packetSize);
                break;

            case 20:
                handleFocusPacket(packetSize);
                break;

            case 10:
                handleCreateWindow(packetSize, false);
                break;

            case 23:
                handleCreateWindow(packetSize, true);
                break;

            case 11:
                handleDeleteWindow(packetSize);
                break;

            case 12:
                handleChangeWindow(packetSize);
                break;

            case 14:
                handleChangeIconV1(packetSize);
                break;

            case 62:
                handleChangeIconV2(packetSize);

                // After changing Icon Only if we notice that in seamless mode
                // we need to update our Window Decoration State.
                if(isAppSesssion() && m_stack != null) {
                    SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(m_stack.getContext());
                    boolean appSessionSetting = TwiWindowManager.isSessionSharingAppMultiWindowActive() || sharedpreferences.getBoolean(APP_SESSION_FULLSCREEN_WINDOW, false);
                    sendC2HSetWindowMobile(appSessionSetting);
                }
                break;

            case 13:
                handleSysInfo(packetSize);
                break;

            case 25:
                consumeData(packetSize);
                break;

            case 26:
                consumeData(packetSize);
                break;

            case 27:
                // Reads only four bytes and stores them as the host code page, whatever packetSize
                // says.
                contextInfo.setG_dwHostCP(vStream.readInt4());
                break;

            case 51:
                handleChangeWindowRegion(packetSize);
                break;

            case 63:
                parseCreateWindowV2(packetSize);
                break;

            case 64:
                handleCreateProcess(packetSize);
                break;

            case 65:
                handleDeleteProcess(packetSize);
                break;

            case 66:
                handlePreviewData(packetSize);
                break;

            case 58:
                LogFacade.logVerbose(TAG, "TWI_PACKET_LOGIN_SUCCEEDED - Ignore");
                // The log text says ignore, but handleLoginSucceeded still runs and may resend
                // client info.
                handleLoginSucceeded(packetSize);
                break;

            default:
                consumeData(packetSize);
                break;
        }
    }

    public String getAppName() {
        return appName;
    }

    public TwiContextInfo getContextInfo() {
        return contextInfo;
    }

    /**
     * Always returns a new, empty object, so the null check in handleChangeIconV2 never fires
     * here. A subclass could return null to skip icon handling.
     */
    public TwiIconDataV2 getIconDataV2() {
       return  new TwiIconDataV2();
    }

    /**
     * Handles icons that arrive whole or in fragments. Bit 0x80 of extraFlags marks a fragment
     * that is not the last, and 0x40 with 0x80 marks the first. Fragments are collected in
     * iconCache under the window/process/type key. The icon is decoded and published only when the
     * final fragment, or a single complete packet, arrives.
     */
    @SneakyThrows
    void handleChangeIconV2(int packetSize) {
        TwiIconDataV2 iconData;
        iconData = getIconDataV2();
        if (iconData == null)
            return;
        TwiWire.marshallReadIconV2(vStream, iconData, packetSize);
        // A payload without icon bytes ends the handler early, before the launch metric update at
        // the end.
        if (iconData.iconInfo == null) {
            return;
        }

        LogFacade.logVerbose(TAG, "icon data for winId=["+iconData.hostID+"] process=["+iconData.processID+
                "] len="+iconData.iconInfoByteCount +" type="+iconData.iconType);

        int iconInfoLen = iconData.iconInfoByteCount;
        int infoFlags = iconData.extraFlags;
        TwiExtData  pExtData;
        byte[] iconInfo;

        pExtData = iconData.pExtendedData;
        iconInfo = iconData.iconInfo;

        // The last or only packet. If a buffer for this key is still collecting, the packet
        // completes it; otherwise only icon types 0 and 1 are decoded directly.
        if ((infoFlags & 0x80) == 0)
        {
            if (isIconDefragPending(iconData.hostID, iconData.processID, iconData.iconType))
            {
                TwiIconData pIconData = getIconDataFromMap(iconData.hostID, iconData.processID, iconData.iconType);

                // An oversized final fragment marks the buffer completed without decoding it, so
                // later packets for the same key are not treated as continuing it.
                if (pIconData != null && !fragmentFits(pIconData.buffer, pIconData.currentOffset, iconInfo, iconInfoLen)) {
                    pIconData.bDefragCompleted = true;
                    LogFacade.logError(TAG, "handleChangeIconV2 : icon fragment exceeds announced size, dropping icon");
                } else if (pIconData != null) {
                    // Example: a 1000-byte buffer that already holds 800 bytes receives a final
                    // 200-byte fragment at offset 800, which fills it exactly before decoding.
                    int startPos = pIconData.currentOffset;
                    for (int iCtr = 0; iCtr < iconInfoLen; iCtr++) {
                        pIconData.buffer[startPos + iCtr] = iconInfo[iCtr];
                    }
                    pIconData.currentOffset += iconInfoLen;
                    // Once marked completed, isIconDefragPending returns false for this key. A
                    // later first fragment with the same key replaces the entry through
                    // addIconDataToMap.
                    pIconData.bDefragCompleted = true;
                    // The callback and updateIconBitmap both receive the same decoded bitmap, so
                    // the listener sees every icon while the cache may keep an older, larger one.
                    m_iconImageBitmap = new TWIIcon(pIconData.buffer).getIconBitmap();
                    seamlessCallbacks.onDataChanged(new SeamlessVCCallbackClasses.ChangeIcon(iconData.hostID,
                            m_iconImageBitmap));
                    updateIconBitmap(iconData.hostID, m_iconImageBitmap);
                } else {
                    LogFacade.logVerbose("TWIProcessor", "handleChangeIconV2 : iconData is null");
                }
            }
            else if (iconData.iconType == 0 || iconData.iconType == 1)
            {
                m_iconImageBitmap = new TWIIcon(iconInfo).getIconBitmap();
                seamlessCallbacks.onDataChanged(new SeamlessVCCallbackClasses.ChangeIcon(iconData.hostID,
                        m_iconImageBitmap));
                updateIconBitmap(iconData.hostID, m_iconImageBitmap);
            }
        }
        else if ((infoFlags & 0x40) != 0 &&
                (infoFlags & 0x80) != 0 &&
                (pExtData == null
                        || pExtData.totalByteCount > Integer.MAX_VALUE
                        || iconInfoLen < 0
                        || iconInfoLen > iconInfo.length
                        || pExtData.totalByteCount < iconInfoLen))
        {
            // The first fragment is rejected when there is no extended header, when the total does
            // not fit in an int, or when the fragment length is negative, exceeds the bytes
            // received or exceeds the total. Nothing is stored, so later fragments for this key
            // find no buffer.
            LogFacade.logError(TAG, "handleChangeIconV2 : invalid icon size in first fragment");
        }
        else if ((infoFlags & 0x40) != 0 &&
                (infoFlags & 0x80) != 0)
        {
            // The buffer is sized once from the total announced in the first fragment, and later
            // fragments are checked against it. For example, a total of 1000 and a first fragment
            // of 400 leave currentOffset at 400.
            TwiIconData pIconData = new TwiIconData();
            pIconData.iconBufferSize  = pExtData.totalByteCount;
            pIconData.bDefragCompleted = false;
            pIconData.currentOffset = 0;
            // Bit 0x100 of the first fragment's flags sets bCacheIcon; that value is kept on the
            // entry.
            pIconData.bCacheIcon = ( (infoFlags & 0x100) != 0);
            pIconData.buffer = new byte [(int)pIconData.iconBufferSize];

            for (int iCtr = 0; iCtr < iconInfoLen; iCtr++) {
                pIconData.buffer[iCtr] = iconInfo[iCtr];
            }

            pIconData.currentOffset += iconInfoLen;

            // Storing under the same key replaces any earlier entry, including a finished one.
            addIconDataToMap(iconData.hostID, iconData.processID, iconData.iconType, pIconData);
        }
        else if ((infoFlags & 0x80) != 0)
        {
            // A middle fragment only appends and advances the offset. A missing buffer is logged,
            // and a fragment that would overflow is ignored but leaves the buffer pending.
            TwiIconData pIconData = getIconDataFromMap(iconData.hostID, iconData.processID, iconData.iconType);

            if (pIconData != null && !fragmentFits(pIconData.buffer, pIconData.currentOffset, iconInfo, iconInfoLen)) {
                LogFacade.logError(TAG, "handleChangeIconV2 : icon fragment exceeds announced size, ignoring");
            }
            else if (pIconData != null) {
                int startPos = pIconData.currentOffset;
                for (int iCtr = 0; iCtr < iconInfoLen; iCtr++) {
                    pIconData.buffer[startPos + iCtr] = iconInfo[iCtr];
                }
                pIconData.currentOffset += iconInfoLen;
            }
            else
            {
                LogFacade.logVerbose(TAG, "handleChangeIconV2 : iconData is null");
            }
        }
        // Each icon packet that reaches this point updates the acknowledgement time, whether or
        // not an icon was decoded.
        LaunchMetrics launchMetric = LaunchMetrics.getInstance();
        launchMetric.setAckTime(System.currentTimeMillis());
    }

    /**
     * True only when both arrays exist, the offset and length are not negative, the length is
     * within the received fragment, and it fits in the space left. For example, buffer 1000,
     * offset 800 and length 250 give false, because 250 is greater than 200.
     */
    private static boolean fragmentFits(byte[] buffer, int offset, byte[] fragment, int length) {
        return buffer != null && fragment != null && offset >= 0 && length >= 0
                && length <= fragment.length && length <= buffer.length - offset;
    }

    /**
     * Returns null for a window with no decoded icon.
     */
    public Bitmap getIconImageBitmap(Long hostID) {
        return (Bitmap)iconBitmapSet.get(hostID);
    }

    public TwiSeamlessManager getSeamlessManager() {
        return seamlessManager;
    }

    public WinstationDriver getWd() {
        return wd;
    }

    @SneakyThrows
    void handleDeleteProcess(int packetSize) {
        TwiDeleteProcessData deleteProcessData = new TwiDeleteProcessData();
        TwiWire.marshallReadTwiDeleteProcessData(vStream, deleteProcessData, packetSize);
        if (contextInfo.getHostInfo().hostPausedFlag == true)
            return;
        seamlessManager.deleteProcess(deleteProcessData);
    }

    /**
     * After the manager applies the change, the callbacks receive the window name from the same
     * packet.
     */
    protected void handleChangeWindow(int packetSize) throws IOException {
        TwiChangeWindowData changeWindowData = new TwiChangeWindowData();
        TwiWire.marshallReadTwiChangeWindowData( vStream, changeWindowData,
                packetSize, contextInfo.getG_dwClientCP());
        if (contextInfo.getHostInfo().hostPausedFlag == true)
            return;
        seamlessManager.changeWindow(changeWindowData);
        seamlessCallbacks.onDataChanged(new SeamlessVCCallbackClasses.ChangeWindowName(changeWindowData.getHostID(), changeWindowData.getWindowName()));
    }

    @SneakyThrows
    void handleDeleteWindow(int packetSize) {
        // The payload is a single four-byte window ID, read before the pause check so the stream
        // stays aligned. The int is widened to long for the manager and the callback.
        int int4Bytes = (vStream.readInt4());

        LogFacade.logVerbose(TAG, "handleDeleteWindowPacket: " + int4Bytes);
        if (contextInfo.getHostInfo().hostPausedFlag == true)
            return;
        long hostID = int4Bytes;
        seamlessManager.deleteWindow(hostID);
        seamlessCallbacks.onDataChanged(new SeamlessVCCallbackClasses.CloseWindow(hostID));
    }

    protected void initialize(TWIVirtualDriver vd) {
        this.vd = vd;
    }

    /**
     * A session counts as an app session when the launching intent's resource-type extra equals
     * "APPLICATION", ignoring case. Otherwise the profile's TWIMode property must equal "On",
     * ignoring case. Without a driver, the answer is false.
     */
    public boolean isAppSesssion() {
        boolean isAppSession = false;
        if (vd == null) {
            return isAppSession;
        }

        isAppSession = "APPLICATION".equalsIgnoreCase(vd.getSessionInfo().getConnection().getIntent().getStringExtra("IcaResourceType"));
        if (!isAppSession) {
            if (vd != null) {
                String twiMode = vd.getSessionInfo().getProfile().getProperty(TWI_MODE_SETTING);
                if (twiMode != null) {
                    isAppSession = twiMode.equalsIgnoreCase("On");
                }
            }
        }
        return isAppSession;
    }

    @SneakyThrows
    void handleFocusPacket(int packetSize) {
        // lastFocused records every value, including 0. lastHostFocusedApp keeps the last non-zero
        // ID, which sendC2HFocus compares against.
        int int4Bytes = (vStream.readInt4());

        contextInfo.getHostInfo().lastFocused = int4Bytes;

        if (int4Bytes != 0) {
            contextInfo.getHostInfo().lastHostFocusedApp = int4Bytes;
        }
        if (contextInfo.getHostInfo().hostPausedFlag == true)
            return;
    }

    @SneakyThrows
    void handleInitRequest(int packetSize) {
        // Fills the shared host info in place; writeInitReplyPacket then reads its flags.
        TwiWire.marshallReadTwiHostInfo(vStream,
                contextInfo.getHostInfo(), packetSize);
        String info = "hostType = "
                + (int) contextInfo.getHostInfo().hostType;
        info += ",hostVersionMajor = "
                + (int) contextInfo.getHostInfo().hostVersionMajor;
        info += ",hostVersionMinor = "
                + (int) contextInfo.getHostInfo().hostVersionMinor;
        info += ",hostAgentVersion = "
                + (int) contextInfo.getHostInfo().hostAgentVersion;
        info += ",TWIVersion = " + (int) contextInfo.getHostInfo().tWIVersion;
        info += ",TWIVersionMinor = "
                + (int) contextInfo.getHostInfo().tWIVersionLow;
        info += ",hostBuild = " + contextInfo.getHostInfo().hostBuild;
        info += ",xRes = " + contextInfo.getHostInfo().xRes;
        info += ",yRes = " + contextInfo.getHostInfo().yRes;
        info += ",hostAgentState = "
                + (int) contextInfo.getHostInfo().hostAgentState;
        info += ",hostAgentFlags = " + contextInfo.getHostInfo().hostAgentFlags;
        LogFacade.logInfo(TAG, "handleInitRequestPacket():" + info);
        // setResolution does nothing in this class, so this call has an effect only when it is
        // overridden.
        setResolution(contextInfo.getHostInfo().xRes, contextInfo.getHostInfo().yRes);
        writeInitReplyPacket();
    }

    void handleLoginSucceeded(int packetSize) {
        // Client info is resent only for client version 3 and above. The flag is cleared
        // afterwards, which ends the login-waiting condition checked in twiSendClientInfo.
        if (contextInfo.getClientConfig().getClientversion() >= 3) {
            twiSendClientInfo(true);
        }
        contextInfo.getHostInfo().g_fWaitingForLogin = false;
    }

    /**
     * Clears the pause set by a close packet, then resends client info. The unpausing must come
     * first, or twiSendClientInfo would return without sending.
     */
    void handleOpenPacket(int packetSize) {
        LogFacade.logVerbose(TAG, "open packet ");
        boolean hostPauseFlag = false;
        contextInfo.getHostInfo().hostPausedFlag = hostPauseFlag;

        twiSendClientInfo(true);
    }

    @SneakyThrows
    void handleSysInfo(int packetSize) {
        TwiWire.marshallReadTwiSysInfoData(vStream,
                contextInfo.getSysInfo(), packetSize, contextInfo.getG_dwClientCP());

        if (contextInfo.getHostInfo().hostPausedFlag == true)
            return;
        seamlessCallbacks.onDataChanged(new SeamlessVCCallbackClasses.ChangeServerName(contextInfo.getSysInfo().serverName));
    }

    /**
     * True only when a buffer exists for the key and its final fragment has not yet been applied.
     */
    boolean isIconDefragPending(long hostID, long processID, long type){
        TwiIconData pIconData = getIconDataFromMap(hostID, processID, type);
        boolean isIconDefragPending = false;
        if (pIconData != null){
            isIconDefragPending = !pIconData.bDefragCompleted;
        }
        return isIconDefragPending;
    }

    /**
     * Called from handleInitRequest with the host resolution; empty here.
     */
    protected void setResolution(int width, int height) {
     }

    @SneakyThrows
    void handleChangeWindowRegion(int packetSize) {
        TwiWindowRegion twiWindowRegion = new TwiWindowRegion();
        TwiWire.marshallReadTwiWindowRegion(vStream, twiWindowRegion, packetSize);

        if (contextInfo.getHostInfo().hostPausedFlag == true)
            return;
        seamlessManager.changeWindowRegion(twiWindowRegion);
    }

    /**
     * Sends command 51 with an empty payload, then turns off the window-mobile state. An
     * IOException is only logged.
     */
    void exitSeamlessMode() {
        try {
            writeSimpleCommand(51);
            sendC2HSetWindowMobile(false);
        } catch (IOException e) {
            LogFacade.logError(TAG, LogFacade.describeThrowable(e));
        }
    }

    TwiIconDataV1 newIconDataV1(){
        return new TwiIconDataV1();
    }

    /**
     * The icon is decoded and published only for icon types 0 and 1; other types are read and
     * dropped.
     */
    @SneakyThrows
    void handleChangeIconV1(int packetSize) {
        TwiIconDataV1 iconData;
        iconData = newIconDataV1();
        TwiWire.marshallReadIconV1(vStream, iconData, packetSize);
        if (iconData == null)
            return;
        if (iconData.iconType == 0 || iconData.iconType == 1)
        {
            m_iconImageBitmap = new TWIIcon(iconData.iconInfo).getIconBitmap();
            seamlessCallbacks.onDataChanged(new SeamlessVCCallbackClasses.ChangeIcon(iconData.hostID, m_iconImageBitmap));
            updateIconBitmap(iconData.hostID, m_iconImageBitmap);
        }
    }

    /**
     * Unlike packets 10 and 23, this path does not check the pause flag, and it always passes
     * processCacheable as false.
     */
    protected void parseCreateWindowV2(int packetSize) throws IOException {
        TwiNewWindowDataV2 newWindowDataV2 = new TwiNewWindowDataV2();
        TwiWire.marshallReadTwiNewWindowDataV2(vStream, newWindowDataV2,
                packetSize, contextInfo.getG_dwClientCP());
        seamlessManager.createWindow(newWindowDataV2, false);
        seamlessCallbacks.onDataChanged(new SeamlessVCCallbackClasses.CreateWindow(newWindowDataV2.hostID));
    }

    /**
     * Replaces any entry with the same key; see getIconDataFromMap for the key format.
     */
    protected void addIconDataToMap(long hostId, long processId, long iconType, TwiIconData iconData) {
        String iconMapKey = Long.toString(hostId) + "/" + Long.toString(processId) + "/" +  Long.toString(iconType);
        iconCache.put(iconMapKey, iconData);
    }

    public void restoreC2HWindow(long windowHostID) {
        if (contextInfo.getHostInfo().hostPausedFlag == false ) {
            TwiC2HRestore restoreWindow = new TwiC2HRestore(windowHostID);
            twiSendVcPacket((byte) 12, restoreWindow, restoreWindow.size());
        }
    }

    /**
     * Focus is not sent when it names the window the host last reported as focused, so a focus
     * change that came from the host is not echoed back.
     */
    public void sendC2HFocus(int nWinID) {
        if (!contextInfo.getHostInfo().hostPausedFlag && contextInfo.getHostInfo().lastHostFocusedApp != nWinID) {
            TwiC2HSetFocus setFocus = new TwiC2HSetFocus(nWinID);
            twiSendVcPacket((byte) 11, setFocus, setFocus.size());
        }
    }

    /**
     * Forwards a system-command action for one window, with a final argument of 0xffffffff.
     */
    public void sendC2HMessage(long hostID, int actionToPerformOnWnd) {
        if (contextInfo.getHostInfo().hostPausedFlag == false ) {
            // 274 is WM_SYSCOMMAND
            TwiC2HSendMessage c2hMsg = new TwiC2HSendMessage(hostID, 274, actionToPerformOnWnd, 0, 0xffffffff);
            twiSendVcPacket((byte) 54, c2hMsg, c2hMsg.size());
        }
    }

    public void sendPosition(long lParam1, TwiRect windowRect) {
        if (contextInfo.getHostInfo().hostPausedFlag == false){
            TwiC2HSetPosData twiSetPosData = new TwiC2HSetPosData(lParam1, windowRect);
            twiSendVcPacket((byte) 10, twiSetPosData, twiSetPosData.size());
        }
    }

    public void sendResendWnd(long lParam1) {
        if (contextInfo.getHostInfo().hostPausedFlag == false ) {
            TwiC2HResendWin twiResendWinData = new TwiC2HResendWin(lParam1);
            twiSendVcPacket((byte) 20, twiResendWinData, twiResendWinData.size());
        }
    }

    /**
     * Unlike the other C2H senders, this one does not check the pause flag.
     */
    public void sendC2HPreviewControl(int hostId, int flag) {
        TwiC2HPreviewControl twiC2HPreviewControl = new TwiC2HPreviewControl(hostId, (short)flag);
        twiSendVcPacket((byte) 58, twiC2HPreviewControl, twiC2HPreviewControl.size());
        LogFacade.logVerbose(TAG, "send preview control command to ["+hostId+"] flag=" + flag);
    }

    public void sendC2HSetWindowMobile(boolean enableMobileState) {
        if (contextInfo.getHostInfo().hostPausedFlag == false) {
            TwiC2HSetWindowMobile mobileEnabled = new TwiC2HSetWindowMobile(enableMobileState);

            twiSendVcPacket((byte) 49, mobileEnabled, mobileEnabled.size());
            LogFacade.logVerbose(TAG, "TWI_PACKET_C2H_SET_WND_MOBILE(49) set WindowMobile to " + enableMobileState);
        }
    }

    /**
     * Must run before a packet 62 in an app session, or the window-mobile update is skipped. It
     * must also run before writeSimpleCommand, which needs the stack's context when exiting.
     */
    public void setStack(SessionStack stack) {
        wd = stack.getWinstationDriver();
        m_stack = stack;
    }

    /**
     * Picks one of three client-info forms from the host flags. With fReply true, the first two
     * branches are always skipped, so the basic form is sent as packet 53. With fReply false, it
     * sends only while the client is waiting for login.
     */
    public void twiSendClientInfo(boolean fReply) {
        TwiC2HClientInfoData twiClientInfoData;
        TwiC2HClientInfoDataEx twiClientInfoDataEx;
        TwiC2HClientInfoDataV2 twiClientInfoDataV2;

        // Nothing is sent while the host is paused; handleOpenPacket clears the pause before
        // calling here.
        if (contextInfo.getHostInfo().hostPausedFlag == true) {
            return;
        }

        /*  New Packet : TWI_PACKET_C2H_CLIENT_INFO_DATA */
        if ((!fReply) &&
                ((contextInfo.getHostInfo().hostAgentFlags & 0x400L) != 0))
        {
            // The extended form, packet 61, carries the work area and client code page and needs
            // host bit 0x400.
            twiClientInfoDataEx = new TwiC2HClientInfoDataEx();

            twiGetWorkArea(twiClientInfoDataEx.getWorkArea());
            twiClientInfoDataEx.setDwClientCP(contextInfo.getG_dwClientCP());

            if (contextInfo.getHostInfo().g_fWaitingForLogin)
            {
                twiSendVcPacket((byte) 61,
                        twiClientInfoDataEx, twiClientInfoDataEx.size());
            }
        }

        else if ((!fReply) &&
                (contextInfo.getHostInfo().hostAgentFlags & 8L) != 0 && contextInfo.getG_dwClientCP() !=0)
        {
            // The V2 form needs host bit 0x8 and a non-zero client code page. It shares packet ID
            // 53 with the basic form.
            twiClientInfoDataV2 = new TwiC2HClientInfoDataV2();

            twiGetWorkArea(twiClientInfoDataV2.getWorkArea());
            twiClientInfoDataV2.setDwClientCP(contextInfo.getG_dwClientCP());

            if (contextInfo.getHostInfo().g_fWaitingForLogin || fReply)
            {
                twiSendVcPacket((byte) 53,
                        twiClientInfoDataV2, twiClientInfoDataV2.size());
            }
        }
        else

        {
            twiClientInfoData = new TwiC2HClientInfoData();

            twiGetWorkArea(twiClientInfoData.getWorkArea());

            // The basic form carries only the work area.
            if (contextInfo.getHostInfo().g_fWaitingForLogin || fReply)
            {
                twiSendVcPacket((byte) 53,
                        twiClientInfoData, twiClientInfoData.size());
            }
        }
    }

    /**
     * Frames a command as a type byte and a two-byte little-endian payload length, followed by the
     * payload written by cmd at offset 3. For example, numBytes 300 gives header bytes 44 and 1.
     * Lengths above 65535 lose their high bits in the header.
     */
    public void twiSendVcPacket(byte packetType, TwiReplyCmdInterface cmd, int numBytes)
    {
        // 3-byte header: type, then little-endian payload length
        byte[] buf = new byte[numBytes + 3];

        buf[0] = packetType;
        buf[1] = (byte) (numBytes & 0xff);
        buf[2] = (byte) (numBytes >> 8 & 0xff);

        // The count sent to the stream is whatever cmd.write returns, not the buffer length.
        numBytes = cmd.write(buf, 3);

        vStream.writeBytes(buf, 0, numBytes);
    }

    /**
     * Sends a command with no payload, using the driver's current stream rather than the cached
     * field. If that stream is null, the app exits with status 1 instead of sending.
     */
    private void writeSimpleCommand(int commandID)  throws IOException {

        byte[] buffer = new byte[3];

        buffer[0] = (byte) commandID;

        //set packet length to 0
        buffer[1] = 0;
        buffer[2] = 0;

        if (vd.getVirtualStream() != null) {
            vd.getVirtualStream().writeBytes(buffer, 0, 3);
        } else {
            //fail fast and exit app.
            LogFacade.logError(TAG, "vStream is null");
            SessionExitHandler.exitApp(1, m_stack.getContext());
        }
    }
}
