package com.pelvaro.hdx.client.util;

import java.util.Arrays;

/**
 * A timer that records performance data 
 */
public class PerfTimer {

    /**
     * Running totals of durations in nanoseconds; min starts at Long.MAX_VALUE so that the first
     * sample always replaces it.
     */
    static public class Bucket {
        /**
         * The total number of samples.
         */
    	private long count;
        /**
         * The total of all the end - start times.
         */
    	private long total;
        /**
         * The longest time seen.
         */
    	private long max;
        /**
         * The shortest time seen.
         */
    	private long min;

        /**
         * Create a new bucket
         */
        public Bucket() {
            super();
            reset();
        }

        static long maxOf(Bucket bucket) {
            return bucket.max;
        }

        static long minOf(Bucket bucket) {
            return bucket.min;
        }

        static long countOf(Bucket bucket) {
            return bucket.count;
        }

        static long totalOf(Bucket bucket) {
            return bucket.total;
        }

        static void setMax(Bucket bucket, long max) {
            bucket.max = max;
        }

        static void setMin(Bucket bucket, long min) {
            bucket.min = min;
        }

        static void setCount(Bucket bucket, long count) {
            bucket.count = count;
        }

        static void setTotal(Bucket bucket, long total) {
            bucket.total = total;
        }

        public long getMax() {
            return max;
        }

        public long getMin() {
            return min;
        }

        public long getCount() {
            return count;
        }

        public long getTotal() {
            return total;
        }

        /**
         * Reset the count to zero and clear the tallies
         */
        void reset() {
            this.count = 0;
            this.total = 0;
            this.max = 0;
            // MAX_VALUE marks "no sample yet"; takeSnapshot replaces it with 0 before the value is
            // reported.
            this.min = Long.MAX_VALUE;
        }

    }

    /**
     * Snapshot of a timer: overall totals plus a recent window; count is the window length in
     * milliseconds.
     */
    static public class Stats {
        private String label;
        private int count;
        private boolean active;
        private Bucket overall = new Bucket();
        private Bucket window = new Bucket();

        static int countOf(Stats stats) {
            return stats.count;
        }

        static Bucket overallOf(Stats stats) {
            return stats.overall;
        }

        static Bucket windowOf(Stats stats) {
            return stats.window;
        }

        static void assignActive(Stats stats, boolean active) {
            stats.active = active;
        }

        static void assignCount(Stats stats, int count) {
            stats.count = count;
        }

        static void assignLabel(Stats stats, String label) {
            stats.label = label;
        }

        public Bucket getOverall() {
            return overall;
        }

        public Bucket getWindow() {
            return window;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Reset the current state to zero.
         */
        void reset() {
            overall.reset();
            window.reset();
            active = false;
        }

        /**
         * Assign the count.
         *
         * @param count the new count
         */
        public void setCount(int count) {
            this.count = count;
        }

    }

    /**
     * The start time. If it is not -1, then timing is in progress,
     * otherwise it is not active.
     */
    private long startNanos = -1;
    /**
     * If this timer should tolerate an immediate call to start() again.
     */
    private final boolean allowNestedStart;
    /**
     * If this timer should tolerate a call to stop() without a start()
     */
    private final boolean allowUnmatchedStop;
    /**
     * The default format to use for this timer.
     */
    private String format;
    /**
     * The last position that a start/end pair was written to. If it hits
     * RECENT_COUNT it will wrap around.
     */
    volatile private int sampleIndex = 0;
    /**
     * The name that is included in the report string.
     */
    private final String name;
    /**
     * A tuple-buffer of recent start/end tuples.
     */
    volatile private long[] recentStarts;
    volatile private long[] recentEnds;
    /**
     * The latest bucket from the latest stop(). This gets swapped between the first two buckets.
     */
    volatile private Bucket latestBucket;

    /**
     * The actual buckets.
     */
    private Bucket[] buckets = new Bucket[10];
    /**
     * The last used index for buckets.
     */
    private int bucketIndex = 0;
    /**
     * The number of recent samples to take into account.
     */
    final static private int RECENT_COUNT = 1000;
    /**
     * A snapshot.
     */
    private Stats snapshot = new Stats();
    private final boolean trackRecent;

