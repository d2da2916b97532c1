// Stand-in for the Pendo SDK's StateReceiver (sdk.pendo.io.compose, not on Maven Central): a state handler that
// takes the UI state StateForwarder hands on. Used by sdk/pendo/io/compose/StateForwarder.
package sdk.pendo.io.compose;

public interface StateReceiver {
    void receiveState(Object state);
}
