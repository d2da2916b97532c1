@file:JvmName("CtxAESSymKeyKt")

package com.pelvaro.shield.crypto.custom

/*
        Static properties of the AES symmetric key used by the Shield
      */
const val ctxSymKeyAlg = "AES"

/**
 * Raw bytes with no encoding wrapper.
 */
const val ctxSymKeyFormat = "RAW"
