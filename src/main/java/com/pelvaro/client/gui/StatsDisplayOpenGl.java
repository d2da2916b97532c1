/*
 * Builds a fixed-width text table of timing statistics for an OpenGL drawing path. Drawing code
 * fetches a holder of seven named PerformanceCounter objects through GetCounters. BuildStatsString
 * reads the holder once and writes one line per counter into a char buffer through
 * GetPerfCounterString, which uses FormatTime and LongToChars for the columns. Each line holds a
 * description, iteration count, and average, max and min time, then the same four for the recent
 * period when a rate period is set. ResetStats replaces the whole holder instead of clearing each
 * counter.
 */
package com.pelvaro.client.gui;

import android.app.Activity;

import com.pelvaro.client.util.PerformanceCounter;

public class StatsDisplayOpenGl extends StatsDisplay
{

    /**
     * Width of a time column: FormatTime always writes exactly six chars, and the dash run used
     * when there is no data has the same width, so the columns line up.
     */
    private final static int TIMELENGTH=6;
    private final static int DESCRIPTIONSLENGTH=8;
    private final static int NUMBERLENGTH=6;
    /**
     * Room one counter line needs: 8 description + 1 + 6 count + 1 + 6 avg + 1 + 6 max + 1 + 6 min
     * = 36, plus 28 for the recent block (four more spaced six-char fields), giving 64.
     */
    private final static int PERFCOUNTER_STRINGSIZE=64;
    private final static int NUMPERFCOUNTERS=9;

    /**
     * Volatile so a holder swapped in by ResetStats is seen by the thread that builds the string;
     * a reader that keeps one reference sees a single, consistent set of counters.
     */
    private volatile OpenGlPerfCountersHolder m_perfCounterHolder = CreatePerfCounters();

    public StatsDisplayOpenGl(Activity context, int iUpdatePeriodInMilliseconds, int iRatePeriodInMilliseconds, boolean bPermanentStats)
    {
        super(context, iUpdatePeriodInMilliseconds, iRatePeriodInMilliseconds, bPermanentStats, 0xFF00C000, 0xFF404040);
    }

    public OpenGlPerfCountersHolder GetCounters()
    {
        return m_perfCounterHolder;
    }

    public void ResetStats()
    {
        // Callers that cached the previous holder keep updating counters that are no longer
        // displayed, so they should call GetCounters again after a reset.
        m_perfCounterHolder = CreatePerfCounters();
    }

    protected String BuildStatsString()
    {
        PerformanceCounter.Data pcData = new PerformanceCounter.Data();
        OpenGlPerfCountersHolder holder = m_perfCounterHolder;  //copy the reference.  This lets us not lock as long as we're only reading.
        // Chars past the last written newline keep their default zero value and are still part of
        // the returned String.
        char[] acStats = new char[584];
        int iIndex=0;
        {
            iIndex=GetPerfCounterString(pcData, holder.perfTotalOnDraw, acStats, iIndex);
            acStats[iIndex++]='\n';
            iIndex=GetPerfCounterString(pcData, holder.perfBetweenDraws, acStats, iIndex);
            acStats[iIndex++]='\n';

            iIndex=GetPerfCounterString(pcData, holder.perfTotalYUVSessionSurface, acStats, iIndex);
            acStats[iIndex++]='\n';
            iIndex=GetPerfCounterString(pcData, holder.perfLoadYTexture, acStats, iIndex);
            acStats[iIndex++]='\n';
            iIndex=GetPerfCounterString(pcData, holder.perfLoadUVTexture, acStats, iIndex);
            acStats[iIndex++]='\n';

            iIndex=GetPerfCounterString(pcData, holder.perfTotalRgbaSessionSurface, acStats, iIndex);
            acStats[iIndex++]='\n';
            iIndex=GetPerfCounterString(pcData, holder.perfLoadRgbaTexture, acStats, iIndex);
            acStats[iIndex++]='\n';
        }
        return new String(acStats);
    }

