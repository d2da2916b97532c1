package citrix.auth.api;

import com.pelvaro.auth.exceptions.AuthManException;

/**
 * Callback implementation that will be provided to AuthMan, which allows AuthMan to notify
 * the implementer of state changes and status updates.
 */

public interface AuthManCallback {

    /**
     * This callback method is called to start authentication.
     */
    void onStart();

    /**
     * This callback method is called when authentication with the server when there is a problem
     * that cannot be resolved. The view implementing the callback is responsible for informing the
     * user, and for cleaning up.
     * @param exception the error that occurred
     */
    void onError(AuthManException exception);

    /**
     * This callback method is called when authentication with the server is cancelled. The view
     * implementing the callback is responsible for cleaning up.
     */
    void onCancel();

    /**
     * This callback method is called when authentication with the server is completed. The view
     * implementing the callback is responsible for cleaning up.
     */
    void onComplete();

    /**
     * Asks the client for a single input value.
     */
    String requestInput(String proxyUserName, String hintField, String message) throws AuthManException;

    /**
     * This callback method is provided to allow AuthMan to query forms data from the client.
     * @param forms describes the forms that must be filled.
     * @return the values entered for the forms
     * @throws AuthManException
     */
    CredentialMap submitForms(GenericFormsInfo forms) throws AuthManException;

    /**
     * This callback method passes status back to the client, so that it can show the user what
     * progress has been made.
     * @param value A unique identifier for the status update.
     * @param description A description that can be used to present to the user.
     */
    void onStatusUpdate(String value, String description);

}
