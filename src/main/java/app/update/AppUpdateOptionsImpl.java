/*
 * Options value holding an update type and an asset pack deletion flag, with equality, hashing and
 * text all defined over those two fields.
 */
package app.update;

final class AppUpdateOptionsImpl extends AppUpdateOptions {

    private final int appUpdateType;
    private final boolean allowAssetPackDeletion;

    AppUpdateOptionsImpl(int appUpdateType, boolean allowAssetPackDeletion, B_2 marker) {
        this.appUpdateType = appUpdateType;
        this.allowAssetPackDeletion = allowAssetPackDeletion;
    }

    @Override
    public final boolean isAllowAssetPackDeletion() {
        return this.allowAssetPackDeletion;
    }

    @Override
    public final int getAppUpdateType() {
        return this.appUpdateType;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Accepts any AppUpdateOptions and compares through its getters, so an instance of another
        // subclass with the same two values counts as equal.
        if (obj instanceof AppUpdateOptions) {
            AppUpdateOptions options = (AppUpdateOptions) obj;
            if (this.appUpdateType == options.getAppUpdateType() && this.allowAssetPackDeletion == options.isAllowAssetPackDeletion()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false; equal options
        // hash equally because both fields feed the result.
        return (this.allowAssetPackDeletion ? 1231 : 1237) ^ ((this.appUpdateType ^ 1000003) * 1000003);
    }

    @Override
    public final String toString() {
        // For example, type 1 with deletion disabled prints "AppUpdateOptions{appUpdateType=1,
        // allowAssetPackDeletion=false}".
        return "AppUpdateOptions{appUpdateType=" + this.appUpdateType + ", allowAssetPackDeletion=" + this.allowAssetPackDeletion + "}";
    }
}
