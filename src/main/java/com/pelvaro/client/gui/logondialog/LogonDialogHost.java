package com.pelvaro.client.gui.logondialog;

/**
 * Interface used by the component that is showing the logon message dialog
 *
 */
public interface LogonDialogHost
{

    /**
     * THe session has started.
     */
    public void onDriverStart();

    /**
     * Logon Dialog Message is received from the wire.
     * 
     * @param progressDialogPosition
     *            - percentage of dialog filled
     * @param message
     *            message to be displayed
     */
    public void onLogonDialogMessage(String appname, String message, int progressDialogPosition);

    /**
     * The Session has ended, so close any UI components opened.
     */
    public void onDriverShutdown();

}
