package app.storage;

import functions.Consumer2;
import functions.Function0;

/**
 * Creates the storage types declared in this package from the given functions.
 */
public interface StorageFactory {
    Computer newCache();

    Resolver newBuilder();

    Predicate newMapper(Consumer2 transform);

    Reference newTerminal(Function0 compute);

    ValueRef newFlow(Consumer2 sink);

    Reference newMerge(Function0 primary, Consumer2 source1, Consumer2 source2);

    Tag newPublisher(Function0 value);

    Reference newSink(Function0 compute, Object state);

    Object newState(Function0 initialize);
}
