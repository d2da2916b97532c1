/*
 * Mutable per-session state: a JSON settings object, status, retry count, profile, connection,
 * lifecycle flags, session id and mounted drive count. A new instance starts with status and retry
 * count at 0, the flags false and an empty JSONObject. Profile and connection stay null until they
 * are set. It does no synchronization of its own.
 */
package com.pelvaro.hdx.client.session;

import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;

import java.util.Objects;

import org.json.JSONObject;

import app.store.SessionConnection;

public class SessionSettings {
    private JSONObject settings;
    private int status;
    private int retryCount;
    /**
     * Stays null until setProfile is called. isConnectionBarEnabled treats null as disabled.
     */
    private Profile profile;
    private boolean connected;
    private boolean hidden;
    private boolean ready;
    private boolean restricted;
    private SessionConnection connection;
    private int sessionId;
    private boolean mobileFriendly;
    private int mountedDrivesCount;

    public SessionSettings() {
        this.status = 0;
        this.connected = false;
        this.ready = false;
        this.hidden = false;
        this.settings = new JSONObject();
        this.retryCount = 0;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public Profile getProfile() {
        return this.profile;
    }

    public JSONObject getSettings() {
        return this.settings;
    }

    public int getStatus() {
        return this.status;
    }

    public SessionConnection getConnection() {
        return this.connection;
    }

    /**
     * An explicit ConnectionBar value of "1" wins. Otherwise the bar is on only when
     * InitialProgram is present and empty. For example, a property value of "" gives true, while a
     * missing value or "notepad" gives false.
     */
    public boolean isConnectionBarEnabled() {
        if (this.profile == null) {
            return false;
        }
        if (Objects.equals(ICAProfile.getPropertyValue(this.profile, "ConnectionBar"), "1")) {
            return true;
        }
        String initialProgram = this.profile.getProperty("InitialProgram");
        if (initialProgram == null || !initialProgram.isEmpty()) {
            return false;
        }
        return true;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isRestricted() {
        return this.restricted;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * This replaces the object rather than merging into it, so earlier references returned by
     * getSettings no longer track this instance.
     */
    public void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * The connection is dereferenced here, so setConnection must come first. Ready stays false
     * whenever the connection reports the session as not enabled, whatever value is passed in.
     */
    public void setReady(boolean ready) {
        this.ready = this.connection.isSessionEnabled() && ready;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setConnection(SessionConnection connection) {
        this.connection = connection;
    }

    public int getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setMobileFriendly(boolean mobileFriendly) {
        this.mobileFriendly = mobileFriendly;
    }

    public int getMountedDrivesCount() {
        return this.mountedDrivesCount;
    }

    public void setMountedDrivesCount(int mountedDrivesCount) {
        this.mountedDrivesCount = mountedDrivesCount;
    }
}
