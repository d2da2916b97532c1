// Stand-in for the Pendo SDK's IdentificationDiff (sdk.pendo.io.comparison, not on Maven Central): the fields on
// which two view identifications differ. Used by identification/ViewIdentificationHelper.
package sdk.pendo.io.comparison;

import java.util.ArrayList;
import java.util.List;

public final class IdentificationDiff {
    private final List<DiffEntry> entries = new ArrayList<>();

    public void add(DiffEntry entry) {
        entries.add(entry);
    }

    public int getDiffCount() {
        return entries.size();
    }

    public List<DiffEntry> getEntries() {
        return entries;
    }
}