    /**
     * Create a new instance.
     *
     * @param name the name included in the report string
     * @param threadSafe if recent start/end samples should be tracked
     * @param allowNestedStart if this should allow nested starts
     * @param mayStopBeforeStart if stop() may be called without a matching start()
     */
    public PerfTimer(String name, boolean threadSafe, boolean allowNestedStart, boolean mayStopBeforeStart) {
        // threadSafe only enables recent-sample tracking; nothing here is synchronized.
        this.name = name;
        this.trackRecent = threadSafe;
        this.allowNestedStart = allowNestedStart;
        this.allowUnmatchedStop = mayStopBeforeStart;

        this.format = name + " performance: %d iterations, %s avg, %s max, %s min";
        if (trackRecent) {
            this.format += " (recent: %d iterations in %dms, %s avg, %s max, %s min)";

            this.recentStarts = new long[RECENT_COUNT];
            // -1 marks a slot that was never filled, and accumulateRecent stops when it reaches
            // one.
            Arrays.fill(this.recentStarts, -1L);
            this.recentEnds = new long[RECENT_COUNT];
            Arrays.fill(this.recentEnds, -1L);
        }

        for (int i = 0; i < buckets.length; i++) {
        	buckets[i] = new Bucket();
        }
        // Two of the buckets are used alternately, each one built from the other's totals.
        this.latestBucket = buckets[0];
    }

    private boolean accumulateRecent(Bucket window, int count, long end) {
    	
    	// count is in milliseconds; for example, 1000 ms gives a window of 1e9 ns ending at end.
    	long duration = count * 1000000L; // convert from ms to nanos
        long start = end - duration;
        int lastIndex = sampleIndex;
        
        // walk backwards from the latest sample until one falls outside the window
        for (final int sampleIndex = lastIndex; true; ) {
        	final long sampleStart = recentStarts[lastIndex];
        	final long sampleEnd = recentEnds[lastIndex];
        	
            // Stops at an empty slot, an inconsistent pair, or a sample not wholly inside [start,
            // end].
            if (sampleEnd == -1 || sampleStart > sampleEnd || sampleEnd > end || sampleStart < start) {
                break;
            }
            
       		long dur = sampleEnd - sampleStart;
   			Bucket.setCount(window, Bucket.countOf(window) + 1);
   			Bucket.setTotal(window, Bucket.totalOf(window) + dur);
            if (dur > Bucket.maxOf(window)) {
                Bucket.setMax(window, dur);
            }
            if (dur < Bucket.minOf(window)) {
                Bucket.setMin(window, dur);
            }

            lastIndex--;
            if (lastIndex < 0) {
                lastIndex = RECENT_COUNT - 1;
            }
            if (lastIndex == sampleIndex) {
                break;
            }
        }
        
        // Returns true only if all RECENT_COUNT slots fell inside the window.
        return Bucket.countOf(window) == RECENT_COUNT;
    }

    private String formatAverage(long total, long count) {
        if (count == 0) {
            return "---";
        } else {
            return formatDuration(total / count);
        }
    }

    private String formatDuration(long durationNanos) {
        // Durations under 0.1 ms are printed in nanoseconds; longer ones are printed in
        // milliseconds with two decimals.
        if (durationNanos < 100000) {
            String.format("%d ns", 0);
            return String.format("%d ns", durationNanos);
        } else {
            float ms = (float)durationNanos / 1000000f;
            return String.format("%.2f ms", ms);
        }
    }
    
    /**
     * Start a timer.
     */
    public void start() {

    	// startNanos of -1 means idle; a second start without a stop throws unless nesting is
    	// allowed, and a nested start replaces the earlier start time.
    	if (!allowNestedStart && startNanos != -1) {
    		throw new RuntimeException();
    	}

        startNanos = System.nanoTime();
    }

