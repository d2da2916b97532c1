/*
 * Immutable name-and-flag pair identifying a channel on ContextEventBus, which keys its subjects
 * by getName, so two queues with the same name share one subject. Instances come from the nested
 * Builder, whose build refuses a null name with IllegalArgumentException; setName returns the
 * builder for chaining.
 */
package app.eventbus;

public final class EventQueue {
    private final String name;
    private final boolean persistent;

    public static final class Builder {
        private String name;
        private boolean persistent;

        public final EventQueue build() {
            String str = this.name;
            if (str != null) {
                return new EventQueue(str, this.persistent);
            }
            throw new IllegalArgumentException("Name of the queue can never be null");
        }

        public final Builder setName(String name) {
            this.name = name;
            return this;
        }
    }

    EventQueue(String name, boolean persistent) {
        this.name = name;
        this.persistent = persistent;
    }

    public static Builder builder(Class type) {
        return new Builder();
    }

    public String getName() {
        return this.name;
    }

    public boolean isPersistent() {
        return this.persistent;
    }
}
