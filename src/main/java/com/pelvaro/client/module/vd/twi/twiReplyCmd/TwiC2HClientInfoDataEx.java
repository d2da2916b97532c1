package com.pelvaro.client.module.vd.twi.twiReplyCmd;

/**
 * The client info sent while the host waits for the logon, laid out as TwiC2HClientInfoDataV2.
 */
public class TwiC2HClientInfoDataEx extends TwiC2HClientInfoDataV2 {
}
