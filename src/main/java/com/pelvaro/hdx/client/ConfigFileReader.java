/*
 * Loads a text file of key=value lines into a map with lowercase keys, and offers typed lookups
 * over that map. load reads the whole file, records its modification time, and strips anything
 * after '#'. It splits each line at the first '=', keeps the first value seen for each key, and
 * then calls the subclass hook onConfigLoaded. When watching is enabled, the first successful load
 * starts one background FileMonitor thread. That thread polls the file's modification time every
 * second and calls load again when the time changes. Every typed getter goes through getString,
 * writes its result into an ObjectHolder and returns false when the key is missing or the text
 * does not parse.
 */
package com.pelvaro.hdx.client;

import android.content.Context;

import app.analytics.AnalyticsTracker;
import app.multiprocess.MultiprocessSharedPreferences;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.hdx.client.util.ObjectHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

public abstract class ConfigFileReader {
   /**
    * Guards the check-and-start of monitorThread, so repeated loads never start a second monitor.
    */
   private Object lock = new Object();
   private Thread             monitorThread;
   private         boolean         watchForChanges;
   // Ends the monitor thread once set.
   private volatile boolean        stopRequested;
   /**
    * Volatile because the monitor thread reads it. Any difference from the file's current time,
    * not only a newer time, triggers a reload.
    */
   private volatile long           lastModified;
   /**
    * Raw map from lowercase key to trimmed String value. It is null until the first successful
    * load, and each successful read replaces it with a fresh map.
    */
   protected HashMap properties;
   private final String       filePath;
   private AnalyticsTracker analytics = null;
   private Context context;

   /**
    * Only stores settings. Nothing is read until load is called.
    */
   ConfigFileReader(Context context, String filePath, boolean watchForChanges) {
      this.context = context;
      this.filePath = filePath;
      this.watchForChanges = watchForChanges;
      this.analytics = AnalyticsTracker.getInstance();
   }

   /**
    * Static accessors that let the inner FileMonitor read the outer instance's state.
    */
   static boolean isStopRequested(ConfigFileReader reader) {
      return reader.stopRequested;
   }

   static long getLastModified(ConfigFileReader reader) {
      return reader.lastModified;
   }

   static String getFilePath(ConfigFileReader reader) {
      return reader.filePath;
   }

   protected abstract void onConfigLoaded();

