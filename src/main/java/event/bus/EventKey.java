/*
 * Describes an event by name and payload class, built through Builder, and numbers each key from a
 * static counter so that EventBus can use the ordinal as its map key. Ordinals start at 0 and
 * follow the order in which keys are constructed.
 */
package event.bus;

public final class EventKey {
    public static final class Builder {
        private final Class eventClass;

        Builder(Class eventClass) {
            this.eventClass = eventClass;
        }

        private String name;

        /**
         * Builder has no setter for this or the next three fields, so they reach the key as false
         * or null.
         */
        private boolean replay;

        private Object initialValue;

        private boolean latest;

        private boolean sticky;

        public final EventKey build() {
            // Without an explicit name the key is named after the class's simple name plus Queue,
            // so String.class gives StringQueue.
            if (name == null)
                name = eventClass.getSimpleName() + "Queue";

            return new EventKey(name, eventClass, replay, initialValue, latest, sticky);
        }


        public final Builder name(String name) {
            this.name = name;
            return this;
        }
    }

    public static Builder of(Class eventClass) {
        return new Builder(eventClass);
    }

    private boolean sticky;

    public boolean isSticky() {
        return sticky;
    }

    private static int counter = 0;

    public final String name;
    public final Class eventClass;
    final boolean replay;
    final Object initialValue;
    final boolean latest;
    final int ordinal;

    EventKey(String name, Class eventClass, boolean replay, Object initialValue, boolean latest, boolean isSticky) {
        this.name = name;
        this.eventClass = eventClass;
        this.replay = replay;
        this.initialValue = initialValue;
        this.latest = latest;
        this.sticky = isSticky;
        ordinal = counter++;

    }
}
