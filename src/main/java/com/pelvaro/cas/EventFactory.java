/*
 * Builds Event entities for Tracker.sendEventImmediately, stamping each with the tracker id, type,
 * payload map and fields taken from ProductInfo, a random UUID as server id and the current time
 * as a UTC timestamp with milliseconds.
 */
package com.pelvaro.cas;

import com.pelvaro.cas.database.entity.Event;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class EventFactory {
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

    /**
     * currentTimestamp reads the time through this method, so a subclass overriding it changes the
     * stamped time.
     */
    public Calendar newCalendar() {
        return Calendar.getInstance();
    }

    public Event createEvent(int trackerId, String eventType, HashMap payload, ProductInfo productInfo) {
        Event event = new Event();
        event.setTrackerId(trackerId);
        event.setType(eventType);
        event.setDeviceInfo(payload);
        event.setEventTimestamp(currentTimestamp());
        event.setEventServerId(newEventId());

        event.setPayload(productInfo.getProductName());
        event.setProductName(productInfo.getProductVersion());
        event.setProductVersion(productInfo.getDevice());
        event.setAdditionalInfo(productInfo.getUser());

        return event;
    }

    public String newEventId() {
        return UUID.randomUUID().toString();
    }

    String currentTimestamp() {
        Calendar calendar = newCalendar();
        // The shared formatter is set to GMT before each use, so the output, ending like
        // T14:03:07.250Z, is in UTC whatever the device time zone.
        timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return timestampFormat.format(calendar.getTime());
    }
}
