package results;

import java.net.Socket;
import java.util.concurrent.CompletableFuture;

/**
 * The socket that won a parallel connect, and the UDT socket still on its way when TCP won.
 */
public final class ParallelResult {
    public final Socket socket;
    public final CompletableFuture<Socket> future;

    public ParallelResult(Socket socket, CompletableFuture<Socket> future) {
        this.socket = socket;
        this.future = future;
    }
}
