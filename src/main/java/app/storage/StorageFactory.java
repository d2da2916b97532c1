/*
 * Factory for this package's storage types, each built from Kotlin Function0 or Function1
 * arguments; newState returns a plain Object.
 */
package app.storage;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

public interface StorageFactory {
    Computer newCache();

    Resolver newBuilder();

    Predicate newMapper(Function1 transform);

    Reference newTerminal(Function0 compute);

    ValueRef newFlow(Function1 sink);

    Reference newMerge(Function0 primary, Function1 source1, Function1 source2);

    Tag newPublisher(Function0 value);

    Reference newSink(Function0 compute, Object state);

    Object newState(Function0 initialize);
}
