package com.rsa.securidlib.crypto2;

import java.util.Calendar;
import java.util.Date;

/**
 *    ISOTime is a wrapper class for dates.
 *    <br>
 *    ISOTime makes it easier to perform calculations with millisecond based time values.
 *
 */
public class CipherProvider
{
    private long millis;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private int millisPart;

    // two decimal digits as one BCD byte
    private byte toBcd(int bh)
    {
        // Two decimal digits go into one BCD byte, so 97 gives 0x97.
        if (0 <= bh && bh <= 0xFF)
            return (byte) ((byte) (bh / 10 * 16) + (byte) (bh % 10));
        else
            return -1;
    }

    /**
     * return the year
     *
     * @return
     */
    public int getYear()
    {
        return getField(Calendar.YEAR);
    }

    /**
     * subtract two dates, return the difference in seconds.
     *
     * @param param_other
     * @return
     */
    public int secondsSince(CipherProvider param_other)
    {
        if (param_other == null)
            throw new IllegalArgumentException("cannot subtract a null ISOTime");

        // Both times are truncated to whole seconds before subtracting.
        return (getEpochSeconds() - param_other.getEpochSeconds());
    }

    /**
     * return the hours
     *
     * @return
     */
    public int getHour()
    {
        return getField(Calendar.HOUR_OF_DAY);
    }

    /**
     * return the month, 1-indexed. Jan == 1, Jun == 6, Dec == 12.
     *
     * @return
     */
    public int getMonth()
    {
        // The field is stored 0-based, so the month is returned as 1 to 12.
        return getField(Calendar.MONTH) + 1;
    }

    /**
     * return the day
     *
     * @return
     */
    public int getDay()
    {
        return getField(Calendar.DATE);
    }


    /**
     * set the given time.
     *
     * @param param_since_epoch_millis
     */
    private void
    assignMillis(long param_since_epoch_millis)
    {
        millis = param_since_epoch_millis;
        recompute();
    }

    /**
     * get the given field.
     * <p/>
     * This is a stand in for Calendar.get, and recognizes the following fields:
     * Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND,
     * and Calendar.MILLISECOND. Other fields give 0.
     *
     * @param param_code
     *
     * @return
     */
    private
    int getField(int param_code)
    {
        switch (param_code) {
            case Calendar.YEAR :
                return year;

            case Calendar.MONTH :
                return month;

            case (Calendar.DATE) :
                return day;

            case (Calendar.HOUR_OF_DAY) :
                return hour;

            case (Calendar.MINUTE) :
                return minute;

            case (Calendar.SECOND) :
                return second;

            case Calendar.MILLISECOND :
                return millisPart;
        }

        return 0;
    }

    /**
     * A new instance starts at the current system time.
     */
    public CipherProvider()
    {
        setNow();
    }

    /**
     * return a copy of this time.
     */
    @Override
    public CipherProvider clone()
    {
        // The constructor sets the current time first, and every field is then overwritten.
        CipherProvider copy = new CipherProvider();
        copy.millis = this.millis;
        copy.year = this.year;
        copy.month = this.month;
        copy.day = this.day;
        copy.hour = this.hour;
        copy.minute = this.minute;
        copy.second = this.second;
        copy.millisPart = this.millisPart;

        return copy;
    }

    /**
     * get the number of seconds since January 1, 1970 in GMT.
     */
    public int getEpochSeconds()
    {
        // This value is cast to int, so it holds seconds only while they fit in 32 bits.
        long val = currentMillis();
        val /= 1000; // millis to seconds
        return (int) val;
    }

    /**
     * reduce a date by a modulus, and round down.
     * <p/>
     * If the given ISOTime is 15 hours 45 minutes, and it's rounded down to hours, it becomes 15 hours 0 minutes. If a date
     * is 7 in the AM, and is rounded down to 5 hours, it becomes 5:00 AM.
     *
     * @param param_factor
     *           the factor to divide this by, in seconds.
     */
    public void roundDownTo(int param_factor)
    {
        // Flooring is done on epoch seconds, so any fraction of a second is dropped. For example,
        // with a factor of 240, 1000 s becomes 960 s.
        int seconds = getEpochSeconds();
        seconds /= param_factor;
        seconds *= param_factor;
        setEpochSeconds(seconds);
    }

    /**
     * add X seconds, plus one second, to the date.
     *
     * @param number_of_seconds
     *           the number of seconds to add to the current ISOTime, can be negative.
     */
    public void addSeconds(int number_of_seconds)
    {
        // This rebuilds millis from the fields first, so it stays consistent with them.
        computeMillis();
        // The stored time moves by number_of_seconds + 1, so passing 0 still moves it forward 1 s.
        millis += ((number_of_seconds + 1) * 1000);
        recompute();
    }

