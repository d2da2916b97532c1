/*
 * Holds default beacon settings in public, mutable fields. The private constructor sets the same
 * defaults every time, so the two factories differ only in the valid flag they pass.
 */
package app.scan;

/**
 * Beacon configuration holding default values
 */
public class BeaconConfig {

    public boolean valid;
    public String invalidName;

    public String limit;
    public String prefix;
    public String suffix;
    public boolean enabled;


    private BeaconConfig(boolean valid) {
        this.valid = valid;

        this.invalidName = "BeaconRangerBeaconInvalidName";

        // The limit is kept as text, not as a number.
        this.limit = "65536";
        this.prefix = "";
        this.suffix = "";
        this.enabled = false;
    }

    public static BeaconConfig createValid() {
        return new BeaconConfig(true);
    }

    public static BeaconConfig createInvalid() {
        return new BeaconConfig(false);
    }
}
