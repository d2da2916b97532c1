/*
 * Singleton master that coordinates session processes. Remote processes call callbackStub, which
 * forwards each call to the static instance, so getInstance must have run first. Each registered
 * ISessionCallback is stored in callbackList with its ProcessInfo as the cookie, and pid lookups
 * walk that list with visitors through broadcastToCallbacks; a visitor that returns false stops
 * the walk. Events cross over to a handler thread as Messages that dispatchMessage routes by their
 * what value. When a registered callback dies, pending entries are removed, the mapper's sessions
 * are cleared, and closeIfIdle may notify state listeners and kill the process.
 */
package jalmenix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import app.remote.ParcelSink;
import app.remote.RemoteCallback;
import app.remote.ServiceRegistry;
import app.remote.StateListener;
import app.session2.ProcessInfo;
import app.session2.ProcessUtils;

import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.util.LogFacade;

import ipc.BinderHolder;
import ipc.IProcessCallback;
import ipc.ISessionCallback;
import callbacks.DeathCallback;
import callbacks.HandlerCallback;
import callbacks.ProcessVisitor;

import events.EventMessage;

import servicehelper.SessionManagerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SessionManagerMaster {

  protected SessionManager sessionManager;
  protected ProcessActivityMapper processMapper;
  /**
   * Holds processes not yet registered; while it is non-empty, closeIfIdle returns at once.
   */
  protected UnregisteredProcessInfo processManager;


  /**
   * The cookie arriving here is the ProcessInfo stored by registerProcess.
   */
  protected DeathCallback unregisteredCallback = new DeathCallback() {
    @Override
    public void onCallbackDied(Object o) {
      LogFacade.logVerbose("SessionManagerMaster","RemoteCallbackList: onCallbackDied  no process info available");
    }

    @Override
    public void onCallbackDied(Object o, Object stubs) {
      ProcessInfo info = (ProcessInfo) stubs;

      LogFacade.logVerbose("SessionManagerMaster","RemoteCallbackList: onCallbackDied "+ info.getProcessName());

      processManager.removeProcess(info.getProcessName());
      // Close down if no session process remains
      processMapper.onProcessClosed(info.getProcessName());
      instance.closeIfIdle();
    }
  };



  /**
   * Deaths are forwarded to unregisteredCallback after the super call; the platform's two-argument
   * default reaches the one-argument form, which only logs.
   */
  RemoteCallbackList callbackList = new RemoteCallbackList() {
    public void onCallbackDied(IInterface p1)
    {
      handleCallbackDied((ISessionCallback)p1);
    }
    public void onCallbackDied(IInterface p1, Object p2)
    {
      handleCallbackDied((ISessionCallback)p1, p2);
    }
    public void handleCallbackDied(ISessionCallback p1)
    {	super.onCallbackDied(p1);
      unregisteredCallback.onCallbackDied(p1);

    }
    public void handleCallbackDied(ISessionCallback p1, Object p2)
    {	super.onCallbackDied(p1, p2);
      unregisteredCallback.onCallbackDied(p1, p2);
    }

  };

  /**
   * Runs on the handler thread and delegates to the static handleMessage.
   */
  protected HandlerCallback handlerCallback= message -> SessionManagerMaster.handleMessage(message);

  /**
   * dispatchIntent holds this during a launch; requestProcessClose and terminateAllSessions enter
   * it with an empty block only to wait for a running launch to finish.
   */
  private Object launchLock = new Object();
  /**
   * Pre-incremented, so the first id handed out is 0.
   */
  private int nextId =  -1;
  protected ArrayList stateListeners = new ArrayList();
  /**
   * Stays null until init replaces it; dispatchMessage and addMessageListener synchronize on it,
   * so init must come first.
   */
  protected List messageListeners= null;
  private Handler handler;
  private static SessionManagerMaster instance;


  private static BinderHolder getBinderHolder() {

    return BinderHolder.getInstance();
  }

  public static IProcessCallback.ProcessCallbackStub callbackStub = new IProcessCallback.ProcessCallbackStub() {
    @Override
    public void onRegisterProcess(ISessionCallback p0, int p1, int p2) {
      instance.registerProcess(p0, p1, p2);
    }

    @Override
    public void onLaunchIntent(Intent p0) throws RemoteException {
      instance.dispatchIntent(p0);
    }

    @Override
    public void onReceiveEvent(int p0, Bundle p1) {
      LogFacade.logVerbose("SessionManagerMaster","onReceiveEvent: Receive Event");
      instance.onEvent(p0, p1);
    }

    @Override
    public void onRequestProcessClose(int p0) {
      LogFacade.logVerbose("SessionManagerMaster","requestForProcessClose: ");
      instance.requestProcessClose(p0);
    }

    @Override
    public void onAddSessionToProcess(int processID, int sessionId) {
      instance.addSessionToProcess(processID, sessionId);
    }

    @Override
    public void onUpdateContainerType(int processID, int containerType) {
      instance.updateProcessContainerType(processID, containerType);
    }
  };

  /**
   * Ignores its argument and returns the one shared stub.
   */
  public static IBinder asBinder(Object service) {
    return callbackStub;
  }


  public static void shutdown() {
    if (instance != null) {
      instance.notifyListeners();
    }
  }

  /**
   * The instance is assigned before init runs, and BinderHolder is initialised once, on first
   * creation.
   */
  public static synchronized SessionManagerMaster getInstance() {

    if (instance == null) {
      instance = new SessionManagerMaster();
      instance.init();
      SessionManagerMaster.getBinderHolder().init(0);
    }

    return instance;
  }


  /**
   * Exceptions are logged and swallowed so the handler thread keeps processing later messages.
   */
  private static void handleMessage(Message message) {
    try {
      instance.dispatchMessage(message);

    } catch (Exception e) {
      LogFacade.logVerbose("SessionManagerMaster","fail to handle message");
      LogFacade.logError("SessionManagerMaster","Error message : " + LogFacade.describeThrowable(e));
    }
  }


  protected SessionManagerMaster() {
  }

  /**
   * Overwrites the stored value of the first process whose pid matches, then stops walking.
   */
  private void addSessionToProcess(int processID, int sessionId) {
    LogFacade.logVerbose("SessionManagerMaster","add SessionID to process  " + processID + " " + sessionId);

    SessionManagerUtil.broadcastToCallbacks(callbackList, new ProcessVisitor() {
      public boolean visit(Object p0, Object p1) {
        ProcessInfo info =(ProcessInfo) p1;
        if (info.getPid() == processID) {
          info.setSessionId(sessionId);
          return false;
        }

        return true;
      }
    });
  }

  protected synchronized int nextId() {
    return ++nextId;
  }

  /**
   * Check if there ia any activity running for the session
   */

  public void closeIfIdle() {
    // Return while unregistered processes are pending
    if (!processManager.isEmpty()) {
      return;
    }

    // A one-element array lets the anonymous visitor change the flag, because captured locals must
    // be effectively final.
    final boolean[] idle = {true};
    //iterate all process to find if any of the process owns a session
    SessionManagerUtil.broadcastToCallbacks(callbackList, new ProcessVisitor() {
      public boolean visit(Object p0, Object p1) {
        ProcessInfo info = (ProcessInfo) p1;

        // A process counts as busy when bit 0 of its stored value is set: a value of 3 marks it
        // busy, a value of 2 does not.
        if ((info.getSessionId() & 1) != 0) {
          idle[0] = false;
          return false;

        }
        return true;
      }
    });

    // Listeners are notified and the process killed only when no registered process is busy and no
    // running process name is a known session process.
    if (idle[0] && hasLiveProcess() == false) {
      LogFacade.logVerbose("SessionManagerMaster","No Session Process live");
      notifyListeners();
      ProcessUtils.killProcess(-1);

    }

  }

  /**
   * Holding launchLock keeps close requests waiting until both the intent handling and the launch
   * have finished.
   */
  public void dispatchIntent(Intent intent) throws RemoteException {
    synchronized (launchLock) {
      SessionManagerMaster.getBinderHolder().handleIntent(sessionManager.getContext(), intent);
        sendIntent(intent);

    }
  }

  /**
   * A what value of 1 hands obj to every registry's unregister; 0 wraps obj in a Bundle and sends
   * it to pid arg1; 2 binds the class named under EVENTTYPE to obj. Any other value is ignored.
   */
  public void dispatchMessage(Message message) {
    Bundle data;
    int i;
    int messageId = message.what;
    if (messageId == 1) {
      synchronized (messageListeners) {

        for (i = 0; i < messageListeners.size(); i++) {
          ServiceRegistry instance = (ServiceRegistry) messageListeners.get(i);
          try {
            // Per-listener exceptions are swallowed so one failing registry does not stop the
            // rest.
            instance.unregister((EventMessage) message.obj);
          } catch (Exception e) {

          }
        }
      }
    } else if (messageId == 0) {
      int applicationPid = message.arg1;
      data = new Bundle();

      data.putParcelable("event_Message", (Parcelable) message.obj);

      sendEventToProcess(applicationPid, data);

    }
    else if (messageId == 2) {
      synchronized (messageListeners) {

        for (i = 0; i < messageListeners.size(); i++) {
          ServiceRegistry instance = (ServiceRegistry) messageListeners.get(i);
          try {
            data = message.getData();
            String str = data.getString("EVENTTYPE");
            // A class name that cannot be found throws and is caught, so that registry is skipped.
            instance.bind(Class.forName(str), (RemoteCallback) message.obj);
          } catch (Exception e) {

          }
        }
      }
    }
  }


  /**
   * Initialize the settings.
   */
  public void init() {

    sessionManager = SessionManager.getInstance();

      String processName = ProcessUtils.getProcessName(sessionManager.getApplication(), ProcessUtils.getMyPid());

      // Replaces a null or empty stripped name with a random UUID, so the data directory suffix is
      // never empty.
      processName = ProcessUtils.stripProcessSuffix(processName);

      if (processName == null || processName.isEmpty()) {
        processName = SessionManagerUtil.randomUuid();
      }

      LogFacade.logInfo("SessionManagerMaster","SessionManagerMaster: WEBVIEW Setting Process Name as: " + processName);

      SessionManagerUtil.setDataDirectorySuffix(processName);
    processMapper = new ProcessActivityMapper();
    processMapper.refreshActiveProcess();
    messageListeners = Collections.synchronizedList(new ArrayList());
    // The thread is started before the handler is built on it.
    HandlerThread handlerThread= SessionManagerUtil.createHandlerThread("SessionManagerMasterHandlerThread");
    handlerThread.start();
    handler= SessionManagerUtil.createHandler(handlerThread, handlerCallback);
    // Created last; unregisteredCallback and closeIfIdle rely on it.
    processManager = new UnregisteredProcessInfo(this);
  }

  public void notifyListeners() {
    synchronized (stateListeners) {
      for (int i = 0; i < stateListeners.size(); i++) {
        ((StateListener) stateListeners.get(i)).onServiceKilled();
      }
    }
  }

  /**
   * Returns true at the first running process whose name the mapper recognises, and false for an
   * empty process list.
   */
  protected boolean hasLiveProcess() {
    //check all running processes in the app
    ArrayList<String> processes = ProcessUtils.getProcessNames(sessionManager.getApplication(), false);

    for (String process : processes) {

      if (ProcessActivityMapper.isSessionProcess(process)) {

        //The iterated process is one of the session processes
        return true;
      }
    }

    return false;
  }


  /**
   * Locks this, and nextId also locks this, so building the intent and launching it happen under
   * one lock and each launch gets a fresh id; the result is always true.
   */
  protected boolean sendIntent(Intent intent) throws RemoteException {

    synchronized (this) {
      intent = SessionManagerUtil.createLaunchIntent(sessionManager, null, intent, nextId());
      sessionManager.getSessionEngine().launchIca(intent);

      return true;
    }
  }


  /**
   * Callback for processing event from the session.
   * The event is handed to the handler thread via a message.
   *
   * @param processID ID of the sending process.
   * @param data bundle carrying the event.
   */
  protected void onEvent(int processID, Bundle data) {

    // Setting the class loader lets getParcelable rebuild the application's Parcelable class from
    // a bundle that arrived over binder.
    data.setClassLoader(getClass().getClassLoader());
    Parcelable message = data.getParcelable("event_Message");

    Message msg = new Message();
    msg.obj=message;
    // Routed by dispatchMessage to the registries' unregister branch.
    msg.what = 1;

    handler.sendMessage(msg);


  }


  /**
   * Duplicates are not added to the list, but register is still called on every call.
   */
  public void addMessageListener(ServiceRegistry serviceRegistry) {
    synchronized (messageListeners) {
      if (messageListeners.contains(serviceRegistry) == false) {
        messageListeners.add(serviceRegistry);

      }
    }

    serviceRegistry.register(0, clientChannelCallback);
  }

  public void addStateListener(StateListener stateListener) {
    synchronized (stateListeners) {
      if (stateListeners.contains(stateListener) == false) {
        stateListeners.add(stateListener);
      }
    }
  }

  /**
   * Stores count in the ProcessInfo and uses that info as the callback's cookie, so a later death
   * reports which process died, and then drops any pending entry for the same name.
   */
  protected void registerProcess(ISessionCallback iSessionCallbackInterface, int processID, int count) {
    LogFacade.logVerbose("SessionManagerMaster","Register Process  " + processID);

    ProcessInfo processInfo = ProcessUtils.findProcessInfo(sessionManager.getApplication(), processID);
    processInfo.setSessionId(count);
    callbackList.register(iSessionCallbackInterface, processInfo);

    processManager.removeProcess(processInfo.getProcessName());
    LogFacade.logVerbose("SessionManagerMaster","Register Process  " + processInfo.getProcessName() + "  count" + callbackList.getRegisteredCallbackCount());

  }

  /**
   * Sends onCommand(0) to the first registered process with a matching pid; a RemoteException is
   * logged and does not propagate.
   */
  protected void requestProcessClose(int processID) {


    // Wait for any launch holding the lock to complete.

    synchronized (launchLock) {
      LogFacade.logVerbose("SessionManagerMaster","requestForProcessClose: Wait for LaunchIca to complete if available");
    }
    LogFacade.logVerbose("SessionManagerMaster","Requesting for Session Process close pid" + processID);

    SessionManagerUtil.broadcastToCallbacks(callbackList, new ProcessVisitor() {
      public boolean visit(Object p0, Object p1) {

        ProcessInfo info =(ProcessInfo) p1;

        if(info.getPid() == processID) {
          ISessionCallback callback = (ISessionCallback) p0;
          try {
            LogFacade.logVerbose("SessionManagerMaster","Process requesting close Session process :" + info.getProcessName());

            callback.onCommand(0);
          } catch (RemoteException e) {
            LogFacade.logError("SessionManagerMaster","Error message : " + LogFacade.describeThrowable(e));
          }
          return false;
        }

        return true;
      }
    });
  }

  /**
   * Registered with each ServiceRegistry by addMessageListener. putParcelable posts a what 0
   * message whose arg1 is the target pid.
   */
  protected ParcelSink clientChannelCallback = new ParcelSink() {
    @Override
    public void putParcelable(int p1, Parcelable p2) {
      Message msg = new Message();
      msg.arg1=p1;
      msg.obj=p2;
      msg.what = 0;

      handler.sendMessage(msg);

    }

    @Override
    public int readValue(int pid) {
      // Stays -2 when no registered process contains the pid, and sendEventToProcess rejects that
      // value.
      final int[] processId = {-2};
      SessionManagerUtil.broadcastToCallbacks(callbackList, new ProcessVisitor() {
        public boolean visit(Object p0, Object p1) {

          ProcessInfo info =(ProcessInfo) p1;

          if(info.containsPid(pid)) {
            processId[0] =info.getPid();
            return false;
          }

          return true;
        }
      });

      return processId[0];
    }

    @Override
    public int size() {
      // Returns this process's own pid.
      return ProcessUtils.getMyPid();
    }
  };


  protected boolean sendEventToProcess(int processID, Bundle data) {

    // A pid of -1 or -2 has no target, so the method returns false without walking the list.
    if ((processID == -1) || (processID == -2)) {
      return false;
    }

    SessionManagerUtil.broadcastToCallbacks(callbackList ,new ProcessVisitor() {
      public boolean visit(Object p0, Object p1) {
        ProcessInfo info;
        ISessionCallback callback;
        try {
          info =(ProcessInfo) p1;
          callback = (ISessionCallback) p0;
          if (info.getPid() == processID) {
            LogFacade.logVerbose("SessionManagerMaster","Process requesting close Session process :" + info.getProcessName());

            callback.onEventMessage(data);
            return false;
          }

        } catch (Exception e) {
          // Any exception stops the walk.
          return false;
        }
        return true;
      }
    });
    // Returns true even when no process matched.
    return true;
  }

  /**
   * Sends onCommand(2) to every registered callback; the visitor always returns true, so the walk
   * covers the whole list, and the result is always 0.
   */
  public int terminateAllSessions() {
    synchronized (launchLock) {
      LogFacade.logVerbose("SessionManagerMaster","terminateAllSessions: Wait for LaunchIca to complete if available");

    }
    LogFacade.logVerbose("SessionManagerMaster","Requesting for Session Process close for all Session");

    SessionManagerUtil.broadcastToCallbacks(callbackList,new ProcessVisitor() {
      public boolean visit(Object p0, Object p1) {
        ProcessInfo info =(ProcessInfo) p1;
        ISessionCallback callback =(ISessionCallback) p0;
        try {
          LogFacade.logVerbose("SessionManagerMaster","Process requesting close Session process :" + info.getProcessName());
          callback.onCommand(2);
        } catch (RemoteException e) {

          LogFacade.logError("SessionManagerMaster","Error message : " + LogFacade.describeThrowable(e));
        }
        return true;
      }
    });
    return 0 ;

  }

  /**
   * Writes containerType into the same field that addSessionToProcess sets, so it also changes the
   * bit-0 test in closeIfIdle.
   */
  protected void updateProcessContainerType(int processID, int containerType) {
    LogFacade.logVerbose("SessionManagerMaster","Update Process Handler Container Type  " + processID);

    SessionManagerUtil.broadcastToCallbacks(callbackList , new ProcessVisitor() {
      public boolean visit(Object p0, Object p1) {
        ProcessInfo info =(ProcessInfo) p1;
        if( info.getPid() == processID ) {
          info.setSessionId(containerType);
          return  false;
        }

        return true;
      }
    });

  }


}
