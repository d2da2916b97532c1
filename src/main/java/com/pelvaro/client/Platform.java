package com.pelvaro.client;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.pelvaro.client.VersionSpecific.HoneycombMR2API;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.client.util.ReflectionUtilities;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Hashtable;
import java.util.Locale;

/*
 * Provides profiling of android and operation fucntionality.
 *
 */
public final class Platform {

    public static final String UTF8 = "UTF8";
    public static final String MS936 = "MS936";
    public static final String MS949 = "MS949";
    public static final String EUC_JP = "EUC_JP";
    public static final String CP1252 = "Cp1252";
    public static final String LATIN1 = "Latin1";
    public static final String OEM = "Cp437";
    public static final String SJIS = "SJIS";
    public static final String GB2312 = "GB2312";
    public static final String ASCII = "ASCII";
    public static final String MS932 = "MS932";
    public static final String UNICODE = "UnicodeLittleUnmarked";

    public static final int UNKNOWN_CODEPAGE = 0;

    private static final String KindleFire = "Kindle Fire";
    private static boolean cursorSupport,
            detectRootCertificate,
            forwardSlashSeparator,
            isAppleJVM,
            isLinux,
            checkedCharEncodings,
            samsungHci;

    private static int jVer;
    private static int VER_1_4 = 140;
    private static int VER_1_5 = 150;

    private static String jVerString, osName;

    private static final String DeviceModel = android.os.Build.MODEL;

    private Platform() {
    }

    public static String readProperty(String propName) {
        return readProperty(propName, NULL);
    }

    public static boolean requiresInSessionHeightAdjustment() {
        return isKindleFire();
    }

    // could be different e.g., for a different vendor
    public static boolean supportsCopyToHomeScreen() {
        return !isKindleFire();
    }

    private static boolean isKindleFire() {
        return DeviceModel.startsWith(KindleFire);
    }

    public static String readProperty(String propName, String defVal) {
        String val = defVal;

        try {
            val = System.getProperty(propName, defVal);
        } catch (SecurityException e) {
        }

        return val;
    }

    private static String readSafeProperty(String propName) {
        return readSafeProperty(propName, NULL);
    }

    private static String readSafeProperty(String propName, String defVal) {
        String val = defVal;

        try {
            val = System.getProperty(propName, defVal);
        } catch (SecurityException e) {
        }

        return val;
    }

    public static final void readJVM() {
        jVerString = readSafeProperty("java.version", "0.0");

        jVer = parseVersionString(jVerString);

        osName = readSafeProperty("os.name");

        if (osName.equals("Linux")) {
            isLinux = true;
        }

        Debug.assertion (isLinux);
    }

    private static final float parseNumberString(String numStr) {
        // skips ahead past the next '.' (or one character) until a number can be parsed
        NumberFormat nf = NumberFormat.getNumberInstance (Locale.US);

        ParsePosition pp = new ParsePosition (0);

        Number n = null;

        int startIdx = pp.getIndex();
        int newIdx;

        do {
            n = nf.parse(numStr, pp);

            if (n == null) {
                newIdx = numStr.indexOf (".", startIdx);

                if (newIdx >= 0) {
                    pp.setIndex (newIdx + 1);
                } else {
                    pp.setIndex (startIdx + 1);
                }

                startIdx = pp.getIndex();
            }
        } while (n == null && startIdx < numStr.length());

        return n == null ? 0.0f : n.floatValue();
    }

    // could return the same value for different versions
    private static final int parseVersionString (String ver) {
        // expected format is Major.Minor.Variant or 00.00.00
        int firstDecimal, secondDecimal;
        firstDecimal = ver.indexOf ('.');

        if (firstDecimal < 0) {
            return Math.round (parseNumberString (ver) * 100.0f);
        } else {
            secondDecimal = ver.indexOf ('.', firstDecimal + 1);

            if (secondDecimal < 0) {
                return Math.round (parseNumberString (ver) * 100.0f);
            } else {
                String first = ver.substring (0, firstDecimal);
                String second = ver.substring (firstDecimal + 1, secondDecimal);
                String third = ver.substring (secondDecimal + 1);
                int major = (int)parseNumberString (first);

                int minor = (int)parseNumberString (second);
                int variant = (int)parseNumberString (third);
                return major * 100 + minor * 10 + variant;
            }
        }
    }

