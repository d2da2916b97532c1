/*
 * Immutable value object for resource leasing and launch telemetry settings: all eight fields are
 * final, are set once in the constructor and are exposed only through getters. equals, hashCode
 * and toString all cover the same eight fields, so two instances built from equal arguments
 * compare equal, hash alike and print the same, which keeps the type usable as a hash map key.
 */
package app.cache;

public final class LaunchProperties // Data class that stores resource leasing and telemetry properties
{
    /**
     * Two separate flags govern auth bypass for cached resources; the class keeps them independent
     * and never derives one from the other.
     */
    private final boolean bypassAuthForCachedResources;

    private final boolean deleteResourceLeasesOnLogOff;
    /**
     * The lease validity in days and both telemetry intervals in minutes are stored as given, with
     * no range check, so zero or negative values pass through.
     */
    private final int resourceLeaseValidityPeriodInDays;
    private final boolean resourceLeasingEnabled;
    private final boolean alwaysBypassAuthForCachedResources;
    private final boolean telemetryHeadlessLaunchEnabled;
    private final int telemetryLaunchShadowDelayMins;
    private final int telemetryLaunchMinTimeIntervalMins;

    /**
     * The arguments are positional and mix several booleans and ints of the same type, so swapping
     * two neighbouring booleans still compiles.
     */
    public LaunchProperties(boolean bypassAuthForCachedResources,
                            boolean deleteResourceLeasesOnLogOff,
                            int resourceLeaseValidityPeriodInDays,
                            boolean resourceLeasingEnabled,
                            boolean alwaysBypassAuthForCachedResources,
                            boolean telemetryHeadlessLaunchEnabled,
                            int telemetryLaunchShadowDelayMins,
                            int telemetryLaunchMinTimeIntervalMins)
    {
        this.bypassAuthForCachedResources = bypassAuthForCachedResources;
        this.deleteResourceLeasesOnLogOff = deleteResourceLeasesOnLogOff;
        this.resourceLeaseValidityPeriodInDays = resourceLeaseValidityPeriodInDays;
        this.resourceLeasingEnabled = resourceLeasingEnabled;
        this.alwaysBypassAuthForCachedResources = alwaysBypassAuthForCachedResources;
        this.telemetryHeadlessLaunchEnabled = telemetryHeadlessLaunchEnabled;
        this.telemetryLaunchShadowDelayMins = telemetryLaunchShadowDelayMins;
        this.telemetryLaunchMinTimeIntervalMins = telemetryLaunchMinTimeIntervalMins;
    }

    public final boolean isAlwaysBypassAuthForCachedResources() {
        return alwaysBypassAuthForCachedResources;
    }

    public final boolean isBypassAuthForCachedResources() {
        return bypassAuthForCachedResources;
    }

    public final boolean isDeleteResourceLeasesOnLogOff() {
        return deleteResourceLeasesOnLogOff;
    }

    public final int getResourceLeaseValidityPeriodInDays() {
        return resourceLeaseValidityPeriodInDays;
    }

    public final boolean isResourceLeasingEnabled() {
        return resourceLeasingEnabled;
    }

    public final boolean isTelemetryHeadlessLaunchEnabled() {
        return telemetryHeadlessLaunchEnabled;
    }

    public final int getTelemetryLaunchMinTimeIntervalMins() {
        return telemetryLaunchMinTimeIntervalMins;
    }

    public final int getTelemetryLaunchShadowDelayMins() {
        return telemetryLaunchShadowDelayMins;
    }

    @Override
    public boolean equals(final Object other)
    {
        // The identity check skips the field comparisons when an object is compared with itself.
        if (this == other)
        {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a separate check;
        // because the class is final, no subclass can make equals asymmetric.
        if (!(other instanceof LaunchProperties))
        {
            return false;
        }
        final LaunchProperties that = (LaunchProperties) other;
        // Fields are compared in declaration order and the first mismatch returns false; all of
        // them are primitives, so == compares values.
        if (this.bypassAuthForCachedResources != that.bypassAuthForCachedResources)
        {
            return false;
        }
        if(this.deleteResourceLeasesOnLogOff != that.deleteResourceLeasesOnLogOff){
            return false;
        }
        if (this.resourceLeaseValidityPeriodInDays != that.resourceLeaseValidityPeriodInDays)
        {
            return false;
        }
        if (this.resourceLeasingEnabled != that.resourceLeasingEnabled)
        {
            return false;
        }
        if (this.alwaysBypassAuthForCachedResources != that.alwaysBypassAuthForCachedResources)
        {
            return false;
        }
        if (this.telemetryHeadlessLaunchEnabled != that.telemetryHeadlessLaunchEnabled) {
            return false;
        }
        if (this.telemetryLaunchShadowDelayMins != that.telemetryLaunchShadowDelayMins) {
            return false;
        }
        if (this.telemetryLaunchMinTimeIntervalMins != that.telemetryLaunchMinTimeIntervalMins) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Each step multiplies the running result by 31 and adds the next field's hash.
        // Boolean.hashCode gives 1231 for true and 1237 for false, and Integer.hashCode returns
        // the int itself. For example, with the first flag true and the second false: 1231, then
        // 1231*31+1237 = 39398. Overflow wraps silently.
        int result = Boolean.hashCode(this.bypassAuthForCachedResources);
        result = 31 * result + Boolean.hashCode(this.deleteResourceLeasesOnLogOff);
        result = 31 * result + Integer.hashCode(this.resourceLeaseValidityPeriodInDays);
        result = 31 * result + Boolean.hashCode(this.resourceLeasingEnabled);
        result = 31 * result + Boolean.hashCode(this.alwaysBypassAuthForCachedResources);
        result = 31 * result + Boolean.hashCode(this.telemetryHeadlessLaunchEnabled);
        result = 31 * result + Integer.hashCode(this.telemetryLaunchShadowDelayMins);
        result = 31 * result + Integer.hashCode(this.telemetryLaunchMinTimeIntervalMins);
        return result;
    }

    @Override
    public String toString()
    {
        // The label reads Properties, not the class name; each field is printed as name=value in
        // declaration order.
        return "Properties(" +
                "bypassAuthForCachedResources=" + this.bypassAuthForCachedResources + ", " +
                "deleteResourceLeasesOnLogOff=" + this.deleteResourceLeasesOnLogOff + ", " +
                "resourceLeaseValidityPeriodInDays=" + this.resourceLeaseValidityPeriodInDays + ", " +
                "resourceLeasingEnabled=" + this.resourceLeasingEnabled + ", " +
                "alwaysBypassAuthForCachedResources=" + this.alwaysBypassAuthForCachedResources + ", " +
                "telemetryHeadlessLaunchEnabled=" + this.telemetryHeadlessLaunchEnabled + ", " +
                "telemetryLaunchShadowDelayMins=" + this.telemetryLaunchShadowDelayMins + ", " +
                "telemetryLaunchMinTimeIntervalMins=" + this.telemetryLaunchMinTimeIntervalMins +
                ")";
    }
}
