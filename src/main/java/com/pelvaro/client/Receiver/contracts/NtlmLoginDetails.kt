/*
 * Holds NTLM credentials, and both fields are optional and default to null.
 */
package com.pelvaro.client.Receiver.contracts

data class NtlmLoginDetails(val username: String? = null, val password: String? = null)
