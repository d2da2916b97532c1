package pool;

/**
 * The address that store detection made of the user's input, or the error that stopped it; the
 * other of the two is null.
 */
public class UrlResult {
    public final Object url;
    public final Object error;

    public UrlResult(Object url, Object error) {
        this.url = url;
        this.error = error;
    }
}
