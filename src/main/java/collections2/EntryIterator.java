package collections2;

import java.util.Map;

import counter.IterationChecks;

/**
 * Walks a flat array of alternating keys and values, two slots per entry.
 */
public final class EntryIterator extends BaseIterator {
    @Override
    public Map.Entry next() {
        IterationChecks.check(hasMore());
        // Advances past a whole pair, so the key sits at index-2 and the value at index-1.
        setIndex(getIndex() + 2);
        return new MapEntry(getArray()[getIndex() - 2], getArray()[getIndex() - 1]);
    }
}
