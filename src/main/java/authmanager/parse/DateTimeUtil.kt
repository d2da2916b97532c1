/*
 * Converts date strings and lifetime strings into millisecond values. Because init sets the
 * formatter to UTC, parseDate returns epoch milliseconds regardless of the device's zone.
 * parseLifetime adds the regex groups into one duration, or returns the -1 sentinel when the whole
 * string does not match.
 */
package authmanager.parse

import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.regex.Pattern

class DateTimeUtil {
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("")
    private val timeZone: TimeZone = TimeZone.getTimeZone("UTC")
    private val lifetimePattern: Pattern = Pattern.compile("")

    init {
        dateFormat.timeZone = timeZone
    }

    fun parseDate(input: String): Long {
        val date = dateFormat.parse(input)
        return date.time
    }

    fun parseLifetime(lifeTime: String): Long {
        val lifetimeMatcher = lifetimePattern.matcher(lifeTime)
        if (lifetimeMatcher.matches()) {
            // Groups 2 to 5 and 7 are read as days, hours, minutes, seconds and milliseconds. An
            // optional group that did not take part yields null and counts as 0.
            val days = lifetimeMatcher.group(2)?.toInt() ?: 0
            val hours = lifetimeMatcher.group(3)?.toInt() ?: 0
            val minutes = lifetimeMatcher.group(4)?.toInt() ?: 0
            val seconds = lifetimeMatcher.group(5)?.toInt() ?: 0
            val milliSeconds = lifetimeMatcher.group(7)?.toInt() ?: 0
            // The L factors make each product a Long, so a large day count cannot overflow Int.
            // For example, 1 day, 2 hours and 3 seconds gives 86400000 + 7200000 + 3000 =
            // 93603000.
            return days * 24L * 60 * 60 * 1000 +
                    hours * 60L * 60 * 1000 +
                    minutes * 60L * 1000 +
                    seconds * 1000L +
                    milliSeconds.toLong()
        } else {
            return INVALID_DURATION
        }
    }

    companion object {
        /**
         * This public getter exposes the -1 failure value so callers can compare parseLifetime
         * results against it.
         */
        val invalidDuration: Long
            get() = INVALID_DURATION
        private val INVALID_DURATION: Long = -1
    }
}
