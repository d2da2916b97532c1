/*
 * Issues tokens numbered 1, 2, 3 in creation order, under the same lock the tokens use to read
 * cancelledSequence.
 */
package citrix.auth.api;

public class CancellationTokenSource {
    private final Object lock = new Object();
    private long sequence = 0;
    private long cancelledSequence = 0;

    public CancellationToken createToken(CancellationToken source) {
        synchronized (lock) {
            return new Token(source, ++sequence);
        }
    }

    private class Token implements CancellationToken {
        CancellationToken source;
        long sequenceNumber;

        Token(CancellationToken source, long sequenceNumber) {
            this.source = source;
            this.sequenceNumber = sequenceNumber;
        }

        @Override
        public boolean isCancelled() {
            synchronized (lock) {
                // A cancelled parent wins, and a null parent is skipped. Otherwise, with
                // cancelledSequence at 3, tokens 1 and 2 report cancelled and token 3 does not.
                if (source != null && source.isCancelled()) {
                    return true;
                }
                return sequenceNumber < cancelledSequence;
            }
        }
    }
}
