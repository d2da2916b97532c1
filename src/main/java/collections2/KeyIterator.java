package collections2;

import counter.IterationChecks;

public final class KeyIterator extends BaseIterator {
    @Override
    public Object next() {
        IterationChecks.check(hasMore());
        // Skips the value slot; the key is the first of each pair.
        setIndex(getIndex() + 2);
        return getArray()[getIndex() - 2];
    }
}
