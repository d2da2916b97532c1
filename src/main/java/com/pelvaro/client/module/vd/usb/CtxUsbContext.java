/*
 * Acts as a process-wide static front for USB device redirection. It holds the application
 * context, the UsbManager and one CtxUsb implementation, chosen from CtxImplRegistry as "chrome"
 * when the ARC device-management feature is present and "android" otherwise. initializeUSBImpl
 * must run first, because nearly every other static method forwards straight to the shared usbImpl
 * and usbManager. It also handles USB permission requests through a one-shot broadcast receiver
 * and filters the device list. Nested helpers build display names, device ids and descriptor
 * parsers, and show dialogs and snackbars; further helpers read redirection flags from session
 * settings and preferences.
 */
package com.pelvaro.client.module.vd.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.pelvaro.client.module.vd.usb.USBDescriptor.CtxUsbDescriptorParser;
import com.pelvaro.client.module.vd.usb.analytics.CtxDeviceDetailForAnalytics;
import com.pelvaro.client.module.vd.usb.impl.CtxImplRegistry;
import com.pelvaro.client.module.vd.usb.impl.CtxUsb;
import com.pelvaro.client.module.vd.usb.impl.CtxUsbTransferTypes;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClient;
import com.pelvaro.client.module.vd.usb.monitoring.events.usbdevicepermission.CtxPermissionResponse;
import com.pelvaro.client.module.vd.usb.ui.CtxManageUsbDevicesActivity;
import com.pelvaro.client.module.vd.usb.ui.CtxUsbDialogActivity;
import com.pelvaro.client.module.vd.usb.utils.CtxUsbDeviceUtils;
import com.pelvaro.util.LogFacade;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.uvccamera.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import app.store.SessionConnection;

/*
 * Class encapsulate the USB context used by the rest of the usb driver
 * This class provides ways to create the underlying usb impl
 * This class gets and Instance of the CtxUsb interface Implementation
 * Provides a way to get the API version.
 * Also provides a way to set the underlying application context.
 */

public class CtxUsbContext {
    /**
     * Filled by setApplicationContext or the first initializeUSBImpl call; used for preferences,
     * the device filter resource and starting the dialog activity.
     */
    private static Context applicationContext;
    /**
     * Volatile so a manager stored under the lock in initializeUSBImpl is seen by threads that
     * read it without locking.
     */
    private static volatile UsbManager usbManager;
    /**
     * Lock object that makes the null checks and assignments in initializeUSBImpl happen as one
     * step.
     */
    private static final Object USB_IMPL_SYNC_OBJECT = new Object();
    /**
     * The shared implementation that all forwarding methods call; it stays null until
     * initializeUSBImpl resolves one successfully.
     */
    private static volatile CtxUsb usbImpl;
    /**
     * Seed for generateDeviceId, which increments it before returning, so the first generated id
     * is one above this value.
     */
    private static volatile int deviceId = 27;
    private static boolean shouldLoadNativeLib = true;
    /**
     * The same action string is used for the receiver's IntentFilter, the PendingIntent and the
     * check in onReceive, so all three must stay equal for a grant or denial to be delivered.
     */
    private static final String ACTION_USB_PERMISSION = "com.pelvaro.client.module.vd.usb.USB_PERMISSION";

    // Preference keys
    private static final String SETTING_AUTO_USB = "autoUSB";
    private static final String SETTING_USAGE_STATS = "usageStats";

    private final static String TAG = "CtxUsbContext";

    public static void setShouldLoadNativeLib(boolean shouldLoadNativeLib) {
        CtxUsbContext.shouldLoadNativeLib = shouldLoadNativeLib;
    }

    public static boolean isShouldLoadNativeLib() {
        return shouldLoadNativeLib;
    }

