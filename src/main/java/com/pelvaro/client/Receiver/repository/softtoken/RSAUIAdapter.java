/*
 * Builds single-field Android prompts through the generic-forms dialog manager and hands the
 * entered text back through callbacks. Both public entry points load their strings from resources
 * and delegate to a private collector. That collector starts a new thread, builds the form with
 * createSingleTextFieldInputForm and blocks on showDialog. It then calls onPositiveButton or
 * onCancel on that same worker thread. The form's text field id and the id used to read the
 * submission are the same constant, so they must stay in step.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.auth.genericforms.GenericFormsButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsCredential;
import com.pelvaro.auth.genericforms.GenericFormsLabel;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsTextInput;
import com.pelvaro.auth.ui.AuthDialogManager;
import com.pelvaro.auth.ui.AuthDialogManagerImpl;

import java.util.ArrayList;

/**
 * RSA UI handler
 */

public class RSAUIAdapter
{

    /**
     * Shared key: the form's text input is created under this id, and the submitted value is read
     * back with it.
     */
    private static final String TEXT_INPUT_ID = "textInput_Id";
    /**
     * Id of the single button requirement that carries the positive button text.
     */
    private static final String POSITIVE_ID = "positive_Id";

    /**
     * RsaPasscodeCallback - RSA passcode events caller.
     */
    public interface RsaPasscodeCallback
    {
        /**
         * Receives the entered text as a char array; it is called on the dialog's worker thread,
         * not on the caller's thread.
         */
        void onPositiveButton(char[] passcode);

        void onCancel();
    }


    /**
     * Same events as RsaPasscodeCallback, but the submission arrives as a String.
     */
    public interface CollectGenericSingleLineCallback
    {
        void onPositiveButton(String inputText);

        void onCancel();
    }

    /**
     * Launches RSA token import dialog
     *
     * @param context               The context.
     * @param startImportAsyncTaskCallback Callback for startImportAsyncTask()
     */
    public static void collectTokenImportPassword(Context context, RsaPasscodeCallback startImportAsyncTaskCallback) {
        Resources resources = context.getResources();
        // OK and Cancel labels are passed explicitly here; they are the same strings the form
        // builder would fall back to if they were null.
        collectRSAPasscode(
                resources.getString(R.string.strRSAEnterPasswordMessage),
                resources.getString(R.string.strPassword), // Hint
                context,
                resources.getString(com.pelvaro.Receiver_Classic.R.string.strOk),
                resources.getString(com.pelvaro.Receiver_Classic.R.string.strCancel),
                startImportAsyncTaskCallback);
    }

    /**
     * Display Input Passcode dialog for RSA
     *
     * @param title                      Title of the passcode dialog
     * @param hint                       Hint text in the passcode dialog
     * @param context                    The context.
     * @param callback                   For callbacks on passcode dialog events
     */
    private static void collectRSAPasscode(final String title, final String hint, final Context context,
                                           final String okButtonText, final String cancelButtonText, final RsaPasscodeCallback callback)
    {
        // showDialog blocks until the user answers, so the whole exchange runs on its own thread
        // and this method returns as soon as the thread is started.
        final Thread t = new Thread(new Runnable() {
            public void run() {
                AuthDialogManager ad = new AuthDialogManagerImpl(context);

                try {
                    // Heading is null, so the title becomes the second-level heading and the hint
                    // labels the secret text field.
                    AuthDialogManager.DialogRequest params = createSingleTextFieldInputForm(context, null, title, hint, true, okButtonText, cancelButtonText);

                    AuthDialogManager.DialogResult response = ad.showDialog(params);
                    // Only USER_SUBMIT yields a value; every other response type is logged and
                    // treated as a cancel, so the caller still gets a callback.
                    switch (response.getResponseType()) {
                        case USER_SUBMIT:
                            String passcode = response.getSubmission().getSingleValue(TEXT_INPUT_ID);
                            callback.onPositiveButton(passcode.toCharArray());
                            break;
                        case USER_CANCEL:
                            callback.onCancel();
                            break;
                        default:
                            Log.e("RSAUIAdapter", "collectRSAPasscode got unhandled response code from the UI " + response.getResponseType());
                            callback.onCancel();
                            break;
                    }

                } catch (Exception ex) {
                    // Any exception, including one thrown by the callback's own onPositiveButton,
                    // ends in onCancel, so a caller can see onCancel after onPositiveButton.
                    Log.e("RSAUIAdapter", "collectRSAPasscode caught exception " + ex);
                    callback.onCancel();
                } finally {
                    // Disposing in finally releases the dialog manager on submit, cancel and error
                    // alike.
                    ad.dispose();
                }
            }
        });
        t.start();
    }

