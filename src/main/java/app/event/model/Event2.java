package app.event.model;

import com.google.android.datatransport.Priority;

/**
 * Atom of data to be handled by {@link EventSink}.
 */
public abstract class Event2 {

    /**
     * Creates a simple {@link Event2} without event code or product data.
     *
     * @param payload the payload as object.
     */
    public static Event2 ofData(Object payload) {
        // None of these factories sets a code or event context. A null payload makes the record
        // throw NullPointerException.
        return new EventRecord(null, payload, Priority.DEFAULT, null, null);
    }

    /**
     * Creates an {@link Event2} with product data.
     *
     * @param payload the payload as object.
     */
    public static Event2 ofDataWithProduct(Object payload, ProductData productData) {
        return new EventRecord(null, payload, Priority.DEFAULT, productData, null);
    }

    /**
     * Creates an {@link Event2} with urgent priority.
     *
     * @param payload the payload as object.
     */
    public static Event2 ofUrgentData(Object payload) {
        // Differs from ofData only in using HIGHEST instead of DEFAULT.
        return new EventRecord(null, payload, Priority.HIGHEST, null, null);
    }

    public abstract Integer getCode();

    public abstract EventContext getEventContext();

    public abstract Object getPayload();

    public abstract Priority getPriority();

    public abstract ProductData getProductData();
}
