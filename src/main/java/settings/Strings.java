/*
 * String resource ids of the document scanner, collected under plain names. Most Java names differ
 * from their resource names (alertTitle reads rapidScanAlertTitle), so renaming a resource means
 * changing only its line here.
 */
package settings;

/**
 * Strings that the document scanner reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class Strings {
    private Strings() {
    }

    public static final int alertTitle = R.string.rapidScanAlertTitle;
    public static final int allFilesAccessMessage = R.string.rapidScanAllFilesAccess;
    public static final int cameraPermissionDeniedMessage = R.string.rapidScanCameraDenied;
    /**
     * cancel, ok and proceed point to unprefixed resources, which other screens may share, so
     * editing their text affects those screens as well.
     */
    public static final int cancel = R.string.cancel;
    public static final int convertingMessage = R.string.rapidScanConverting;
    public static final int exportFormatTitle = R.string.rapidScanFormatTitle;
    public static final int exportPermissionDeniedMessage = R.string.rapidScanExportDenied;
    /**
     * The JPEG and PDF option labels are separate strings from the format names array that
     * FormatOptions holds.
     */
    public static final int jpegOption = R.string.rapidScanJpeg;
    public static final int noCameraAppMessage = R.string.rapidScanNoCamera;
    public static final int ok = R.string.ok;
    public static final int openingCameraToast = R.string.rapidScanOpeningCamera;
    public static final int pdfOption = R.string.rapidScanPdf;
    public static final int permissionRationaleMessage = R.string.rapidScanPermissionRationale;
    public static final int proceed = R.string.proceed;
    public static final int saveFailedMessage = R.string.rapidScanSaveFailed;
    public static final int savedToFolderMessage = R.string.rapidScanSaved;
}
