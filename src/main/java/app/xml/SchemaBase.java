/*
 * Provides a Schema base that keeps boolean features in a map keyed by name, and passes itself to
 * each new SchemaValidator and SchemaValidatorHandler it creates.
 */
package app.xml;

import java.util.HashMap;

import javax.xml.validation.Schema;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

abstract class SchemaBase extends Schema implements SchemaFeatures {
    
    public SchemaBase() {}

    /**
     * Stores the shared Boolean.TRUE or Boolean.FALSE constants, and a later call with the same
     * name replaces the earlier value.
     */
    final void setFeature(String name, boolean value) {
        fFeatures.put(name, value ? Boolean.TRUE : Boolean.FALSE);
    }
    /**
     * Returns null for a name that was never set, so callers must handle null as well as true and
     * false.
     */
    public final Boolean getFeature(String name) {
        return (Boolean) fFeatures.get(name);
    }

    public final Validator newValidator() {
        return new SchemaValidator(this);
    }

    public final ValidatorHandler newValidatorHandler() {
        return new SchemaValidatorHandler(this);
    }
    
    /** Features. */
    private final HashMap fFeatures = new HashMap();
    
}
