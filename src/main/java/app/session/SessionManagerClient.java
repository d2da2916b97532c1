/*
 * Coordinates this process's ICA sessions with a master process reached through a
 * ClientMasterChannel. getInstance builds the singleton, and initialize wires up the channel, a
 * dedicated handler thread, a polling thread and the callback stub the master calls. When the
 * channel reports onServiceReady, the process registers with the master, stops polling and
 * notifies event listeners with event 0. onDisconnected drops that link, closes every session and
 * then either ends the process or polls again. Events from the eventSink and from the master both
 * pass through the handler, and close requests end the process once no container listeners remain.
 */
package app.session;

import app.analytics2.CasEventHandler;
import app.remote.ContainerListener;
import app.remote.ParcelSink;
import app.remote.RemoteCallback;
import app.remote.ServiceRegistry;
import app.session2.ProcessUtils;
import app.session2.SessionLauncher;

import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.SessionInitializer;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.session.SessionSettings;
import com.pelvaro.hdx.client.shield.ShieldHelper;
import com.pelvaro.hdx.client.util.PeriodicThread;
import com.pelvaro.hdx.client.util.TickListener;
import com.pelvaro.util.LogFacade;

import ipc.BinderHolder;
import ipc.IProcessCallback;
import ipc.ISessionCallback;
import callbacks.HandlerCallback;
import events.EventMessage;
import servicehelper.SessionManagerUtil;
import jalmenix.ClientMasterChannel;

