/*
 * Callback that persists a chosen option number passed as choiceId.
 */
package app.dialog;

public interface UpdateDBCallback {
    void updateDB(int choiceId);
}
