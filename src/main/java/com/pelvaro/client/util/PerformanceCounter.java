package com.pelvaro.client.util;

import java.util.Arrays;

/**
 * performance counter class--i'm not sure if this functionality is available elsewhere
 * it will give us (min, max, avg) stats on a given operation, such as executing a branch
 * of code or waiting for an event.  any exception along the way will result in undefined
 * stats gathering.  there are a few performance-related options that primarily impact
 * memory use and speed in various ways.<br><br>
 *
 * BeginStopwatch corresponds to when the operation is available to begin.  this may occur
 * before the operation can actually begin if it waits on available resources, blocks, etc for
 * performance reasons.  EndStopwatch should be the complement of that.  for stuff like
 * waiting for an available thread and then processing an event with that thread, want to
 * put BeginStopwatch before the thread blocks for a thread and put EndStopwatch after the
 * thread is done.  if you're interested in only stats like how long it takes to process
 * the event being awakened by the event, then BeginStopwatch would be after EndStopwatch
 * in the function for waiting for an available thread.
 */
public class PerformanceCounter
{
    private final String m_strDescription;

    //the number of consecutive successful (completed) iterations to keep fast-access
    // records for.  good for getting stats info for 1-5 seconds ago or so (5 sec = 5000/dt)
    private static final int HISTORYBUFFERS_SIZE = 1000;
    private final boolean m_bKeepHistory;

    //set to true to make it okay to -not- provide an EndStopwatch() for one or more
    // BeginStopwatch() calls.  otherwise, any such call would force an exception.
    // that said, use of this option is potentially discouraged as it would limit the range of
    // data you might some day consider accessing
    private final boolean m_bTolerateConsecutiveBegins;
    /**
     * -1 means the stopwatch is not running.
     */
    private long m_lStopwatchStartTime = -1;

    //set to true to make it okay to -not- provide a BeginStopwatch() for one or more
    // EndStopwatch() calls.  otherwise, any such call would force an exception.
    private final boolean m_bTolerateConsecutiveEnds;

    //arrays to hold info about each operation
    private volatile int m_iIndexCurrent = 0;
    private volatile long m_alBeginTimes[];
    private volatile long m_alEndTimes[];

    //semi-arbitrary number of undefined operations to allow stats records to overlap before
    // new data is corrupted by old data
    // this could be replaced by a constructor arg with a semi-large default value if speed
    // or memory are an issue
    private final static int DATACOMPLETES_SIZE = 10;

    //stats collected for all data, though this will wrap around (at about 2^64 elapsed ticks)
    private volatile Stats m_statscompleteCurrent;

    //array of statistics for completed (past) data, and an index into this array.  these
    // stats are kept independently of the stats records available in the fast-use areas
    // of this class, so they have no access restrictions or performance considerations--they
    // are single-writer with no concurrency problems.
    private Stats m_astatsComplete[] = new Stats[DATACOMPLETES_SIZE];
    private int m_iStatsCompleteIndex = 0;

    //the default format string used for FormatData(), toString(), etc
    private String m_strDefaultFormatString;

    //stats structure--just holds stats like num iterations, etc
    public static class Stats
    {
        public Stats()
        {
            reset();
        }

        public void reset()
        {
            lNumIterations = 0;
            lTotalDurationNanos = 0;
            lMaxDurationNanos = 0;
            lMinDurationNanos = Long.MAX_VALUE;
        }

        public long lNumIterations;
        public long lMaxDurationNanos;
        public long lMinDurationNanos;
        public long lTotalDurationNanos;
    }

    //data structure to hold all of the stats for this counter
    public static class Data
    {
        public Data()
        {
            statsComplete = new Stats();
            statsRecent = new Stats();
        }

        public void reset()
        {
            statsComplete.reset();
            statsRecent.reset();
            bHistoryBufferOverflow = false;
        }

        public String strDescription;   //counter name/description as provided at construction
        public Stats statsComplete;     //the statistics derived from the completed history records
        public Stats statsRecent;       //the statistics derived from the fast-access history records

        public int iRecentPeriodMillis; //the last request specified for the stats recent history period

        //set to true if there were so many iterations in the specified history period that one
        // or more records could have been dropped
        public boolean bHistoryBufferOverflow;
    }
    private Data m_dataScratchForToString = new Data();

