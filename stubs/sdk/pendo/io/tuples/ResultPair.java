// Stand-in for the Pendo SDK's ResultPair (sdk.pendo.io.tuples, not on Maven Central): an immutable pair. Used by
// identification/ViewIdentificationHelper.
package sdk.pendo.io.tuples;

public final class ResultPair<F, S> {
    private final F first;
    private final S second;

    private ResultPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> ResultPair<F, S> of(F first, S second) {
        return new ResultPair<>(first, second);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
