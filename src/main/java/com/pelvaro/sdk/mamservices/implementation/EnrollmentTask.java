/*
 * Runs an enrollment as an Android AsyncTask: doInBackground takes the first request, checks that
 * it has a callback and a context, then runs a fixed ordered list of eight steps and stops at the
 * first one that fails. Each step wraps a handler method that calls the MAMServices instance,
 * mostly only when the enrollment config lacks the data, and marks its step SUCCESS. Progress is
 * recomputed and published before and after each step, and onProgressUpdate passes it on to the
 * request's callback. The shared exception field carries a failure from the background thread to
 * onPostExecute, which either saves and reports the config or reports the exception.
 */
package com.pelvaro.sdk.mamservices.implementation;

import android.os.AsyncTask;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.EnrollmentProgress;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.api.MAMServicesResponse;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;

public class EnrollmentTask extends AsyncTask<EnrollmentRequest, EnrollmentProgress, Void> {
    private Logger logger = Logger.getLogger("MAMEnrollment");
    /**
     * Set by validate or by a failing step; onPostExecute picks the error response whenever this
     * is non-null.
     */
    private MAMServicesException exception;
    /**
     * Holds the request passed to doInBackground; its callback, context and username are read by
     * the steps and by the UI-thread methods.
     */
    private EnrollmentRequest currentStep;
    private MAMServices services;
    /**
     * Fields initialize in textual order, so these handler references must be declared above the
     * steps array, or the array would capture null handlers.
     */
    private StepHandler accountsStep = this::fetchAccounts;
    private StepHandler serverInfoStep = this::fetchServerInfo;
    private StepHandler discoveryStep = this::fetchDiscovery;
    private StepHandler endpointsStep = this::fetchEndpoints;
    private StepHandler registerDeviceStep = this::registerDevice;
    private StepHandler resourcesStep = this::fetchResources;
    private StepHandler saveStateStep = this::saveState;
    private StepHandler workspaceAccountsStep = this::fetchWorkspaceAccounts;
    /**
     * Array order is the run order, and its length (8) becomes totalSteps in every progress
     * report.
     */
    private final EnrollmentStep[] steps = {
            new EnrollmentStep("Server Info", serverInfoStep),
            new EnrollmentStep("Discovery", discoveryStep),
            new EnrollmentStep("Endpoints", endpointsStep),
            new EnrollmentStep("Accounts", accountsStep),
            new EnrollmentStep("WorkspaceAccounts", workspaceAccountsStep),
            new EnrollmentStep("Register Device", registerDeviceStep),
            new EnrollmentStep("Resources", resourcesStep),
            new EnrollmentStep("Save State", saveStateStep)
    };

    /**
     * Rebuilds the progress from scratch each time: it counts SUCCESS steps, lets the last
     * TOKEN_REQUIRED or FAILED step in array order set the status, and forces SUCCESS only when
     * all steps succeeded. Example: three steps SUCCESS and the fourth FAILED gives 3 of 8 with
     * status FAILED; with no failure and not all done, the status keeps its default.
     */
    private void updateProgress() {
        EnrollmentProgress progress = new EnrollmentProgress();
        progress.totalSteps = steps.length;
        for (EnrollmentStep step : steps) {
            if (step.status == EnrollmentProgress.Status.SUCCESS) {
                progress.stepsCompleted++;
            } else if (step.status == EnrollmentProgress.Status.TOKEN_REQUIRED
                    || step.status == EnrollmentProgress.Status.FAILED)
                progress.status = step.status;
        }
        if (progress.stepsCompleted == progress.totalSteps)
            progress.status = EnrollmentProgress.Status.SUCCESS;
        // AsyncTask delivers this to onProgressUpdate on the UI thread.
        publishProgress(progress);
    }

