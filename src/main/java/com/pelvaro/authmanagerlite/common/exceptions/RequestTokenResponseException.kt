package com.pelvaro.authmanagerlite.common.exceptions

/**
 * A requesttokenresponse with a required field empty.
 */
class RequestTokenResponseException(message: String?) : AMLException(message)