    public static void setApplicationContext(Context applicationContext) {
        CtxUsbContext.applicationContext = applicationContext;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    static int getDeviceId() {
        return deviceId;
    }

    static void setDeviceId(final int deviceId) {
        CtxUsbContext.deviceId = deviceId;
    }

    public static int getAndroidPlatformVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void setUsbManager(UsbManager usbManager) {
        CtxUsbContext.usbManager = usbManager;
    }

    /**
     * Releases every hold the calling thread has on the lock: getHoldCount counts only the current
     * thread's holds, so a hold count of 3 gives 3 unlock calls, and a lock held by another thread
     * gives a count of 0 and no unlocks.
     */
    public static void resetReentrantLocks(final ReentrantLock lock) {
        int hold = lock.getHoldCount();

        for (int i = 1; i <= hold; ++i) {
            lock.unlock();
        }
    }

    /**
     * Forwards straight to usbImpl and so depends on initializeUSBImpl having set it.
     */
    public static void cleanUpUrbsOnDeviceRemovalForDeviceId(final int deviceId) {
        usbImpl.cleanUpUrbsOnDeviceRemovalForDeviceId(deviceId);
    }

    /**
     * Creates a new implementation instance on each call and does not store it in the shared
     * usbImpl field; any exception is logged and null is returned.
     */
    public static CtxUsb getUsbImpl() {
        CtxUsb usbImpl = null;

        try {
            if (isChromeBook(applicationContext)) {
                usbImpl = CtxImplRegistry.tryResolveUsbImplInstance("chrome").newInstance();
            } else {
                usbImpl = CtxImplRegistry.tryResolveUsbImplInstance("android").newInstance();
            }
        } catch (Exception exc) {
            LogFacade.logError(TAG, "Error message : " + LogFacade.describeThrowable(exc));
        }

        return usbImpl;
    }

    /**
     * Android reports the ARC device-management system feature on Chrome OS devices; that result
     * picks the registry key in this method and in initializeUSBImpl.
     */
    public static boolean isChromeBook(Context applicationContext) {
        final String arcmanageddeviceFeatureString = "org.chromium.arc.device_management";
        return applicationContext.getPackageManager().hasSystemFeature(arcmanageddeviceFeatureString);
    }

    public static void initializeUSBImpl(final Context context) {
        // Each field is filled only while it is still null, so repeated calls keep the first
        // context, manager and implementation.
        synchronized (USB_IMPL_SYNC_OBJECT) {
            try {
                if (applicationContext == null) {
                    applicationContext = context.getApplicationContext();
                }

                if (usbManager == null) {
                    usbManager = (UsbManager) applicationContext.getSystemService(Context.USB_SERVICE);
                }

                if (usbImpl == null) {
                    // The registry is initialized before the first lookup so that
                    // tryResolveUsbImplInstance can find the "chrome" and "android" entries.
                    CtxImplRegistry.initializeRegistry();

                    if (isChromeBook(applicationContext)) {
                        usbImpl = CtxImplRegistry.tryResolveUsbImplInstance("chrome").newInstance();
                    } else {
                        usbImpl = CtxImplRegistry.tryResolveUsbImplInstance("android").newInstance();
                    }
                }
            } catch (Exception exc) {
                // On failure usbImpl stays null, so a later call to this method tries the registry
                // lookup again.
                LogFacade.logError("CtxUsb", "In initializeUSBImpl() " + exc.toString());
                LogFacade.logError("CtxUsb", " Unable to initialize the USB Implementation ");
            }

        }
    }

    /**
     * When Build.DEVICE is non-null its comparison alone decides the result, and Build.PRODUCT is
     * checked only when DEVICE is null.
     */
    public static boolean isTestDeviceRoboElectric() {
        if (null != Build.DEVICE) {
            return Build.DEVICE.equalsIgnoreCase("robolectric");
        }

        if (null != Build.PRODUCT) {
            return Build.PRODUCT.equalsIgnoreCase("robolectric");
        }

        return false;
    }

    /**
     * Class.getMethod throws NoSuchMethodException rather than returning null when the method is
     * absent, so the catch block is what normally yields false; a null usbManager also lands
     * there.
     */
    public static boolean checkForPrivateChromeAPI() {
        boolean isSupportedDevice = true;

        try {
            Method getDeviceListMethod = usbManager.getClass().getMethod("arcGetDeviceList");
            if (null == getDeviceListMethod) {
                isSupportedDevice = false;
            }
        } catch (Exception exc) {
            isSupportedDevice = false;
        }

        return isSupportedDevice;
    }

    /**
     * Asks the implementation for all attached devices, then keeps only those that are not audio
     * devices and that do not match the first filter read from the device_filter XML resource.
     */
    public static HashMap<String, UsbDevice> getDeviceList() {
        HashMap<String, UsbDevice> deviceList = usbImpl.getDeviceList(usbManager);
        List<DeviceFilter> filterList = DeviceFilter.getDeviceFilters(getApplicationContext(), R.xml.device_filter);
        HashMap<String, UsbDevice> filteredDeviceList = new HashMap<String, UsbDevice>();
        DeviceFilter filter = filterList.get(0);

        if (deviceList != null) {
            for (String deviceName : deviceList.keySet()) {
                UsbDevice device = deviceList.get(deviceName);

                if (CtxUsbDeviceUtils.INSTANCE.isAudioDevice(device)) {
                    LogFacade.logVerbose("CtxUsb", "Audio Device is connected, USB audio device redirection is not supported yet, ignore it for now.");
                    continue;
                }
                // A match on the filter removes the device from the result, so the filter lists
                // devices to exclude rather than devices to include.
                if (filter != null && filter.matches(device)) {
                    // devices matching the filter are skipped
                    continue;
                }
                filteredDeviceList.put(deviceName, deviceList.get(deviceName));
            }
        }
        return filteredDeviceList;
    }

    /**
     * Casts the given context to CtxPermissionResponse, so the context passed here must implement
     * that interface to receive the grant or denial callback.
     */
    public static void requestPermission(final UsbDevice device, final Context context) {
        BroadcastReceiver mPermissionReceiver = getBroadCastReceiverForPermission((CtxPermissionResponse) context);
        // The receiver is registered before the request is sent so that the system's answer
        // broadcast cannot arrive before anything is listening for it.
        registerPermissionReceiver(mPermissionReceiver, context);
        usbImpl.requestPermission(buildPermissionIntent(context), device, usbManager);
    }

    public static void requestPermission(final UsbDevice device, final Context context, final CtxPermissionResponse ctxPermissionResponseCallback) {
        BroadcastReceiver mPermissionReceiver = getBroadCastReceiverForPermission(ctxPermissionResponseCallback);
        registerPermissionReceiver(mPermissionReceiver, context);
        usbImpl.requestPermission(buildPermissionIntent(context), device, usbManager);
    }

    public static void unRegisterPermissionReceiver(BroadcastReceiver mPermissionReceiver, final Context context) {
        context.unregisterReceiver(mPermissionReceiver);
    }

    /**
     * Context.RECEIVER_NOT_EXPORTED exists only from API 33; this code passes it only when SDK_INT
     * is above TIRAMISU and uses the two-argument overload otherwise.
     */
    private static void registerPermissionReceiver(final BroadcastReceiver mPermissionReceiver, final Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        }
    }

