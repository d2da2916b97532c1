// Stand-in for the Pendo SDK's PendoInternal (sdk.pendo.io, not on Maven Central): holds the handler that the SDK's
// Compose support hands UI state to. Used by sdk/pendo/io/compose/StateForwarder.
package sdk.pendo.io;

public final class PendoInternal {
    private static volatile Object stateHandler;

    private PendoInternal() {
    }

    public static Object getStateHandler() {
        return stateHandler;
    }
}
