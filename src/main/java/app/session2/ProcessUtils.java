/*
 * Static helpers over the running-process list returned by SessionManagerUtil: list process names,
 * look up one process by pid, strip a name suffix and kill a process. Lookups by pid and
 * killProcess treat -1 as the current process. A lookup that finds no running entry with that pid
 * returns null.
 */
package app.session2;

import android.app.ActivityManager;
import android.app.Application;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import servicehelper.SessionManagerUtil;

public class ProcessUtils {
   public static ArrayList getProcessNames(Application application, boolean removeSuffix) {
      ArrayList procNames = new ArrayList();
      List procs = SessionManagerUtil.getRunningAppProcesses(application);
      Iterator iterator = procs.iterator();

      while(iterator.hasNext()) {
         ActivityManager.RunningAppProcessInfo procInfo = (ActivityManager.RunningAppProcessInfo)iterator.next();
         String name = procInfo.processName;
         // With removeSuffix each name goes through stripProcessSuffix, so "app:remote" is added
         // as "remote".
         if (removeSuffix) {
            name = stripProcessSuffix(name);
         }

         procNames.add(name);
      }

      return procNames;
   }

   public static int getMyPid() {
      return SessionManagerUtil.getCurrentPid();
   }

   public static ProcessInfo findProcessInfo(Application application, int pid) {
      ProcessInfo pi = new ProcessInfo();
      if (pid == -1) {
         pid = SessionManagerUtil.getCurrentPid();
      }

      List procs = SessionManagerUtil.getRunningAppProcesses(application);
      Iterator iterator = procs.iterator();

      ActivityManager.RunningAppProcessInfo procInfo;
      // Scans until an entry's pid matches; running out of entries returns null rather than the
      // half-filled ProcessInfo, whose session id and pid list are never set here.
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         procInfo = (ActivityManager.RunningAppProcessInfo)iterator.next();
      } while(procInfo.pid != pid);

      pi.setPid(pid);
      pi.setProcessName(procInfo.processName);
      return pi;
   }

   public static String getProcessName(Application application, int pid) {
      if (pid == -1) {
         pid = SessionManagerUtil.getCurrentPid();
      }

      List procs = SessionManagerUtil.getRunningAppProcesses(application);
      Iterator iterator = procs.iterator();

      ActivityManager.RunningAppProcessInfo procInfo;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         procInfo = (ActivityManager.RunningAppProcessInfo)iterator.next();
      } while(procInfo.pid != pid);

      return procInfo.processName;
   }

   public static String stripProcessSuffix(String procName) {
      if (procName == null) {
         return null;
      } else {
         // Splits on colon: "a:b" gives two fragments and yields "b", while "a" or "a:b:c" yields
         // the first fragment "a".
         String[] frags = procName.split(":");
         if (frags.length == 2) {
            procName = frags[1];
         } else {
            procName = frags[0];
         }

         return procName;
      }
   }

   public static void killProcess(int pid) {
      // Any exception from resolving or killing the pid is swallowed, so callers get no sign of
      // failure.
      try {
         if (pid == -1) {
            pid = SessionManagerUtil.getCurrentPid();
         }

         SessionManagerUtil.killProcess(pid);
      } catch (Exception e) {
      }

   }
}
