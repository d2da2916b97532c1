package com.pelvaro.sdk.mamservices.api;

/**
 * How far an enrollment got: steps done of all steps, and the overall status.
 */
public class EnrollmentProgress {
    public enum Status {
        NOT_STARTED,
        STARTED,
        TOKEN_REQUIRED,
        SUCCESS,
        FAILED
    }

    public int totalSteps;
    public int stepsCompleted;
    public Status status = Status.NOT_STARTED;

    @Override
    public String toString() {
        return stepsCompleted + "/" + totalSteps + " " + status;
    }
}
