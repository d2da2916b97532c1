package com.pelvaro.client.session;

import android.os.Handler;
import android.util.Log;

import com.pelvaro.client.ObserverForwarder;
import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.gui.ReceiverViewActivity;
import com.pelvaro.client.gui.StatsDisplayOpenGl;
import com.pelvaro.client.gui.StatsDisplayTw;
import com.pelvaro.client.gui.application.AppReconnector;
import com.pelvaro.client.gui.logondialog.LogonDialogHost;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.io.hid.HIDDispatcher;
import com.pelvaro.client.module.pd.encrypt.SecureConfiguration;
import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.client.module.vd.multitouch.IMultitouchVirtualChannelHost;
import com.pelvaro.client.module.vd.sens.ISensVirtualChannelHost;
import com.pelvaro.client.util.LocalizableException;

import java.util.Observable;
import java.util.Observer;

/**
 * Facade over one ICAStack at a time: connect() builds a stack, and the stack's terminate or
 * reconnect event drops it so connect() can run again. Listeners held here survive across stacks.
 */
public final class Engine
{
    public static final String TAG = "Engine";
    private ICAStack stack;
    private String engineName;
    private ReadableICAProfile profile;
    private Display display;
    private HIDDispatcher hidDispatcher;
    private SessionStateForwarder stateForwarder = new SessionStateForwarder();
    private DisplayStateForwarder displayForwarder = new DisplayStateForwarder();
    private ObserverForwarder loginForwarder = new ObserverForwarder();

    private AutoReconnector reconnector;

    /**
     * Volatile because the login observer may set it from a stack thread while isLoggedOn() reads
     * it elsewhere.
     */
    private volatile boolean loggedOn = false;

    private boolean allowCancelConnect = true;
    private boolean alwaysFullscreen;
    private boolean m_bUseSmartCard = false;

    private Handler m_handler;
    private ReceiverViewActivity m_ReceiverViewActivity;

    private ISensVirtualChannelHost m_sensVcCallbackHost;
    private IMultitouchVirtualChannelHost m_multitouchVcCallbackHost;

    private LogonDialogHost m_logonDiaogCallback;

    private ObserverForwarder m_receiverViewloginForwarder;

    private int m_maxConnectionRetries;

    private int m_connectionRetries; 

    private StatsDisplayTw m_statsTw;
    private StatsDisplayOpenGl m_statsOpenGl;
    public void setConnectionRetries(int maxConnectionRetries) {
       m_maxConnectionRetries = maxConnectionRetries;
    }

