/*
 * Pairs a session id with its Euem virtual driver for repository lookups.
 */
package com.pelvaro.client.module.vd.euem

class CtxEuemSessionInfo(var sessionId: String, var euemVirtualDriver: EuemVirtualDriver)
