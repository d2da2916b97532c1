package com.pelvaro.authmanagerlite.data.model

import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException

/**
 * Data class to hold the authChallenge data.
 * reqtokentemplate - A template string used to build the body of the RequestToken request.
 * realm - Authentication descriptor; the auth domain is its third dot-separated part.
 * reason - Reason for the authentication failure
 * locations - locations of the Gateways that host the profile choices, separated by '|'
 * servicerootHint -  Name of the Gateway
 */
data class AuthChallenge(
    var realm: String = "", var reqtokentemplate: String = "", var reason: String = "",
    var locations: String = "", var servicerootHint: String = ""
) {
    companion object {
        const val NO_TOKEN = 0
        const val DISCARD_TOKEN = 1
        const val DISCARD_TOKEN_FAMILY = 2
        const val DISCARD_TOKEN_CREDS_FAMILY = 3
        const val UNKOWN = 4
    }

    /**
     * get the expected response action
     */
    fun challengeType(): Int {
        // Reason matching is case-sensitive, so "Expired" falls to UNKOWN rather than
        // DISCARD_TOKEN.
        return when (reason) {
            "expired", "tokenSignatureNotVerified", "invalidAudience",
            "signatureinvalid", "nottrusted", "invalidtoken",
            "decryptfailed" -> DISCARD_TOKEN
            "wrongclaims", "gatewayclaimsinconsistent", "passwordClaimNotFound" -> DISCARD_TOKEN_FAMILY
            "badaccount", "badpassword" -> DISCARD_TOKEN_CREDS_FAMILY
            "notoken", "notforthisservice" -> NO_TOKEN
            else -> UNKOWN
        }
    }

    /**
     * get the authDomain from the realm string
     */
    fun getAuthDomain(): String {
        // Only a realm with exactly four dot-separated parts yields a domain; "a.b.c.d" gives "c",
        // while "a.b.c" or "a.b.c.d.e" give "".
        val realmDetails = realm.split(".")
        var domain = ""
        if (realmDetails.size == 4)
            domain = realmDetails[2]
        return domain
    }

    /**
     * get the supported profiles as list.
     */
    internal fun getLocationsList(): List<String> {
        // Each entry is trimmed, so "gw1 | gw2" gives ["gw1", "gw2"]; an empty locations string
        // still yields one empty entry, not an empty list.
        return locations.split("|").map { it.trim() }
    }

    /**
     * Checks whether the challenge is a notoken failure challenge or not.
     */
    fun isNoTokenChallenge(): Boolean {
        return reason == "notoken"
    }

    /**
     * Validate the auth challenge object.
     */
    fun validate() {
        // Checks run in order and only the first blank attribute is reported; reqtokentemplate and
        // reason are not checked.
        val error = when {
            realm.isBlank() -> "Mandatory attribute is empty  - realm"
            locations.isBlank() -> "Mandatory attribute is empty  - locations"
            servicerootHint.isBlank() -> "Mandatory attribute is empty  - serviceroot-hint"
            else -> ""
        }
        if (error.isNotEmpty())
            throw AuthChallengeException(error)
    }


    /**
     * verify the object has valid data.
     */
    fun isValid(): Boolean {
        // Applies the same three checks as validate but returns false instead of throwing.
        return !realm.isBlank() &&
                !locations.isBlank() &&
                !servicerootHint.isBlank()
    }
}
