package com.pelvaro.authmanagerlite.common.exceptions

/**
 * Token request parameters with a mandatory attribute empty.
 */
class RequestTokenParamException(message: String?) : AMLException(message)
