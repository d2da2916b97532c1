package com.pelvaro.authmanagerlite.common.exceptions

/**
 * An explicit forms AuthenticateResponse with a required field empty.
 */
class ExplicitFormsAuthResponseException(message: String?) : AMLException(message)