    public static final void readFeatures() {
        readJVM();

        if (File.separatorChar == '/') {
            forwardSlashSeparator = true;
        }

        checkCursorSupport();
        checkLocalRootCertificateDetection();
        checkManufacturerSpecific();
    }


    private static final void checkLocalRootCertificateDetection() {
        detectRootCertificate = ReflectionUtilities.classSupported("java.security.KeyStore") &&
                ReflectionUtilities.classSupported("java.security.cert.Certificate");
    }

    private static final void checkCursorSupport() {
        if (Build.VERSION.SDK_INT < 24) {
            cursorSupport = false;
        }
        cursorSupport = true;
    }


    private static final void checkCharEncodings() {
        synchronized (encodings) {
            if (!checkedCharEncodings) {
                String[] ids;
                String encoding;
                for (int i = 0; i < ENCODINGS.length; i++) {
                    ids = ENCODINGS[i];
                    encoding = null;

                    try {
                        encoding = getValidEncoding(ids);
                    }

                    catch (NoClassDefFoundError e) {
                    }

                    if (encoding != null) {
                        encodings.put(ENCODINGS[i][0], encoding);
                    } else { // fallback
                        readProperty("file.encoding", ENCODINGS[i][0]);
                    }
                }

                checkedCharEncodings = true;
            }
        }
    }

    private static final String getValidEncoding(String ids[]) {
        String src = "ICA";
        byte[] dstBytes;

        for (int i = 0; i < ids.length; i++) {
            try {
                String id = ids[i];
                dstBytes = src.getBytes(id);
                String dst = new String(dstBytes, id);

                if (src.equals(dst)) {
                    return id;
                }
            }

            catch (Exception e) {
                // do nothing
            }
        }

        return null;
    }

    public static final boolean isWindowsXP() {
        return false;
    }


    // returns true if we can detect local root certificates
    public static final boolean canDetectLocalRootCertificates() {
        return detectRootCertificate;
    }

    public static final boolean hasSupportForNTLM(boolean win9xEnabled) {
        return false;
    }

    public static final boolean canDoCursorSupport() {
        return cursorSupport;
    }

    public static final boolean canDoTWI() {
        return false;
    }

    public static final boolean canDoJavaxPrint() {
        return false;
    }

    public static final boolean isForwardSlashSeparatorAllowed() {
        return forwardSlashSeparator;
    }

    // OS Predicates

    public static final boolean isUnix() {
        return true;
    }

    public static final boolean isOS2() {
        return false;
    }

    public static final boolean isMacOSX() {
        return false;
    }

    public static final boolean isJapanese() {
        return Localization.isJapanese();
    }

    public static final boolean isKorean() {
        return Localization.isKorean();
    }

    public static final boolean isChinese() {
        return Localization.isChinese();
    }

    public static final boolean isSimplifiedChinese() {
        return Localization.isSimplifiedChinese();
    }

    public static final boolean isTraditionalChinese() {
        return Localization.isTraditionalChinese();
    }

    public static final boolean isSuitable() {
        return true;
    }

    public static final String getJVMVersion() {
        return jVerString;
    }

    public static final boolean is15JVM() {
        return jVer >= VER_1_5;
    }

    public static final boolean usesGuaranteedBuiltInTsCal() {
        return false;
    }

    // if the command shell is Windows dos style e.g.: %HOMEDRIVE%%HOMEPATH%\file.ext, as opposed to Linux shell style: ~/file.ext
    public static boolean usesDosStyleDrivePaths() {
        return false;
    }

    public static boolean usesWindowsNTCommandShell() {
        return false;
    }

    public static final boolean needsMouseButtonRemap() {
        // if the Ctrl + R, L, or M Click produces Button3 Click instead of Button2 Click
        return isAppleJVM;
    }

    public static boolean needsFilenamePrefixChecks() {
        // some versions of java on linux incorrectly fail to see alphanumerics or other allowable characters following an '@' in a filename
        // e.g., "foo@Bar"
        return false;
    }

    public static boolean hasBrokenHttpCookies() {
        return false;
    }

    public static boolean hasCapsLockSingleEvent() {
        return false;
    }