    @Override
    protected Void doInBackground(EnrollmentRequest... params) {
        boolean success = false;
        // Without a request there is nothing to enroll, so the task ends before any step runs.
        if(params == null || params.length <=0)
            return null;
        // Only the first request is used; any further ones are ignored.
        currentStep = params[0];
        if (!validate())
            return null;
        logger.enter("Enrollment", currentStep.toString());

        success = true;
        // Steps run one after another; after a break the remaining steps stay NOT_STARTED, and
        // runStep has already stored the exception.
        for (EnrollmentStep step : steps) {
            if (!runStep(step)) {
                success = false;
                break;
            }
        }
        // The success flag is only logged; the outcome reaches the caller through the exception
        // field.
        logger.exit("Enrollment", success);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        logger.enter("onPostExecute", exception);
        if(exception == null) {
            // The config is saved with the request's context before the callback sees it.
            EnrollmentConfig enrollmentConfig = services.getEnrollmentConfig();
            enrollmentConfig.save(currentStep.context);
            currentStep.callback.onComplete(new MAMServicesResponse(enrollmentConfig));
        } else {
            currentStep.callback.onComplete(new MAMServicesResponse(exception));
        }
        logger.exit("onPostExecute");
    }

    @Override
    public void onProgressUpdate(EnrollmentProgress... updates) {
        // Each update published by updateProgress carries one object, but every element passed in
        // is forwarded.
        for(EnrollmentProgress progress : updates) {
            currentStep.callback.onProgressUpdate(progress);
        }
    }

    /**
     * The callback is checked before the context, so only the first problem found is recorded.
     */
    private boolean validate() {
        // Enrollment Callbacks should be valid
        if (currentStep.callback == null) {
            exception = new MAMServicesException(new IllegalArgumentException("NULL Enrollment Callbacks not allowed"));
            // Can't do anything here, the callback is null
        } else if (currentStep.context ==null) {
            exception = new MAMServicesException(new IllegalArgumentException("NULL context passed to Enrollment"));
        }
        return exception ==null;
    }

