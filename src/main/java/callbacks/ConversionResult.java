package callbacks;

/**
 * Told how an export of the scanned pages ended.
 */
public interface ConversionResult {
    void onSuccess();

    void onFailure();
}
