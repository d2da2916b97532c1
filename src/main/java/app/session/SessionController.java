/*
 * Keeps the current session settings and the session initializer whose engine runs the connection;
 * disconnect clears the settings at once and closes the engine on a new background thread.
 */
package app.session;

import app.remote.ContainerListener;

import com.pelvaro.hdx.client.SessionInitializer;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.session.SessionSettings;

public class SessionController implements ContainerListener {

    private SessionInitializer hdxClient = null;
    private SessionSettings currentSession;

    private void closeSession() {
        hdxClient.getEngine().disconnect();
        hdxClient = null;
    }

    public void disconnect() {
        // The background thread reads hdxClient when it runs, not when disconnect is called, and
        // only then nulls it, so getSession can still return the engine until that thread
        // finishes.
        currentSession = null;
        if(hdxClient != null && hdxClient.getEngine() != null)
            new Thread(this::closeSession).start();
    }

    public IcaSessionManager getSession() {
        if (hdxClient != null)
            return hdxClient.getEngine();
        return null;
    }

    public SessionSettings getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(SessionSettings currentSession) {
        this.currentSession = currentSession;
    }

    public void setHdxClient(SessionInitializer hdxClient) {
        this.hdxClient = hdxClient;
    }
}
