/*
 * Immutable holder of an optional TimeRange, created through MetadataBuilder because the
 * constructor is package-private. The builder starts with a null time range, so building without
 * setTimeRange yields Metadata whose getTimeRange returns null, and readers must handle that.
 */
package app.telemetry;

public final class Metadata {

    private static final Metadata EMPTY = newBuilder().build();
    private final app.telemetry.TimeRange timeRange;

    Metadata(app.telemetry.TimeRange timeRange) {
        this.timeRange = timeRange;
    }

    public static Metadata.MetadataBuilder newBuilder() {
        return new Metadata.MetadataBuilder();
    }

    public app.telemetry.TimeRange getTimeRange() {
        return this.timeRange;
    }

    public static final class MetadataBuilder {
        private app.telemetry.TimeRange timeRange = null;

        MetadataBuilder() {
        }

        public Metadata build() {
            return new Metadata(this.timeRange);
        }

        public Metadata.MetadataBuilder setTimeRange(app.telemetry.TimeRange timeRange) {
            this.timeRange = timeRange;
            return this;
        }
    }
}
