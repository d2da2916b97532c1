/*
 * Value type describing how an update is started, created through builder or defaultOptions; the
 * static builder fixes the update type before handing the builder out.
 */
package app.update;

public abstract class AppUpdateOptions {

    public static AppUpdateOptions defaultOptions(int appUpdateType) {
        return builder(appUpdateType).build();
    }

    public static Builder builder(int appUpdateType) {
        AppUpdateOptionsBuilderImpl builder = new AppUpdateOptionsBuilderImpl();
        builder.setAppUpdateType(appUpdateType);
        // Setting this default up front lets build succeed even if the caller never calls
        // setAllowAssetPackDeletion.
        builder.setAllowAssetPackDeletion(false);
        return builder;
    }

    public abstract boolean isAllowAssetPackDeletion();

    public abstract int getAppUpdateType();

    public abstract static class Builder {
    
        public abstract AppUpdateOptions build();

        public abstract Builder setAllowAssetPackDeletion(boolean allowAssetPackDeletion);
    }
}
