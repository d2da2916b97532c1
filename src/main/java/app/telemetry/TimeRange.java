/*
 * Immutable start and end times in milliseconds, created through TimeRangeBuilder because the
 * constructor is package-private. Both default to 0, and build stores the values as given, so an
 * end earlier than the start is kept.
 */
package app.telemetry;

public final class TimeRange {

    private static final TimeRange EMPTY = newBuilder().build();
    private final long startMillis;
    private final long endMillis;

    TimeRange(long startMillis, long endMillis) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    public static TimeRangeBuilder newBuilder() {
        return new TimeRangeBuilder();
    }

    public long getStartMillis() {
        return this.startMillis;
    }

    public long getEndMillis() {
        return this.endMillis;
    }

    public static final class TimeRangeBuilder {
        private long startMillis = 0L;
        private long endMillis = 0L;

        TimeRangeBuilder() {
        }

        public TimeRange build() {
            return new TimeRange(this.startMillis, this.endMillis);
        }

        /**
         * Setters return the same builder, so calls can be chained before build.
         */
        public TimeRangeBuilder setStartMillis(long startMillis) {
            this.startMillis = startMillis;
            return this;
        }

        public TimeRangeBuilder setEndMillis(long endMillis) {
            this.endMillis = endMillis;
            return this;
        }
    }
}