    public static boolean hasEuroAsCurrencySymbol() {
        return false;
    }

    public static boolean hasDoubleBufferToScreenUpdateFailure() {
        return false;
    }

    public static boolean hasShiftReversesCapsLockTemporarily() {
        return isLinux && jVer < VER_1_4;
    }

    public static boolean hasNoKeyPressedEventForFunctionKeys() {
        return false;
    }


    public static boolean hasMissingKeyPressedEventForPrintScreen() {
        return false;
    }

    public static boolean hasFrameToWindowFocusTraversalBug() {
        return false;
    }

    // returns true if the char should be rejected
    public static final boolean isUndefinedChar(char ch) {

        return ((ch == '\u0000') || (ch == '\uFFFF'));
    }


    public static final String getEncodingFor(String enc) {
        if (!checkedCharEncodings) {
            checkCharEncodings();
        }

        String fallback = (String)encodings.get(CP1252); // shouldn't be null, but just in case
        String codeSet = fallback;

        if (encodings.containsKey(enc)) {
            codeSet = (String)encodings.get(enc);
        } else {
            try {
                Charset cs = Charset.forName (enc);

                codeSet = cs.name();

            } catch (IllegalCharsetNameException e) {
                Debug.verbose2("Platform", e.getMessage());
            } catch (UnsupportedCharsetException e) {
                Debug.verbose2("Platform", e.getMessage());
            }
        }

        return codeSet;
    }

    public static final String getEncodingFor(int codepage) {
        if (codepage == 0)
            return (String)encodings.get(CP1252);
        return getEncodingFor(String.format("windows-%d", codepage));
    }

    public static boolean hasAttCharDrawingProblem() {
        return false;
    }

    // note that this method name is a misnomer
    // returns true if RO and Yen characters should be treated as one and the same, not treated distinctly as they should be
    public static boolean hasDistinguishableRoAndYenChars() {
        return false;
    }

    public static final boolean hasBrokenIndexedBufferedImages() {
        return false;
    }

    public static final boolean hasBrokenBufferedImages() {
        return false;
    }

    public static boolean hasBrokenUserHome() {
        return false;
    }

    // if the host OS returns a decomposed Unicode Filename when queried through itemsInDirectory
    public static boolean hasDecomposedUnicodeFileName() {
        return false;
    }

    public static synchronized boolean isArmProcessor() {
        if (isArmInitialized == false) {
            if (getPrimaryCpuAbi().contains("arm")) {
                isArm = true;
            }
            isArmInitialized = true;
        }
        return isArm;
    }
    private static boolean isArm = false;
    private static boolean isArmInitialized = false;

    private static String getPrimaryCpuAbi(){
        String cpuAbi="";
        if(Build.VERSION.SDK_INT < 21)
            cpuAbi = android.os.Build.CPU_ABI.toLowerCase();
        else
            cpuAbi = Build.SUPPORTED_ABIS[0];
        return cpuAbi;
    }

    public static synchronized boolean isX86Processor() {
        if (isx86Initialized == false) {
            if ( getPrimaryCpuAbi().contains("x86")) {
                isx86 = true;
            }
            isx86Initialized = true;
        }
        return isx86;
    }
    private static boolean isx86 = false;
    private static boolean isx86Initialized = false;

