package com.pelvaro.workspace.helper.model

/**
 * Auth Types
 */
enum class CtxStoreAuthType {
    /**
     * Declaration order fixes ordinals: CIPDSAUTH is 0, UNDEFINED is 1.
     */
    CIPDSAUTH, //CIP
    UNDEFINED, //Unknown
}
