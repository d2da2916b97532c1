/*
 * Launches HDX sessions and keeps a caller-supplied map of SessionController objects keyed by the
 * session number as a string. launchSession loads a Profile from the wrapped launch intent, then
 * either reuses an engine that SessionSharingRules accepts, blocking on a LaunchStatusWaiter for
 * its result, or creates a new engine and starts the receiver view. registerSession builds and
 * stores a controller, and LOCK guards that insertion and the scan in hasMatchingSession. Every
 * profile load here passes the same kind of Transformer2, which turns a name into a log sink.
 */
package app.session2;

import app.multiprocess.MultiprocessSharedPreferences;
import app.resources.ResourceIds;
import app.session.SessionController;
import app.session.SessionManagerClient;
import audio.FeatureFlags;
import servicehelper.SessionManagerUtil;
import app.store.SessionConnection;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.SessionInitializer;
import com.pelvaro.hdx.client.icaprofile.IniProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.icaprofile.ProfileLoader;
import com.pelvaro.hdx.client.icaprofile.ProfileSettings;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.util.LaunchMetrics;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.hdx.client.util.Transformer2;
import com.pelvaro.util.LogFacade;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionLauncher {
   /**
    * One guard shared by all calls, so registerSession's put plus listener registration runs as
    * one step against hasMatchingSession's scan.
    */
   private static final Object LOCK = new Object();

   /**
    * The controller is fully set up before it is published under LOCK, so a hasMatchingSession
    * scan under LOCK sees only complete entries.
    */
   public static void registerSession(SessionManagerClient session, int sessionNumber, SessionInitializer sessionInitializer, Profile connectionProfile, ConcurrentHashMap sessions) {
      SessionController ctl = new SessionController();
      ctl.setCurrentSession(sessionInitializer.getEngine().getWindowContextInstance());
      ctl.getCurrentSession().setProfile(connectionProfile);
      ctl.getCurrentSession().setSessionId(sessionNumber);
      // The ready flag comes from ProfileLoader.isTwiMode for the profile.
      ctl.getCurrentSession().setReady(ProfileLoader.isTwiMode(connectionProfile));
      // Keys are the decimal session number, e.g. 7 becomes "7"; put replaces any controller
      // already stored under that key.
      String key = Integer.toString(sessionNumber);
      ctl.setHdxClient(sessionInitializer);
      synchronized(LOCK) {
         sessions.put(key, ctl);
         session.addContainerListener(ctl);
      }
   }

   /**
    * Registers a controller for the engine already held by sessionInitializer unless some
    * registered session can be shared for the loaded profile; no launch is started here.
    */
   public static void launchFromIntent(SessionManager session, SessionInitializer sessionInitializer, Intent launchIntent, ConcurrentHashMap active) {
      MultiprocessSharedPreferences preferences = session.getPreferences("HDX");
      Profile profile = null;

      try {
         // Any load failure is rethrown unchecked as a RuntimeException wrapping the cause.
         profile = ProfileLoader.load(IniProfile.getDefaultIniEntries(), launchIntent, preferences, new Transformer2() {
            public LogHelper.LogSink createSink(String v) {
               return LogHelper.createLogger(4, 256L, v);
            }

            @Override
            public Object apply(Object o) {
               // apply casts its input to String, so a non-string input fails with
               // ClassCastException.
               return createSink((String) o);
            }
         });
      } catch (Exception e) {
         throw new RuntimeException(e);
      }

      boolean shouldCreate = !hasMatchingSession(active, profile);
      if (shouldCreate) {
         // The profile is set on the engine before its session id is read to form the map key.
         sessionInitializer.getEngine().setProfile(profile);
         registerSession(session.getSessionEngine(), sessionInitializer.getEngine().getWindowContextInstance().getSessionId(), sessionInitializer, profile, active);
      }

   }

   /**
    * Returns a fresh engine with the profile applied; it is not added to any map.
    */
   public static IcaSessionManager createEngineFor(Profile profile) {
      IcaSessionManager engine = new IcaSessionManager();
      engine.setProfile(profile);
      return engine;
   }

   /**
    * Performs the same load as the launch paths but returns the profile instead of acting on it.
    */
   public static Profile loadProfile(MultiprocessSharedPreferences preferences, Intent launchIntent) {
      Profile profile = null;

      try {
         profile = ProfileLoader.load(IniProfile.getDefaultIniEntries(), launchIntent, preferences, new Transformer2() {
            public LogHelper.LogSink createSink(String name) {
               return LogHelper.createLogger(4, 256L, name);
            }

            @Override
            public Object apply(Object o) {
               return createSink((String) o);
            }
         });
         return profile;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Returns the first engine, in the map's iteration order, that canShareSession accepts, or
    * null; unlike hasMatchingSession it does not take LOCK.
    */
   private static IcaSessionManager findSharedEngine(ConcurrentHashMap registry, Profile profile) {
      Enumeration values = registry.elements();
      new SessionSharingRules();

      while(values.hasMoreElements()) {
         SessionController ctl = (SessionController)values.nextElement();
         IcaSessionManager eng = ctl.getSession();
         if (SessionSharingRules.canShareSession(eng, profile)) {
            return eng;
         }
      }

      return null;
   }

   /**
    * Returns true as soon as any registered controller's engine passes canShareSession; an empty
    * map gives false.
    */
   public static boolean hasMatchingSession(ConcurrentHashMap available, Profile profile) {
      synchronized(LOCK) {
         Iterator iter = available.entrySet().iterator();

         Map.Entry entry;
         do {
            if (!iter.hasNext()) {
               return false;
            }

            entry = (Map.Entry)iter.next();
         } while(!SessionSharingRules.canShareSession(((SessionController)entry.getValue()).getSession(), profile));

         return true;
      }
   }

   private static boolean isSessionSharingEnabled(Context context) {
      // Reads the sharing feature flag named by a string resource, with false as the default.
      return FeatureFlags.getInstance().getBoolean(context.getString(ResourceIds.sessionSharingFlagKey), Boolean.FALSE);
   }

   /**
    * Always returns true, so callers cannot tell which path was taken.
    */
   public static boolean startReceiverView(SessionInitializer sessionInitializer, IcaSessionManager engine, SessionManager session, Intent icaIntent) {
      LogFacade.beginStep("LaunchReceiverViewActivity", "StartReceiverViewActivity");
      // With sharing on and the engine's window context already connected, the initializer is
      // finished and started in this process; otherwise the receiver view activity is launched for
      // the engine's session id.
      boolean isParallelLaunch = isSessionSharingEnabled(session.getContext()) && engine.getWindowContextInstance().isConnected();
      if (isParallelLaunch) {
         sessionInitializer.postEngineInit();
         sessionInitializer.start();
      } else {
         SessionManagerUtil.launchReceiverViewActivityMultiprocess(session, engine.getWindowContextInstance().getSessionId(), icaIntent);
      }

      LogFacade.endStep("LaunchReceiverViewActivity", "StartReceiverViewActivity");
      return true;
   }

   /**
    * Returns false when the session limit is hit, no engine is found, a shared launch reports a
    * non-zero status or the shared launch throws; profile load failures propagate as
    * RuntimeException.
    */
   public static boolean launchSession(SessionManager session, Intent intent, ConcurrentHashMap activeSessions) {
      SessionInitializer sessionInitializer = new SessionInitializer(session, session.getContext());
      LaunchMetrics.getInstance().setStartTime(System.currentTimeMillis());
      LogFacade.beginStep("LaunchReceiverViewActivity", "LoadICAProfile");
      // The ICA launch intent travels wrapped inside the incoming intent, and SESSION_ID gives the
      // number for a newly created engine; an intent without extras makes getInt throw.
      Intent icaIntent = (Intent)intent.getParcelableExtra("android.intent.extra.INTENT");
      int newSessionNumber = intent.getExtras().getInt("SESSION_ID");
      MultiprocessSharedPreferences preferences = session.getPreferences("HDX");
      Profile profile = null;

      try {
         profile = ProfileLoader.load(IniProfile.getDefaultIniEntries(), icaIntent, preferences, new Transformer2() {
            public LogHelper.LogSink createSink(String value) {
               return LogHelper.createLogger(4, 256L, value);
            }

            @Override
            public Object apply(Object o) {
               return createSink((String) o);
            }
         });
         // The transaction id and initial program are recorded before the launch log line, which
         // reads the initial program back.
         SessionInfo2.getInstance().setTransactionId(profile);
         SessionInfo2.getInstance().setInitialProgram(profile);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }

      LogFacade.endStep("LaunchReceiverViewActivity", "LoadICAProfile");
      LogFacade.logInfoFeature("SMSessionHelper", "HDXSessionLaunch", String.format("Attempting to launch %s Session: %s on Android device: %s, Mode: %s, OS version: %s, SDK Version: %s.", SessionInfo2.getInstance().getSessionType(), SessionInfo2.getInstance().getInitialProgram(), Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
      // Sharing is decided once here; findSharedEngine repeats the scan without LOCK, and a null
      // result from it ends in false below.
      boolean canShare = hasMatchingSession(activeSessions, profile);
      LogFacade.beginStep("LaunchReceiverViewActivity", "CreateEngine");
      LogFacade.logInfoFeature("SMSessionHelper", "HDXSessionLaunch", "Attempting to create engine.");
      IcaSessionManager engine = null;
      if (canShare) {
         engine = findSharedEngine(activeSessions, profile);
      } else {
         // Only new engines count against the cap from SessionManager.getSessionType: with a cap
         // of 2 and 2 registered sessions, a toast is shown and false is returned.
         if (activeSessions.size() >= SessionManager.getSessionType()) {
            SessionManagerUtil.showToastOnMainThread(session.getContext(), session.getContext().getResources().getString(ResourceIds.sessionLimitReachedMessage));
            return false;
         }

         LogFacade.logVerbose("SMSessionHelper", "Engine creation needed!");
         // Without the sharing flag the engine is built here and the intent is sent to the session
         // engine; with it, the initializer prepares with the profile and builds the engine from
         // the map and newSessionNumber.
         if (!isSessionSharingEnabled(session.getContext())) {
            engine = new IcaSessionManager();
            sessionInitializer.setEngine(engine);
            // The connection is attached to the window context and given the ICA intent before the
            // intent is sent on.
            SessionConnection connection = new SessionConnection(session.getContext());
            engine.getWindowContextInstance().setConnection(connection);
            connection.setIntent(icaIntent);
            session.getSessionEngine().sendIntentToSession(sessionInitializer, icaIntent);
         } else {
            sessionInitializer.preEngineInit(intent, profile);
            engine = sessionInitializer.createEngine(activeSessions, newSessionNumber);
         }
      }

      LogFacade.endStep("LaunchReceiverViewActivity", "CreateEngine");
      LogFacade.logInfoFeature("SMSessionHelper", "HDXSessionLaunch", "Engine created successfully!");
      LaunchMetrics.getInstance().setRequestTime(System.currentTimeMillis());
      // The engine is null here only when findSharedEngine found no match or createEngine returned
      // null.
      if (engine == null) {
         return false;
      } else if (canShare) {
         // On the shared path the initial program and long command line go to the existing engine
         // with the waiter as callback, and this thread blocks until appLaunchStatus sets done.
         LaunchStatusWaiter statusWaiter = new LaunchStatusWaiter();
         String iProgram = profile.getProperty("InitialProgram");
         String llCommandLine = ProfileSettings.longCommandLine(profile);
         // The waiter's monitor is held before the request, so a callback on another thread blocks
         // until wait releases it and its notify is not lost. A callback on this same thread
         // re-enters the monitor and sets done before the loop, which then skips waiting.
         synchronized(statusWaiter) {
            try {
               LogFacade.logVerbose("SMSessionHelper", "Engine exists (shared session) launching Long command Line: " + iProgram + " " + llCommandLine);
               engine.onObservableUpdateRequest(iProgram, llCommandLine, statusWaiter, true);
               TwiWindowManager.bringCurrentActivityToFront();

               // The loop re-checks done after spurious wakeups; wait has no timeout, so without a
               // callback this thread waits indefinitely.
               while(!statusWaiter.isDone()) {
                  statusWaiter.wait();
               }

               int status = statusWaiter.getStatus();
               // Only status 0 counts as success, and then the launch metrics are sent as a
               // session-sharing analytics event.
               if (status != 0) {
                  return false;
               } else {
                  LogFacade.logVerbose("SMSessionHelper", "Engine exists (shared session) launching Long command Line  successful");
                  TapAnalytics.sendEventWithObject(TapEventName.SESSION_SHARING, LaunchMetrics.getInstance().toJson());
                  return true;
               }
            } catch (Exception e) {
               LogFacade.logError("SMSessionHelper", "Error message : " + LogFacade.describeThrowable(e));
               return false;
            }
         }
      } else {
         return startReceiverView(sessionInitializer, engine, session, icaIntent);
      }
   }
}
