/*
 * Names the feature flags looked up by key; it holds one entry.
 */
package com.pelvaro.appprotection

enum class FeatureFlagKeys {
    IS_OEM_KEYBOARD_ALLOWED
}
