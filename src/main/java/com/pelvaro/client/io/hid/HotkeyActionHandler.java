package com.pelvaro.client.io.hid;

/* Registers action callback for the particular key sequence */
public interface HotkeyActionHandler
{
   /* Registers action callback for the particular action */
   void registerAction(String actionName, int defaultKeyCode, HotkeyCallback callback);

   /* Registers action callback for the particular action */
   void registerAction(String actionName, String defaultKeySequence, HotkeyCallback callback);
}
