// Stand-in for the Pendo SDK's DiffEntry (sdk.pendo.io.comparison, not on Maven Central): one field on which two
// view identifications differ. Used by identification/ViewIdentificationHelper.
package sdk.pendo.io.comparison;

public final class DiffEntry {
    private final String fieldName;

    public DiffEntry(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
