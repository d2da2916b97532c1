/*
 * Immutable pair of long counts built through CountRangeBuilder. The constructor is
 * package-private, so code outside app.telemetry gets instances only through newBuilder. Builder
 * fields that are never set stay 0, so newBuilder().build() gives 0 and 0.
 */
package app.telemetry;

public final class CountRange {

    private static final CountRange EMPTY = newBuilder().build();
    private final long firstCount;
    private final long secondCount;

    CountRange(long firstCount, long secondCount) {
        this.firstCount = firstCount;
        this.secondCount = secondCount;
    }

    public static CountRangeBuilder newBuilder() {
        return new CountRangeBuilder();
    }

    public long getSecondCount() {
        return this.secondCount;
    }

    public long getFirstCount() {
        return this.firstCount;
    }

    public static final class CountRangeBuilder {
        private long firstCount = 0L;
        private long secondCount = 0L;

        CountRangeBuilder() {
        }

        public CountRange build() {
            return new CountRange(this.firstCount, this.secondCount);
        }

        /**
         * Setters return the same builder for chaining, and one builder may build several times,
         * each time from its current values.
         */
        public CountRangeBuilder setSecondCount(long secondCount) {
            this.secondCount = secondCount;
            return this;
        }

        public CountRangeBuilder setFirstCount(long firstCount) {
            this.firstCount = firstCount;
            return this;
        }
    }
}