    /**
     * constructor
     *
     * @param strDescription  a user-friendly name for what we measure.  this is used only
     * for easy identification of measured blocks.
     *
     * @param keepHistory  true to allocate history buffers, false to not do this (which will
     *  force the time period arg to only valid if it's <= 0
     *
     * @param tolerateConsecutiveBegins  set to true to make it okay to -not- provide an
     *  EndStopwatch() for one or more BeginStopwatch() calls.  otherwise a second
     *  BeginStopWatch call would force an exception.  when tolerated, a second
     *  BeginStopwatch() call just restarts the stopwatch
     *
     * @param tolerateConsecutiveEnds  set to true to make it okay to -not- provide a
     *  BeginStopwatch() for one or more EndStopwatch() calls.  this is okay but these ends
     *  would not be included in the stats
     */
    public PerformanceCounter(String strDescription, boolean keepHistory,
        boolean tolerateConsecutiveBegins, boolean tolerateConsecutiveEnds)
    {
        m_strDescription = strDescription;
        m_bKeepHistory = keepHistory;
        m_bTolerateConsecutiveBegins = tolerateConsecutiveBegins;
        m_bTolerateConsecutiveEnds = tolerateConsecutiveEnds;

        m_strDefaultFormatString =
            m_strDescription + " performance: %d iterations, %s avg, %s max, %s min";
        if (m_bKeepHistory)
        {
            m_strDefaultFormatString +=
                " (recent: %d iterations in %dms, %s avg, %s max, %s min)";

            m_alBeginTimes = new long[HISTORYBUFFERS_SIZE];
            Arrays.fill(m_alBeginTimes, -1);
            m_alEndTimes = new long[HISTORYBUFFERS_SIZE];
            Arrays.fill(m_alEndTimes, -1);
        }

        // All slots are allocated up front so EndStopwatch never allocates.
        for(int i = 0; i < DATACOMPLETES_SIZE; i++)
            m_astatsComplete[i] = new Stats();
        m_statscompleteCurrent = m_astatsComplete[0];
    }

    /**
     * begins an operation--this should only be called immediately before the operation is
     * initially available to execute (which may be before it actually starts running if it
     * depends on hardware or software constraints in threads, blocking, etc)
     */
    public void BeginStopwatch()
    {
        // Unless tolerated, a second Begin before an End throws. When tolerated, the earlier start
        // is lost.
        if ( (!m_bTolerateConsecutiveBegins) && (m_lStopwatchStartTime != -1))
            throw new RuntimeException();

        m_lStopwatchStartTime = System.nanoTime();
    }

    /**
     * like BeginStopwatch(), but only when the opration has completed
     */
    public void EndStopwatch()
    {
        //take the timestamp first so it is as up-to-date as possible
        long lNow = System.nanoTime();

        // An End with no Begin is either ignored or throws; it is never counted.
        if (m_lStopwatchStartTime == -1)
        {
            if (!m_bTolerateConsecutiveEnds)
                throw new RuntimeException();
        }
        else
        {
            //make some local copies
            long lStartTime = m_lStopwatchStartTime;
            m_lStopwatchStartTime = -1;

            final long lDuration = lNow - lStartTime;

            // Only slots 0 and 1 are used, taking turns. Each new total is built in the slot not
            // currently published, and then the reference is swapped, so readers see a full set
            // rather than a half-written one.
            m_iStatsCompleteIndex = (m_iStatsCompleteIndex + 1) % 2;
            Stats statscompleteNew = m_astatsComplete[m_iStatsCompleteIndex];
            // Each value is derived from the current published set. For example, if the current
            // set has 4 iterations totalling 40ns and this duration is 12ns, the new set has 5
            // iterations and 52ns, with max 12 if the old max was below 12.
            statscompleteNew.lNumIterations = m_statscompleteCurrent.lNumIterations + 1;
            statscompleteNew.lTotalDurationNanos = m_statscompleteCurrent.lTotalDurationNanos + lDuration;
            if (lDuration > m_statscompleteCurrent.lMaxDurationNanos)
                statscompleteNew.lMaxDurationNanos = lDuration;
            else
                statscompleteNew.lMaxDurationNanos = m_statscompleteCurrent.lMaxDurationNanos;
            if (lDuration < m_statscompleteCurrent.lMinDurationNanos)
                statscompleteNew.lMinDurationNanos = lDuration;
            else
                statscompleteNew.lMinDurationNanos = m_statscompleteCurrent.lMinDurationNanos;

            //newly calculated stats now exposed
            m_statscompleteCurrent = statscompleteNew;

            if (m_bKeepHistory)
            {
                //don't bail if 2 thread access the buffers at once--just allow one of the iterations
                // to be screwed up
                final int iNewIndex = (m_iIndexCurrent + 1) % HISTORYBUFFERS_SIZE;
                // Both times are stored before the index is published, so a reader that follows
                // m_iIndexCurrent finds a filled slot.
                m_alBeginTimes[iNewIndex] = lStartTime;
                m_alEndTimes[iNewIndex] = lNow;

                //once we publish the index, we've softly committed
                m_iIndexCurrent = iNewIndex;
            }
        }
    }

