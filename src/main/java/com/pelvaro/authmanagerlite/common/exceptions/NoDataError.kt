package com.pelvaro.authmanagerlite.common.exceptions

/**
 * Error for the case where the request returns no data.
 */
internal class NoDataError : Throwable()
