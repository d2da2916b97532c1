/*
 * Holds the channel ID of a pong. The ID is either parsed from a received message's data or given
 * directly, and send() returns a pong carrying it through a new ChromeRequest.
 */
package com.galrinex.android.pcsclite.client.chrome.message;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a "pong" message, the reply to a "ping" message.
 */
public class ChromeResponsePong extends ChromeResponse {
    public static final String TYPE_PONG = "pong";

    public static final String CHANNEL_ID = "channel_id";
    
    protected long channelID;
    
    public ChromeResponsePong(JSONObject responseObj) throws JSONException{
        super(responseObj);
        // jsonData is filled by the base constructor; a missing channel_id throws JSONException.
        this.channelID = jsonData.getLong(CHANNEL_ID);
    }

    /**
     * Builds a pong with no received message, for replying on a known channel.
     */
    public ChromeResponsePong(long newChannelID) throws JSONException{
        super(null);
        this.channelID = newChannelID;
    }

    /**
     * True only if the base check passes, the type is "pong" and data holds channel_id.
     */
    public static boolean foundIn(JSONObject messageObj) throws JSONException {
        if (ChromeResponse.foundIn(messageObj)) {
            if (messageObj.getString("type").equals(TYPE_PONG)) {
                return messageObj.getJSONObject("data").has(CHANNEL_ID);
            }
        }
        return false;
    }
    
    public long channel() {
        return channelID;
    }

    public boolean hasChannelID(long checkChannelID) {
        return (channelID == checkChannelID);
    }

    /**
     * Sends {channel_id} as a message of type pong.
     */
    public void send(Context context) throws JSONException {
        ChromeRequest pong = new ChromeRequest(TYPE_PONG, context);
        JSONObject data = new JSONObject();
        data.put(CHANNEL_ID, channelID);
        pong.sendWithData(data);
    }
    
    @Override
    public String toString() {
        return String.format("[%s][%s=%d]", TYPE_PONG, CHANNEL_ID, channelID);
    }
}