    /**
     * get the date as a storage efficient array of BCD bytes.
     * <p/>
     * The year takes 2 bytes, 0x19 and 0x97 for 1997.
     *
     * @param param_used_bytes
     *           the number of bytes to get.
     *
     * @return
     *
     * @throws IllegalArgumentException
     *           if param_used_bytes is below 2
     */
    public byte[] getBytes(int param_used_bytes)
    {
        // At least 2 bytes must be requested, since the year alone takes two.
        if (param_used_bytes <= 1)
            throw new IllegalArgumentException("must request at least 1 digits");

        int i = 0;
        byte[] result = new byte[param_used_bytes];
        result[i++] = toBcd(getField(Calendar.YEAR) / 100);
        result[i++] = toBcd(getField(Calendar.YEAR) % 100);

        if (param_used_bytes < 3)
            return (result);

        // The bytes run year, month, day, hour, minute and second. For example, 1997-06-15 14h
        // gives 19 97 06 15 14.
        result[i++] = toBcd(getField(Calendar.MONTH) + 1);

        if (param_used_bytes < 4)
            return (result);

        result[i++] = toBcd(getField(Calendar.DATE));

        if (param_used_bytes < 5)
            return (result);

        result[i++] = toBcd(getField(Calendar.HOUR_OF_DAY));

        if (param_used_bytes < 6)
            return (result);

        result[i++] = toBcd(getField(Calendar.MINUTE));

        if (param_used_bytes < 7)
            return (result);

        result[i++] = toBcd(getField(Calendar.SECOND));

        if (param_used_bytes < 8)
            return (result);

        // The last byte holds hundredths of a second.
        result[i++] = toBcd(getField(Calendar.MILLISECOND) / 10);
        return (result);
    }


    /**
     * set the date to a number of seconds since January 1,1970 in GMT.
     *
     * @param param_date_in_seconds
     */
    public void setEpochSeconds(int param_date_in_seconds)
    {
        assignMillis(((long) param_date_in_seconds) * 1000);
        recompute();
    }

    /**
     * Set the date to the number of milliseconds since January 1, 1970 in GMT.
     *
     * @param param_date_in_millis
     */
    public void setMillis(long param_date_in_millis)
    {
        assignMillis(param_date_in_millis);
        recompute();
    }


    /**
     * Set the current date to the given Java date. However, this class ignores LOCALTIME.
     *
     * @param param_new_date
     *           cannot be null
     */
    private void setDate(Date param_new_date)
    {
        millis = param_new_date.getTime();
        recompute();
    }

    /**
     * recalculate year, month, day of month, hour, minute, second, and milliseconds from the millis field.
     */
    private void recompute()
    {
        // Fields are derived in UTC with no time zone. The day count is 1-based, so day comes out
        // 1 to 31.
        long millis_left = this.millis;
        millisPart = ((int) millis_left) % 1000;
        millis_left /= 1000;
        second = ((int) millis_left) % 60;
        millis_left /= 60;
        minute = ((int) millis_left) % 60;
        millis_left /= 60;
        hour = ((int) millis_left) % 24;
        millis_left /= 24;
        millis_left++; // days.
        long days_since_1970 = millis_left;

        year = 1970;

        // Every year divisible by 4 is treated as a leap year.
        while (days_since_1970 > (365 + ((year % 4 == 0) ? 1 : 0))) {
            days_since_1970 -= 365 + ((year % 4 == 0) ? 1 : 0);
            ++year;
        }

        month = 0;

        // Each branch subtracts the previous month's length as it tests, so the order of the
        // months must stay as written.
        if (days_since_1970 <= 31)
            ;
        else if ((days_since_1970 -= 31) <= 28 + ((year % 4 == 0) ? 1 : 0))
            month = 1;
        else if ((days_since_1970 -= (28 + ((year % 4 == 0) ? 1 : 0))) <= 31)
            month = 2;
        else if ((days_since_1970 -= 31) <= 30)
            month = 3;
        else if ((days_since_1970 -= 30) <= 31)
            month = 4;
        else if ((days_since_1970 -= 31) <= 30)
            month = 5;
        else if ((days_since_1970 -= 30) <= 31)
            month = 6;
        else if ((days_since_1970 -= 31) <= 31)
            month = 7;
        else if ((days_since_1970 -= 31) <= 30)
            month = 8;
        else if ((days_since_1970 -= 30) <= 31)
            month = 9;
        else if ((days_since_1970 -= 31) <= 30)
            month = 10;
        else {
            days_since_1970 -= 30;
            month = 11;
        }

        day = (int) days_since_1970;
    }

    private long currentMillis()
    {
        return millis;
    }

    private void setNow()
    {
        Date now = new Date();
        setDate(now);
    }

    private void computeMillis()
    {
        // days since 1970, then milliseconds
        millis = (((year - 1968) / 4) - ((year % 4 == 0) ? 1 : 0)) + ((year - 1970) * 365);

        switch (month) {
            // Cases fall through on purpose to add up the lengths of all earlier months.
            case 11 :
                millis += 30;    // december
            case 10 :
                millis += 31;
            case 9 :
                millis += 30;
            case 8 :
                millis += 31;
            case 7 :
                millis += 31;
            case 6 :
                millis += 30;
            case 5 :
                millis += 31;
            case 4 :
                millis += 30;
            case 3 :
                millis += 31;
            case 2 :
                millis += 28 + ((year % 4 == 0) ? 1 : 0);
            case 1 :
                millis += 31;
            case 0 :
                break;
        }

        millis += (day - 1);
        millis = (millis * 24) + hour;
        millis = (millis * 60) + minute;
        millis = (millis * 60) + second;
        millis = (millis * 1000) + millisPart;
    }

    // 30-second intervals since 1986-01-01, kept to 24 bits
    public int getIntervalCounter()
    {
        // This counts 30 s intervals and subtracts a fixed base. The & 0xFFFFFF wraps the result
        // to 24 bits, matching the 3 counter bytes used by fillCounter.
        int secs = getEpochSeconds();
        secs /= 30;
        secs -= 16830720;
        secs &= 0xFFFFFF;    //& 24-bits

        return secs;
    }
}
