/*
 * Immutable value implementation behind the Event2 factory methods, holding a code, payload,
 * priority, product data and context. The constructor rejects a missing payload or priority, so
 * equals and hashCode can dereference those two fields directly while the other three stay
 * optional. Equality is checked through the Event2 getters, so an EventRecord can equal any other
 * Event2 carrying the same five values.
 */
package app.event.model;

import com.google.android.datatransport.Priority;

final class EventRecord extends Event2 {
    private final Integer code;
    private final EventContext eventContext;
    private final Object payload;
    private final Priority priority;
    private final ProductData productData;

    /**
     * Payload is checked before priority, so when both are null the exception names the payload;
     * code, product data and context are stored as given, null included.
     */
    EventRecord(Integer code, Object obj, Priority priority, ProductData productData, EventContext eventContext) {
        this.code = code;
        if (obj != null) {
            this.payload = obj;
            if (priority != null) {
                this.priority = priority;
                this.productData = productData;
                this.eventContext = eventContext;
                return;
            }
            throw new NullPointerException("Null priority");
        }
        throw new NullPointerException("Null payload");
    }

    @Override
    public Integer getCode() {
        return this.code;
    }

    @Override
    public EventContext getEventContext() {
        return this.eventContext;
    }

    @Override
    public Object getPayload() {
        return this.payload;
    }

    @Override
    public Priority getPriority() {
        return this.priority;
    }

    @Override
    public ProductData getProductData() {
        return this.productData;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Event2)) {
            return false;
        }
        Event2 event = (Event2) obj;
        // Each nullable field matches when both sides are null or equals() holds; payload and
        // priority are compared without null checks because the constructor guarantees them.
        Integer num = this.code;
        if (num == null ? event.getCode() == null : num.equals(event.getCode())) {
            if (this.payload.equals(event.getPayload()) && this.priority.equals(event.getPriority())) {
                ProductData productData = this.productData;
                if (productData == null ? event.getProductData() == null : productData.equals(event.getProductData())) {
                    EventContext eventContext = this.eventContext;
                    if (eventContext == null ? event.getEventContext() == null : eventContext.equals(event.getEventContext())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        Integer num = this.code;
        int contextHash = 0;
        // Each field's hash is XORed into the running value, which is then multiplied by 1000003,
        // with int overflow wrapping silently; a null field contributes 0, so a null code starts
        // the chain at 0 ^ 1000003 = 1000003. The same five fields as in equals feed in, so equal
        // records hash alike.
        int hashCode = ((((((num == null ? 0 : num.hashCode()) ^ 1000003) * 1000003) ^ this.payload.hashCode()) * 1000003) ^ this.priority.hashCode()) * 1000003;
        ProductData productData = this.productData;
        int hashCode2 = (hashCode ^ (productData == null ? 0 : productData.hashCode())) * 1000003;
        EventContext eventContext = this.eventContext;
        if (eventContext != null) {
            contextHash = eventContext.hashCode();
        }
        return hashCode2 ^ contextHash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Event{code=");
        sb.append(this.code);
        sb.append(", payload=");
        sb.append(this.payload);
        sb.append(", priority=");
        sb.append(this.priority);
        sb.append(", productData=");
        sb.append(this.productData);
        sb.append(", eventContext=");
        sb.append(this.eventContext);
        sb.append("}");
        return sb.toString();
    }
}
