/*
 * Formats a Date as text for a given locale and time zone, as a date, a date-time or a time. Each
 * method uses the caller's SimpleDateFormat pattern when one is given. It falls back to the
 * locale's SHORT style when the pattern is null, blank or rejected by the constructor. A new
 * formatter is built on each call and given the time zone before it formats.
 */
package app.format;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {
     public static String formatDate
        ( Date someDate, Locale locale, TimeZone timeZone, String pattern ) {
        DateFormat dateFormat;

        // A pattern of only spaces counts as absent. An invalid pattern (IllegalArgumentException)
        // or a null argument to the constructor (NullPointerException) also drops to the SHORT
        // style.
        if (pattern != null && !pattern.trim().isEmpty()) {
            try {
                dateFormat = new SimpleDateFormat(pattern, locale);
            } catch (NullPointerException | IllegalArgumentException e) {
                dateFormat =
                    DateFormat.getDateInstance( DateFormat.SHORT, locale );
            }
        }
        else {
            dateFormat = DateFormat.getDateInstance( DateFormat.SHORT, locale );
        }
        // Without this the formatter would render the instant in the JVM's default time zone.
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(someDate);
    }

    public static String formatDateTime
        ( Date someDate,
          Locale locale, TimeZone timeZone, String datePattern, String timePattern )
    {
        DateFormat dateTimeFormat;

        // Both parts must be non-blank to be used. They are joined with one space, so "dd-MM-yyyy"
        // and "HH:mm" give "dd-MM-yyyy HH:mm". If either part is missing, neither is used.
        if( datePattern != null && !datePattern.trim().isEmpty() &&
            timePattern != null && !timePattern.trim().isEmpty() ) {
            try {
                String javaPattern = datePattern + " " + timePattern;
                dateTimeFormat = new SimpleDateFormat(javaPattern, locale);
            } catch (NullPointerException | IllegalArgumentException e) {
                dateTimeFormat = DateFormat.
                    getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale );
            }
        }
        else {
            dateTimeFormat = DateFormat.
                getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
        }
        dateTimeFormat.setTimeZone(timeZone);
        return dateTimeFormat.format(someDate);
    }

    public static String formatTime
        ( Date someDate,
          Locale locale, TimeZone timeZone, String timePattern ) {
        DateFormat dtFormat;

        if( timePattern != null && !timePattern.trim().isEmpty() ) {
            try {
                dtFormat = new SimpleDateFormat(timePattern, locale);
            } catch (NullPointerException | IllegalArgumentException e) {
                dtFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            }
        }
        else {
            dtFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        }
        dtFormat.setTimeZone(timeZone);
        return dtFormat.format(someDate);
    }
}
