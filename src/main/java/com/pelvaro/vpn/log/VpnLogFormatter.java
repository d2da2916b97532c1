package com.pelvaro.vpn.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level, logger name and message, with the stack trace of a thrown
 * exception after it.
 */
class VpnLogFormatter extends Formatter
{
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    @Override
    public synchronized String format(LogRecord record)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(dateFormat.format(new Date(record.getMillis()))).append(' ')
          .append(record.getLevel().getName()).append(' ')
          .append(record.getLoggerName()).append(": ")
          .append(formatMessage(record)).append('\n');
        Throwable thrown = record.getThrown();
        if (thrown != null) {
            sb.append(android.util.Log.getStackTraceString(thrown)).append('\n');
        }
        return sb.toString();
    }
}
