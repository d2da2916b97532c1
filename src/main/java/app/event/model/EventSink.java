/*
 * Contract for Event2 consumers: send takes SendOptions, schedule takes only the event.
 */
package app.event.model;

public interface EventSink {

    void send(Event2 event, SendOptions options);

    void schedule(Event2 event);

}
