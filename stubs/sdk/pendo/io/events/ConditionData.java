// Stand-in for the Pendo SDK's ConditionData (sdk.pendo.io.events, not on Maven Central): the extra conditions a
// guide's element rule carries. Used by identification/ViewIdentificationHelper and utilities.ConditionChecker.
package sdk.pendo.io.events;

import java.util.ArrayList;
import java.util.List;

public final class ConditionData {
    private final List<String> conditions = new ArrayList<>();

    public List<String> getConditions() {
        return conditions;
    }
}
