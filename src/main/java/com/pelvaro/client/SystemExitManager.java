package com.pelvaro.client;

import android.util.Log;

import java.util.Vector;

/**
 * Prevent the Java VM from exiting unless all objects have been removed.
 */
public final class SystemExitManager {
    private static Vector objectVector;

    private static boolean enabled = true;

    static {
        objectVector = new Vector();
    }

    private SystemExitManager() {

    }

    /**
     * Add an object to the manager.
     */
    public static void addObject(Object o) {
        if (enabled) {
            synchronized (objectVector) {
                // Duplicates are ignored, so one removeObject call unregisters an object however
                // often it was added.
                if (!objectVector.contains(o)) {
                    objectVector.addElement(o);
                }
            }
        }
    }

    /**
     * Remove an object from the manager.
     * The VM will exit with the given status code if the object is found in the list
     * and now the list is empty. Otherwise the VM will continue to run.
     */
    public static void removeObject(Object o, int systemExitStatus) {
        if (enabled) {
            synchronized (objectVector) {
                if (objectVector.contains(o)) {
                    objectVector.removeElement(o);

                    if (objectVector.isEmpty()) {
                        // Exit happens only when this call removes the last registered object;
                        // removing an unregistered object, or one already removed, never triggers
                        // it.
                        exit(systemExitStatus);
                    }
                }
            }
        }
    }

    /**
     * Disable the manager and drop all the objects.
     */
    public static void disable() {
        // After this, add and remove do nothing, so the manager never calls exit again.
        enabled = false;
        objectVector = null;
    }


    /** Replacement method for System.exit()
     * @param status exit status
     */
    public static void exit(int status) {
        // Coverage logging runs before System.exit, since nothing after that call runs.
        dumpCoverageData();
        System.exit(status);
    }

    /** Logs that this build is not instrumented for coverage data.
     */
    private static void dumpCoverageData() {
        Log.d("JaCoCo", "Not instrumented build --- not dumping coverage data");
    }
}
