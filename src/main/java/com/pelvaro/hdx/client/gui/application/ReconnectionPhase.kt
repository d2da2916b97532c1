package com.pelvaro.hdx.client.gui.application

/**
 * Represents the various lifecycle stages of a client-initiated session reconnection process.
 *
 * This enum is used to track the current phase of reconnect handling, allowing state-aware
 * decisions such as determining when to execute specific callbacks, show user feedback,
 * or terminate retry logic.
 *
 * ### Typical Flow:
 * 1. [IDLE] – No reconnection is active.
 * 2. [SR_IN_PROGRESS] – Immediate session reconnection is being attempted.
 * 3. [SR_SUCCEEDED] / [SR_FAILED] – Result of the immediate SR attempt.
 * 4. [ACR_IN_PROGRESS] – Periodic auto-client reconnection is enabled and being attempted.
 * 5. [ACR_SUCCEEDED] / [ACR_FAILED] – Result of the periodic ACR attempt.
 * 6. [COMPLETED_SUCCESS] / [COMPLETED_FAILURE] – Final outcome of the full reconnect process.
 *
 * ### Usage:
 * Used internally by [ReconnectionCoordinator] to orchestrate reconnection behavior.
 *
 */
enum class ReconnectionPhase {

    /** No reconnection is currently active. */
    IDLE,

    /** Immediate (SR) session reconnection attempt is in progress. */
    SR_IN_PROGRESS,

    /** Immediate (SR) session reconnection completed with a success result. */
    SR_SUCCEEDED,

    /** Immediate (SR) session reconnection completed with a failure result. */
    SR_FAILED,

    /** Periodic (ACR) reconnection attempt is in progress. */
    ACR_IN_PROGRESS,

    /** Periodic (ACR) reconnection completed with a success result. */
    ACR_SUCCEEDED,

    /** Periodic (ACR) reconnection completed with a failure result. */
    ACR_FAILED,

    /** The entire reconnection process completed successfully. */
    COMPLETED_SUCCESS,

    /** The reconnection process completed unsuccessfully after exhausting all retries. */
    COMPLETED_FAILURE
}