import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManagerClient implements ClientMasterChannel.ChannelListener, TickListener {
    /**
     * Lazily created singleton; handleMessageSafely dispatches through this field rather than
     * through the handler's owner.
     */
    private static SessionManagerClient instance;
    /**
     * Static, so getSrId returns the SrId from the most recent launch that carried a nested
     * intent.
     */
    private static String launchSrId;
    private Handler handler;
    private PeriodicThread pollingThread;
    private SessionManager sessionManager;
    /**
     * Session controllers keyed by session key, filled by SessionLauncher; a ConcurrentHashMap
     * lets closeAllSessions remove entries while iterating without a
     * ConcurrentModificationException.
     */
    protected ConcurrentHashMap sessions;
    /**
     * ContainerListeners registered in this process; its size, not the size of sessions, decides
     * whether the process counts as live.
     */
    protected List processContainers;
    /**
     * Binder proxy to the master, set by onServiceReady or fetched again with getService(true) in
     * launchIca.
     */
    protected IProcessCallback masterProxy = null;
    /**
     * Set by onServiceReady and cleared again if registration throws or the channel disconnects;
     * it gates every report sent to the master.
     */
    protected boolean isMaster = false;
    protected ClientMasterChannel connectionFactory = null;
    protected ISessionCallback.Stub masterCallback = null;
    List listeners = null;
    /**
     * Creation time in milliseconds, used as this client's id in logs and handed to the channel.
     */
    private long clientId = System.currentTimeMillis();
    /**
     * Given to ServiceRegistry listeners; each parcelable they put is queued as a what=0 handler
     * message with messageId in arg1, which handleMessage compares with this pid before forwarding
     * to the master.
     */
    protected ParcelSink eventSink = new ParcelSink() {
        @Override
        public void putParcelable(int messageId, Parcelable message) {
            Message msg = new Message();
            msg.arg1 = messageId;
            msg.obj = message;
            msg.what = 0;
            SessionManagerClient.getHandler(SessionManagerClient.this).
                sendMessage(msg);
        }

        @Override
        public int readValue(int messageId) {
            return -2;
        }

        @Override
        public int size() {
            // Reports this process's pid, not a count.
            return ProcessUtils.getMyPid();
        }
    };
    
    /**
     * Routed through handleMessageSafely so exceptions thrown during handling are logged instead
     * of escaping into the handler thread.
     */
    protected HandlerCallback handlerCallback = (message -> SessionManagerClient.this.handleMessageSafely(message));

    /**
     * Protected so instances come from getInstance, which also runs initialize; before that,
     * sessions, listeners and handler are null.
     */
    protected SessionManagerClient() {}

    /**
     * Acts only when the intent wraps a second intent under EXTRA_INTENT: that inner intent
     * supplies the SrId, and its IntentShield extra, when present, stores shield info and marks
     * the launch as offline (lease-based); otherwise the launch is reported as online.
     */
    private static void readLaunchIntent(Intent intent) {
        if (intent.hasExtra(Intent.EXTRA_INTENT)) {
            Intent launchIntent = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
            launchSrId = launchIntent.getStringExtra("IntentKeySrId");
            if (launchIntent.hasExtra("IntentShield")) {
                String shieldIntentString = (String) launchIntent.getSerializableExtra("IntentShield");
                ShieldHelper.getInstance().setShieldInfo(shieldIntentString);
                CasEventHandler.getInstance().sendSessionManagerLaunch("Start", "SessionManager.Launch.OfflineStart", "Beginning offline (lease-based) launch.");
                LogFacade.logInfoFeature("SessionManagerClient", "SessionManager.Launch.OfflineStart", "Beginning offline (lease-based) launch.");
            } else {
                CasEventHandler.getInstance().sendSessionManagerLaunch("Start", "SessionManager.Launch.Start", "Beginning online launch.");
                LogFacade.logInfoFeature("SessionManagerClient", "SessionManager.Launch.Start", "Beginning online launch.");
            }
        }
    }

    /**
     * Static accessor that lets the anonymous inner classes reach the private handler.
     */
    static Handler getHandler(SessionManagerClient __this) {
        return __this.handler;
    }

    static SessionManager getSessionManagerOf(SessionManagerClient __this) {
        return __this.sessionManager;
    }

    /**
     * Disposes the channel and polling but leaves instance set, so a later getInstance returns
     * this same object.
     */
    public static void stopInstance() {
        if (instance != null) {
            instance.dispose();
        }
    }

    private static BinderHolder getLifecycleTracker() {
        return BinderHolder.getInstance();
    }

    /**
     * Synchronized lazy creation: the first call constructs, initializes and sets lifecycle
     * tracking mode 1, and every later call returns that object.
     */
    public static synchronized SessionManagerClient getInstance() {
        if (instance == null) {
            instance = new SessionManagerClient();
            instance.initialize();
            getLifecycleTracker().setMode(1);
        }
        return instance;
    }

    public static synchronized boolean isInstantiated() {
        return instance != null;
    }

    /**
     * Always dispatches to the static singleton; any exception from handleMessage is logged and
     * swallowed.
     */
    private static void handleMessageSafely(Message message) {
        try {
            SessionManagerClient.instance.handleMessage(message);
        } catch (Exception e) {
            LogFacade.logErrorFeature("SessionManagerClient", "HDXSessionLaunch", "Failed to handle message: " + LogFacade.describeThrowable(e));
        }
    }

    /**
     * A true SMLAUNCHCOMMAND extra marks a command from the master. For such a command, this
     * method reads the nested intent, tells the master that SESSION_ID now lives in this pid, and
     * launches the session locally into sessions. Otherwise the whole intent is passed to the
     * master's onLaunchIntent. A RemoteException propagates to the caller; otherwise the result is
     * true.
     */
    public boolean launchIca(Intent intent) throws RemoteException {
        BaseBundle extras = intent.getExtras();
        // A missing extras bundle counts as not a master command.
        boolean isCommandForSmMaster = extras != null && extras.getBoolean("SMLAUNCHCOMMAND") ? true : false;
        LogFacade.logVerbose("SessionManagerClient", "launchICA smClientId:" + this.clientId + " isSMMasterCommand" + isCommandForSmMaster);
        getLifecycleTracker().track(this.sessionManager.getContext(), intent);
        TwiWindowManager.initSessionSharingAppMultiWindowFeatureFlag();
        this.masterProxy = this.connectionFactory.getService(true);
        if (isCommandForSmMaster) {
            readLaunchIntent(intent);
            // extras is non-null here because isCommandForSmMaster required it.
            int sessionId = extras.getInt("SESSION_ID");
            this.masterProxy.onAddSessionToProcess(ProcessUtils.getMyPid(), sessionId);
            SessionLauncher.launchSession(this.sessionManager, intent, this.sessions);
        } else {
            this.masterProxy.onLaunchIntent(intent);
        }
        return true;
    }

    /**
     * With no container listeners left, this cleans up the SessionManager, calls
     * ProcessUtils.killProcess(-1) and returns true; while any listener remains, it does nothing
     * and returns false.
     */
    protected boolean closeIfUnused() {
        boolean shouldClose = !this.hasLiveSessions();
        

        if(!shouldClose)
            return false;

        this.sessionManager.cleanup();
        ProcessUtils.killProcess(-1);

        return true;
    }

    /**
     * Adds the listener once, ignoring duplicates. When linked to a master, it reports the
     * recomputed container type; a RemoteException there is only logged and true is still
     * returned.
     */
    public boolean addContainerListener(ContainerListener containerListener) {
        synchronized (this.processContainers) {
            if (!this.processContainers.contains(containerListener)) {
                this.processContainers.add(containerListener);
            }
        }
        if (this.isMaster) {
            try {
                this.masterProxy.onUpdateContainerType(ProcessUtils.getMyPid(), this.getProcessContainerType());
            } catch (RemoteException e) {
                LogFacade.logErrorFeature("SessionManagerClient", "HDXSessionLaunch", "Failed to change process container type. Error: " + LogFacade.describeThrowable((Throwable)e));
            }
        }
        return true;
    }

    /**
     * Duplicates are ignored; registered listeners receive notifyListeners events and handler
     * messages 1 and 2.
     */
    public boolean addEventListener(ServiceRegistry serviceRegistry) {
        synchronized (listeners) {
            if (!this.listeners.contains(serviceRegistry)) {
                this.listeners.add(serviceRegistry);
            }
        }
        return true;
    }

    /**
     * Without a master, the process closes itself when no containers remain. With a master and no
     * containers, it asks the master through getService(false) to close this pid, and sends
     * nothing if that returns null.
     */
    public void requestClose() {
        if (!this.isMaster) {
            this.closeIfUnused();
        } else {
            if (this.hasLiveSessions()) {
                return;
            }
            LogFacade.logVerbose("SessionManagerClient", "requestCloseIfNotRequired = no SessionLive smClientId :" + this.clientId);
            try {
                IProcessCallback iProcessCallback = this.connectionFactory.getService(false);
                if (iProcessCallback != null) {
                    iProcessCallback.onRequestProcessClose(ProcessUtils.getMyPid());
                }
            } catch (RemoteException e) {
                LogFacade.logErrorFeature("SessionManagerClient", "HDXSessionLaunch", "Failed to close SessionManagerClient with smClientId: " + this.clientId + ". Error: " + LogFacade.describeThrowable((Throwable)e));
            }
        }
    }

    /**
     * Each listener first registers the sink for the event, then every entry it returns gets
     * deliver with the same event and sink. An exception from one listener is swallowed and skips
     * only that listener's remaining entries. onServiceReady sends event 0 and onDisconnected
     * sends event 1.
     */
    protected void notifyListeners(int event) {
        int i = 0;
        while (i < this.listeners.size()) {
            ServiceRegistry serviceRegistry = (ServiceRegistry)this.listeners.get(i);
            try {
                serviceRegistry.register(event, this.eventSink);
                List entries = serviceRegistry.getEntries();
                int j = 0;
                while (j < entries.size()) {
                    ((RemoteCallback)entries.get(j)).deliver(event, this.eventSink);
                    ++j;
                }
            }
            catch (Exception exception) {}
            ++i;
        }
    }

    /**
     * Builds a fresh thread only when none exists or the previous one has ended, because a
     * finished Java Thread cannot be restarted; its first tick stops polling again.
     */
    protected void startPolling() {
        PeriodicThread periodicThread = this.pollingThread;
        if (periodicThread == null || periodicThread != null && !periodicThread.isAlive()) {
            LogFacade.logVerbose("SessionManagerClient", "startPolling: ");
            this.pollingThread = new PeriodicThread((TickListener)this, 1000, "SMCLIENT.PollingTimer");
            this.pollingThread.start();
        }
    }

    /**
     * Always nulls the field so that the next startPolling builds a new thread, even if the old
     * one had already died.
     */
    protected void stopPolling() {
        PeriodicThread periodicThread = this.pollingThread;
        if (periodicThread != null && periodicThread.isAlive()) {
            LogFacade.logVerbose("SessionManagerClient", "stopPolling: ");
            this.pollingThread.stopThread();
        }
        this.pollingThread = null;
    }

    /**
     * Disconnects each controller and removes it from both sessions and processContainers. Each
     * removeContainerListener call already runs requestClose; the extra call after the loop covers
     * an empty map.
     */
    protected void closeAllSessions() {
        synchronized (sessions) {
            for (Object o : sessions.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                SessionController sessionController = (SessionController) e.getValue();
                sessionController.disconnect();
                String key = (String) e.getKey();
                this.sessions.remove(key);
                this.removeContainerListener(sessionController);
            }
            this.requestClose();
        }
    }

    /**
     * Always runs requestClose afterwards, so dropping the last container can end the process or
     * prompt a close request to the master.
     */
    public boolean removeContainerListener(ContainerListener containerListener) {
        synchronized (processContainers) {
            if (this.processContainers.contains(containerListener)) {
                this.processContainers.remove(containerListener);
            }
        }
        this.requestClose();
        return true;
    }

    /**
     * isMaster is cleared first, so the requestClose calls inside closeAllSessions take the local
     * close path instead of calling the lost master. Listeners then get event 1, and if containers
     * still keep the process alive, polling restarts.
     */
    @Override
    public void onDisconnected() {
        LogFacade.logVerbose("SessionManagerClient", "onSMClientChannelDisconnect: ");
        this.isMaster = false;
        this.closeAllSessions();
        // Drops queued what=0 event-forwarding messages, which no longer have a master to go to.
        this.removeMessages(0);
        this.notifyListeners(1);
        if(!this.closeIfUnused()) {
            startPolling();
        }
    }

    /**
     * Registers the master callback, pid and container type. If that throws, isMaster falls back
     * to false, but polling still stops and listeners still receive event 0.
     */
    @Override
    public void onServiceReady(IProcessCallback iProcessCallback) {
        try {
            this.isMaster = true;
            LogFacade.logVerbose("SessionManagerClient", "SessionProcessNotifier smClientId:" + this.clientId);
            this.masterProxy = iProcessCallback;
            this.masterProxy.onRegisterProcess((ISessionCallback)this.masterCallback, ProcessUtils.getMyPid(), this.getProcessContainerType());
        }
        catch (RemoteException remoteException) {
            this.isMaster = false;
            LogFacade.logErrorFeature("SessionManagerClient", "HDXSessionLaunch", "launchICA failed for smClientId: " + this.clientId + " with error: " + LogFacade.describeThrowable((Throwable)remoteException));
        }
        this.stopPolling();
        this.notifyListeners(0);
    }

    /**
     * SessionLauncher works directly on this process's sessions map for an already initialized
     * session.
     */
    public void sendIntentToSession(SessionInitializer sessionInitializer, Intent intent) {
        SessionLauncher.launchFromIntent(this.sessionManager, sessionInitializer, intent, this.sessions);
    }

    /**
     * True only if the global SessionManager reports a session and one of ours carries this
     * sharing key.
     */
    public boolean hasSessionWithKey(String sessionKey) {
        return SessionManager.getInstance().hasSession() && this.hasSessionWithSharingKey(sessionKey);
    }

    public void removeMessages(int event) {
        this.handler.removeMessages(event);
    }

    /**
     * Always returns true; tick ignores the result.
     */
    protected boolean stopPollingOnTick() {
        this.stopPolling();
        return true;
    }

    /**
     * Overridable factory; initialize calls it once before setting the listener and client id.
     */
    protected ClientMasterChannel createConnection() {
        return new ClientMasterChannel();
    }

    // Bit 0: this process holds sessions; bit 1: not every session is registered as a container.
    protected int getProcessContainerType() {
        // For example, two sessions with one container listener give 1 | 2 = 3, and no sessions
        // with no listeners give 0.
        int containerType = this.hasSessions() ? 1 : 0;
        if (this.hasUnregisteredSessions()) {
            containerType |= 2;
        }
        return containerType;
    }

    /**
     * Looks the key up under the sessions lock and returns that controller's IcaSessionManager, or
     * null for an unknown key.
     */
    public synchronized IcaSessionManager getSessionClient(String sessionKey) {
        synchronized (sessions) {
            
        	SessionController sessionController = (SessionController) sessions.get(sessionKey);
            return sessionController != null ? sessionController.getSession() : null;
        }
    }

    /**
     * Returns the controller's current SessionSettings, or null when the key is unknown.
     */
    public SessionSettings getSessionWithKey(String sessionKey) {
        SessionController sessionController;
        synchronized (this) {
            sessionController = (SessionController)this.sessions.get(sessionKey);
            if (sessionController != null)
                return sessionController.getCurrentSession();
        }
        return null;
    }

    public String getSrId() {
        return launchSrId;
    }

    /**
     * Runs on the handler thread. A what 1 message carries an EventMessage from the master, which
     * every listener unregisters. A what 0 message carries an eventSink event, forwarded to the
     * master only while linked. A what 2 message binds the RemoteCallback in obj to the class
     * named by the EVENTTYPE data string. Other values are ignored, and listener exceptions are
     * swallowed.
     */
    protected void handleMessage(Message message) {
        Bundle bundle;
        ServiceRegistry serviceRegistry;
      
        int i;
        if (message.what == 1) {
            for (i = 0; i < this.listeners.size(); ++i) {
                serviceRegistry = (ServiceRegistry)this.listeners.get(i);
                try {
                    serviceRegistry.unregister((EventMessage)message.obj);
                }
                catch (Exception exception) {}
            }
        } else
      
            if (message.what == 0) {
                // Events posted by this process itself are not sent back to the master.
                if (message.arg1 == ProcessUtils.getMyPid()) {
                    return;
                }
                // Uses the key event_Message, the same key onEventMessage reads when events arrive
                // from the master.
                bundle = new Bundle();
                bundle.putParcelable("event_Message", (Parcelable)message.obj);
                try {
                    if (this.isMaster) {
                        LogFacade.logVerbose("SessionManagerClient", "handleMessage: Sending Event to Master");
                        this.masterProxy.onReceiveEvent(ProcessUtils.getMyPid(), bundle);
                    }
                }
                catch (RemoteException e) {
                    LogFacade.logErrorFeature("SessionManagerClient", "HDXSessionLaunch", "Failed to send event to master. Error: " + LogFacade.describeThrowable((Throwable)e));
                }
            } else
         
                if (message.what == 2) {
                    for (i = 0; i < this.listeners.size(); ++i) {
                        serviceRegistry = (ServiceRegistry)this.listeners.get(i);
                        try {
                            bundle = message.getData();
                            // Class.forName throws when EVENTTYPE is missing or names no loadable
                            // class; the empty catch then skips that listener.
                            serviceRegistry.bind(Class.forName(bundle.getString("EVENTTYPE")), (RemoteCallback)message.obj);
                        }
                        catch (Exception exception) {}
                    }
                }
      
    }

    /**
     * Sharing keys are compared case-insensitively, entries without a key are skipped, and a null
     * map (before initialize) gives false.
     */
    public boolean hasSessionWithSharingKey(String sessionKey) {
        if (this.sessions != null) {
            for (SessionController sessionController : (Collection<SessionController>) this.sessions.values()) {
                String savedSessionKey = sessionController.getSession().getSessionSharingKey();
                if (savedSessionKey != null) {
					LogFacade.logVerbose("SessionManagerClient", "hasSessionWithSharingKey: comparing to session sharing key: " + savedSessionKey);
					if (savedSessionKey.equalsIgnoreCase(sessionKey)) {
						return true;
					}
                }
            }
        }

        return false;
    }

    /**
     * Each tick only stops polling, so a started poll lasts until its first tick.
     */
    @Override
    public void tick(PeriodicThread periodicThread) {
        this.stopPollingOnTick();
    }

    /**
     * SessionManager must already hold the Application, as LaunchActivity sets it, to resolve the
     * process name. The data directory suffix comes from that name, or from a random UUID when
     * stripping leaves nothing. The channel, collections and handler exist before polling starts
     * and before the master callback is created.
     */
    public void initialize() {
        this.sessionManager = SessionManager.getInstance();
        String processName = ProcessUtils.getProcessName(this.sessionManager.getApplication(), ProcessUtils.getMyPid());
        String suffix = ProcessUtils.stripProcessSuffix(processName);
        if (suffix == null || suffix.isEmpty()) {
            suffix = SessionManagerUtil.randomUuid();
        }
        SessionManagerUtil.setDataDirectorySuffix(suffix);
        this.connectionFactory = this.createConnection();
        this.connectionFactory.setListener(this);
        this.connectionFactory.setSmClientId(clientId);
        this.sessions = new ConcurrentHashMap();
        this.listeners = Collections.synchronizedList(new ArrayList());
        this.processContainers = Collections.synchronizedList(new ArrayList());
        // Handler work runs on its own thread, so binder callbacks and sink calls only enqueue
        // messages.
        HandlerThread handlerThread = SessionManagerUtil.createHandlerThread("SessionManagerClientHandlerThread");
        handlerThread.start();
        this.handler = SessionManagerUtil.createHandler(handlerThread, this.handlerCallback);
        this.startPolling();
        // Stub the master calls into. Command 0 closes only if no containers remain, 1 cleans up
        // and kills the process unconditionally, and 2 closes all sessions; other commands do
        // nothing.
        this.masterCallback = new ISessionCallback.Stub() {

            @Override
            public void onCommand(int command) {
                if (command == 0) {
                    SessionManagerClient.this.closeIfUnused();
                } else if (command == 1) {
                    SessionManagerClient.getSessionManagerOf(SessionManagerClient.this).cleanup();
                    ProcessUtils.killProcess(-1);
                } else if (command == 2) {
                    SessionManagerClient.this.closeAllSessions();
                }

            }

            @Override
            public void onEventMessage(Bundle bundle) {
                // Sets the class loader so the parcelable in the bundle can be unmarshalled with
                // this app's classes.
                bundle.setClassLoader(this.getClass().getClassLoader());
                Parcelable message = bundle.getParcelable("event_Message");
                Message msg = new Message();
                msg.obj = message;
                // what=1 makes handleMessage have every listener unregister this event.
                msg.what = 1;
                SessionManagerClient.getHandler(SessionManagerClient.this).
                    sendMessage(msg);
            }

        };    }

    protected void dispose() {
        this.connectionFactory.cleanup();
        this.stopPolling();
    }

    /**
     * Counts container listeners, not sessions, so a session never registered as a container does
     * not keep the process alive.
     */
    public boolean hasLiveSessions() {
        int processContainersCount;
        synchronized (processContainers) {
            processContainersCount = this.processContainers.size();
		}
		
        return processContainersCount != 0;
    }

    /**
     * Compares the two sizes without locking; it is true whenever the counts differ in either
     * direction.
     */
    public boolean hasUnregisteredSessions() {
        return this.sessions.size() != this.processContainers.size();
    }

    public boolean hasSessions() {
        return this.sessions.size() != 0;
    }
}