    public static void collectPinAndPerformCallback(Context context, CollectGenericSingleLineCallback callback)
    {
        // The SecurID title string becomes the second heading, the PIN prompt labels the field,
        // and true makes the input secret.
        RSAUIAdapter.collectSingleLineInput(context.getResources().getString(R.string.strRsaSecurId),
                context.getResources().getString(R.string.strEnterPinMessage),
                true, context, callback);

    }


    /**
     * Same flow as collectRSAPasscode, but null button texts let the form builder fall back to the
     * OK and Cancel resources, and the result is passed on as a String.
     */
    private static void collectSingleLineInput(final String message, final String caption, final boolean bPassword, final Context context,
                                               final CollectGenericSingleLineCallback callback )
    {
        final Thread t = new Thread(new Runnable() {
            public void run() {
                AuthDialogManager ad = new AuthDialogManagerImpl(context);

                try {
                    AuthDialogManager.DialogRequest params = createSingleTextFieldInputForm(context, null, message, caption, bPassword, null, null);

                    AuthDialogManager.DialogResult response = ad.showDialog(params);
                    switch (response.getResponseType()) {
                        case USER_SUBMIT:
                            String inputText = response.getSubmission().getSingleValue(TEXT_INPUT_ID);
                            callback.onPositiveButton(inputText);
                            break;
                        case USER_CANCEL:
                            callback.onCancel();
                            break;
                        default:
                            Log.e("RSAUIAdapter", "collectRSAPasscode got unhandled response code from the UI " + response.getResponseType());
                            callback.onCancel();
                            break;
                    }

                } catch (Exception ex) {
                    Log.e("RSAUIAdapter", "collectSingleLineInput caught exception " + ex);
                    callback.onCancel();
                } finally {
                    ad.dispose();
                }
            }
        });
        t.start();
    }


    /**
     * Builds the requirement array in display order: optional heading, optional second heading,
     * the text field, then the positive button. The negative button text goes to the DialogRequest
     * itself rather than into the array.
     */
    private static AuthDialogManager.DialogRequest createSingleTextFieldInputForm(
            Context context,
            String heading,
            String heading2,
            String inputLabel,
            boolean bPassword,
            String positiveButtonText,
            String negativeButtonText
    )
    {
        Resources resources = context.getResources();
        // Null button labels fall back to the OK and Cancel resources, so callers may omit either
        // one.
        if (positiveButtonText == null) {
            positiveButtonText = resources.getString(com.pelvaro.Receiver_Classic.R.string.strOk);
        }
        if (negativeButtonText == null) {
            negativeButtonText = resources.getString(com.pelvaro.Receiver_Classic.R.string.strCancel);
        }

        ArrayList<GenericFormsRequirement> requirements = new ArrayList<>();

        // Label-only requirements still get an empty credential object; both callers in this class
        // pass null here, so only heading2 is used by them.
        if (heading != null) {
            GenericFormsRequirement titleR = new GenericFormsRequirement();
            titleR.credential = new GenericFormsCredential();
            titleR.label = new GenericFormsLabel();
            titleR.label.type = "heading";
            titleR.label.text = heading;
            requirements.add(titleR);
        }

        if (heading2 != null) {
            GenericFormsRequirement titleR = new GenericFormsRequirement();
            titleR.credential = new GenericFormsCredential();
            titleR.label = new GenericFormsLabel();
            titleR.label.type = "heading2";
            titleR.label.text = heading2;
            requirements.add(titleR);
        }

        GenericFormsRequirement req = new GenericFormsRequirement();
        req.credential = new GenericFormsCredential();
        // This id must equal the key used with getSingleValue when the result is read.
        req.credential.id = TEXT_INPUT_ID;
        req.credential.type = "none";
        req.label = new GenericFormsLabel();
        req.label.type = "plain";
        req.label.text = inputLabel;
        GenericFormsTextInput textInput = new GenericFormsTextInput();
        req.input = textInput;
        // bPassword decides whether the field is marked secret; both callers pass true.
        textInput.bSecret = bPassword;
        requirements.add(req);

        // The positive button is its own requirement, with a label of type none and the
        // POSITIVE_ID credential.
        GenericFormsRequirement req1 = new GenericFormsRequirement();
        req1.credential = new GenericFormsCredential();
        req1.credential.id = POSITIVE_ID;
        req1.credential.type = "none";
        req1.label = new GenericFormsLabel();
        req1.label.type = "none";
        GenericFormsButtonInput b = new GenericFormsButtonInput();
        req1.input = b;
        b.buton = positiveButtonText;

        requirements.add(req1);



        // With no headings the array holds two entries, the field and the button; with only
        // heading2 set it holds three.
        AuthDialogManager.DialogRequest params = new AuthDialogManager.DialogRequest(
                requirements.toArray(new GenericFormsRequirement[requirements.size()]),
                negativeButtonText);


        return params;
    }


}
