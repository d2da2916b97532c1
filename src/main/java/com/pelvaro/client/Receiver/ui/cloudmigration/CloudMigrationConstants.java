/*
 * Holds fixed keys, analytics strings and numeric settings for cloud migration, reachable only
 * through static getters that return the private constants unchanged. The class is abstract and
 * has only static members, so it is used purely through its static methods. The values follow two
 * styles: upper-case CATEGORY_, ACTION_ and LABEL_ strings, and camelCase key strings.
 */
package com.pelvaro.client.Receiver.ui.cloudmigration;

public abstract class CloudMigrationConstants {
    /**
     * The fields are private, so callers reach a value only through its getter, and changing a
     * value means changing just its line here.
     */
    private static final String accountMigrationAcceptedLabel = "LABEL_ACCOUNT_MIGRATION_ACCEPTED";
    private static final String accountMigrationCategory = "CATEGORY_ACCOUNT_MIGRATION";
    private static final String accountMigrationFailedLabel = "LABEL_ACCOUNT_MIGRATION_FAILED";
    private static final String accountMigrationPageAction = "ACTION_ACCOUNT_MIGRATION_PAGE";
    private static final String accountMigrationSkippedLabel = "LABEL_ACCOUNT_MIGRATION_SKIPPED";
    private static final String accountMigrationStatusAction = "ACTION_ACCOUNT_MIGRATION_STATUS";
    private static final String accountMigrationSucceededLabel = "LABEL_ACCOUNT_MIGRATION_SUCCEEDED";
    private static final String cloudPreferenceKey = "isCloudPreference";
    private static final String configStoreUrlKey = "configStoreUrl";
    private static final String currentStoreCloudKey = "isCurrentStoreCloud";
    private static final String customDimensionConfigUrlKey = "CUSTOM_DIMENSION_CONFIG_URL";
    private static final String migratedKey = "isMigrated";
    private static final String migrationFeedbackEventKey = "MIGRATION_FEEDBACK_EVENT";
    private static final String migrationFeedbackOptionKey = "ACTION_MIGRATION_FEEDBACK_OPTION";
    private static final String migrationFeedbackReasonKey = "MIGRATION_FEEDBACK_REASON";
    private static final String migrationFlowKey = "isMigrationFlow";
    private static final String onPremStoreBeanKey = "onPremStoreBeanObj";
    private static final String onPremStoreExpiredKey = "isOnPremStoreExpired";
    /**
     * The leading slash lets it be appended straight to a base with no trailing slash, so "base" +
     * "/40" gives "base/40".
     */
    private static final String pathSuffix = "/40";
    /**
     * The numeric settings are plain ints, exposed by getRetryLimit, getRequestCode and
     * getTimeoutSeconds.
     */
    private static final int retryLimit = 3;
    private static final String skipCountKey = "skipCountValue";
    private static final int requestCode = 101;
    private static final int timeoutSeconds = 900;

    /**
     * A final static method cannot be hidden by a subclass, so every call through this class
     * returns these exact values.
     */
    public static final String getPathSuffix() {
        return pathSuffix;
    }

    public static final int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public static final String getOnPremStoreExpiredKey() {
        return onPremStoreExpiredKey;
    }

    public static final String getOnPremStoreBeanKey() {
        return onPremStoreBeanKey;
    }

    public static final String getSkipCountKey() {
        return skipCountKey;
    }

    public static final String getConfigStoreUrlKey() {
        return configStoreUrlKey;
    }

    public static final String getMigrationFlowKey() {
        return migrationFlowKey;
    }

    /**
     * Returns 3 on each call, since the value is fixed at compile time.
     */
    public static final int getRetryLimit() {
        return retryLimit;
    }

    public static final String getMigratedKey() {
        return migratedKey;
    }

    public static final String getCloudPreferenceKey() {
        return cloudPreferenceKey;
    }

    public static final String getCurrentStoreCloudKey() {
        return currentStoreCloudKey;
    }

    /**
     * This getter and the ones after it expose the account-migration category, two actions and
     * four outcome labels as separate strings.
     */
    public static final String getAccountMigrationPageAction() {
        return accountMigrationPageAction;
    }

    public static final String getAccountMigrationCategory() {
        return accountMigrationCategory;
    }

    public static final String getAccountMigrationStatusAction() {
        return accountMigrationStatusAction;
    }

    /**
     * Returns 101 as is, and nothing in this class ties it to any other constant.
     */
    public static final int getRequestCode() {
        return requestCode;
    }

    public static final String getAccountMigrationSkippedLabel() {
        return accountMigrationSkippedLabel;
    }

    public static final String getAccountMigrationAcceptedLabel() {
        return accountMigrationAcceptedLabel;
    }

    public static final String getAccountMigrationSucceededLabel() {
        return accountMigrationSucceededLabel;
    }

    public static final String getAccountMigrationFailedLabel() {
        return accountMigrationFailedLabel;
    }

    /**
     * Returns the literal text CUSTOM_DIMENSION_CONFIG_URL, not an address.
     */
    public static final String getCustomDimensionConfigUrlKey() {
        return customDimensionConfigUrlKey;
    }

    public static final String getMigrationFeedbackEventKey() {
        return migrationFeedbackEventKey;
    }

    public static final String getMigrationFeedbackOptionKey() {
        return migrationFeedbackOptionKey;
    }

    public static final String getMigrationFeedbackReasonKey() {
        return migrationFeedbackReasonKey;
    }
}
