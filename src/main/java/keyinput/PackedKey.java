package keyinput;

/** A key packed into a long; the packed form is the long itself. */
public final class PackedKey {
    private PackedKey() {}

    public static long create(long packed) {
        return packed;
    }
}