    private boolean runStep(EnrollmentStep step) {
        boolean success = false;
        logger.enter("Enrollment Step", step.name);
        // STARTED is counted neither as completed nor as failed, so this publish shows the step as
        // in progress.
        step.status = EnrollmentProgress.Status.STARTED;
        updateProgress();
        try {
            // A handler returning false is turned into an exception, so both kinds of failure go
            // through the catch below.
            if (step.handler.handle(step, currentStep.username))
                success = true;
            else
                throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse);
        } catch (MAMServicesException e) {
            exception = e;
            // A failure carrying an auth challenge header is reported as TOKEN_REQUIRED, any other
            // failure as FAILED, and updateProgress passes this on as the overall status.
            step.status = exception.getAuthChallengeHeaderString() != null
                    ? EnrollmentProgress.Status.TOKEN_REQUIRED : EnrollmentProgress.Status.FAILED;
        }
        logger.exit("Enrollment Step", success);
        updateProgress();
        return success;
    }

    private boolean fetchDiscovery(EnrollmentStep step, String username) {
        // Does the discovery call only when the config has no endpoint services URL; the result is
        // discarded, and if the call throws MAMServicesException, runStep records it.
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            if (services.getEnrollmentConfig().getEndPointServicesUrl() == null) {
                // This response is not currently used for further steps
                services.getDiscoveryDoc(username, null);
            }
            step.status = EnrollmentProgress.Status.SUCCESS;
        }
        return true;
    }

    private boolean fetchWorkspaceAccounts(EnrollmentStep step, String username) {
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            EnrollmentConfig config = services.getEnrollmentConfig();
            // A null config skips the fetch and marks the step SUCCESS; otherwise the fetch runs
            // only when either OIDC value is missing.
            if(config != null && (config.getOidcAthenaClientId()==null || config.getOidcDiscoveryEndpoint()==null)) {
                MAMServicesResponse doc = services.getWorkspaceAccountsDoc(username, null);
                // Returns true without setting SUCCESS, so enrollment goes on while this step
                // stays STARTED and uncounted.
                if (doc == null || doc.getAccountsDoc() == null)
                    return true;
            }
            step.status = EnrollmentProgress.Status.SUCCESS;
        }
        return true;
    }

    private boolean fetchEndpoints(EnrollmentStep step, String username) {
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            // Endpoints are requested only when the config holds none.
            if (services.getEnrollmentConfig().getEndpoints().size() == 0) {
                // This response is not currently used for further steps
                services.getEndpointsDoc(username, null);
            }
            step.status = EnrollmentProgress.Status.SUCCESS;
        }
        return true;
    }
    private boolean fetchServerInfo(EnrollmentStep step, String username) {
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            EnrollmentConfig config = services.getEnrollmentConfig();
            // Any one of the three missing values triggers the server info request.
            if (config.getAthenaAuthDomain() == null ||
                    config.getCitrixStoreURL() == null ||
                    config.getClientProperties().size() == 0) {
                // This response is not currently used for further steps
                services.getServerInfoDoc(username, null);
            }
            step.status = EnrollmentProgress.Status.SUCCESS;
        }
        return true;
    }

    private boolean fetchResources(EnrollmentStep step, String username) {
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            // Always fetched, with no config check; success needs at least one resource in the
            // response.
            MAMServicesResponse result = services.getResourcesDoc(username, null, null);
            if (result != null && result.getResourcesDoc() != null
                    && result.getResourcesDoc().resources.size() > 0)
                step.status = EnrollmentProgress.Status.SUCCESS;
            else
                step.status = EnrollmentProgress.Status.FAILED;
        }
        // Returns true even after setting FAILED, so the loop carries on while the published
        // status shows FAILED.
        return true;
    }


    private boolean saveState(EnrollmentStep step, String username) {
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            // The pushState result alone decides success; the config is saved either way, and a
            // false return here makes runStep fail the last step.
            if(services.pushState(currentStep.context))
                step.status = EnrollmentProgress.Status.SUCCESS;
            services.getEnrollmentConfig().save(currentStep.context);
        }
        return step.status == EnrollmentProgress.Status.SUCCESS;
    }


    private boolean registerDevice(EnrollmentStep step, String username) {
        // Registers on every run without changing step.status, so this step stays STARTED and is
        // not counted in stepsCompleted.
        services.registerDevice(username, null, null);
        return true;
    }


    private boolean fetchAccounts(EnrollmentStep step, String username) {
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            EnrollmentConfig config = services.getEnrollmentConfig();
            // The accounts document is requested when either registration URL or the client
            // properties are missing; a null response leaves the step STARTED but returns true.
            if (config.getDeviceRegistrationUrl() == null ||
                    config.getDeviceDeregistrationUrl() == null ||
                    config.getClientProperties().size() == 0) {
                MAMServicesResponse doc = services.getAccountsDoc(username, null);
                if (doc == null || doc.getAccountsDoc() == null)
                    return true;
            }
            step.status = EnrollmentProgress.Status.SUCCESS;
        }
        return true;
    }


    public EnrollmentTask(MAMServices services) {
        super();
        logger.debug7("EnrollmentAsyncTask created");
        // This instance serves every step handler and onPostExecute.
        this.services = services;
    }

    /**
     * Mutable per-step record: runStep and the handlers write its status, and updateProgress reads
     * it.
     */
    private static class EnrollmentStep {
        String name;
        StepHandler handler;
        EnrollmentProgress.Status status = EnrollmentProgress.Status.NOT_STARTED;

        public EnrollmentStep(String name, StepHandler handler) {
            this.name = name;
            this.handler = handler;
        }
    }

    private interface StepHandler {
        /**
         * Returning false makes runStep fail the step; the second argument receives the request's
         * username.
         */
        boolean handle(EnrollmentStep step, String arg);
    }
}
