package com.pelvaro.appprotection

/**
 * Enum class for application's different modules like session screen, authentication screen
 */
enum class ProtectionModule {
    /**
     * Declaration order defines ordinal values, so reordering changes ordinal-based comparisons.
     */
    AUTH_SCREEN,
    HDX_SESSION_SCREEN,
    WEB_SAAS_APP_SCREEN
}
