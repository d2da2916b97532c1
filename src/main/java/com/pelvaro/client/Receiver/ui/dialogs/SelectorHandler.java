/*
 * Shows a single-choice list dialog built from the names in LimitedSetParams and reports the
 * chosen name, or a cancel, to the RepositoryListener taken from the UiContext. The constructor
 * dispatches a show message, and handling it posts the dialog build to the main looper. Item
 * clicks store a pending result, and the dialog buttons turn it into a response message. Each
 * response goes through sendResponse, handleMessage and reportResponse, which wraps pendingResult
 * in a PromptTextResponse.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import uiresources.StringIds;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.lang.ref.WeakReference;
import java.util.Set;

import app.params2.LimitedSetParams;
import app.params2.PromptTextResponse;
import app.params2.UiContext;

class SelectorHandler extends Handler
{
    /**
     * Each message's what code is the constant's ordinal (0 or 1), and handleMessage maps it back
     * through values(), so the int given to each constant plays no part in routing.
     */
    private enum MessageTypes
    {
        SHOW_SELECTOR_DIALOG(1), CHECK_USER_RESPONSE(2);
        private int type;

        private MessageTypes(int type)
        {
            this.type = type;
        }
    }

    private class SelectorInputListener extends BaseDialog.ItemClickLogger
    {
        @Override
        public void onItemClick(String itemText)
        {
            super.onItemClick(itemText);
            // Only stores the clicked text, and a later click replaces an earlier one; nothing is
            // reported until the positive button is pressed.
            setPendingResult(itemText);
        }
    }

    private class SelectorDialogListener extends BaseDialog.DialogButtonHandler
    {
        public SelectorDialogListener(WeakReference<BaseDialog> dialog)
        {
            super(dialog);
        }

        @Override
        public void onNegativeClick(DialogInterface dlg, int id)
        {
            super.onNegativeClick(dlg, id);
            cancelSelection();
            dlg.dismiss();
        }

        @Override
        public void onPositiveClick(DialogInterface dlg, int id)
        {
            // With no item clicked yet, pendingResult is still null, so this press reports nothing
            // and does not call dismiss.
            if (!hasPendingResult())
            {
                return;
            }

            super.onPositiveClick(dlg, id);
            confirmSelection();
            dlg.dismiss();
        }
    }

    private final com.pelvaro.client.Receiver.contracts.RepositoryListener callback;
    private final LimitedSetParams params;
    private final Context context;
    private final BaseDialog dialog;
    /**
     * Read once in the constructor, so the dialog lists the names as they were at construction.
     */
    private final Set items;
    /**
     * Null until an item is clicked, which is what hasPendingResult tests; cancelSelection
     * replaces it with an empty string.
     */
    private String pendingResult = null;

    SelectorHandler(UiContext uiContext)
    {
        // Bound to the main looper, so the runnable posted for SHOW_SELECTOR_DIALOG builds the
        // dialog on the UI thread.
        super(uiContext.getContext().getMainLooper());

        context = uiContext.getContext();
        dialog = new BaseDialog(context, uiContext.getLayoutInflater());
        callback = uiContext.getResponseParams();
        params = (LimitedSetParams) uiContext.getParams();
        items = params.getNames(context);
        // dispatchMessage calls handleMessage at once, so the constructor returns after the build
        // has been posted, not after the dialog is shown.
        sendMessage(MessageTypes.SHOW_SELECTOR_DIALOG);
    }

    //User cancels the selection
    private void cancelSelection()
    {
        // The cancel response carries an empty text rather than any item clicked before.
        setPendingResult("");
        sendResponse(PromptResponseType.USER_CANCEL);
    }

    //User confirms the selection
    private void confirmSelection()
    {
        sendResponse(PromptResponseType.USER_OK);
    }

    private void showDialog()
    {
        buildDialog();
    }

    private void sendMessage(MessageTypes type)
    {
        // dispatchMessage runs handleMessage on the calling thread instead of queueing, so the
        // message is handled before this returns.
        dispatchMessage(Message.obtain(this, type.ordinal()));
    }

    private void sendResponse(PromptResponseType responseType)
    {
        Message msg = Message.obtain(this, MessageTypes.CHECK_USER_RESPONSE.ordinal());

        msg.obj = responseType;

        dispatchMessage(msg);
    }

    private void reportResponse(PromptResponseType responseType)
    {
        // On cancel the text is the empty string set by cancelSelection; on OK it is the last
        // clicked item.
        PromptTextResponse promptResult = new PromptTextResponse(responseType, null);
        promptResult.setText(pendingResult);
        callback.registerRepository(promptResult);
    }

    private void setPendingResult(String result)
    {
        pendingResult = result;
    }

    private void buildDialog()
    {
        dialog.setIcon(params.getLimit());
        dialog.setMessageResource(StringIds.selectLabel);
        dialog.setIconResource(android.R.string.cancel);

        dialog.showItems(items, new SelectorInputListener());
        dialog.showDialog(new SelectorDialogListener(new WeakReference<>(dialog)), false);
    }

    private boolean hasPendingResult()
    {
        return (null != pendingResult);
    }

    void dismissAndClear()
    {
        // Passing null removes every pending message and posted runnable, including a dialog build
        // that has not run yet.
        removeCallbacksAndMessages(null);
        dialog.dismissDialog();
    }

    @Override
    public void handleMessage(Message msg)
    {
        if (msg == null)
        {
            AppLogger.warn(TAG, "msg is null");
            sendResponse(PromptResponseType.APPLICATION_ERROR_OCCURRED);

            return;
        }

        // msg.what must be a valid ordinal; any other value throws ArrayIndexOutOfBoundsException
        // here.
        MessageTypes type = MessageTypes.values()[msg.what];

        AppLogger.warn(TAG, "Handle Message:" + type);

        switch (type)
        {
            case SHOW_SELECTOR_DIALOG:
                post(() -> showDialog());
                break;
            case CHECK_USER_RESPONSE:
                // A response message without a response type is reported as
                // APPLICATION_ERROR_OCCURRED.
                reportResponse(((null != msg.obj) ? (PromptResponseType) msg.obj :
                        PromptResponseType.APPLICATION_ERROR_OCCURRED));
                break;
            default:
                AppLogger.warn(TAG, "Cannot run Message type:" + type);
                sendResponse(PromptResponseType.APPLICATION_ERROR_OCCURRED);
        }
    }

    private static final String TAG = "SSHandler";
}
