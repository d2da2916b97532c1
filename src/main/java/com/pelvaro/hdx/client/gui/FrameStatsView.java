package com.pelvaro.hdx.client.gui;

import android.app.Activity;

import com.pelvaro.hdx.client.util.PerfTimer;

import app.receiver.ReceiverConfigHolder;

/**
 * Overlay view to show frame time stats.
 */
public class FrameStatsView extends FloatingTextOverlay
{
    /**
     * Volatile so a thread other than the one that built the timers sees the set assigned in the
     * constructor; getText reads it once into a local.
     */
    private volatile FrameTimings  timings;
    @Override
    protected void onTick(){
        // nothing to do on tick for this overlay
    }
    public FrameStatsView( Activity activity, int x, int y, boolean visible ){
        // The two colours are passed as ARGB: fully opaque text and background.
        super( activity , x, y, visible,  0xFF00C000, 0xFF404040 ); // green and dark gray
        sampleCount = ReceiverConfigHolder.getSettings().getStatsDisplayRatePeriodMillisecondsValue();
        // Every timer is created here, so no FrameTimings getter returns null once construction
        // finishes.
        timings = createTimings();
    }
    private FrameTimings createTimings(){
        FrameTimings t = new FrameTimings();
        // Each label is padded to exactly eight characters because formatRow copies the first
        // eight characters of the label and needs at least that many.
        FrameTimings.setOnDraw( t, new PerfTimer( "OnDraw  ", true, false, false ) );
        // The between-draw timer is the only one built with its last two flags set.
        FrameTimings.setBetweenDraw( t, new PerfTimer( "BetwDraw", true, true, true ) );
        FrameTimings.setYuvSurface( t, new PerfTimer( "YuvSurf ", true, false, false ) );
        FrameTimings.setLoadY( t, new PerfTimer( "LoadY   ", true, false, false ) );
        FrameTimings.setLoadUv( t, new PerfTimer( "LoadUV  ", true, false, false ) );
        FrameTimings.setRgbaSurface( t, new PerfTimer( "RgbaSurf", true, false, false ) );
        FrameTimings.setLoadRgba( t, new PerfTimer( "LoadRgba", true, false, false ) );
        return t;
    }
    /**
     * If the character buffer is big enough, format the value in nanoseconds into it
     * as a six character field: three digits, with either a leading space or a decimal point,
     * followed by a two character unit.
     * Uses "ns"=nanoseconds, "us"=microseconds, "ms"=milliseconds, "s " for seconds.
     * Writes dashes if there is no room and "ovrflw" if the value is too large.
     * @param nanos the number to format
     * @param dest array where to write formatted field
     * @param pos offset in dest at which to start writing
     * @return new position to continue writing at
     */
    private static int formatNanos( long nanos, char[] dest, int pos ){
        final int fieldlen = 6; // character field len, digits of data and unit type
        int unittype = 0; // number of times the value was divided by ten
        final int maxunittype = 9; // at most nine divisions, nanoseconds through seconds
        // The field needs seven free slots, not six, because of the >= test. When there is too
        // little room, the rest of the buffer is filled with dashes and pos ends at dest.length.
        if( pos + fieldlen >= dest.length ){
            while( pos < dest.length ){
                dest[pos++] = '-';
            }
        } else if( nanos > 999999999999L ){
            // this is already over 16 minutes so leave it at that
            dest[pos++] = 'o';
            dest[pos++] = 'v';
            dest[pos++] = 'r';
            dest[pos++] = 'f';
            dest[pos++] = 'l';
            dest[pos++] = 'w';
        } else {
            // The value is cut to three significant digits, and each division by ten is counted.
            // For example, 1234567 ns becomes 123 after four divisions, so unittype is 4.
            while( unittype < maxunittype && nanos >= 1000L ){
                nanos = nanos / 10L;
                unittype++;
            }
            if( nanos >= 1000L ){
                nanos = 999L;
            }
            // The value is now below 1000 and fits in an int.
            int n = (int)nanos;
            // unittype mod 3 decides where the point goes. With 0 there is a leading space ("
            // 123"), with 1 the form is "1.23" and with 2 it is "12.3". So unittype 4 prints
            // "1.23ms" for 1234567 ns.
            if( (unittype % 3) == 0 ){
                dest[pos++] = ' ';
            }
            dest[pos++] = (char)('0' + ( n / 100) );
            if( (unittype % 3) == 1 ){
                dest[pos++] = '.';
            }
            n = n % 100;
            dest[pos++] = (char)('0' + ( n / 10) );
            if( (unittype % 3) == 2 ){
                dest[pos++] = '.';
            }
            n = n % 10;
            dest[pos++] = (char)('0' + ( n ) );
            // Unit groups are 0 for ns, 1 to 3 for us, 4 to 6 for ms and 7 to 9 for s. Every field
            // is six characters: three digits plus a space or point, then two unit characters.
            switch( unittype ){
                case 0:
                    dest[pos++] = 'n' ;
                    dest[pos++] = 's' ;
                    break;
                case 1:
                case 2:
                case 3:
                    dest[pos++] = 'u' ;
                    dest[pos++] = 's' ;
                    break;
                case 4:
                case 5:
                case 6:
                    dest[pos++] = 'm' ;
                    dest[pos++] = 's' ;
                    break;
                case 7:
                case 8:
                case 9:
                    dest[pos++] = 's' ;
                    dest[pos++] = ' ' ;
                    break;
            }
        }
        return pos;
    }
    /**
     * @param stats object to use for storage of stats calcs
     * @param timer the timer that has the values of the stats
     * @param dest the character buffer that supports the write to a view
     * @param pos where to start writing the data
     * @return the updated position past the end of the written data
     */
    private int formatRow( PerfTimer.Stats stats, PerfTimer timer, char[]dest, int pos ){
        // check space in buffer
        final int roomreq = 64; // required room in the buffer for the data
        // A full row is 64 characters: an 8-character label, a space, and four 6-character fields
        // with separators for the overall stats make 36. Seven more separators and four more
        // fields for the window make 28. A short buffer leaves the row out entirely.
        if( (dest.length - pos) < roomreq ){
            return pos;
        }
        // The window size comes from sampleCount. The same Stats object is refilled for every row,
        // so nothing from an earlier row survives.
        stats.setCount( sampleCount );
        timer.takeSnapshot( stats );
        // label, then count, average, and two more time columns for the overall values,
        // followed by the same columns for the recent window
        int i;
        {
            // field for the label of this line
            final int fieldlen = 8;
            for( i=0; i<fieldlen; i++ ){
                dest[pos++] = stats.getLabel().charAt( i );
            }
            dest[pos++] = ' '; // end of field
        }
        pos = formatValue( stats.getOverall().getCount(), dest, pos );
        dest[pos++] = ' ';
        // With a count of zero the average would divide by zero, so six dashes fill the field
        // instead. This keeps the columns aligned.
        if( stats.getOverall().getCount() == 0 ){
            for( i=0; i<6; i++ ){ // width of one of the time fields
                dest[pos++] = '-'; 
            }
        } else {
            pos = formatNanos( stats.getOverall().getTotal() / stats.getOverall().getCount(), dest, pos );
        }
        dest[pos++] = ' ';
        pos = formatNanos( stats.getOverall().getMin(), dest, pos );
        dest[pos++] = ' ';
        pos = formatNanos( stats.getOverall().getMax(), dest, pos );
        
        // now the window values, if a window is configured
        if( sampleCount <= 0 ){
            return pos;
        }
        dest[pos++] = ' ';
        pos = formatValue( stats.getWindow().getCount(), dest, pos );
        dest[pos++] = ' ';
        if( stats.getWindow().getCount() == 0 ){
            for( i=0; i<6; i++ ){ // width of one of the time fields
                dest[pos++] = '-'; 
            }
        } else {
            pos = formatNanos( stats.getWindow().getTotal() / stats.getWindow().getCount(), dest, pos );
        }
        dest[pos++] = ' ';
        pos = formatNanos( stats.getWindow().getMin(), dest, pos );
        dest[pos++] = ' ';
        pos = formatNanos( stats.getWindow().getMax(), dest, pos );

        return pos;
    }
    /**
     * Read the notes for formatNanos. This is for counts or other numeric value,
     * and does not have any unit type indicator.
     * @param value the value to format
     * @param dest the character buffer to append into
     * @param pos the position in the character buffer to start writing
     * @return the next unused position in the character buffer
     */
    private static int formatValue( long value, char[] dest, int pos ){
        final int fieldlen = 6; // character field len, six digits
        // The room test and its dash fill work the same way as in formatNanos.
        if( pos + fieldlen >= dest.length ){
            while( pos < dest.length ){
                dest[pos++] = '-';
            }
        } else if( value > 999999L ){
            // more than six digits
            dest[pos++] = 'o';
            dest[pos++] = 'v';
            dest[pos++] = 'r';
            dest[pos++] = 'f';
            dest[pos++] = 'l';
            dest[pos++] = 'w';
        } else {
            long denominator = 100000L;
            boolean nonzero = false; // set once the first nonzero digit has been written
            int i = 0;
            while( i < 6 ){
                long digit = value / denominator;
                // Leading zeros become spaces, but the sixth digit is always written. So 0 prints
                // as "     0" and 42 as "    42".
                if( digit == 0 && ! nonzero && i < 5 ){
                    // leading zero, written as a space
                    dest[pos++] = ' ';
                } else {
                    nonzero = true;
                    dest[pos++] = (char)( '0' + digit);
                }
                value -= ( digit * denominator );
                denominator /= 10L;
                i++;
            }
        }
        return pos;
    }

