/*
 * Keeps a fixed set of twelve Android package-name strings, built once in the constructor with
 * Kotlin's hashSetOf, and gives callers a fresh HashSet through getPackages.
 */
package app.security2;

import java.util.HashSet;

import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;

public final class ExcludedPackages {
    
    private final HashSet<String> packages;

    public ExcludedPackages() {
        packages = SetsKt.hashSetOf(new String[]{"com.pelvaro.authmanlitetestapp2", "com.pelvaro.mail.droid", "com.pelvaro.Receiver", "com.pelvaro.Receiver.chrome.beta", "com.pelvaro.intelligent_workspace", "com.pelvaro.authmanlitetestapp", "com.pelvaro.CitrixVPN", "com.pelvaro.sharefile", "com.pelvaro.sharefile.stetho", "com.sharefile.xenmobile", "com.pelvaro.worxedit.xenmobile", "com.pelvaro.sharefile.cigna"});
    }

    /**
     * Returns the result of passing the set through toHashSet rather than the field itself.
     */
    public final HashSet<String> getPackages() {
        // Kotlin's toHashSet builds a new set, so adding to or removing from the result leaves the
        // stored field unchanged.
        return CollectionsKt.toHashSet(this.packages);
    }
}
