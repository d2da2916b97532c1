package com.pelvaro.sdk.securestorage.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelvaro.sdk.logging.api.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Receive notifications from Secure Storage so that client will know it is safe to use values from storage
 */
public class SecureStorageReceiver extends BroadcastReceiver {

    private static final Logger logger = Logger.getLogger("SecureStorageReceiver");
    private static class NamedMessenger {
        public String name;
        public Messenger messenger;
    }

    // access to namedMessengers need to be serialized
    private static ArrayList namedMessengers = new ArrayList();
    /**
     * Single monitor guarding namedMessengers; every read and every reassignment of the list
     * happens inside synchronized(lock), since the list field itself is replaced, not only
     * mutated.
     */
    private static Object lock = new Object();

    /**
     * Counts registrations whose name equals the given one; a null name always yields 0 because
     * stored entries never have a null name.
     */
    public static int countNotificationsForName(String name){

        int count = 0;

        // synchronized access to static list
        synchronized (lock){

            Iterator iterator = namedMessengers.iterator();
            while (iterator.hasNext()){

                NamedMessenger namedMessenger = (NamedMessenger)iterator.next();
                if(namedMessenger.name != null && namedMessenger.name.equals(name)){
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Register for notifications from Secure Storage about a specific object
     * @param name Name of object
     * @param messenger handler for notifications about this object
     */
    public static void registerForNotification(String name, Messenger messenger){

        // Null names are dropped silently so every stored entry has a non-null name. Duplicates
        // are kept, so registering the same messenger twice delivers each notification twice.
        if( name == null ){
            return;
        }

        NamedMessenger namedMessenger = new NamedMessenger();
        namedMessenger.name = name;
        namedMessenger.messenger = messenger;

        // synchronized access to static list
        synchronized (lock){
            namedMessengers.add(namedMessenger);
        }
    }

    /**
     * Send notifications named about eventType via messenger
     *
     * @param name Name of notification to send
     * @param eventType Type of notification to send
     */
    public static void sendNotification(String name, int eventType){

        // Survivors are collected into a fresh list and swapped in at the end, so a messenger
        // whose send fails is removed in the same pass that notifies it.
        ArrayList newNamedMessengerList = new ArrayList();

        // synchronized access to static list
        synchronized (lock){

            Iterator iterator = namedMessengers.iterator();
            while (iterator.hasNext()){

                NamedMessenger namedMessenger = (NamedMessenger)iterator.next();

                if(namedMessenger.name != null && namedMessenger.name.equals(name)){

                    // A new Message per recipient, since a Message handed to send cannot be reused
                    // for the next messenger.
                    Message message = Message.obtain();
                    Bundle data = new Bundle();
                    data.putString("name", name);
                    message.what = eventType;
                    message.setData(data);

                    try{
                        namedMessenger.messenger.send(message);

                        // add back into list of Named Messengers
                        newNamedMessengerList.add(namedMessenger);
                    }
                    catch(RemoteException e){
                        // don't add back into list of named messengers - as handles are now invalided
                        logger.warning("Remote exception sending notification about " + name);
                    }
                }
                else{
                    // preserve list of non-matching handles
                    newNamedMessengerList.add(namedMessenger);
                }
            }

            // don't need to clear out namedMessengers before adding to it because old list will be thrown away when re-pointed at new list
            namedMessengers = newNamedMessengerList;
        }
    }

    /**
     * Unregister the messenger for specific name
     * If handle is null, all messengers for that name will be unregistered
     */
    public static boolean unregisterForNotification(String name, Messenger handle){

        boolean didRemove = false;
        // Removal works by rebuilding the list without matches; returns true if at least one entry
        // was dropped.
        ArrayList newNamedMessengerList = new ArrayList();

        // synchronized access to static list
        synchronized (lock){

            Iterator iterator = namedMessengers.iterator();
            while (iterator.hasNext()){

                NamedMessenger namedMessenger = (NamedMessenger)iterator.next();

                // A null handle removes every registration for the name; otherwise only entries
                // whose messenger equals the handle.
                if(namedMessenger.name != null && namedMessenger.name.equals(name) && (handle == null || namedMessenger.messenger.equals(handle))){

                    logger.debug1("Removing messenger notification for " + name);
                    didRemove = true;
                }
                else{
                    // preserve list of non-matching handles
                    newNamedMessengerList.add(namedMessenger);
                }
            }

            // don't need to clear out namedMessengers before adding to it because old list will be thrown away when re-pointed at new list
            namedMessengers = newNamedMessengerList;
        }

        return didRemove;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent != null){

            String name = intent.getStringExtra("name");
            // A missing eventType extra becomes 0; a missing name matches no registration, so
            // nothing is sent.
            int eventType = intent.getIntExtra("eventType", 0);

            sendNotification(name, eventType);
        }
    }
}
