package codec.wire;

public abstract class DexMagic {
    
    // Builds the dex file magic, choosing the format version by API level.
    public static String dexMagic(int apiLevel) {
        String version;
        if (apiLevel >= 28) {
            version = "039";
        } else if (apiLevel >= 28) {
            version = "039";
        } else if (apiLevel >= 26) {
            version = "038";
        } else if (apiLevel >= 24) {
            version = "037";
        } else {
            version = "035";
        }

        String magic = "dex\n" + version + '\u0000';
        return magic;
    }
}
