/*
 * Snapshot of an update check whose fields are fixed at creation, except for a launched flag, and
 * whose pending intents decide which update types may start. getPendingIntent maps an options
 * object to the immediate or flexible intent, and falls back to the matching fallback intent only
 * when canStartUpdate passes. allowsUpdate and allowsUpdateType reduce that choice to yes or no.
 * AppUpdateManagerImpl uses markIntentLaunched and isIntentLaunched so that one info starts at
 * most one flow.
 */
package app.update;

import java.util.Map;

public class AppUpdateInfo {

    private final String packageName;
    private final int availableVersionCode;
    private final int updateAvailability;
    private final int installStatus;
    /**
     * Boxed Integer, so unlike the other numeric fields it can hold null.
     */
    private final Integer clientVersionStalenessDays;
    private final int updatePriority;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;
    /**
     * Compared with clientVersionStalenessMillis in canStartUpdate; a fallback intent is eligible
     * only when this threshold is at most the client's staleness.
     */
    private final long stalenessThresholdMillis;
    private final long clientVersionStalenessMillis;
    /**
     * The four intents are kept as given and may be null; a null primary intent is what lets
     * getPendingIntent consider the matching fallback.
     */
    private final android.app.PendingIntent flexibleIntent;
    private final android.app.PendingIntent immediateIntent;
    private final android.app.PendingIntent flexibleFallbackIntent;
    private final android.app.PendingIntent immediateFallbackIntent;
    private final Map extras;
    /**
     * Starts false and is set only by markIntentLaunched; nothing here resets it.
     */
    private boolean launched = false;

    private AppUpdateInfo(
            String packageName,
            int availableVersionCode,
            int updateAvailability,
            int installStatus,
            Integer clientVersionStalenessDays,
            int updatePriority,
            long bytesDownloaded,
            long totalBytesToDownload,
            long stalenessThresholdMillis,
            long clientVersionStalenessMillis,
            android.app.PendingIntent flexibleIntent,
            android.app.PendingIntent immediateIntent,
            android.app.PendingIntent flexibleFallbackIntent,
            android.app.PendingIntent immediateFallbackIntent,
            Map extras) {
        this.packageName = packageName;
        this.availableVersionCode = availableVersionCode;
        this.updateAvailability = updateAvailability;
        this.installStatus = installStatus;
        this.clientVersionStalenessDays = clientVersionStalenessDays;
        this.updatePriority = updatePriority;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
        this.stalenessThresholdMillis = stalenessThresholdMillis;
        this.clientVersionStalenessMillis = clientVersionStalenessMillis;
        this.flexibleIntent = flexibleIntent;
        this.immediateIntent = immediateIntent;
        this.flexibleFallbackIntent = flexibleFallbackIntent;
        this.immediateFallbackIntent = immediateFallbackIntent;
        this.extras = extras;
    }

    /**
     * Passes its arguments, in the same order, to the private constructor, which is the only way
     * to build an instance.
     */
    public static AppUpdateInfo create(
            String packageName,
            int availableVersionCode,
            int updateAvailability,
            int installStatus,
            Integer clientVersionStalenessDays,
            int updatePriority,
            long bytesDownloaded,
            long totalBytesToDownload,
            long stalenessThresholdMillis,
            long clientVersionStalenessMillis,
            android.app.PendingIntent flexibleIntent,
            android.app.PendingIntent immediateIntent,
            android.app.PendingIntent flexibleFallbackIntent,
            android.app.PendingIntent immediateFallbackIntent,
            Map extras) {
        return new AppUpdateInfo(
                packageName,
                availableVersionCode,
                updateAvailability,
                installStatus,
                clientVersionStalenessDays,
                updatePriority,
                bytesDownloaded,
                totalBytesToDownload,
                stalenessThresholdMillis,
                clientVersionStalenessMillis,
                flexibleIntent,
                immediateIntent,
                flexibleFallbackIntent,
                immediateFallbackIntent,
                extras);
    }

    /**
     * For example, a threshold of 5000 with a staleness of 3000 gives false, whatever the options
     * say.
     */
    private final boolean canStartUpdate(AppUpdateOptions options) {
        return (options.isAllowAssetPackDeletion())
                && (stalenessThresholdMillis <= clientVersionStalenessMillis);
    }

    public int getAvailableVersionCode() {
        return availableVersionCode;
    }

    public int getInstallStatus() {
        return installStatus;
    }

    /**
     * defaultOptions sets allowAssetPackDeletion to false, so canStartUpdate is false here and
     * only a non-null immediate or flexible intent yields true; fallback intents never count.
     */
    public boolean allowsUpdateType(int updateType) {
        AppUpdateOptions options = AppUpdateOptions.defaultOptions(updateType);
        android.app.PendingIntent pendingIntent = getPendingIntent(options);
        return pendingIntent != null;
    }

    public boolean allowsUpdate(AppUpdateOptions options) {
        android.app.PendingIntent pendingIntent = getPendingIntent(options);
        return pendingIntent != null;
    }

    public int getUpdateAvailability() {
        return updateAvailability;
    }

    /**
     * Update type 0 selects the immediate pair, type 1 selects the flexible pair, and any other
     * type yields null.
     */
    final android.app.PendingIntent getPendingIntent(AppUpdateOptions options) {
        int updateType = options.getAppUpdateType();
        if (updateType == 0) {
            if (immediateIntent != null) {
                return immediateIntent;
            }
            // Reached only when immediateIntent is null; the fallback is returned only if
            // canStartUpdate allows it, otherwise null.
            return canStartUpdate(options) ? immediateFallbackIntent : null;
        }
        if (updateType == 1) {
            if (flexibleIntent != null) {
                return flexibleIntent;
            }
            return canStartUpdate(options) ? flexibleFallbackIntent : null;
        }
        return null;
    }

    /**
     * AppUpdateManagerImpl calls this before starting the intent, so a second launch attempt with
     * this info returns false.
     */
    final void markIntentLaunched() {
        this.launched = true;
    }

    final boolean isIntentLaunched() {
        return this.launched;
    }
}
