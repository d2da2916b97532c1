/*
 * Extends a proxy with a username, password and optional Authenticator, plus credentials cached in
 * a concurrent map that each subclass supplies, keyed by target.toString(). A display counter lets
 * callers stop after MAX_COUNT (three) showings.
 */
package com.pelvaro.network.socks

import com.pelvaro.client.io.net.ip.Authenticator
import com.pelvaro.client.io.net.ip.Credentials
import com.pelvaro.client.io.net.ip.HostPort
import com.pelvaro.hdx.client.io.net.ip.proxy.AbstractProxy as Proxy
import java.util.concurrent.ConcurrentHashMap

abstract class ProxyAuth :  Proxy {
	val username: String
	val password: String
	val auth: Authenticator?

	constructor(hostPort: HostPort?,
		auth: Authenticator?,
		username: String?,
		password: String?
	) : super(hostPort) {
		this.auth = auth
		// A null username or password is stored as an empty string.
		this.username = username ?: ""
		this.password = password ?: ""
	}

	fun getCredentials(): Credentials? {
		return credentialsHash[target.toString()]
	}

	fun clearCredentials() {
		credentialsHash.remove(target.toString())
	}

	fun getAuthenticator(): Authenticator? {
		return auth
	}

	protected abstract val credentialsHash: ConcurrentHashMap<String, Credentials>


	var displayCount: Int  = 0
		protected set

	fun getPssword(): String {
		return password
	}

	fun getUsrname(): String {
		return username
	}

	/**
	 * True once incrementDisplayCount has run three times; only subclasses can reset the counter
	 * through its protected setter.
	 */
	fun hasCountExceeded(): Boolean {
		return displayCount >= MAX_COUNT
	}

	fun incrementDisplayCount() {
		displayCount++
	}

	fun replaceCredentials(cred: Credentials) {
		credentialsHash[target.toString()] = cred
	}

	companion object {
		private const val MAX_COUNT = 3
	}
}