    /**
     * retrieves complete current stats with recent stats for an arbitrary time period
     * specified by the user.
     *
     * @param dataOut  receives the stats.  its iRecentPeriodMillis field is the period to
     *  calculate recent stats for, though if this period covers more than
     *  HISTORYBUFFERS_SIZE iterations, then it may not be representative of
     *  the entire period requested (though it can be since the iterations will represent
     *  some number of period-specific millis for iterations that have already ended and are
     *  sort of like random samplings)
     */
    public void GetData(Data dataOut)
    {
        long lNow = System.nanoTime();
        // reset keeps iRecentPeriodMillis, which acts as the input to this call.
        dataOut.reset();
        dataOut.strDescription = m_strDescription;

        //ensure consistent complete set
        dataOut.statsComplete.lMaxDurationNanos = m_statscompleteCurrent.lMaxDurationNanos;
        dataOut.statsComplete.lMinDurationNanos = m_statscompleteCurrent.lMinDurationNanos;
        dataOut.statsComplete.lNumIterations = m_statscompleteCurrent.lNumIterations;
        dataOut.statsComplete.lTotalDurationNanos = m_statscompleteCurrent.lTotalDurationNanos;

        // With no iterations, min would still be Long.MAX_VALUE, so it is shown as 0.
        if (dataOut.statsComplete.lNumIterations == 0)
            dataOut.statsComplete.lMinDurationNanos = 0;

        // Without history buffers there is nothing to scan, so the period is forced to 0 and
        // FormatData uses the shorter format.
        if (!m_bKeepHistory)
            dataOut.iRecentPeriodMillis = 0;

        if (dataOut.iRecentPeriodMillis > 0)
            dataOut.bHistoryBufferOverflow = CalculateRecentData(dataOut.statsRecent,
                dataOut.iRecentPeriodMillis, lNow);

        //tweak some non-detectice data before returning
        if (dataOut.statsRecent.lMinDurationNanos == Long.MAX_VALUE)
            dataOut.statsRecent.lMinDurationNanos = 0;
    }

    /**
     * gets a formatted stats string for the last 1000ms
     */
    public String toString()
    {
        int iDefaultPeriodMillis = 1000;
        return toString(iDefaultPeriodMillis);
    }

    /**
     * gets a formatted stats string for the given recent history period
     *
     * @param iRecentPeriodMillis  any valid integer, though if it covers a lot of iterations
     *  then the stats returned may be time-inaccurate and lack representation of the entire
     *  period requested
     */
    public String toString(int iRecentPeriodMillis)
    {
        return toString(m_strDefaultFormatString, iRecentPeriodMillis);
    }

    /**
     * gets a formatted stats string given a user-specified string and recent history period
     *
     * @param iRecentPeriodMillis  see toString(iRecentPeriodMillis) as this applies here too
     */
    public String toString(String strFormat, int iRecentPeriodMillis)
    {
        //toString() is allowed, but by enabling this we have no guarantee as to the
        // completeness of our data--iterations are informative then, but not particularly
        // exhaustive in terms of the period length requested.  so this may suck.
        m_dataScratchForToString.iRecentPeriodMillis = iRecentPeriodMillis;

        GetData(m_dataScratchForToString);
        return FormatData(m_dataScratchForToString, strFormat);
    }

    /**
     * produces a string from the given data--this can be offered for subclasses to
     * override in order to produce compatability with particular monitor requirements
     * that we may cater to
     */
    public String FormatData(Data data)
    {
        return FormatData(data, m_strDefaultFormatString);
    }

