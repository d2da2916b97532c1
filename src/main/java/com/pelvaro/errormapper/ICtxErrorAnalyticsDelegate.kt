package com.pelvaro.errormapper

/**
 * Handed to the error mapper so that it can report mapped errors to the app's analytics.
 */
interface ICtxErrorAnalyticsDelegate
