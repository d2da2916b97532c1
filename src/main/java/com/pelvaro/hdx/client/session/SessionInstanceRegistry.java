/*
 * Stores session objects keyed by an integer type and lets callers wait for a type that has not
 * been registered yet. addListener calls back at once when the type is present. Otherwise it
 * queues the callback, and putInstance later hands the queued callbacks to a new thread and drops
 * the queue. initWindow registers the call scope under type 1 and the scroll mode under type 0.
 */
package com.pelvaro.hdx.client.session;

import app.receiver.PermissionDialogController;

import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.gui.CallScope;
import com.pelvaro.hdx.client.gui.ScrollMode;
import com.pelvaro.util.LogFacade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class SessionInstanceRegistry {
    private String tag = "CtxSessionDriverInfo";
    /**
     * Maps Integer type to the registered object. Keys are always boxed with Integer.valueOf, so
     * lookups by int match.
     */
    private ConcurrentHashMap instances = new ConcurrentHashMap();
    /**
     * Maps Integer type to a list of listeners that are still waiting for that type to be
     * registered.
     */
    private ConcurrentHashMap pendingListeners = new ConcurrentHashMap();
    private ScrollMode scrollMode = new ScrollMode();
    private PermissionDialogController displayHandle = null;
    private CallScope sessionWindow = null;

    public interface InstanceListener {
        void onInstanceChanged(int type, Object instance);
    }

    /**
     * The check and the enqueue happen under one lock, which closes the gap where a put could fall
     * between them. If the type already exists, the callback runs synchronously on the caller's
     * thread while that lock is held. A listener added twice for the same type is queued once.
     */
    public void addListener(int instance, InstanceListener cb) {
        synchronized (this.pendingListeners) {
            if (!tryNotify(instance, cb)) {
                ArrayList<InstanceListener> list = !this.pendingListeners.containsKey(instance) ? new ArrayList<>() : (ArrayList) this.pendingListeners.get(instance);
                if (!list.contains(cb)) {
                    list.add(cb);
                }
                if (!this.pendingListeners.containsKey(instance)) {
                    this.pendingListeners.put(instance, list);
                }
            }
        }
    }

    /**
     * Returns true only after delivering the current object, which tells addListener not to queue
     * the listener.
     */
    private boolean tryNotify(int instance, InstanceListener listener) {
        if (!this.instances.containsKey(Integer.valueOf(instance))) {
            return false;
        }
        listener.onInstanceChanged(instance, this.instances.get(Integer.valueOf(instance)));
        return true;
    }

    /**
     * The list is removed right after the thread is started, so each queued listener is notified
     * once per registration. A later put of the same type finds no queue.
     */
    private void notifyPending(int instance) {
        ArrayList<InstanceListener> listeners;
        synchronized (this.pendingListeners) {
            listeners = (ArrayList) this.pendingListeners.get(Integer.valueOf(instance));
        }
        if (listeners != null) {
            // Waiting listeners are notified off the caller's thread
            new Thread(() -> notifyListeners(listeners, instance)).start();
            synchronized (this.pendingListeners) {
                this.pendingListeners.remove(Integer.valueOf(instance));
            }
        }
    }

    /**
     * Each callback is guarded separately, so one failing listener is logged and the rest still
     * run. The object is read from the map at call time, so a put made in the meantime is what
     * listeners see.
     */
    private void notifyListeners(ArrayList<InstanceListener> list, int instance) {
        Iterator<InstanceListener> it = list.iterator();
        while (it.hasNext()) {
            try {
                it.next().onInstanceChanged(instance, this.instances.get(Integer.valueOf(instance)));
            } catch (Exception e) {
                LogFacade.logInfo(this.tag, e.getMessage());
            }
        }
    }

    /**
     * This both adds a new object and replaces an existing one. It then releases any listeners
     * that were waiting on this type.
     */
    public void putInstance(int instance, Object obj) {
        LogFacade.logVerbose(this.tag, "addOrUpdateInstance: type:" + instance + " object:" + obj);
        this.instances.put(Integer.valueOf(instance), obj);
        notifyPending(instance);
    }

    /**
     * Returns null when the type has not been registered.
     */
    public Object getInstance(int instance) {
        if (this.instances.containsKey(Integer.valueOf(instance))) {
            return this.instances.get(Integer.valueOf(instance));
        }
        return null;
    }

    /**
     * Both objects share the same ScrollMode instance. The scroll mode is registered after the
     * call scope, so listeners waiting on type 0 are released second.
     */
    void initWindow(IcaSessionManager session) {
        this.sessionWindow = new CallScope(SessionManager.getInstance().getContext(), session.getWindowContextInstance(), this.scrollMode);
        this.sessionWindow.setSession(session);
        putInstance(1, this.sessionWindow);
        putInstance(0, this.scrollMode);
    }
}