   /**
    * Synchronized, so a reload from the monitor thread and a caller's load never interleave. A
    * null path or any read failure returns false and keeps the previous map, because the map is
    * replaced only after the whole file has been read.
    */
   public synchronized boolean load() {
      if (this.filePath == null) {
         return false;
      } else {
         StringBuilder buffer = new StringBuilder(1000);
         File file = new File(this.filePath);

         try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            // Runs only after the reader has opened the file, so a missing file leaves the old
            // time in place. File.lastModified returns 0 for a missing file, so the monitor then
            // retries load every second.
            this.lastModified = file.lastModified();
            char[] readBuffer = new char[1024];

            int numRead;
            while((numRead = r.read(readBuffer)) != -1) {
               buffer.append(readBuffer, 0, numRead);
            }
         } catch (Throwable e) {
            return false;
         }

         this.properties = new HashMap();
         String sampleData = buffer.toString();
         // Splitting on "\n" leaves a trailing "\r" on CRLF lines, and the later trim removes it
         // from keys and values.
         String[] strArray = sampleData.split("\\n");

         MultiprocessSharedPreferences preferences = MultiprocessPreferenceHelper.getPreferences(this.context, "HDX");
         // The flag defaults to true. Within the load that reads it as true, each new key is sent
         // as an analytics event. It is cleared only when the tracker exists, so later loads send
         // nothing.
         boolean shouldSendConfigEvent = preferences.getBoolean("shouldSendReceiverConfigEvent", true);
         if (shouldSendConfigEvent && analytics != null) {
            preferences.putBoolean("shouldSendReceiverConfigEvent", false);
         }

         for(String s : strArray) {
            // Character code 35 is '#'. Everything from the first '#' onward is dropped, so "a=1 #
            // note" yields "1", and a '#' inside a value also cuts the value short.
            int index = s.indexOf(35);
            if (index != -1) {
               s = s.substring(0, index);
            }

            // Character code 61 is '='. The '=' must sit at index above 0, so "=x" and lines
            // without '=' are ignored. Splitting at the first '=' makes "k=a=b" give the value
            // "a=b".
            if ((index = s.indexOf(61)) > 0) {
               String key = s.substring(0, index).trim().toLowerCase();
               String value = s.substring(index + 1).trim();
               // Keys are case-insensitive, so with "Foo=1" then "foo=2" the first occurrence wins
               // and the value is "1".
               if (!this.properties.containsKey(key)) {
                  if (shouldSendConfigEvent) {
                     analytics.trackEvent("Usage_of_ReceiverConfig_File", "ReceiverConfig_File_Read", key);
                  }

                  this.properties.put(key, value);
               }

            }
         }

         // The hook runs after the map is complete, on whichever thread called load, and that
         // includes the monitor thread.
         this.onConfigLoaded();
         if (this.watchForChanges) {
            synchronized(this.lock) {
               if (this.monitorThread == null) {
                  this.monitorThread = new Thread(new FileMonitor(), "ConfigFile monitor");
                  this.monitorThread.start();
               }
            }
         }

         return true;
      }
   }

   /**
    * Strips an optional '#', then an optional "0x" in either case, then another '#', and parses
    * the rest as hex. For example "#0x1F" becomes "1F", which is 31. The result is parsed as a
    * long and then narrowed to int, so "FFFFFFFF" gives -1. An empty remainder fails the parse and
    * returns false, leaving 0.
    */
   boolean getHexInt(String name, ObjectHolder value) {
      value.setValue(0);
      ObjectHolder buffer = new ObjectHolder();
      if (!this.getString(name, buffer)) {
         return false;
      } else if (buffer.getValue() != null && ((String)buffer.getValue()).length() >= 0) {
         if (((String)buffer.getValue()).length() >= 1 && ((String)buffer.getValue()).charAt(0) == '#') {
            buffer.setValue(((String)buffer.getValue()).substring(1));
         }

         if (((String)buffer.getValue()).length() >= 2 && ((String)buffer.getValue()).substring(0, 2).equalsIgnoreCase("0x")) {
            buffer.setValue(((String)buffer.getValue()).substring(2));
         }

         if (((String)buffer.getValue()).length() >= 1 && ((String)buffer.getValue()).charAt(0) == '#') {
            buffer.setValue(((String)buffer.getValue()).substring(1));
         }

         long longValue;
         try {
            longValue = Long.parseLong((String)buffer.getValue(), 16);
         } catch (Throwable e) {
            return false;
         }

         value.setValue((int)longValue);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Works out the sign and radix from the lowercased prefix, parses the magnitude, and then
    * negates it. "-0x1a" and "0x-1a" both give -26, "-15" gives -15, and plain digits use base 10.
    * Because the magnitude is parsed first, "-9223372036854775808" overflows and returns false.
    */
   private boolean parseLongValue(String name, ObjectHolder value) {
      value.setValue(0L);
      ObjectHolder buffer = new ObjectHolder();
      if (!this.getString(name, buffer)) {
         return false;
      } else {
         String str = ((String)buffer.getValue()).toLowerCase();
         int startIndex = 0;
         boolean isNegative = false;
         int radix;
         if (!str.startsWith("0x-") && !str.startsWith("-0x")) {
            if (str.startsWith("0x")) {
               radix = 16;
               startIndex = 2;
            } else if (str.startsWith("-")) {
               radix = 10;
               startIndex = 1;
               isNegative = true;
            } else {
               radix = 10;
               startIndex = 0;
            }
         } else {
            isNegative = true;
            radix = 16;
            startIndex = 3;
         }

         str = str.substring(startIndex);

         try {
            value.setValue(Long.parseLong(str, radix));
         } catch (NumberFormatException e) {
            return false;
         }

         if (isNegative) {
            value.setValue((Long)value.getValue() * -1L);
         }

         return true;
      }
   }

   /**
    * Matches case-insensitively. The words true, on, enabled, yes and 1 give true, and false, off,
    * disabled, no and 0 give false. Any other text returns false and leaves the holder at false.
    */
   boolean getBoolean(String name, ObjectHolder value) {
      value.setValue(false);
      ObjectHolder buffer = new ObjectHolder();
      if (!this.getString(name, buffer)) {
         return false;
      } else {
         String txt = ((String)buffer.getValue()).toLowerCase();
         boolean good = txt.equals("true");
         boolean boolValue = good;
         good |= txt.equals("on");
         boolValue |= txt.equals("on");
         good |= txt.equals("enabled");
         boolValue |= txt.equals("enabled");
         good |= txt.equals("yes");
         boolValue |= txt.equals("yes");
         good |= txt.equals("1");
         boolValue |= txt.equals("1");
         good |= txt.equals("false");
         boolValue &= !txt.equals("false");
         good |= txt.equals("off");
         boolValue &= !txt.equals("off");
         good |= txt.equals("disabled");
         boolValue &= !txt.equals("disabled");
         good |= txt.equals("no");
         boolValue &= !txt.equals("no");
         good |= txt.equals("0");
         boolValue &= !txt.equals("0");
         if (good) {
            value.setValue(boolValue);
         }

         return good;
      }
   }

   /**
    * Checks the range in long before narrowing, so "3000000000" is rejected rather than wrapped.
    * getHexInt wraps such a value instead.
    */
   boolean getInt(String name, ObjectHolder value) {
      value.setValue(0);
      ObjectHolder buffer = new ObjectHolder();
      if (!this.parseLongValue(name, buffer)) {
         return false;
      } else if ((Long)buffer.getValue() <= 2147483647L && (Long)buffer.getValue() >= -2147483648L) {
         value.setValue((int)(long)((Long)buffer.getValue()));
         return true;
      } else {
         return false;
      }
   }

   /**
    * A negative value such as "-3" is still written into the holder as -3, but the call returns
    * false.
    */
   boolean getNonNegativeInt(String name, ObjectHolder value) {
      value.setValue(0);
      if (!this.getInt(name, value)) {
         return false;
      } else {
         return (Integer)value.getValue() >= 0;
      }
   }

   /**
    * Same rule as getNonNegativeInt: a parsed negative stays in the holder while the call reports
    * false.
    */
   boolean getNonNegativeLong(String name, ObjectHolder value) {
      value.setValue(0L);
      if (!this.parseLongValue(name, value)) {
         return false;
      } else {
         return (Long)value.getValue() >= 0L;
      }
   }

   /**
    * The base lookup for every typed getter. It lowercases the name to match stored keys and
    * returns false before the first load or when the key is absent.
    */
   boolean getString(String name, ObjectHolder value) {
      value.setValue((Object)null);
      if (this.properties == null) {
         return false;
      } else {
         String key = name.toLowerCase();
         if (!this.properties.containsKey(key)) {
            return false;
         } else {
            value.setValue((String)this.properties.get(key));
            return value.getValue() != null;
         }
      }
   }

   /**
    * Polls once per second. Interrupts and exceptions are swallowed, so only stopRequested ends
    * the loop. Each reload goes through load, which stores the new modification time, so one
    * change triggers one reload.
    */
   private class FileMonitor implements Runnable {
      private FileMonitor() {
      }

      @Override
      public void run() {
         while(true) {
            try {
               Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }

            if (ConfigFileReader.isStopRequested(ConfigFileReader.this)) {
               return;
            }

            try {
               File file = new File(ConfigFileReader.getFilePath(ConfigFileReader.this));
               long lastModified = file.lastModified();
               if (lastModified != ConfigFileReader.getLastModified(ConfigFileReader.this)) {
                  ConfigFileReader.this.load();
               }
            } catch (Throwable e) {
            }
         }
      }
   }
}