    /**
     * produces a string from the given data returning the given format--this can be offered
     * for subclasses to override in order to produce compatability with particular monitor
     * requirements that we may cater to
     *
     * @param strFormat  the format to return the string in.  consult java Formatter class
     *  for details here, but suffice to say there are params for tick string types and for
     *  number types after the initial %

     */
    public String FormatData(Data data, String strFormat)
    {
        // The number of arguments must match the format: the default format has recent fields only
        // when history is kept, and GetData sets the period to 0 otherwise.
        if (data.iRecentPeriodMillis <= 0)
            return String.format(strFormat,
                data.statsComplete.lNumIterations,
                FormatRate(data.statsComplete.lTotalDurationNanos,
                    data.statsComplete.lNumIterations),
                FormatTime(data.statsComplete.lMaxDurationNanos),
                FormatTime(data.statsComplete.lMinDurationNanos));
        else
            return String.format(strFormat,
                data.statsComplete.lNumIterations,
                FormatRate(data.statsComplete.lTotalDurationNanos,
                    data.statsComplete.lNumIterations),
                FormatTime(data.statsComplete.lMaxDurationNanos),
                FormatTime(data.statsComplete.lMinDurationNanos),
                data.statsRecent.lNumIterations,
                data.iRecentPeriodMillis,
                FormatRate(data.statsRecent.lTotalDurationNanos,
                    data.statsRecent.lNumIterations),
                FormatTime(data.statsRecent.lMaxDurationNanos),
                FormatTime(data.statsRecent.lMinDurationNanos)
                );
    }

    /**
     * tallies stats for recent operations that end during the given period
     *
     * @param iRecentPeriodMillis  any valid positive int, zero, or negative (bad f-in call)
     * @param statsRecent  a Stats object the tallies are added to
     * @return true if the whole history buffer was used, so there may be more data
     */
    private boolean CalculateRecentData(Stats statsRecent, int iRecentPeriodMillis, long lNow)
    {
        //process data backwards and tally/collect
        final long lRecentPeriodMillis = (long)iRecentPeriodMillis * 1000000;
        // The scan walks backward from the newest record and stops at the first one that is
        // unfilled (-1), out of order, or older than the window. Records are assumed to be in time
        // order.
        int iIndexStart = m_iIndexCurrent;
        int iIndex = iIndexStart;
        while(true)
        {
            final long lBegin = m_alBeginTimes[iIndex];
            final long lEnd = m_alEndTimes[iIndex];

            if ( (lEnd != -1) && (lBegin <= lEnd) &&
                 ((lEnd <= lNow) && (lBegin >= lNow - lRecentPeriodMillis)) )
            {
                long lDuration = lEnd - lBegin;

                statsRecent.lNumIterations++;
                statsRecent.lTotalDurationNanos += lDuration;
                if (lDuration > statsRecent.lMaxDurationNanos)
                    statsRecent.lMaxDurationNanos = lDuration;
                if (lDuration < statsRecent.lMinDurationNanos)
                    statsRecent.lMinDurationNanos = lDuration;
            }
            else
            {
                //first invalid time == no more recent times
                break;
            }

            //backup an index, and only stop if we reached the start and are going around again
            if (--iIndex < 0)
                iIndex = HISTORYBUFFERS_SIZE - 1;
            // A full lap stops the scan, so at most HISTORYBUFFERS_SIZE records are counted.
            if (iIndex == iIndexStart)
                break;
        }

        //if there may be more data, say so
        return (statsRecent.lNumIterations == HISTORYBUFFERS_SIZE);
    }

    /**
     * formats a rate as a string.  note that this will never cause a Div0
     */
    private String FormatRate(long lNumerator, long lDenominator)
    {
        if (lDenominator == 0)
            return "---";
        
        return FormatTime(lNumerator/lDenominator);
    }

    /**
     * formats a duration in nanoseconds as a string
     */
    private String FormatTime(long lNanos)
    {
        String strToReturn;

        //if tick duration is over 100us, then we'll output in milliseconds, else nanoseconds
        if (lNanos < 100000)
        	strToReturn = String.format("%d ns", lNanos);
        else
            strToReturn = String.format("%.2f ms", ((float)lNanos)/1e6f);

        return strToReturn;
    }
}
