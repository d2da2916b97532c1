/*
 * Stores five fixed int constants, assigned in the constructor, and a read-only Kotlin set of
 * their boxed values, which getValues hands out as a fresh set.
 */
package app.security2;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;

public final class MagicValues {

    private final int firstValue;
    private final int secondValue;
    private final int thirdValue;
    private final int fourthValue;
    private final int fifthValue;
    private final Set<Integer> values;

    public MagicValues() {
        firstValue = -165073;
        secondValue = 6409724;
        thirdValue = 6432821;
        fourthValue = 1769105;
        fifthValue = 2344333;

        // Built from the five fields after they are assigned, so the set holds those values;
        // membership checks compare boxed Integers with equals, so contains works with an
        // autoboxed int.
        values = SetsKt.setOf(
                Integer.valueOf(firstValue),
                Integer.valueOf(secondValue),
                Integer.valueOf(thirdValue),
                Integer.valueOf(fourthValue),
                Integer.valueOf(fifthValue)
        );
    }

    /**
     * Returns the result of passing the set through toSet rather than the field itself.
     */
    public final Set<Integer> getValues() {
        return CollectionsKt.toSet(this.values);
    }
}
