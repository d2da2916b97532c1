// Stand-in for the Pendo SDK's ConditionChecker (sdk.pendo.io.utilities, not on Maven Central). Used by
// identification/ViewIdentificationHelper.
package sdk.pendo.io.utilities;

import sdk.pendo.io.events.ConditionData;

public final class ConditionChecker {
    private ConditionChecker() {
    }

    public static boolean hasConditions(ConditionData conditionData) {
        return conditionData != null && !conditionData.getConditions().isEmpty();
    }
}
