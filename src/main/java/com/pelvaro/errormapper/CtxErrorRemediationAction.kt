/*
 * Remediation steps that can be suggested for a mapped error.
 */
package com.pelvaro.errormapper

enum class CtxErrorRemediationAction {
    RestartVDA,
    RestartCWA,
    RefreshResourceList,
    WaitAndRetry,
    UpgradeCWA,
    ReconfigureTheStore,
    ContactAdmin,
    Unknown,
}
