/*
 * Declares the operations for showing messages to the user: exception dialogs, a warning, and a
 * yes/no question whose answer is returned to a waiting caller, hence the InterruptedException.
 */
package com.pelvaro.client.gui;

import android.content.DialogInterface;

/**
 * Enables the display of messages to the user
 *
 */
public interface DialogManager
{
    public void showExceptionDialog(Throwable throwable);

    public void showExceptionDialog(Throwable throwable, boolean bForceWarning);

    public void showExceptionDialogForUiThreadError(Throwable reason, DialogInterface.OnClickListener onClickListener);

    public void showWarningDialog(String title, String message);

    public boolean showYesNoDialog(String title, String message) throws InterruptedException;
}
