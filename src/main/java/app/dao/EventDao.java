/*
 * Declares Event queries for a subclass to implement; insertEvent writes the row, then stores the
 * returned id on the entity.
 */
package app.dao;

import com.pelvaro.cas.database.entity.Event;

import java.util.List;

public abstract class EventDao {

    public abstract List<Event> findEventsByTrackerId(long trackerID);

    public abstract long insertEventRow(Event event);

    public long insertEvent(Event event) {
        long id = insertEventRow(event);
        event.setId(id);
        return id;
    }

    public abstract int deleteEvents(List<Event> events);
}