    public Engine() {
        m_connectionRetries = 0;
        // Starts the forwarder in state 0 so getSessionState() reports 0 rather than the
        // forwarder's initial -1 before any connect.
        stateForwarder.changedState(new SessionStateEvent(this, 0));
        // Tracks logon through our own forwarder, which is attached to each new stack, so loggedOn
        // follows every session.
        addLoginObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                loggedOn = true;
            }
        });
    }

    public void setProfile(ReadableICAProfile profile) {
        this.profile = profile;
    }

    public void setDisplay(Display display) {
        this.display = display;
    }

    public void setAutoReconnector(AutoReconnector reconnector) {
        this.reconnector = reconnector;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    /**
     * If allowCancelConnect is true, the user may cancel while connecting.
     * Default is true.
     */
    public void setAllowCancelConnect(boolean allowCancelConnect) {
        this.allowCancelConnect = allowCancelConnect;
    }

    /**
     * Set handler object for doing UI work.  Must be set before a call to connect()
     */
    public void setHandler(Handler handler) {
        m_handler = handler;
    }

    /**
     * Sets the activity used by the session.  This function must be
     * called before a call to connect()
     */
    public void setActivity(ReceiverViewActivity activity){
        m_ReceiverViewActivity = activity;
    }

    /**
     * Sets whether to show the smart card input field (false by default).
     * This information is passed to the WinStationDriver.
     */
    public void setUseSmartCardField(boolean useSmartCard) {
        m_bUseSmartCard = useSmartCard;
    }

    public void connect() throws LocalizableException
    {
        //check a stack is not already created
        if(stack != null) {
            throw new IllegalStateException("stack");
        }

        //check we have a display
        if(display == null) {
             throw new IllegalStateException("display");
        }

       //check we have a profile
        if(profile == null) {
            throw new IllegalStateException("profile");
       }

       //check there's an input system available
       if(hidDispatcher == null) {
           throw new IllegalStateException("input");
       }

       //check we have a handler
       if(m_handler == null) {
           throw new IllegalStateException("handler");
       }

       //check we have an context
       if(m_ReceiverViewActivity == null) {
            throw new IllegalStateException("context");
       }

       // Transport reconnect defaults to on when the profile leaves it unset, so an AppReconnector
       // is created unless the caller supplied one.
       boolean isIcaReconnect = ReadableICAProfile.Property.getBoolean(profile, ReadableICAProfile.Property.key("user", "WFClient", "TransportReconnectEnabled"), true);
       if (isIcaReconnect && reconnector == null) {
            reconnector = new AppReconnector(this, profile, m_handler, m_ReceiverViewActivity);
       }

       // State 1 is published before the stack exists; if creation fails, the catch blocks below
       // move the state back to 0.
       stateForwarder.changedState(new SessionStateEvent(this, 1));
       try
       {
           //Create the stack
           stack = StackFactory.makeStack(profile, display, reconnector);

           //Attach any listeners that were added before the stack was created
           stack.addDisplayStateListener(displayForwarder);
           stack.addLoginObserver(loginForwarder);
           if(m_receiverViewloginForwarder != null)
           {
                stack.addLoginObserver(m_receiverViewloginForwarder);
           }

           //register the hid dispatcher.
           stack.registerHIDDispatcher(hidDispatcher);

           //set up the context
           stack.setContext(m_ReceiverViewActivity);

           //initialize mrvc channel
           stack.initializeMrVcChannel(m_ReceiverViewActivity);

           //initialize sensors channel
           stack.initializeSensVirtualChannel(m_ReceiverViewActivity, m_sensVcCallbackHost);

           //initialize multitouch channel
           stack.initializeMtVcChannel(m_multitouchVcCallbackHost);

           //tell the WinStationDriver whether the smart card input field should be shown
           stack.setUseSmartCardFieldInWinStationDriver(m_bUseSmartCard);

           stack.setLogonDialogCallback(m_logonDiaogCallback);

           //set anything that needs to be set before the call the startConnection()
           if(alwaysFullscreen) {
               stack.setAlwaysSupportFullscreen();
           }

           //Display the stats
           stack.setStats(m_statsTw, m_statsOpenGl);

           //listen to when the stack terminates
           stack.addSessionStateListener(new SessionStateListener() {

               @Override
               public void changedState(SessionStateEvent evt) {
                   int evtNo = evt.getNewState();
                    // Event 3 marks a completed connect, so the retry count starts over for the
                    // next drop.
                    if (evtNo == 3) {
                       //Connect is completed, reset connectionRetries
                       m_connectionRetries = 0;
                   } else if((evtNo ==  0) || (evtNo ==  5)) {
                        DisplayStateEvent dse = new DisplayStateEvent(this, 0);
                        displayForwarder.dispatchEvent(dse);
                       stack.deregisterHIDDispatcher();
                       stack.removeLoginObserver(loginForwarder);
                       if(m_receiverViewloginForwarder != null)
                       {
                           stack.removeLoginObserver(m_receiverViewloginForwarder);
                       }
                       stack.removeDisplayStateListener(displayForwarder);
                       stack.removeSessionStateListener(stateForwarder);
                       // After this, isConnected() is false and every call that uses
                       // checkConnected() throws NotConnectedException.
                       stack = null;
                       loggedOn = false;
                       if (evtNo == 0) {
                           // finish() must run on the UI thread, and this callback may arrive from
                           // a stack thread.
                           m_ReceiverViewActivity.runOnUiThread(new Runnable() {

                               @Override
                               public void run() {
                                   //when the session gets terminated close the activity
                                   m_ReceiverViewActivity.finish();
                               }
                           });
                       }
                       if (evtNo == 5) {
                            if (!isIcaReconnect) {
                                Log.w(TAG, "ACR is disabled but we are trying to reconnect!");
                            }
                            //if ACR is disabled by ReceiverViewActivity (we are in OpenGL mode), don't attempt to reconnect
                            if (m_ReceiverViewActivity.isACREnabled() == true) {
                                Log.i(TAG, "ACR Attempts: " + (m_connectionRetries+1) + "/" + m_maxConnectionRetries);
                                // Post-increment compares the old count, so with a maximum of 3
                                // the reconnect is requested on drops 1, 2 and 3 and skipped from
                                // drop 4 on; an event 3 resets the count. If ACR was turned off in
                                // the profile and no reconnector was set, reconnector is null
                                // here.
                                if(m_connectionRetries++ < m_maxConnectionRetries) {
                                    reconnector.requestReconnect();
                                }
                            }
                            else {
                                Log.i(TAG, "ACR is disabled by ReceiverViewActivity (OpenGL mode)");
                            }
                       }
                   }
                   //forward on the event
                   stateForwarder.changedState(evt);
               }

           });

           //connect to the server
           stack.startConnection(allowCancelConnect);
       }
       catch (ConnectCancelledException e)
       {
           stateForwarder.changedState(new SessionStateEvent(this, 0));
       }
       catch (LocalizableException e2)
       {
           stateForwarder.changedState(new SessionStateEvent(this, 0));
           throw e2;
       }
    }

    /**
    * Should be called if engine was passed to the AutoReconnector and the reconnect was cancelled
    */
    public void reconnectCancelled() {
       stateForwarder.changedState(new SessionStateEvent(this, 0));
    }

    public void addLoginObserver(Observer loginObserver) {
       loginForwarder.addObserver(loginObserver);
    }

    public void removeLoginObserver(Observer loginObserver) {
       loginForwarder.deleteObserver(loginObserver);
    }

    public void disconnect() {
       if(stack != null) {
           // State 4 is published before the close; the stack's own event 0 or 5 then clears the
           // stack through the listener set in connect().
           stateForwarder.changedState(new SessionStateEvent(this, 4));
           stack.closeConnection();
       }
    }

    /**
     * Can be called before or after connect; with a live stack the new dispatcher is registered
     * right away.
     */
    public void setHIDDispatcher(HIDDispatcher dispatcher) {
       if(dispatcher == null) {
           throw new IllegalArgumentException("HID Dispatcher cannot be null");
       }

       this.hidDispatcher = dispatcher;

       if(stack != null) {
           stack.registerHIDDispatcher(this.hidDispatcher);
       }
    }

    /**
     * Listen to various states of an ICA session.
     */
    public synchronized void addSessionStateListener(SessionStateListener l) {
   stateForwarder.addSessionStateListener(l);
    }

    /**
     * Remove a registered session state listener.
     */
    public synchronized void removeSessionStateListener(SessionStateListener l)
    {
   stateForwarder.removeSessionStateListener(l);
    }

    /**
     * Get the session state as an integer.
     * @return a <code>SessionStateEvent</code> enumeration.
     */
    public int getSessionState()
    {
   return stateForwarder.getState();
    }

    /**
     * Add a listener to monitor the Display state.
     */
    public synchronized void addDisplayStateListener(DisplayStateListener l)
    {
        displayForwarder.addDisplayStateListener(l);
    }

    /**
     * Remove a listener used to monitor the display state.
     */
    public synchronized void removeDisplayStateListener(DisplayStateListener l)
    {
        displayForwarder.removeDisplayStateListener(l);
    }

    /**
     * Starts a published application on the server.
     * The stack must exist for this command to run.
     */
    public void launchApp(String appName, String commandLine, AppLaunchCallback callback) throws UnsupportedOperationException, NotConnectedException
    {
        checkConnected();
        stack.launchApp(appName, commandLine, callback);
    }

   /**
    * Encourages the server to logoff the current user.
    * The stack must exist for this command to run.
    */
    public void logoutRequest() throws UnsupportedOperationException, NotConnectedException
    {
        checkConnected();
        stack.logoutRequest();
    }

    /**
     * Returns true if the connection is SSL secured.
     */
    public boolean isSSLSecured() throws NotConnectedException
    {
        checkConnected();
        return stack.isSSLSecured();
    }

    /**
     * Returns a constant representing the strength of the SSL connection.
     */
    public int getSSLStrength() throws NotConnectedException
    {
        checkConnected();
        return stack.getSSLStrength();
    }

    /**
     * Get the color mode for the ICA Engine
     */
    public int getColorMode() throws NotConnectedException
    {
        checkConnected();
        return stack.getColorMode();
    }

    /**
     * Returns the screen mode, or 0 if there is no stack.
     */
    public int getDisplayMode()
    {
        return stack == null ? 0 : stack.getDisplayMode();
    }

    /**
     * Set the screen mode
     */
    public void setDisplayMode(int iScreenMode) throws NotConnectedException
    {
        checkConnected();
        stack.setDisplayMode(iScreenMode);
    }

    public void setResolution(CtxDimension dim, boolean isRotation) throws NotConnectedException
    {
        checkConnected();
        stack.setResolution(dim, isRotation);
    }

    public void toggleTwModeRequest() throws NotConnectedException
    {
        // Unlike its neighbours this skips checkConnected(), so with no stack it throws
        // NullPointerException, not NotConnectedException.
        stack.toggleTwModeRequest();
    }

    /**
     * Makes the stack always support fullscreen, so the mode can be switched later with setDisplayMode()
     */
    public void setAlwaysSupportFullscreen() {
        alwaysFullscreen = true;
    }

    /**
     * Returns true if the engine is currently in seamless mode
     */
    public boolean isSeamless()
    {
        // display mode 2 is seamless
        return (getDisplayMode() == 2);
    }

    /**
     * Get the ICA domain.
     */
    public String getDomain() throws NotConnectedException
    {
        checkConnected();
        return stack.getDomain();
    }

    /**
     * Get the ICA server name.
     */
    public String getServerName() throws NotConnectedException
    {
        checkConnected();
        return stack.getServerName();
    }

    /**
     * Returns the IP or DNS name used to connect to the server
     */
    public String getAddress()
    {
        // Falls back to Object.toString() of this engine when the profile has no Address.
        return ReadableICAProfile.Property.getString(profile, "Address", super.toString());
    }

    public String getEngineName()
    {
        return engineName;
    }

    /**
     * Return true if an ICA user has been successfully logged on.  When running seamless, the stack's
     * seamless logon state is returned instead.
     */
    public boolean isLoggedOn()
    {
        // Copies stack into a local so a clear from another thread between the null check and the
        // call cannot cause a NullPointerException.
        ICAStack s = stack;
   
        // isSeamless() reads the stack field again on its own, apart from the local copy s.
        if(isSeamless()) {
            return s == null ? false : s.getTWILoggedOn();
        }
        else {
            return loggedOn;
        }
    }

    public void setPauseDisplay(boolean pause) throws NotConnectedException
    {
        checkConnected();
        stack.setPauseDisplay(pause);
    }

    /**
     * Get the user's encryption level.
     */
    public int getEncryptionLevel()
    {
        // 0 is returned when no profile has been set.
        return (profile != null)?SecureConfiguration.getEncryptionLevel(profile) : 0;
    }

    /**
     * Return true if we are reliable
     */
    public boolean isReliable() throws NotConnectedException
    {
        checkConnected();
        return stack.isReliable();
    }

    public boolean isConnected()
    {
        return (stack != null);
    }

    private void checkConnected() throws NotConnectedException
    {
        if(stack == null)
        {
            throw new NotConnectedException("Stack does not exist");
        }
    }

    @Override
    public String toString()
    {
        return ReadableICAProfile.Property.getString(profile, "Address", super.toString());
    }

    /**
     *  Sets the implementation of ISensVirtualChannelhost
     */
    public void setSensVcCallbackHost(ISensVirtualChannelHost sensVcCallbackHost) {
        m_sensVcCallbackHost = sensVcCallbackHost;
    }

    /**
     *  Sets the implementation of IMultitouchVirtualChannelhost
     */
    public void setMultitouchVcCallbackHost(IMultitouchVirtualChannelHost mtVcCallbackHost) {
        m_multitouchVcCallbackHost = mtVcCallbackHost;
    }

    /**
     * This method sets the event sink for the logon dialog.
     */
    public void setLogonDialogEventSink(LogonDialogHost logonDialogHost) {
        m_logonDiaogCallback = logonDialogHost;
    }

    /**
     * This observer is attached to the stack only during connect(), so setting it after connect
     * has no effect until the next connection.
     */
    public void setReceiverViewLoginObserver(ObserverForwarder loginForwarder){
        m_receiverViewloginForwarder = loginForwarder;
    }

    public ICAStack GetIcaStack(){
        return stack;
    }

    /**
     * Sets the stats displays that are passed to the stack on connect.
     */
    public void setStats(StatsDisplayTw statsTw, StatsDisplayOpenGl statsOpenGl) {
        m_statsTw = statsTw;
        m_statsOpenGl = statsOpenGl;
    }
}
