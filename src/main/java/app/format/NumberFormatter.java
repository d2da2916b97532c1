/*
 * Formats numbers as locale-aware text with half-up rounding, as fixed decimals, integers or
 * percentages. Custom decimal and grouping separators come from the request parameters' third and
 * fourth values. When either is set and the locale's format is a DecimalFormat, its symbols are
 * replaced before formatting. Otherwise the locale's own symbols are used.
 */
package app.format;

import app.params.RequestParams;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatter {
    /**
     * Grouping is off and the fraction digits are fixed at decimalPlaces, so 0.125 with 2 places
     * gives "0.13" and 1234.5 gives "1234.50" in an English locale.
     */
    public static String formatFixed(double number, int decimalPlaces, Locale locale) {
        NumberFormat nf = NumberFormat.getInstance(locale);

        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(decimalPlaces);
        nf.setMinimumFractionDigits(decimalPlaces);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        return nf.format(number, new StringBuffer( 50 ), new FieldPosition( 0 ) ).toString();
    }

    /**
     * Returns null for a null number. Missing params or null separator values count as empty. Only
     * the first character of each separator string is used, so ", " sets ','.
     */
    private static String formatWithSymbols(NumberFormat format, Number number, RequestParams params) {
        if(number == null) {
            return null;
        } else {
            String decSep = params != null ? params.getThird() : "";
            String grpSep = params != null ? params.getFourth() : "";

            StringBuffer sbuf = new StringBuffer( 50 );
            FieldPosition fpos = new FieldPosition( 0 );

            if( decSep == null ) decSep = "";
            if( grpSep == null ) grpSep = "";

            // Because && binds tighter than ||, this reads as (both separators empty) or (not a
            // DecimalFormat). Either case keeps the locale's own symbols.
            if( decSep.equals( "" ) && grpSep.equals( "" ) || !(format instanceof DecimalFormat)) {
                format.setRoundingMode(RoundingMode.HALF_UP);
                return format.format(number, sbuf, fpos ).toString();
            } else {
                DecimalFormat df = (DecimalFormat)format;
                // The returned symbols are a copy, so changes only take effect once set back on
                // the format below.
                DecimalFormatSymbols sym = df.getDecimalFormatSymbols();

                if( !grpSep.equals( "" ) ) {
                    sym.setGroupingSeparator( grpSep.charAt( 0 ) );
                }
                if( !decSep.equals( "" ) ) {
                    sym.setDecimalSeparator( decSep.charAt( 0 ) );
                }
                df.setDecimalFormatSymbols( sym );
                df.setRoundingMode(RoundingMode.HALF_UP);
                return df.format( number, sbuf, fpos ).toString();
            }
        }
    }

    /**
     * Returns null when the number or the locale is null. The separator rules are those of
     * formatWithSymbols, and the fraction digits are also fixed at decimalPlaces. With "," as the
     * third value and "." as the fourth, 1234.5 with 2 places gives "1.234,50" in an English
     * locale.
     */
    public static String formatNumber(Number number, int decimalPlaces, Locale locale, RequestParams params) {
        if ( number != null && locale != null ) {
            String decSep = params != null ?  params.getThird() : "";
            String grpSep = params != null ?  params.getFourth() : "";

            StringBuffer sbuf = new StringBuffer( 50 );
            FieldPosition fpos = new FieldPosition( 0 );

            NumberFormat nf = NumberFormat.getInstance(locale);
            if( decSep == null ) decSep = "";
            if( grpSep == null ) grpSep = "";
            if( decSep.equals( "" ) && grpSep.equals( "" ) || !(nf instanceof DecimalFormat)) {
                nf.setRoundingMode(RoundingMode.HALF_UP);
                nf.setMaximumFractionDigits(decimalPlaces);
                nf.setMinimumFractionDigits(decimalPlaces);

                return nf.format( number, sbuf, fpos ).toString();
            }
            else {
                DecimalFormat df = (DecimalFormat)nf;
                DecimalFormatSymbols sym = df.getDecimalFormatSymbols();

                if( !grpSep.equals( "" ) ) {
                    sym.setGroupingSeparator( grpSep.charAt( 0 ) );
                }
                if( !decSep.equals( "" ) ) {
                    sym.setDecimalSeparator( decSep.charAt( 0 ) );
                }
                df.setDecimalFormatSymbols( sym );
                df.setRoundingMode(RoundingMode.HALF_UP);
                // nf and df are the same object, so these limits apply to the format used on the
                // next lines.
                nf.setMaximumFractionDigits(decimalPlaces);
                nf.setMinimumFractionDigits(decimalPlaces);

                return df.format(number, sbuf, fpos ).toString();
            }
        }
        return null;
    }

    public static String formatInteger(Number number, Locale locale, RequestParams params) {
        return formatWithSymbols(NumberFormat.getIntegerInstance(locale), number, params);
    }

    /**
     * The percent instance multiplies by 100, so 0.25 gives "25%" in an English locale.
     */
    public static String formatPercent(Number number, Locale locale, RequestParams params) {
        return formatWithSymbols(NumberFormat.getPercentInstance(locale), number, params);
    }
}
