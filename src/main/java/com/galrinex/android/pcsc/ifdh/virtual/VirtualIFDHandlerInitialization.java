/*
 * Sets up the virtual reader for the PC/SC stack. initialize starts the native side and writes a
 * reader configuration file. It copies a config file from assets with a storage path appended,
 * prepares the shared NativeAccessToJavaVirtual and registers for hotplug events. handleAttached
 * and handleDetached toggle isInitialised, replace or drop the reader and report the change
 * through the state notification object. That object is used without a null check, so
 * setStateNotification must come before any attach or detach is handled.
 */
package com.galrinex.android.pcsc.ifdh.virtual;

import hotplug.HotplugRegistry;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.galrinex.android.pcsc.type.IFDHandlerInitialization;
import com.galrinex.android.pcsc.type.IFDHandlerStateNotification;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.ReaderID;
import com.galrinex.android.pcsc.type.VendorDescription;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class VirtualIFDHandlerInitialization implements IFDHandlerInitialization,
        HotplugRegistry.Listener {

    private static final String TAG = "galriNex";
    private static final String ObjName = "VirtualIFDHandlerInitialization"+"::";

    private static final String VirtualDriverName = "galriNex Virtual Smart Card";

    private IFDHandlerStateNotification gui;
    /**
     * Read by isAttached; handleDetached also uses it to ignore a detach with no prior attach.
     */
    private boolean isInitialised;

    private Context appContext;

    private static final String ConfigFile = "jcardsim.cfg";

    /**
     * Assigned only in initialize, so handleAttached, handleDetached and ID depend on initialize
     * having run.
     */
    private NativeAccessToJavaVirtual andoirdVirtual;

    static {
        // Runs when the class is initialized, before any native method here can be called.
        System.loadLibrary("galrinex_platform");
    }

    private native void nativeInitialize(Context applicationContext);
    private native boolean nativeCreateReaderConfigurationFile(String readerName);

    @Override
    public void setStateNotification(IFDHandlerStateNotification newGUI) {
        gui = newGUI;
    }

    @Override
    public boolean initialize(Context context) {
        // Keeps the application context rather than the caller's, and uses it for the later asset
        // and file work.
        nativeInitialize(appContext = context.getApplicationContext());

        // On failure initialize returns false before copying files or registering for hotplug.
        boolean result = nativeCreateReaderConfigurationFile(VirtualIFDHandlerInitialization.VirtualDriverName);
        if (!result)
            return false;

        // An IOException here is rethrown as a RuntimeException, so this step fails by exception
        // rather than by a false result.
        copyConfigFileToInternalStorage();

        andoirdVirtual = NativeAccessToJavaVirtual.getInstance();
        andoirdVirtual.initialize(appContext);

        // Registered last, so hotplug callbacks arrive only after the singleton is ready.
        HotplugRegistry.register(this);

        return true;
    }


    @Override
    public void uninitialize(Context context) {
    }

    @Override
    public boolean isAttached() {
        return isInitialised;
    }

    @Override
    public boolean isWireless() {
        return false;
    }

    @Override
    public void handleAttached() {
        String method = "handleAttached ";

        // Set before the attachment attempt, so isAttached reports true even on the failure path
        // below.
        isInitialised = true;

        if (!andoirdVirtual.handleAttachment()) {
            Log.e(TAG, ObjName + method + "Failed to connect to Virtual reader");
            return;
        }

        ReaderID readerVendor = andoirdVirtual.getReader().id();
        VendorDescription vendor = new VendorDescription(readerVendor.product(), readerVendor.manufacturer(), readerVendor.serialNumber());

        // The reader's product string appears in both the vendor and the interface description.
        InterfaceDescription iFaceDescr = new InterfaceDescription(name(), type(), readerVendor.product(), isWireless(), isEmbedded());

        gui.notifyClientsOfAttachment(iFaceDescr, vendor);
    }

    @Override
    public void handleDetached() {
        String method = "handleDetached ";

        Log.i(TAG, ObjName + method + "Virtual reader Detached");

        // A repeated detach notifies clients only once.
        if (!isInitialised)
            return;

        isInitialised = false;

        andoirdVirtual.handleDetachment();

        // The product is null because the reader is gone.
        InterfaceDescription iFaceDescr = new InterfaceDescription(name(), type(), null, isWireless(), isEmbedded());

        gui.notifyClientsOfDetachment(iFaceDescr);
    }

    /**
     * Returns null once the reader has been dropped on detach.
     */
    @Override
    public ReaderID ID() {
        VirtualReader reader = andoirdVirtual.getReader();

        if (reader == null)
            return null;

        return reader.id();
    }

    @Override
    public boolean isEmbedded() {
        return false;
    }

    @Override
    public String name() {
        // Appends " 00 00" to the driver name.
        return VirtualDriverName + " 00 00";
    }

    @Override
    public boolean isRunning() {
        return true;
    }

    @Override
    public String type() {
        return "Virtual";
    }

    /**
     * Files.newOutputStream truncates any earlier copy in the files directory, so each run starts
     * from the asset; a second writer then appends a newline and
     * applet.storagePath=<filesDir>/galriNex/vc/.
     */
    private void copyConfigFileToInternalStorage() {

        AssetManager assets = appContext.getAssets();
        InputStream inStream = null;
        OutputStream outStream = null;

        try {

            inStream = assets.open(ConfigFile);
            File outFile = new File(appContext.getFilesDir(), ConfigFile);
            outStream = Files.newOutputStream(outFile.toPath());

            byte[] buffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
            // Flushed before the append writer opens the same file, so the copied bytes land
            // first.
            outStream.flush();

            String storagePath = appContext.getFilesDir() + "/galriNex/vc/";
            String configEntry = "applet.storagePath" + "=" + storagePath;

            try (BufferedWriter writer = new BufferedWriter(new FileWriter(outFile, true))) {
                writer.newLine(); // Add a new line before adding configEntry
                writer.write(configEntry);
            }

        } catch (IOException e) {

            throw new RuntimeException(e);

        } finally {

            // Close failures are only printed, so they cannot mask an exception already thrown.
            try {
                if (inStream != null)
                    inStream.close();

                if (outStream != null)
                    outStream.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

}
