/*
 * Mutable record of one process, holding its session id, pid, process name and a list of extra
 * pids that can be checked for membership.
 */
package app.session2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProcessInfo {
   private List pids;
   private int sessionId;
   private int pid;
   private String processName = null;

   public ProcessInfo() {
      // The synchronized wrapper lets addPid and containsPid run on different threads; the ints
      // are boxed, so containsPid matches by value and duplicates are kept.
      this.pids = Collections.synchronizedList(new ArrayList());
   }

   public void addPid(int newpid) {
      this.pids.add(newpid);
   }

   public int getSessionId() {
      return this.sessionId;
   }

   public int getPid() {
      return this.pid;
   }

   public String getProcessName() {
      return this.processName;
   }

   public boolean containsPid(int pid) {
      return this.pids.contains(pid);
   }

   public void setSessionId(int sessionId) {
      this.sessionId = sessionId;
   }

   public void setPid(int pid) {
      this.pid = pid;
   }

   public void setProcessName(String name) {
      this.processName = name;
   }
}