    private int GetPerfCounterString(PerformanceCounter.Data pcData, PerformanceCounter perfcounter, char[] acOut, int iIndex)
    {
        // Writes nothing and returns the index unchanged when fewer than 64 chars remain, so a
        // line is never cut off partway.
        if( acOut.length - iIndex >= PERFCOUNTER_STRINGSIZE)
        {
            // The rate period is passed to the counter through pcData before GetData fills the
            // complete and recent statistics.
            pcData.iRecentPeriodMillis=m_iRatePeriodInMilliseconds;

            perfcounter.GetData(pcData);

            // Requires a description of at least eight chars, which is why CreatePerfCounters pads
            // every name with spaces to exactly eight.
            for(int i = 0; i < DESCRIPTIONSLENGTH; i++)
            {
                acOut[iIndex++] = pcData.strDescription.charAt(i);
            }

            acOut[iIndex++] = ' ';
            //Place the num iterations
            {
                iIndex=LongToChars(pcData.statsComplete.lNumIterations , acOut, iIndex);
                acOut[iIndex++] = ' ';
            }

            //Place the averages
            {
                long lAverageTime;
                // With no iterations the average would divide by zero, so a six-dash placeholder
                // is written; max and min are still formatted.
                if (pcData.statsComplete.lNumIterations == 0)
                {
                    for(int i=0; i < TIMELENGTH; i++)
                    {
                        acOut[iIndex++]= '-';
                    }
                }
                else
                {
                    lAverageTime=pcData.statsComplete.lTotalDurationNanos / pcData.statsComplete.lNumIterations;
                    iIndex = FormatTime(lAverageTime, acOut, iIndex);
                }
                acOut[iIndex++] = ' ';
                iIndex = FormatTime(pcData.statsComplete.lMaxDurationNanos, acOut, iIndex);
                acOut[iIndex++] = ' ';
                iIndex = FormatTime(pcData.statsComplete.lMinDurationNanos, acOut, iIndex);
            }

            {
                // When the rate period is zero or negative, the recent block is left out and the
                // line is 36 chars long.
                if (m_iRatePeriodInMilliseconds > 0)
                {
                    acOut[iIndex++] = ' ';

                    //Place the num iterations
                    iIndex = LongToChars(pcData.statsRecent.lNumIterations , acOut, iIndex);

                    acOut[iIndex++] = ' ';

                    //Place the averages
                    {
                        long lAverageTime;
                        if (pcData.statsRecent.lNumIterations == 0)
                        {
                            for(int i=0; i < TIMELENGTH; i++)
                            {
                                acOut[iIndex++]= '-';
                            }
                        }
                        else
                        {
                            lAverageTime=pcData.statsRecent.lTotalDurationNanos/pcData.statsRecent.lNumIterations;
                            iIndex = FormatTime(lAverageTime, acOut, iIndex);
                        }
                        acOut[iIndex++] = ' ';
                        iIndex = FormatTime(pcData.statsRecent.lMaxDurationNanos, acOut, iIndex);
                        acOut[iIndex++] = ' ';
                        iIndex = FormatTime(pcData.statsRecent.lMinDurationNanos, acOut, iIndex);
                    }
                }
            }

        }
        return(iIndex);
    }

    private OpenGlPerfCountersHolder CreatePerfCounters()
    {
        OpenGlPerfCountersHolder holder = new OpenGlPerfCountersHolder();

        // Each description is exactly eight chars, matching DESCRIPTIONSLENGTH.
        holder.perfTotalOnDraw = new PerformanceCounter("OnDraw  ", true, false, false);
        holder.perfBetweenDraws = new PerformanceCounter("BetwDraw", true, true, true);

        holder.perfTotalYUVSessionSurface = new PerformanceCounter("YuvSurf ", true, false, false);
        holder.perfLoadYTexture = new PerformanceCounter("LoadY   ", true, false, false);
        holder.perfLoadUVTexture = new PerformanceCounter("LoadUV  ", true, false, false);

        holder.perfTotalRgbaSessionSurface = new PerformanceCounter("RgbaSurf", true, false, false);
        holder.perfLoadRgbaTexture = new PerformanceCounter("LoadRgba", true, false, false);

        return holder;
    }

    /**
     * Plain mutable container; its fields are filled only by CreatePerfCounters, and
     * BuildStatsString reads each of the seven.
     */
    public static class OpenGlPerfCountersHolder
    {
        public  PerformanceCounter perfTotalOnDraw;
        public PerformanceCounter perfBetweenDraws;

        public  PerformanceCounter perfTotalYUVSessionSurface;
        public PerformanceCounter perfLoadYTexture;
        public PerformanceCounter perfLoadUVTexture;

        public PerformanceCounter perfTotalRgbaSessionSurface;
        public PerformanceCounter perfLoadRgbaTexture;
    };

