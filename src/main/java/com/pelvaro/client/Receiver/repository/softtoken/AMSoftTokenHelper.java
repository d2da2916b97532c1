/*
 * Lets a forms sign-in step accept a SecurID soft token PIN in place of a passcode, and fills in
 * the real passcode from the token on submit. initialize must be called with each new form. It
 * stores the requirements and sets ready when the feature is enabled, a token is installed and the
 * form has a passcode field. getRequirements shows that field as a PIN field plus any error from
 * the last attempt, onSubmit swaps the PIN for a generated passcode in the credentials, and
 * getNextCodeSession answers a next-code prompt. lastResult carries the latest generation outcome
 * between these calls.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import app.analytics.AnalyticsTracker;

import strings.ResourceIds;

import token.UpsParser;

import auth.response.RequirementUtils;

import citrix.auth.api.CredentialMap;
import citrix.auth.api.GenericFormsInfo;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.pelvaro.auth.genericforms.GenericFormsCredential;
import com.pelvaro.auth.genericforms.GenericFormsLabel;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.client.Receiver.repository.storage.PreferencesStorage;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.util.ArrayList;

public class AMSoftTokenHelper
{
    private final Context context;
    private final RSAPasscodeGenerator generator;
    private final boolean rsaEnabled;
    private boolean ready = false;
    private GenericFormsRequirement[] requirements;
    /**
     * Holds the value taken from the submitted credentials that is fed to the token generator.
     * While it is null, nothing is generated.
     */
    private String passcode;
    private CredentialMap pendingSession;
    /**
     * Copied from the form's required flag. isNewPinRequired and updateNextCode act only when it
     * is set.
     */
    private boolean passcodeRequired;
    /**
     * True when the current form is a next-code prompt. It is worked out once, in initialize.
     */
    private boolean nextCodeRequired;
    /**
     * Outcome of the latest passcode generation. Any value other than SUCCESS makes
     * getRequirements add an error label and makes hasFailedResult report true.
     */
    private PasscodeGenerationResult lastResult = PasscodeGenerationResult.SUCCESS;

    enum PasscodeGenerationResult
    {
        SUCCESS,
        SECURIDLIB_EXCEPTION,
        INVALID_PIN,
        INVALID_PIN_LENGTH,
        INVALID_PARAMETER,
        EXPIRED_TOKEN
    }

    /**
     * Reads the global enable setting once. The generator is created only when the feature is
     * enabled. A failure to create it is logged and leaves it null, and isGeneratorReady treats
     * null as not ready.
     */
    public AMSoftTokenHelper(final Context context)
    {
        this.context = context;
        this.rsaEnabled = new PreferencesStorage(context).getRsaSoftTokenEnabledGlobally();

        RSAPasscodeGenerator generator = null;
        if (rsaEnabled)
        {
            try
            {
                generator = new RSAPasscodeGenerator(context);
            }
            catch(Exception e)
            {
                AppLogger.info("AMSoftTokenHelper", "Failed to create generator due to exception: " + e);
            }
        }
        this.generator = generator;
    }

    private boolean isSupported()
    {
        return (isGeneratorReady() && containsPinRequirement(requirements));
    }

    /**
     * Expects a non-null array. It returns true as soon as one requirement is a passcode field.
     */
    private static boolean containsPinRequirement(final GenericFormsRequirement[] requirements)
    {
        for (GenericFormsRequirement req : requirements)
        {
            if (RequirementUtils.isPasscode(req))
                return true;
        }
        return false;
    }

    /**
     * A next-code prompt is recognised only on a required form that has both a text credential
     * field and a button. The check passes the text field's label to UpsParser.isNextCodePrompt.
     */
    private boolean isNewPinRequired(final GenericFormsRequirement[] requirements)
    {
        if (!passcodeRequired)
            return false;

        final GenericFormsRequirement credentialRequirement = RequirementUtils.findTextCredentialRequirement(requirements);
        if (credentialRequirement == null)
            return false;

        final GenericFormsRequirement buttonRequirement = RequirementUtils.findButtonRequirement(requirements);
        if (buttonRequirement == null)
            return false;

        return UpsParser.isNextCodePrompt(credentialRequirement.label.text);
    }

    /**
     * Takes a code from getNextOtp(pin) and, when the token requires it, puts the PIN in front.
     * For example, PIN 1234 and code 567890 give 1234567890.
     */
    private static String generatePasscode(final RSAPasscodeGenerator generator, final String pin) throws Exception
    {
        final Otp otp = generator.getNextOtp(pin);
        String result = otp.getOtp();
        if (generator.requiresPrefixPINtoPasscode())
            result = pin + result;

        return result;
    }

    /**
     * Works like generatePasscode but takes the code from getOtp(pin). This is the variant used
     * for ordinary submits.
     */
    private static String generateNextPasscode(final RSAPasscodeGenerator generator, final String pin) throws Exception
    {
        final Otp otp = generator.getOtp(pin);
        String result = otp.getOtp();
        if (generator.requiresPrefixPINtoPasscode())
            result = pin + result;

        return result;
    }

    /**
     * Returns the submitted value of the first requirement whose credential type is "pin", or null
     * if there is none. onSubmit passes it the rebuilt requirements, because only there does the
     * passcode field carry that type.
     */
    private static String getPinCredentialId(final CredentialMap credentialMap, final GenericFormsRequirement[] requirements)
    {
        for (GenericFormsRequirement req : requirements)
        {
            if (RequirementUtils.hasCredentialType(req, "pin"))
            {
                return credentialMap.getSingleValueOrNull(req.credential.id);
            }
        }
        return null;
    }

    /**
     * SUCCESS and SECURIDLIB_EXCEPTION share the generic passcode error text. Each other failure
     * has its own message.
     */
    private String getResultMessage(final PasscodeGenerationResult result)
    {
        String message;
        final Resources resources = context.getResources();
        switch (result) {
            case INVALID_PIN:
                message = resources.getString(ResourceIds.invalidPinMessage);
                break;
            case INVALID_PIN_LENGTH:
                message = resources.getString(ResourceIds.invalidPinLengthMessage);
                break;
            case INVALID_PARAMETER:
                message = resources.getString(ResourceIds.invalidParameterMessage);
                break;
            case EXPIRED_TOKEN:
                message = resources.getString(ResourceIds.expiredTokenMessage);
                break;
            case SUCCESS:
            case SECURIDLIB_EXCEPTION:
            default:
                message = resources.getString(ResourceIds.passcodeErrorMessage);
                break;
        }
        return message;
    }

    private boolean hasPasscode()
    {
        return passcode != null;
    }

    private boolean canSubmit()
    {
        return hasPasscode() && isGeneratorReady();
    }

    /**
     * An error label is a requirement with no credential id and label type "error".
     * buildRequirements drops these so that only its own error is shown.
     */
    private static boolean isErrorRequirement(final GenericFormsRequirement req)
    {
        return TextUtils.isEmpty(req.credential.id) && "error".equals(req.label.type);
    }

    private boolean isGeneratorReady()
    {
        return rsaEnabled && generator != null && generator.isTokenInstalled();
    }

    public void clearPasscode()
    {
        passcode = null;
    }

    /**
     * Reports a failure only while the helper is ready for the current form.
     */
    public boolean hasFailedResult()
    {
        return ready && lastResult != PasscodeGenerationResult.SUCCESS;
    }

    /**
     * Rebuilds the requirement list from RequirementUtils.copyRequirements, turning each passcode
     * field into a PIN field with the localized PIN label and no assistive text. After a failed
     * generation it also drops existing error labels and puts one new error label, carrying the
     * failure message, just before the first button.
     */
    private GenericFormsRequirement[] buildRequirements()
    {
        ArrayList<GenericFormsRequirement> newRequirements = new ArrayList<>();
        boolean errorRequirementIsShown = false;
        GenericFormsRequirement passcodeRequirement = null;
        GenericFormsRequirement[] copiedRequirements = RequirementUtils.copyRequirements(requirements);

        for (GenericFormsRequirement req : copiedRequirements)
        {
            if (RequirementUtils.isPasscode(req)) {
                req.credential.type = "pin";
                req.label.text = context.getResources().getString(ResourceIds.pinLabel);
                req.input.assistiveText = null;
                passcodeRequirement = req;
            }
            newRequirements.add(req);
        }

        // The error label is added only when a passcode field exists. If no requirement has a
        // button input, the label is never inserted.
        if (passcodeRequirement != null && lastResult != PasscodeGenerationResult.SUCCESS) {
            final GenericFormsRequirement challengeRequirement = new GenericFormsRequirement();
            challengeRequirement.credential = new GenericFormsCredential();
            challengeRequirement.credential.type = "none";
            challengeRequirement.credential.id = null;
            challengeRequirement.input = null;
            challengeRequirement.label = new GenericFormsLabel();
            challengeRequirement.label.type = "error";
            challengeRequirement.label.text = getResultMessage(lastResult);

            final ArrayList<GenericFormsRequirement> newReqs = new ArrayList<>();
            for (GenericFormsRequirement req : newRequirements)
            {
                if (isErrorRequirement(req))
                    continue;

                if (!errorRequirementIsShown && RequirementUtils.hasButtonInput(req)) {
                    newReqs.add(challengeRequirement);
                    errorRequirementIsShown = true;
                }
                newReqs.add(req);
            }
            newRequirements = newReqs;
        }
        final GenericFormsRequirement[] reqs = newRequirements.toArray(new GenericFormsRequirement[newRequirements.size()]);
        return reqs;
    }

    /**
     * Returns null until initialize has found a supported form. Otherwise each call builds a fresh
     * array.
     */
    public GenericFormsRequirement[] getRequirements()
    {
        return ready ? buildRequirements() : null;
    }

    /**
     * For a next-code prompt, builds a new credential map: the text field gets a generated code
     * and the button's credential id is stored as its own value. It returns null when there is no
     * held value, the generator is not ready, the form is not a next-code prompt, or generation
     * throws.
     */
    public CredentialMap getNextCodeSession()
    {
        if (!canSubmit() || !nextCodeRequired)
            return null;

        try
        {
            final CredentialMap credentials = new CredentialMap();
            final GenericFormsRequirement textCredentialRequirement = RequirementUtils.findTextCredentialRequirement(requirements);
            final GenericFormsRequirement buttonRequirement = RequirementUtils.findButtonRequirement(requirements);

            final String nextCode = generatePasscode(generator, passcode);
            credentials.putValue(textCredentialRequirement.credential.id, nextCode);
            credentials.putValue(buttonRequirement.credential.id, buttonRequirement.credential.id);
            return credentials;
        }
        catch (final Exception e) {
            AppLogger.info("AMSoftTokenHelper", "Could not get the next due to: " + e);
            AppLogger.info("AMSoftTokenHelper", AppLogger.stackTraceOf(e));
            return null;
        }
    }

    public boolean isReadyForInput()
    {
        return ready;
    }

    /**
     * Resets per-form state. nextCodeRequired is computed after passcodeRequired because
     * isNewPinRequired reads that flag.
     */
    public void initialize(final GenericFormsInfo forms)
    {
        pendingSession = null;
        requirements = forms.getRequirements();
        ready = isSupported();
        lastResult = PasscodeGenerationResult.SUCCESS;
        passcodeRequired = forms.isRequired();
        nextCodeRequired = isNewPinRequired(requirements);
    }

    /**
     * When the token is unusable, this only resets lastResult. Otherwise the PIN is read from the
     * submitted credentials (when the helper is not ready, the value held before is kept).
     * updateNextCode may then replace that value, and the passcode fields in credentials are
     * rewritten in place.
     */
    public void onSubmit(final CredentialMap credentials)
    {
        lastResult = PasscodeGenerationResult.SUCCESS;

        if (!isGeneratorReady())
            return;

        pendingSession = credentials;

        if (isReadyForInput())
            setPasscode(AMSoftTokenHelper.getPinCredentialId(pendingSession, getRequirements()));

        updateNextCode();
        generateAndSubmitPasscode(credentials);
    }

    /**
     * On a required form that is not a next-code prompt, replaces the held value with what was
     * submitted in the text credential field. It acts only when a value is already held, because
     * canSubmit checks for one.
     */
    private void updateNextCode()
    {
        if (!canSubmit() || pendingSession == null || !passcodeRequired || nextCodeRequired)
            return;

        final GenericFormsRequirement textCredentialRequirement = RequirementUtils.findTextCredentialRequirement(requirements);
        setPasscode(pendingSession.getSingleValueOrNull(textCredentialRequirement.credential.id));
    }

    /**
     * For each passcode field, removes the submitted value and puts in a code from
     * generateNextPasscode. Each library exception maps to its own result. Because the key is
     * removed first, a failed generation leaves that field out of the map. A null held value
     * returns at once with lastResult set to SUCCESS.
     */
    private void generateAndSubmitPasscode(final CredentialMap credentials)
    {
        lastResult = PasscodeGenerationResult.SUCCESS;
        if (passcode == null)
            return;

        for (GenericFormsRequirement req : requirements)
        {
            if (RequirementUtils.isPasscode(req))
            {
                try
                {
                    credentials.removeKey(req.credential.id);
                    String nextPin = generateNextPasscode(generator, passcode);
                    credentials.putValue(req.credential.id, nextPin);

                    AnalyticsTracker.getInstance().trackEvent("RSA_Feature", "RSA_Token_Generation", "RSA_Pin_Submit");
                }
                catch (final InvalidPinException e1)
                {
                    lastResult = PasscodeGenerationResult.INVALID_PIN;
                }
                catch (final InvalidPinLengthException e2)
                {
                    lastResult = PasscodeGenerationResult.INVALID_PIN_LENGTH;
                }
                catch (final InvalidParameterException e3)
                {
                    lastResult = PasscodeGenerationResult.INVALID_PARAMETER;
                }
                catch (final ExpiredTokenException e4)
                {
                    lastResult = PasscodeGenerationResult.EXPIRED_TOKEN;
                }
                catch (final SecurIDLibException | IndexOutOfBoundsException e5)
                {
                    lastResult = PasscodeGenerationResult.SECURIDLIB_EXCEPTION;
                }
                catch (final Exception e6)
                {
                    lastResult = PasscodeGenerationResult.SECURIDLIB_EXCEPTION;
                    AppLogger.info("AMSoftTokenHelper", "Failed to get code from generator: " + e6.getMessage());
                    AppLogger.info("AMSoftTokenHelper", AppLogger.stackTraceOf(e6));
                }
            }
        }
    }

    private void setPasscode(String passcode)
    {
        this.passcode = passcode;
    }
}