    public static boolean isConnectedOrConnecting(Context context) {

        boolean bConnected = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            bConnected = info.isConnectedOrConnecting();
        }
        return bConnected;
    }

    public static boolean isWifiOnlyDevice (Context context) {

        boolean bHasTelephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        return (!bHasTelephony);
    }


    public static boolean isChromebook(Context context) {
        return PlatformUtils.isArcDevice(context) || PlatformUtils.isChromebook();
    }

    public static boolean isSTB(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static boolean isDexModeEnabled(Configuration configuration) {
        return PlatformUtils.isSemDesktopMode(configuration);
    }

    public static void registerDEXBroadcast(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter("android.app.action.ENTER_KNOX_DESKTOP_MODE");
        filter.addAction("android.app.action.EXIT_KNOX_DESKTOP_MODE");
        context.registerReceiver(receiver, filter);
    }

    public static boolean isTabletDevice(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Android 2.x and below
            return false;
        }

        // Double checking against physical diagonal length
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        int deviceWidthInDp;
        int deviceHeightInDp;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // jelly bean MR1 adds the methods to get the real screen resolution
            deviceWidthInDp = metrics.widthPixels;
            deviceHeightInDp = metrics.heightPixels;
        } else {
            Point realSize = new Point();
            wm.getDefaultDisplay().getRealSize (realSize);

            deviceWidthInDp = realSize.x;
            deviceHeightInDp = realSize.y;
        }

        float density = metrics.density < 1.0f ? 1.0f : metrics.density;

        // Physical dimensions to dens dimensions
        int dipsw = (int) (deviceWidthInDp / density);
        int dipsh = (int) (deviceHeightInDp / density);

        // if the screen is at least 1024x600 in DIPs, its a tablet
        if ((dipsw >= 1024 && dipsh >= 600) || (dipsw >= 600 && dipsh >= 1024)) {
            return true;
        }

        // if the physical diagonal size greater than 7.75", its a tablet
        double x = Math.pow(deviceWidthInDp/(float)metrics.xdpi,2);
        double y = Math.pow(deviceHeightInDp/(float)metrics.ydpi,2);

        double diagonalPixels = Math.sqrt(x+y);
        if (diagonalPixels > 7.75)  {
            return true;
        } else
            return false;
    }


    @SuppressLint("NewApi")
    public static Point getDisplaySize(Display display) {

        Point out = new Point();
        if (Build.VERSION.SDK_INT >= 13) {
            HoneycombMR2API.getDisplaySize(display, out);
        } else {
            out.x = display.getWidth();
            out.y = display.getHeight();
        }
        return out;
    }

    public static final boolean isAudioRecordingSupported() {

        final int PCM_IN_SAMPLE_RATE = 44100;
        final int channel_count = AudioFormat.CHANNEL_IN_MONO;
        int pcmInMinBufferSize = AudioRecord.getMinBufferSize(PCM_IN_SAMPLE_RATE, channel_count,
                AudioFormat.ENCODING_PCM_16BIT);
        boolean bRet = pcmInMinBufferSize > 0;

        if (!bRet){
            // mono is not supported, check stereo instead
            int channel_count_stereo = AudioFormat.CHANNEL_IN_STEREO;
            int pcmInMinBufferSizeStereo = AudioRecord.getMinBufferSize(PCM_IN_SAMPLE_RATE, channel_count_stereo,
                    AudioFormat.ENCODING_PCM_16BIT);
            bRet = pcmInMinBufferSizeStereo > 0;
        }
        return  bRet;
    }


    private static void checkManufacturerSpecific() {
        if(Build.MANUFACTURER.compareToIgnoreCase("Samsung") == 0)
        {
           checkForSamsungHCI();
        }
    }


    /**
     * check for availability of Samsung HCI Extensions.
     */
    private static void checkForSamsungHCI() {
        samsungHci = (Build.BRAND.compareToIgnoreCase("Samsung") == 0);
    }

    /**
     *
     * @return whether or not samsung hci extensions are available.
     */
    public static boolean canDoSamsungHCI() {
        return samsungHci;
    }


    private static final String NULL = "Citrix's invalid JVM";

    private static final String[][] ENCODINGS =
            {
                    {UNICODE, "x-utf-16le", "UnicodeLittle"},
                    {UTF8, "unicode-1-1-utf-8", "UTF-8"},
                    {CP1252, "windows-1252", LATIN1, "ISO8859_1", "ISO-8859-1", "8859_1"},
                    {OEM, "ibm437", "ibm-437", "437", ASCII, "us-ascii", "Default"},
                    {ASCII, "us-ascii", "Default", "8859_1"},
                    {LATIN1, "ISO8859_1", "ISO-8859-1", "8859_1"},
                    {SJIS, "MS932", "JISAutoDetect"},
                    {MS932, "SJIS", "JISAutoDetect"},
                    {MS949, "EUC_KR", "Johab", "ISO2022KR", "ISO-2022-KR"},
                    {EUC_JP, "EUCJIS"},
                    {MS936, GB2312, "Default"},
            };

    private static Hashtable encodings = new Hashtable(ENCODINGS.length);
}