    private static int FormatTime(long lNanos, char[] acOutput, int iIndex)
    {
        // When there is not enough room, the rest of the buffer is filled with dashes and the
        // index is returned at the buffer's end.
        if(iIndex + 6 >= acOutput.length )
        {
            for(;iIndex < acOutput.length; iIndex++)
            {
                acOutput[iIndex] =  '-';
            }
            return(iIndex);
        }
        // Values above this limit are shown as "ovrflw", so the scaled value divided down at most
        // nine times stays below 1000.
        if (lNanos > 999999999999L)
        {
            acOutput[iIndex++] =  'o';
            acOutput[iIndex++] =  'v';
            acOutput[iIndex++] =  'r';
            acOutput[iIndex++] =  'f';
            acOutput[iIndex++] =  'l';
            acOutput[iIndex++] =  'w';

            return(iIndex);
        }

        int iMagnitude=0;
        // Drops decimal digits until three significant digits remain; iMagnitude counts the digits
        // dropped. For example, 1,234,567 ns is reduced four times to 123, so iMagnitude is 4.
        for( ;iMagnitude < 9 && lNanos >= 1000; iMagnitude++)
        {
            lNanos /= 10;
        }
        if (lNanos >= 1000)
        {
            lNanos=999;
        }
        // Every path writes exactly four chars for the number: three digits plus either a leading
        // space or one decimal point.
        if (iMagnitude % 3 == 0)
        {
            //No decimal point at this magnitude, pad with a space instead
            acOutput[iIndex++] = ' ';
        }
        acOutput[iIndex++] = (char)( '0' + lNanos/100);

        // Continuing the example, iMagnitude 4 gives 4 % 3 == 1, so the output is "1.23ms". 12,345
        // ns gives iMagnitude 2 and "12.3us". 45 ns gives iMagnitude 0 and " 045ns".
        if (iMagnitude % 3 == 1)
        {
            //Tens position, add decimal before tens
            acOutput[iIndex++] =  '.';
        }
        lNanos %= 100;
        acOutput[iIndex++] = (char)( '0' + lNanos/10);

        if (iMagnitude % 3 == 2)
        {
            //Units position, add decimal before units
            acOutput[iIndex++] =  '.';
        }
        lNanos %= 10;
        acOutput[iIndex++] = (char)( '0' + lNanos);


        // The unit comes from the magnitude band: 0 is ns, 1 to 3 is us, 4 to 6 is ms, and 7 to 9
        // is s. Seconds get a trailing space so the field stays six chars.
        if (iMagnitude == 0)
        {
            acOutput[iIndex++] =  'n';
            acOutput[iIndex++] =  's';
        }
        else if (iMagnitude <= 3)
        {
            acOutput[iIndex++] =  'u';
            acOutput[iIndex++] =  's';
        }
        else if (iMagnitude <= 6)
        {
            acOutput[iIndex++] =  'm';
            acOutput[iIndex++] =  's';
        }
        else
        {
            acOutput[iIndex++] =  's';
            acOutput[iIndex++] =  ' ';
        }
        return(iIndex);
    }

    /**
     * Right-aligns a count in exactly six chars, so 42 becomes "    42". Values above 999999 print
     * as "ovrflw", and a buffer without enough room is filled with dashes up to its end.
     */
    private static int LongToChars(long l, char[] acOutput, int iIndex)
    {
        boolean bStartedDigits=false;
        long lPosition=100000;
        if( iIndex + 6 >= acOutput.length )
        {
            for(;iIndex < acOutput.length; iIndex++)
            {
                acOutput[iIndex] =  '-';
            }
        }
        else if (l > 999999L)
        {
            acOutput[iIndex++] =  'o';
            acOutput[iIndex++] =  'v';
            acOutput[iIndex++] =  'r';
            acOutput[iIndex++] =  'f';
            acOutput[iIndex++] =  'l';
            acOutput[iIndex++] =  'w';
        }
        else
        {
            for(int i=0; i < 6; i++)
            {
                long lCurrentVal;

                lCurrentVal=l / lPosition;
                // The i < 5 test forces the last position to print a digit, so zero is shown as "
                // 0" instead of six spaces.
                if (lCurrentVal == 0 && !bStartedDigits && i < 5)
                {
                    //Put spaces before digits if this and all previous positions are zeros
                    acOutput[iIndex++] =  ' ';
                }
                else
                {
                    acOutput[iIndex++] = (char)( '0' + lCurrentVal);
                    bStartedDigits=true;
                }
                l %= lPosition;
                lPosition /= 10;
            }
        }
        return(iIndex);
    }
}
