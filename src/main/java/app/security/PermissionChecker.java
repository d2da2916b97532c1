/*
 * Wraps a Context for permission checks, package-metadata lookups and caller-identity checks
 * through the package manager. isCallerInstantApp combines the Binder calling uid with
 * InstantAppDetector. isPackageOwnedByUid verifies that a package name belongs to a uid, using app
 * ops where the platform has them.
 */
package app.security;

import app.util.SdkVersions;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

public class PermissionChecker {

    protected final Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    public int checkCallingPermission(String permission) {
        // Returns PackageManager.PERMISSION_GRANTED when either the calling process or this
        // process holds the permission, otherwise PERMISSION_DENIED.
        return context.checkCallingOrSelfPermission(permission);
    }

    public int checkPackagePermission(String permission, String packageName) {
        return context.getPackageManager().checkPermission(permission, packageName);
    }

    public ApplicationInfo getApplicationInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence getApplicationLabel2(String packageName) throws PackageManager.NameNotFoundException {
        // Looks up the application info with flags 0, so an unknown package throws
        // NameNotFoundException before any label is read.
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public PackageInfo getPackageInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    public boolean isCallerInstantApp() {
        // A call from this process's own uid is answered by the cached detector. A foreign caller
        // can only be checked from API 26, and below that it is reported as not instant.
        if (Binder.getCallingUid() == Process.myUid()) {
            return InstantAppDetector.isInstantApp2(context);
        } else if (SdkVersions.isAtLeastO()) {
            // getNameForUid returns null for an unknown uid, which falls through to false.
            String packageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (packageName != null) {
                return context.getPackageManager().isInstantApp(packageName);
            }
        }
        return false;
    }

    public final boolean isPackageOwnedByUid(int uid, String packageName) {
        if (SdkVersions.isAtLeastKitKat()) {
            try {
                AppOpsManager om = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                // A missing service is thrown as NullPointerException, which the SecurityException
                // handler below does not catch.
                if (om == null) {
                    throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
                }
                // checkPackage throws SecurityException when the uid does not own the package, so
                // reaching the return means it does.
                om.checkPackage(uid, packageName);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        } else {
            String[] packages = context.getPackageManager().getPackagesForUid(uid);

            // Before API 19, ownership means an exact match in the uid's package list. A null
            // name, or a uid with no packages, gives false.
            if (packageName != null && packages != null) {
                for (int i = 0; i < packages.length; i++) {
                    if (packageName.equals(packages[i])) {
                        return true;
                    }
                }
            }

            return false;
        }
    }
}
