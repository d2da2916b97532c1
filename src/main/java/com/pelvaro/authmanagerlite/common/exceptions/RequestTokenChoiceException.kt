package com.pelvaro.authmanagerlite.common.exceptions

/**
 * A requesttokenchoices entry with an unsupported protocol or no location.
 */
class RequestTokenChoiceException(message: String?) : AMLException(message)
