/*
 * Decides whether an existing engine may host a requested profile. canShareSession runs its checks
 * in order and stops at the first failure: the engine state must equal 3, the session must be
 * active, the initial program must start with "#", isSharingAllowed and matchesSslSetting must
 * pass, and finally a SessionSharingKey must be present and equal the engine's key. A
 * NotConnectedException from any engine query makes the answer false.
 */
package app.session2;

import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.session.NotConnectedException;

public class SessionSharingRules {
   protected static boolean matchesSslSetting(IcaSessionManager targetSession, Profile requested) throws NotConnectedException {
      // SSLEnable is read from the profile's top level first, then from the user WFClient section;
      // if it is absent in both, the value is false, and it must equal the engine's isStackReady.
      Boolean requestedSslEnabled = Profile.ProfileValues.getBooleanOrNull(requested, "SSLEnable");
      if (requestedSslEnabled == null) {
         requestedSslEnabled = Profile.ProfileValues.getBooleanOrNull(requested, Profile.ProfileValues.key("user", "WFClient", "SSLEnable"));
      }

      boolean desiredSslEnabled = requestedSslEnabled == null ? false : requestedSslEnabled;
      return desiredSslEnabled == targetSession.isStackReady();
   }

   protected static Boolean matchSharingKey(IcaSessionManager targetSession, Profile requested) {
      // Null means no key was given and "Off" in any case means refuse; otherwise the key must
      // match the engine's key exactly, case included. canShareSession turns null into false.
      String requestedSharingKey = requested.getProperty("SessionSharingKey");
      if (requestedSharingKey == null) {
         return null;
      } else if (requestedSharingKey.equalsIgnoreCase("Off")) {
         return false;
      } else {
         return requestedSharingKey.equals(targetSession.getSessionSharingKey());
      }
   }

   public static boolean canShareSession(IcaSessionManager targetSession, Profile requested) {
      try {
         boolean sharingFlagAllowsAttempt = targetSession.getSessionState() == 3;
         if (!sharingFlagAllowsAttempt) {
            return false;
         } else if (!targetSession.isSessionActive()) {
            return false;
         } else if (!usesHashInitialProgram(requested)) {
            return false;
         } else if (!isSharingAllowed(targetSession, requested)) {
            return false;
         } else if (!matchesSslSetting(targetSession, requested)) {
            return false;
         } else {
            Boolean keyCheckResult = matchSharingKey(targetSession, requested);
            return keyCheckResult != null ? keyCheckResult : false;
         }
      } catch (NotConnectedException e) {
         return false;
      }
   }

   protected static boolean isSharingAllowed(IcaSessionManager targetSession, Profile requested) {
      // An absent TWIDisableSessionSharing counts as true; the result is true only when both this
      // value and the engine's isSessionSharingDisabled are true.
      Boolean requestedAllow = Profile.ProfileValues.getBooleanOrNull(requested, "TWIDisableSessionSharing");
      if (requestedAllow == null) {
         requestedAllow = true;
      }

      return targetSession.isSessionSharingDisabled() && requestedAllow;
   }

   protected static boolean usesHashInitialProgram(Profile profile) {
      String initialProgram = profile.getProperty("InitialProgram");
      // "#Notepad" passes, while "Notepad" or a missing property fails.
      return initialProgram == null ? false : initialProgram.startsWith("#");
   }
}
