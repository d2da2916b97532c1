/*
 * Builder that records which of its two required properties have been set and refuses to build
 * until both are.
 */
package app.update;

final class AppUpdateOptionsBuilderImpl extends AppUpdateOptions.Builder {

    private int updateType;
    private boolean allowAssetPackDeletion;
    // Bit 1: update type set, bit 2: asset pack deletion flag set.
    private byte flags;

    @Override
    public final AppUpdateOptions build() {
        // A value of 3 means both bits are set; the stored values are then copied into a new
        // AppUpdateOptionsImpl.
        if (this.flags == 3) {
            return new AppUpdateOptionsImpl(updateType, allowAssetPackDeletion, null);
        }

        // Names each missing property; for example, with only the type set, flags is 1 and the
        // message is "Missing required properties: allowAssetPackDeletion".
        StringBuilder sb = new StringBuilder();
        if ((flags & 1) == 0) {
            sb.append(" appUpdateType");
        }
        if ((flags & 2) == 0) {
            sb.append(" allowAssetPackDeletion");
        }
        String missing = sb.toString();
        throw new IllegalStateException("Missing required properties:".concat(missing));
    }

    @Override
    public final AppUpdateOptions.Builder setAllowAssetPackDeletion(boolean value) {
        this.allowAssetPackDeletion = value;
        // The OR keeps the other bit, so the setters can be called in any order and more than
        // once.
        this.flags = (byte) (this.flags | 2);
        return this;
    }

    public final AppUpdateOptions.Builder setAppUpdateType(int type) {
        this.updateType = type;
        this.flags = (byte) (this.flags | 1);
        return this;
    }
}
