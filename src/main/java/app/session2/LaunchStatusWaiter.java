/*
 * Receives one app launch status and hands it to a thread waiting on this object's monitor:
 * appLaunchStatus stores the status, sets done and notifies under the lock.
 */
package app.session2;

import com.pelvaro.hdx.client.session.AppLaunchInfo;

public class LaunchStatusWaiter implements AppLaunchInfo {
   private int status;
   private boolean done = false;

   public LaunchStatusWaiter() {
      // Stays -1 until appLaunchStatus delivers a status.
      this.status = -1;
   }

   public int getStatus() {
      return this.status;
   }

   @Override
   public void appLaunchStatus(int status) {
      synchronized(this) {
         this.status = status;
         this.done = true;
         this.notify();
      }
   }

   public boolean isDone() {
      return this.done;
   }
}
