/*
 * Named tag carrying a raw list of values, built through MetricTagBuilder, whose defaults are an
 * empty name and an empty list.
 */
package app.telemetry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MetricTag {

    private static final MetricTag EMPTY = newBuilder().build();
    private final List values;
    private final String name;

    MetricTag(String name, List values) {
        this.name = name;
        this.values = values;
    }

    public static MetricTagBuilder newBuilder() {
        return new MetricTagBuilder();
    }

    public List getValues() {
        return this.values;
    }

    public String getName() {
        return this.name;
    }

    public static final class MetricTagBuilder {
        private String name = "";
        private List values = new ArrayList();

        MetricTagBuilder() {
        }

        public MetricTag build() {
            // Wraps the builder's current list in an unmodifiable view instead of copying it, so
            // later changes to a list passed to setValues still show through getValues.
            return new MetricTag(this.name, Collections.unmodifiableList(this.values));
        }

        public MetricTag.MetricTagBuilder setValues(List values) {
            this.values = values;
            return this;
        }

        public MetricTag.MetricTagBuilder setName(String name) {
            this.name = name;
            return this;
        }
    }
}
