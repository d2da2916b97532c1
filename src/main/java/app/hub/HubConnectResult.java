/*
 * Read-only outcome of a hub connection attempt, built only through two factories because the
 * constructor is private and there are no setters. A failure holds the given event with launched
 * false and an empty name and URL. A launch holds HUB_LAUNCHED, the hub name, and the started app
 * string, which is returned by getHubUrl.
 */
package app.hub;

import com.pelvaro.client.pasdk.beacon.IHubSession;

public class HubConnectResult {
    private boolean launched;
    private String hubName;
    private String hubUrl;

    private IHubSession.ConnectEvent event;

    private HubConnectResult(boolean launched, String hubName, String hubUrl, IHubSession.ConnectEvent event) {
        this.launched = launched;
        this.hubName = hubName;
        this.hubUrl = hubUrl;
        this.event = event;
    }

    public static HubConnectResult ofFailed(IHubSession.ConnectEvent event) {
        return new HubConnectResult(false, "", "", event);
    }

    public static HubConnectResult ofLaunched(String hubName, String startedApp) {
        return new HubConnectResult(true, hubName, startedApp, IHubSession.ConnectEvent.HUB_LAUNCHED);
    }

    public String getHubUrl() {
        return hubUrl;
    }

    public IHubSession.ConnectEvent getEvent() {
        return event;
    }

    public String getHubName() {
        return hubName;
    }

    public boolean isLaunched() {
        return launched;
    }
}
