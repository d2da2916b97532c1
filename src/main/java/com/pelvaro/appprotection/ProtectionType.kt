package com.pelvaro.appprotection

/**
 *
 * Enum representing different types of app protections.
 * Each protection type is associated with a policy key
 * @property policyKey The policy key associated with the protection.
 */
enum class ProtectionType(val policyKey: String) {
    /**
     * Each constant carries the policy key string under which that protection is configured.
     */
    ANTI_SCREEN_CAPTURE("AntiScreenCaptureProtection"),
    ANTI_KEY_LOGGING("AntiKeyLoggingProtection"),
    ACCESSIBILITY("AccessibilityProtection"),
    DEVELOPER_OPTIONS("DeveloperOptionsProtection")
}