    /**
     * create the text to display.
     */
    @Override
    protected String getText() {
        PerfTimer.Stats    st        = new PerfTimer.Stats();
        FrameTimings timings   = this.timings;
        // one row per timer, written into a char array
        char[] tbl = new char[584];
        int pos = 0;
        pos = formatRow( st, FrameTimings.getOnDraw(timings), tbl, pos );
        tbl[pos++] = '\n';
        pos = formatRow( st, FrameTimings.getBetweenDraw(timings), tbl, pos );
        tbl[pos++] = '\n';
        pos = formatRow( st, FrameTimings.getYuvSurface(timings), tbl, pos );
        tbl[pos++] = '\n';
        pos = formatRow( st, FrameTimings.getLoadY(timings), tbl, pos );
        tbl[pos++] = '\n';
        pos = formatRow( st, FrameTimings.getLoadUv(timings), tbl, pos );
        tbl[pos++] = '\n';
        pos = formatRow( st, FrameTimings.getRgbaSurface(timings), tbl, pos );
        tbl[pos++] = '\n';
        pos = formatRow( st, FrameTimings.getLoadRgba(timings), tbl, pos );
        tbl[pos++] = '\n';
        return new String( tbl );
    }
    /**
     * This returns the live timers that callers record into. The overlay reads the same objects.
     */
    public FrameTimings getTimings(){
        return timings;
    }
    /**
     * Package-level static accessors and public instance getters both reach the same seven timers.
     */
    public static class FrameTimings{
        private PerfTimer   onDraw         ; // time spent in onDraw
        private PerfTimer   betweenDraw    ; // time between onDraw calls
        private PerfTimer   yuvSurface     ; // drawing of a YUV surface
        private PerfTimer   loadY          ; // load of the Y buffer for a YUV surface
        private PerfTimer   loadUv         ; // load of the UV buffer for a YUV surface
        private PerfTimer   rgbaSurface    ; // drawing of an RGBA surface
        private PerfTimer   loadRgba       ; // load of an RGBA surface
        static PerfTimer getBetweenDraw(FrameTimings f) {
            return f.betweenDraw;
        }
        static PerfTimer getLoadRgba(FrameTimings f) {
            return f.loadRgba;
        }
        static PerfTimer getLoadUv(FrameTimings f) {
            return f.loadUv;
        }
        static PerfTimer getLoadY(FrameTimings f) {
            return f.loadY;
        }
        static PerfTimer getOnDraw(FrameTimings f) {
            return f.onDraw;
        }
        static PerfTimer getRgbaSurface(FrameTimings f) {
            return f.rgbaSurface;
        }
        static PerfTimer getYuvSurface(FrameTimings f) {
            return f.yuvSurface;
        }
        static void setBetweenDraw(FrameTimings f, PerfTimer betweenDraw) {
            f.betweenDraw = betweenDraw;
        }
        static void setLoadRgba(FrameTimings f, PerfTimer loadRgba) {
            f.loadRgba = loadRgba;
        }
        static void setLoadUv(FrameTimings f, PerfTimer loadUv) {
            f.loadUv = loadUv;
        }
        static void setLoadY(FrameTimings f, PerfTimer loadY) {
            f.loadY = loadY;
        }
        static void setOnDraw(FrameTimings f, PerfTimer onDraw) {
            f.onDraw = onDraw;
        }
        static void setRgbaSurface(FrameTimings f, PerfTimer rgbaSurface) {
            f.rgbaSurface = rgbaSurface;
        }
        static void setYuvSurface(FrameTimings f, PerfTimer yuvSurface) {
            f.yuvSurface = yuvSurface;
        }
        public PerfTimer getBetweenDraw(){
            return betweenDraw;
        }
        public PerfTimer getLoadRgba(){
            return loadRgba;
        }
        public PerfTimer getLoadUv(){
            return loadUv;
        }
        public PerfTimer getLoadY(){
            return loadY;
        }
        public PerfTimer getOnDraw(){
            return onDraw;
        }
        public PerfTimer getRgbaSurface(){
            return rgbaSurface;
        }
        public PerfTimer getYuvSurface(){
            return yuvSurface;
        }
    }
}
