/*
 * Immutable telemetry record of a name, a CountRange, Metadata and a list of MetricTag attributes,
 * assembled with PayloadBuilder and turned into bytes by PayloadSerializer. The builder defaults
 * are an empty name, a null range, null metadata and no attributes. A payload built without the
 * setters therefore carries those nulls, and readers and the serializer receive them as they are.
 */
package app.telemetry;

import serialization.PayloadSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TelemetryPayload {

    private static final TelemetryPayload EMPTY = newBuilder().build();

    private final CountRange range;
    private final List<MetricTag> attributes;
    private final Metadata metadata;
    private final String name;

    TelemetryPayload(CountRange range, List<MetricTag> attributes,
                     Metadata metadata,
                     String name) {
        this.range = range;
        this.attributes = attributes;
        this.metadata = metadata;
        this.name = name;
    }

    public static TelemetryPayload.PayloadBuilder newBuilder() {
        return new TelemetryPayload.PayloadBuilder();
    }

    public String getName() {
        return this.name;
    }

    public Metadata getMetadata() {
        return this.metadata;
    }

    public List<MetricTag> getAttributes() {
        return this.attributes;
    }

    public CountRange getRange() {
        return this.range;
    }

    /**
     * Each call serializes the payload anew, and nothing is cached.
     */
    public byte[] toBytes() {
        return PayloadSerializer.serialize(this);
    }

    public static final class PayloadBuilder {
        private CountRange range = null;
        private List<MetricTag> attributes = new ArrayList();
        private Metadata metadata = null;
        private String name = "";

        PayloadBuilder() {
        }

        /**
         * Attributes accumulate in call order, and adding the same tag twice stores it twice.
         */
        public TelemetryPayload.PayloadBuilder addAttribute(MetricTag attribute) {
            this.attributes.add(attribute);
            return this;
        }

        public TelemetryPayload build() {
            // The attribute list is an unmodifiable view over the builder's own list, so
            // attributes added later through the same builder also appear in payloads it has
            // already built.
            return new TelemetryPayload(this.range, Collections.unmodifiableList(this.attributes), this.metadata, this.name);
        }

        public TelemetryPayload.PayloadBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public TelemetryPayload.PayloadBuilder setMetadata(Metadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public TelemetryPayload.PayloadBuilder setRange(CountRange range) {
            this.range = range;
            return this;
        }
    }
}
