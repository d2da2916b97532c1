/*
 * Describes one session command, a CommandType with a session id and token, as a parcelable
 * BaseEvent. It can be built complete, or empty and then filled through setters.
 * SessionInfoRegistry treats a null field as no change when merging. The three fields follow the
 * base fields in the Parcel, and SessionInfoQueue carries arrays of these events.
 */
package com.pelvaro.client.sessionmanager.eventmanager.eventmessage;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvaro.client.sessionmanager.eventmanager.baseevent.BaseEvent;

public class SessionInfoEvent extends BaseEvent implements Parcelable {

    public enum CommandType { CREATE, REMOVE, UPDATE }
    private CommandType commandType = null;
    private String sessionId = null;
    private String sessionToken = null;

    public SessionInfoEvent(CommandType commandType, String sessionId, String sessionToken) {
        super(SessionInfoEvent.class.getName());
        this.commandType = commandType;
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
    }

    /**
     * Leaves command, id and token null, which register in SessionInfoRegistry reads as nothing to
     * overwrite.
     */
    public SessionInfoEvent() {
        super(SessionInfoEvent.class.getName());
    }

    protected SessionInfoEvent(Parcel in) {
        super(in);
        // The enum goes through Java serialization to match writeSerializable below; the read
        // order of command, id, then token must mirror the write order.
        commandType = (CommandType) in.readSerializable();
        sessionId = in.readString();
        sessionToken = in.readString();
    }

    public static final Creator<SessionInfoEvent> CREATOR = new Creator<SessionInfoEvent>() {
        @Override
        public SessionInfoEvent createFromParcel(Parcel in) {
            return new SessionInfoEvent(in);
        }

        @Override
        public SessionInfoEvent[] newArray(int size) {
            return new SessionInfoEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * These setters change the event in place; register uses them to update the event it already
     * stores for a code.
     */
    public void setCommandType(CommandType commandType) {
        this.commandType = commandType;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(commandType);
        dest.writeString(sessionId);
        dest.writeString(sessionToken);
    }
}
