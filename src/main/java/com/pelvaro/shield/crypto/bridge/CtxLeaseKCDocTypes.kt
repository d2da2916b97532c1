/*
 * Integer codes for document types, with zero reserved as the invalid value.
 */
package com.pelvaro.shield.crypto.bridge

const val KC_DOC_INVALID = 0
const val KC_DOC_CL = 1
const val KC_DOC_KEY = 2
const val KC_DOC_VSR = 3
