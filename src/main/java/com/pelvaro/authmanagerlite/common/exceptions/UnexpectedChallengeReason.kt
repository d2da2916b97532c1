package com.pelvaro.authmanagerlite.common.exceptions

/**
 * A challenge whose reason the token flow does not handle.
 */
class UnexpectedChallengeReason(message: String?) : AMLException(message)
