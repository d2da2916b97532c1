package formatter;

import app.format.DateFormatter;
import app.format.LocaleUtils;
import app.format.NumberFormatter;
import app.params.RequestParams;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats the values that a push message's text carries with the store's formats (RequestParams:
 * first the date pattern, second the time pattern, third the decimal separator, fourth the
 * thousands separator). A value stands as {type:value}: date, time and datetime take an ISO-8601
 * timestamp or epoch milliseconds, number, integer and percent a decimal number. The rest of the
 * text, and a value that does not parse, stay as given.
 */
public final class MessageFormatter {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(date|time|datetime|number|integer|percent):([^}]+)\\}");

    private MessageFormatter() {
    }

    public static String format(String text, RequestParams params) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String value;
            try {
                value = formatValue(matcher.group(1), matcher.group(2).trim(), params);
            } catch (ParseException | NumberFormatException e) {
                value = matcher.group();
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String formatValue(String type, String value, RequestParams params) throws ParseException {
        Locale locale = LocaleUtils.getDefaultLocale();
        TimeZone zone = TimeZone.getDefault();
        switch (type) {
            case "date":
                return DateFormatter.formatDate(parseDate(value), locale, zone, params.getFirst());
            case "time":
                return DateFormatter.formatTime(parseDate(value), locale, zone, params.getSecond());
            case "datetime":
                return DateFormatter.formatDateTime(parseDate(value), locale, zone, params.getFirst(), params.getSecond());
            case "integer":
                return NumberFormatter.formatInteger(Long.valueOf(value), locale, params);
            case "percent":
                return NumberFormatter.formatPercent(Double.valueOf(value), locale, params);
            default:
                BigDecimal number = new BigDecimal(value);
                return NumberFormatter.formatNumber(number, Math.max(number.scale(), 0), locale, params);
        }
    }

    private static Date parseDate(String value) throws ParseException {
        if (value.matches("-?\\d+")) {
            return new Date(Long.parseLong(value));
        }
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US).parse(value);
    }
}