    /**
     * Builds the broadcast that the system fires with the user's answer. FLAG_MUTABLE lets the
     * system add the device and granted extras, and from API 34 the package is set so the mutable
     * intent is explicit.
     */
    private static PendingIntent buildPermissionIntent(final Context context) {
        Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissionIntent.setPackage(context.getPackageName());
        }

        // Request code 0 with the same action means that repeated calls match and reuse the same
        // PendingIntent.
        return PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
    }

    private static BroadcastReceiver getBroadCastReceiverForPermission(final CtxPermissionResponse ctxPermissionResponseCallback) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();

                if (ACTION_USB_PERMISSION.equals(action)) {
                    // Locks on this receiver instance, so callbacks delivered to the same receiver
                    // do not run at the same time.
                    synchronized (this) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        // The granted extra defaults to false, so a broadcast without it is
                        // reported as a denial; a null callback silently drops either outcome.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (ctxPermissionResponseCallback != null) {
                                ctxPermissionResponseCallback.onUsbDevicePermissionGranted(usbDevice);
                            }
                        } else {
                            if (ctxPermissionResponseCallback != null) {
                                ctxPermissionResponseCallback.onUsbDevicePermissionDenied(usbDevice);
                            }
                        }
                    }
                }
                // The receiver unregisters itself after the first broadcast it gets, so each
                // permission request needs a fresh receiver from requestPermission.
                context.unregisterReceiver(this);
            }
        };
    }

    public static boolean hasPermission(final UsbDevice device) {
        boolean hasPermission = false;

        hasPermission = usbImpl.hasPermission(usbManager, device);
        return hasPermission;
    }

    /**
     * Returns null instead of throwing when the implementation fails to open the device, so
     * callers must check the result before use.
     */
    public static UsbDeviceConnection openDevice(final UsbDevice device) {
        UsbDeviceConnection usbDeviceConnection = null;

        try {
            usbDeviceConnection = usbImpl.openDevice(usbManager, device);
        } catch (Exception exc) {
            LogFacade.logError("CtxUsb", "Unable to Open device Connection for device " + device + " and error is " + exc.toString());
        }

        return usbDeviceConnection;
    }

    /**
     * Any exception from close is logged and swallowed, so callers are not interrupted during
     * cleanup.
     */
    public static void tryCloseConnection(final UsbDeviceConnection connection) {
        try {
            connection.close();
        } catch (Exception exc) {
            LogFacade.logError("CtxUsb", "CtxUsbContext :tryCloseConnection() " + exc);
            LogFacade.logError("CtxUsb", "Unable to Close Usb Device Connection   ");
        }
    }

    /**
     * This method and the URB, interface and transfer methods below forward their arguments
     * unchanged to usbImpl and return its result; none adds any checks of its own.
     */
    public static void initializeUsbReaperForTransfers(final int fileDescriptor, final CtxUsbMonitorClient ctxUsbMonitorClient) {
        usbImpl.initializeUsbReaperForTransfers(fileDescriptor, ctxUsbMonitorClient);
    }

    public static int claimInterface(int fileDescriptor, int interfaceNumber) {
        int res = usbImpl.claimInterface(fileDescriptor, interfaceNumber);

        return res;
    }

    public static long submitUrb(int fileDescriptor, long urbAddress, int[] status) {
        long res = usbImpl.submitUrb(fileDescriptor, urbAddress, status);

        return res;
    }

    public static int discardUrb(int fileDescriptor, long urbAddress) {
        int res = usbImpl.discardUrb(fileDescriptor, urbAddress);

        return res;
    }

    public static int releaseInterface(int fileDescriptor, int interfaceNumber) {
        int res = usbImpl.releaseInterface(fileDescriptor, interfaceNumber);

        return res;
    }

    public static int setConfiguration(int fileDescriptor, int configurationValue) {
        int res = usbImpl.setConfiguration(fileDescriptor, configurationValue);

        return res;
    }

    public static int setAltInterface(int fileDescriptor, int interfaceNumber, int alternateSetting) {
        int res = usbImpl.setAltInterface(fileDescriptor, interfaceNumber, alternateSetting);

        return res;
    }

    public static int controlTransfer(int fileDescriptor, int requestType, int request, int value, int index, int length, byte[] data) {
        int res = usbImpl.controlTransfer(fileDescriptor, requestType, request, value, index, length, data);

        return res;
    }

    public static void buildAndSubmitUrbForTransferType(CtxUsbTransferTypes ctxUsbTransferTypes, int fileDescriptor, int interfaceNumber, byte[] buffer, int bufOffset, int length,
                                                        int endpointAddress, int timeout, boolean isTransferOnInPipe, int isoTransferPacketCount, long[] lengths) {
        usbImpl.buildAndSubmitUrbForTransferType(ctxUsbTransferTypes, fileDescriptor, interfaceNumber, buffer, bufOffset, length, endpointAddress, timeout, isTransferOnInPipe,
                isoTransferPacketCount, lengths);
    }

    public static int resetDevice(int fileDescriptor) {
        int res = usbImpl.resetDevice(fileDescriptor);

        return res;
    }

    public static int resetEndpoint(int fileDescriptor, int endpointAddress) {
        int res = usbImpl.resetEndpoint(fileDescriptor, endpointAddress);

        return res;
    }

    public static void queueTransfer(CtxUsbTransferTypes ctxUsbTransferType, CtxUsbMonitorClient ctxUsbMonClient, int deviceFileDescriptor,
                                     int interfaceNumber, int currentDeviceId, int timeout, int SensitivePayLoadIndex, byte[] asbuf, UsbEndpoint ep_current, UsbDeviceConnection connection) {
        usbImpl.queueTransfer(ctxUsbTransferType, ctxUsbMonClient, deviceFileDescriptor, interfaceNumber, currentDeviceId, timeout, SensitivePayLoadIndex, asbuf, ep_current, connection);
    }

    public static byte[] reapUrb(int currentDeviceId, long[] buLength) {
        byte[] bufferData = usbImpl.reapUrb(currentDeviceId, buLength);

        return bufferData;
    }

    public static void freeMemoryForURB(long urbAdd, boolean isTransferIn) {
        usbImpl.freeMemoryForURB(urbAdd, isTransferIn);

    }

    public static void freeMemoryInBulk(long[] urbAddresses, boolean[] isTransferIN, long urbSize) {
        usbImpl.freeMemoryBulk(urbAddresses, isTransferIN, urbSize);

    }

    public static void freeUrb(long urbAddress) {
        usbImpl.freeUrb(urbAddress);
    }

    public static long buildUrbForTransferType(CtxUsbTransferTypes ctxUsbTransferTypes, int fileDescriptor, int interfaceNumber, byte[] buffer, int bufOffset, int length, int endpointAddress, int timeout, boolean isTransferOnInPipe) {
        return usbImpl.buildUrbForTransferType(ctxUsbTransferTypes, fileDescriptor, interfaceNumber, buffer, bufOffset, length, endpointAddress, timeout, isTransferOnInPipe);
    }

    public static byte[] getBufferDataFromUrb(long urb_address) {
        return usbImpl.getBufferDataFromUrb(urb_address);
    }

    /**
     * Splits source into consecutive copies of at most chunkSize bytes; for example, 10 bytes with
     * chunkSize 4 gives chunks of 4, 4 and 2, and an empty source gives an empty list.
     */
    public static List<byte[]> divideArray(byte[] source, int chunkSize) {
        List<byte[]> result = new ArrayList<byte[]>();
        int start = 0;
        while (start < source.length) {
            int end = Math.min(source.length, start + chunkSize);
            result.add(Arrays.copyOfRange(source, start, end));
            start += chunkSize;
        }
        return result;
    }

    /**
     * Unlike getUsbImpl, returns the shared instance set by initializeUSBImpl, which may still be
     * null.
     */
    public static CtxUsb getCtxUsbImpl() {
        return usbImpl;
    }

    public static class CitrixUsbUIFacade {
        /**
         * Uses the system display density with 160 dpi as the baseline; for example, 1080 px at
         * densityDpi 320 gives 1080 / 2.0 = 540 dp.
         */
        static float convertPixelsToDp(float px) {
            Resources resources = Resources.getSystem();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            float dp = px / (metrics.densityDpi / 160f);
            return dp;
        }

        /**
         * Measures the activity's default display in pixels and converts its width with the system
         * density.
         */
        public static float getScreenWidthInDp(final CtxManageUsbDevicesActivity ctxManageUsbDevicesActivity) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ctxManageUsbDevicesActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            float dpWidth = convertPixelsToDp(displayMetrics.widthPixels);

            return dpWidth;
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
         * context rather than from an activity; the extra keys must match what
         * CtxUsbDialogActivity reads.
         */
        public static void showAlertDialogSynchronized(String title, String message, String clientMonitorId) {
            Intent dialogIntent = new Intent(getApplicationContext(), CtxUsbDialogActivity.class);
            dialogIntent.putExtra("Title", title);
            dialogIntent.putExtra("Message", message);
            dialogIntent.putExtra("ClientMonitorSessionId", clientMonitorId);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(dialogIntent);
        }

        public static Snackbar showSnackBar(CoordinatorLayout coordinatorLayout, String snackBarMessage, int duration) {
            Snackbar snackbar = Snackbar.make(coordinatorLayout, snackBarMessage, duration);
            snackbar.show();
            return snackbar;
        }

        public static Snackbar showSnackBarWithCustomLayout(CoordinatorLayout coordinatorLayout, int duration, View snackbarCustomView) {
            // The snackbar is created with empty text because its whole content is replaced by the
            // custom view below.
            Snackbar snackbar = Snackbar.make(coordinatorLayout, "", duration);
            // Remove all the child view and add the custom view in it.
            ViewGroup snackbarLayout = (ViewGroup) snackbar.getView();
            // Zero padding lets the custom view fill the snackbar's full area.
            snackbarLayout.setPadding(0, 0, 0, 0);
            snackbarLayout.removeAllViews();
            snackbarLayout.addView(snackbarCustomView);
            snackbar.show();
            return snackbar;
        }
    }

    public static class CtxUsbDeviceParser {
        /**
         * Prefers "manufacturer product", then whichever of the two is present, and falls back to
         * the system device path name when both are null.
         */
        public static String getUsbDeviceName(UsbDevice device) {
            StringBuilder deviceName = new StringBuilder();

            if ((device.getManufacturerName() != null) && (device.getProductName() != null)) {
                deviceName.append(device.getManufacturerName());
                deviceName.append(" ");
                deviceName.append(device.getProductName());
            } else if (device.getManufacturerName() != null) {
                deviceName.append(device.getManufacturerName());
            } else if (device.getProductName() != null) {
                deviceName.append(device.getProductName());
            } else {
                deviceName.append(device.getDeviceName());
            }

            return deviceName.toString();
        }

        /**
         * Pre-increments the stored counter and saves it, so each call returns a value one above
         * the last: with the seed of 27, the first call returns 28.
         */
        public static int generateDeviceId() {
            int devId = getDeviceId();

            setDeviceId(++devId);
            return devId;
        }

        public static CtxUsbDescriptorParser getCtxUsbDescriptorParserInstance() {
            return new CtxUsbDescriptorParser();
        }

        /**
         * Returns the same parser after parsing the raw descriptors and then its string
         * descriptors, or null if the connection is null, the raw descriptors are null or empty,
         * or parsing throws.
         */
        public static CtxUsbDescriptorParser parseAndGetDeviceDescriptors(UsbDevice device, UsbDeviceConnection usbDeviceConnection, CtxUsbDescriptorParser descriptorParser) {
            try {
                byte[] buffer = null;
                if (usbDeviceConnection == null) {
                    LogFacade.logError("CtxUsb", "Usb Connection is null while parsing the Descriptors!");
                    // Thrown so that control goes to the shared catch block, which logs the error
                    // and turns the failure into a null result.
                    throw new RuntimeException("Usb Connection is null while parsing the Descriptors!");
                }
                buffer = usbDeviceConnection.getRawDescriptors();

                if ((null == buffer) || (buffer.length <= 0)) {
                    LogFacade.logError("CtxUsb", "getRawDescriptors is null or empty while parsing the Descriptors!");
                    throw new RuntimeException("getRawDescriptors is null or empty while parsing the Descriptors!");
                } else {
                    descriptorParser.parseDescriptors(buffer);
                    // String descriptors are built only after the raw descriptors have been
                    // parsed, because building them uses the same parser once it holds that data.
                    descriptorParser.buildStringDescriptors(usbDeviceConnection);
                }

            } catch (final Exception exc) {
                LogFacade.logError("CtxUsb", exc.toString());
                // Clearing the reference here is what makes the method return null instead of a
                // parser that was only partly filled.
                descriptorParser = null;
            }

            if (null != descriptorParser) {
                return descriptorParser;
            }

            LogFacade.logError("CtxUsb", "Parsing Descriptors Failed for some reason coming out silently");
            return null;
        }
    }

    /**
     * Forwards to usbImpl and returns its integer result unchanged, as does clearHalt below.
     */
    public static int disconnectFromKernel(int deviceFileDescriptor, int mController) {
        int res = usbImpl.disconnectFromKernel(deviceFileDescriptor, mController);

        return res;
    }

    public static int clearHalt(int deviceFileDescriptor, int endPointAddress) {
        int res = usbImpl.clearHalt(deviceFileDescriptor, endPointAddress);

        return res;
    }

    /**
     * Reads the "genericUsbRedirection" default from the session's non-UI defaults and lets a
     * non-null value in the non-UI service settings override it; a missing or non-"true" string
     * parses as false.
     */
    static boolean isGenericUsbRedirectionEnabled(SessionConnection sessionConnection, Context context) {
        // Default flag value
        String gnrcUsbRedrFlagStringValue;
        String gnrcUsbReDirPropertyName = "genericUsbRedirection";
        boolean gnrcUsbRedrFlagValue = false;

        gnrcUsbRedrFlagStringValue = (String) sessionConnection.getNonUiDefaults().get(gnrcUsbReDirPropertyName);
        gnrcUsbRedrFlagValue = Boolean.parseBoolean(gnrcUsbRedrFlagStringValue);

        // Overriding flag value, if exists.
        if (sessionConnection.getNonUiServiceSettings().keySet().contains(gnrcUsbReDirPropertyName)) {
            gnrcUsbRedrFlagStringValue = (String) sessionConnection.getNonUiServiceSettings().get(gnrcUsbReDirPropertyName);

            if (gnrcUsbRedrFlagStringValue != null) {
                gnrcUsbRedrFlagValue = Boolean.parseBoolean(gnrcUsbRedrFlagStringValue);
            }
        }

        return gnrcUsbRedrFlagValue;
    }

    /**
     * Reads the autoUSB flag from the default shared preferences of the stored application
     * context, not the passed context, and returns false when the key is absent.
     */
    public static boolean isAutoUsbRedirectionEnabled(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        boolean autoUSBValue = defaultSharedPreferences.getBoolean(SETTING_AUTO_USB, false);
        if (!autoUSBValue) return false;

        LogFacade.logInfo("CtxUsb","Auto USB Redirection is Enabled");

        return true;
    }

    /**
     * Forwards to usbImpl; sendAnalyticsEventForUsbRedirection at the end of the class does the
     * same.
     */
    public static void sendAnalyticsEventForDevices(final List<CtxDeviceDetailForAnalytics> usbDeviceList, final String fileDescriptorOfConnectedUsbDevice) {
        usbImpl.sendAnalyticsEventForDevices(usbDeviceList, fileDescriptorOfConnectedUsbDevice);
    }

    /**
     * Sends the exception to Crashlytics only when the usageStats preference is true, and
     * otherwise logs it locally; a null application context means neither happens.
     */
    public static void logCrashlyticsExceptionWithUsageStatsCheck(Throwable exception) {
        //Only log the Exception to Crashlytics if UsageStats is enabled
        if (null != CtxUsbContext.applicationContext) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            boolean isUsageStatsEnabled = defaultSharedPreferences.getBoolean(SETTING_USAGE_STATS, false);
            if (isUsageStatsEnabled) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            } else {
                LogFacade.logError("CtxUsb","USAGE stats disabled logging exception in uncaught threads "+exception);
            }
            //Log when the Usage stats key is missing from the preferences
            if (!PreferenceManager.getDefaultSharedPreferences(CtxUsbContext.applicationContext).getAll().keySet().stream().anyMatch(element -> element.equals(SETTING_USAGE_STATS))) {
                LogFacade.logError("CtxUsb","logCrashlyticsExceptionWithUsageStatsCheck method Usage stats key is changed in Settings preferences but not in HDX");
            }
        } else {
            LogFacade.logError("CtxUsb","Unable to log crashlytics exception app context is null");
        }
    }

    public static void sendAnalyticsEventForUsbRedirection(final String connectedUsbDeviceName, final String error) {
        usbImpl.sendAnalyticsEventForUsbRedirection(connectedUsbDeviceName, error);
    }
}