    /**
     * Stop a timer.
     */
    public void stop() {

        long end = System.nanoTime();
        long start = startNanos;
        
    	// if start was not set
        if (start == -1) {
        	if (!allowUnmatchedStop) {
        		// then this is incorrect thus require that either stop is not called multiple times or
        		// allowUnmatchedStop is set during initialization	
        		throw new RuntimeException();
        	}
        	
        	// do nothing...
        	return;
        }        
        
        // Prepare for the next use of this timer.
        this.startNanos = -1;

        long duration = end - start;

        // in a thread- safe timer, this is the place where it needs to sync on
        // this to swap the stats around
        int bucketIndex = this.bucketIndex = (this.bucketIndex + 1) % 2;
        
        Bucket bucket = buckets[bucketIndex];

        // New totals are derived from latestBucket, not from the old contents of the target
        // bucket.
        Bucket.setCount(bucket, Bucket.countOf(latestBucket) + 1);
        Bucket.setTotal(bucket, Bucket.totalOf(latestBucket) + duration);
        if (duration > Bucket.maxOf(latestBucket)) {
            Bucket.setMax(bucket, duration);
        } else {
            Bucket.setMax(bucket, Bucket.maxOf(latestBucket));
        }
        if (duration < Bucket.minOf(latestBucket)) {
            Bucket.setMin(bucket, duration);
        } else {
            Bucket.setMin(bucket, Bucket.minOf(latestBucket));
        }
        
        // Published only after all four fields are set.
        this.latestBucket = bucket;

        if (trackRecent) {
        	// Ring buffer of RECENT_COUNT slots; the newest sample overwrites the oldest.
        	int lastIndex = (sampleIndex + 1) % RECENT_COUNT;
        	
            recentStarts[lastIndex] = start;
            recentEnds[lastIndex] = end;
            
            sampleIndex = lastIndex;
        }
    }

    public String formatStats(Stats stats, String format) {

        // With no window count, only the first four format arguments are passed, to match the
        // shorter default format.
        if (Stats.countOf(stats) <= 0) {
            return String.format(
                format,
                Bucket.countOf(Stats.overallOf(stats)),
                formatAverage(Bucket.totalOf(Stats.overallOf(stats)), Bucket.countOf(Stats
                    .overallOf(stats))),
                formatDuration(Bucket.maxOf(Stats.overallOf(stats))),
                formatDuration(Bucket.minOf(Stats.overallOf(stats))));
        } else {
            return String.format(
                format,
                Bucket.countOf(Stats.overallOf(stats)),
                formatAverage(Bucket.totalOf(Stats.overallOf(stats)), Bucket.countOf(Stats
                    .overallOf(stats))),
                formatDuration(Bucket.maxOf(Stats.overallOf(stats))),
                formatDuration(Bucket.minOf(Stats.overallOf(stats))),
                Bucket.countOf(Stats.windowOf(stats)),
                Stats.countOf(stats),
                formatAverage(Bucket.totalOf(Stats.windowOf(stats)), Bucket.countOf(Stats
                    .windowOf(stats))),
                formatDuration(Bucket.maxOf(Stats.windowOf(stats))),
                formatDuration(Bucket.minOf(Stats.windowOf(stats))));
        }
    }

    /**
     * Make a copy of the current stats.
     *
     * @param stats the destination to store stats in.
     */
    public void takeSnapshot(Stats stats) {

        final long now = System.nanoTime();

        // reset leaves count untouched, so the window length set by report survives.
        stats.reset();

        Stats.assignLabel(stats, this.name);
        Bucket.setMax(Stats.overallOf(stats), Bucket.maxOf(latestBucket));
        Bucket.setMin(Stats.overallOf(stats), Bucket.minOf(latestBucket));
        Bucket.setCount(Stats.overallOf(stats), Bucket.countOf(latestBucket));
        Bucket.setTotal(Stats.overallOf(stats), Bucket.totalOf(latestBucket));

        // An empty timer reports min as 0 instead of MAX_VALUE.
        if (Bucket.countOf(Stats.overallOf(stats)) == 0) {
            Bucket.setMin(Stats.overallOf(stats), 0);
        }

        if (!trackRecent) {
            // Without recent tracking the arrays are null, so the window walk must be skipped.
            Stats.assignCount(stats, 0);
        }

        if (Stats.countOf(stats) > 0) {
            Stats.assignActive(stats, accumulateRecent(Stats.windowOf(stats), Stats.countOf(stats), now));
        }

        if (Bucket.minOf(Stats.windowOf(stats)) == Long.MAX_VALUE) {
            Bucket.setMin(Stats.windowOf(stats), 0);
        }
    }

    /**
     * Create a report on the current performance statistics.
     *
     * @param format the string format to report with
     * @param count the recent time span in milliseconds to report (if supported)
     */
    public String report(String format, int count) {
        // count is the recent window in milliseconds.
        Stats.assignCount(snapshot, count);
        takeSnapshot(snapshot);
        return formatStats(snapshot, format);
    }

    /**
     * Report with the default format over the recent samples.
     */
    @Override
    public String toString() {
        // The default window is RECENT_COUNT milliseconds.
        return report(format, RECENT_COUNT);
    }
}
