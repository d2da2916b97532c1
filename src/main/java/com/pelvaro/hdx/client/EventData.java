/*
 * Carries an integer code and a message string. Each constructor sets either, both or neither, and
 * unset fields stay 0 or null.
 */
package com.pelvaro.hdx.client;

public class EventData {
   private int code;
   private String message;

   public EventData(int code) {
      this.code = code;
   }

   public EventData(int code, String message) {
      this.code = code;
      this.message = message;
   }

   public EventData() {
   }

   public EventData(String message) {
      this.message = message;
   }
}
