package com.pelvaro.errormapper

/**
 * Handed to the error mapper so that it can fill the parameters of its localized messages.
 */
interface ICtxLocalizationParameterDelegate
