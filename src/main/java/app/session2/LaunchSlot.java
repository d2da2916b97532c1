/*
 * Monitor-guarded slot for a status code and payload: publish fills both, marks the slot ready and
 * wakes one waiting thread, while reset clears it back to the starting code 2.
 */
package app.session2;

public class LaunchSlot {
   private boolean ready = false;
   private Object payload;
   private int code;

   public LaunchSlot() {
      this.code = 2;
   }

   public void publish(int statusCode, Object value) {
      synchronized(this) {
         this.payload = value;
         this.code = statusCode;
         this.ready = true;
         this.notify();
      }
   }

   public void reset() {
      synchronized(this) {
         this.ready = false;
         this.payload = null;
         this.code = 2;
      }
   }
}
