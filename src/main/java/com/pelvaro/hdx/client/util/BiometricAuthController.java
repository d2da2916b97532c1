package com.pelvaro.hdx.client.util;

import androidx.biometric.BiometricPrompt;

import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.util.LogFacade;

/**
 * @desc Contain the functionality for performing Biometric authentication
 * @notes The Log Tag for this will be BiometricAuthUtil
 */
public class BiometricAuthController {
    private ReceiverViewActivity activity;
    private static String logTag = "BiometricAuthUtil";
    /**
     * This counter is static, so failed attempts are shared by all controller instances. It allows
     * 3 failures before the 4th locks the app, then resets to 3.
     */
    private static int attemptsLeft = 3;
    private TimeoutController timeoutController = null;

    public BiometricAuthController(ReceiverViewActivity receiverViewActivity) {
        activity = receiverViewActivity;
    }

    /**
     * false: prompt for biometric auth, or show the timeout dialog when biometrics are not available
     * true: reset the timeout timer
     */
    private void handleTimeoutResult(Boolean action) {
        if (!action) {
            if (BiometricAuthHelper.Actions.isBiometricAvailable(activity)) {
                LogFacade.logVerbose(logTag, "resetTimeout : False, prompt for biometric auth");
                showBiometricPrompt();
            } else{
                LogFacade.logVerbose(logTag, "resetTimeout : False, biometric not available, sign out the user");
                BiometricAuthHelper.Actions.showTimeoutDialog(activity);
            }
        } else {
            // Requires loadTimeoutConfig to have run first; otherwise timeoutController is null.
            timeoutController.resetTimer();
        }
    }

    private void requestAuthentication() {
        timeoutController.observe(activity, this::handleTimeoutResult);
    }

    /**
     * Will display the biometric prompt.
     */
    public void showBiometricPrompt() {
        BiometricAuthHelper.Actions.showBiometricPrompt(activity, new BiometricPrompt.AuthenticationCallback() {
            /** Any error other than a cancellation (code 5) locks the app */
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                // Code 5 is let through without locking. Despite what the log text says, the lock
                // happens on every other code.
                if (errorCode != 5) {
                    LogFacade.logVerbose(logTag, "biometricAuthError : User has cancelled biometric auth, lock the app");
                    BiometricAuthHelper.Actions.showTimeoutExpiredDialog(activity);
                }
            }

            /** Counts failed attempts and locks the app once none are left */
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                if (attemptsLeft > 0) {
                    attemptsLeft--;
                    timeoutController.setUnlocked(false);
                } else {
                    // no attempts left: cancel the prompt and lock the app
                    BiometricAuthHelper.Actions.cancelPrompt();
                    attemptsLeft = 3;
                    LogFacade.logVerbose(logTag, "biometricAuthError : User\'s biometric auth has failed 3 times, lock the app");
                    BiometricAuthHelper.Actions.showTimeoutExpiredDialog(activity);
                }
            }

            /** Successful biometric auth unlocks the app */
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                timeoutController.setUnlocked(true);
            }
        });
    }

    /**
     * Marks user activity and starts watching the timeout when the timeout feature is enabled
     */
    public void startBiometricIfNeeded() {
        if (BiometricAuthHelper.Actions.isTimeoutFeatureEnabled(activity)) {
            timeoutController.markActivity();
            // Observing the timeout is posted to the UI thread. markActivity runs first, so the
            // timer starts from now.
            activity.runOnUiThread(this::requestAuthentication);
        }
    }

    /**
     * Loads the inactivity timeout and creates the timeout controller
     */
    public void loadTimeoutConfig() {
        // A value of -1 means no timeout is stored.
        BiometricAuthHelper.inactivityTimeoutSeconds = MultiprocessPreferenceHelper.getInstance(activity, "HDX").getLong("inactivityTimeout", -1L);
        timeoutController = new TimeoutController(activity, BiometricAuthHelper.inactivityTimeoutSeconds);
    }

    /**
     * Loads the timeout on first use and starts watching it
     */
    public void start() {
        if (timeoutController == null) {
            loadTimeoutConfig();
        }
        startBiometricIfNeeded();
    }

    /**
     * true resets the inactivity timer; false prompts for biometric auth again
     */
    public void reset(boolean action) {
        if (timeoutController != null && BiometricAuthHelper.Actions.isTimeoutFeatureEnabled(activity)) {
            handleTimeoutResult(action);
        }
    }

    public void reset() {
        reset(false);
    }

    /**
     * Passes the lock state on to the timeout controller when the timeout feature is enabled
     * @param unlocked : true if the app is unlocked, false if locked
     */
    public void setTimeoutEnabled(boolean unlocked) {
        if (BiometricAuthHelper.Actions.isTimeoutFeatureEnabled(activity)) {
            timeoutController.setUnlocked(unlocked);
        }
    }
}
