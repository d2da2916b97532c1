package com.pelvaro.errormapper.internal

/**
 * Gives the error mapper the locale its messages are for.
 */
interface ICtxLocaleProvider
