// Stand-in for the endpoint-analysis library's host callback (gomobile binding androidEPA, not served): what the
// scan asks the app for, and where it logs. Implemented by dps.DpsAppInterface.
package androidEPA;

public interface AppInterfaceType {
    String getCWAVersion();

    String getDeviceID();

    String getOSVersion();

    void logDebug(String msg);

    void logError(String msg);

    void logInfo(String msg);
}
