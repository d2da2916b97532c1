package collections2;

import counter.IterationChecks;

public final class ValueIterator extends BaseIterator {
    @Override
    public Object next() {
        IterationChecks.check(hasMore());
        setIndex(getIndex() + 2);
        // Returns the second slot of the pair just passed, which holds the value.
        return getArray()[getIndex() - 1];
    }
}
