package com.pelvaro.errormapper

/**
 * The details the error mapper builds for an error code (the screens that show them read none yet).
 */
interface ICtxErrorDetails
