/*
 * Maps challenge error codes to the action to take: discard just the token, destroy its token
 * family, or destroy the whole credentials family.
 */
package com.pelvaro.auth.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Actions to apply in response to a challenge error code.
 */
public enum ChallengeAction {
    DiscardToken,
    DestroyTokenFamily,
    DestroyCredsFamily;
    
    /**
     * Keys are matched exactly and case-sensitively, so "invalidAudience" matches but
     * "invalidaudience" does not.
     */
    private final static Map actionsByError = new HashMap();
    static {
        actionsByError.put("notoken", DiscardToken);
        actionsByError.put("expired", DiscardToken);
        actionsByError.put("notforthisservice", DiscardToken);
        actionsByError.put("nottrusted", DiscardToken);
        actionsByError.put("invalidtoken", DiscardToken);
        actionsByError.put("badpassword", DestroyCredsFamily);
        
        actionsByError.put("invalidAudience", DiscardToken);
        actionsByError.put("signatureinvalid", DiscardToken);
        actionsByError.put("decryptfailed", DiscardToken);
        actionsByError.put("wrongclaims", DestroyTokenFamily);
        actionsByError.put("passwordClaimNotFound", DestroyTokenFamily);
        actionsByError.put("gatewayclaimsinconsistent", DestroyTokenFamily);
        actionsByError.put("tokenSignatureNotVerified", DiscardToken);
        
        actionsByError.put("badaccount", DestroyCredsFamily);
    }

    /**
     * Unknown codes fall back to DestroyTokenFamily, e.g. "BadPassword" gives DestroyTokenFamily
     * while "badpassword" gives DestroyCredsFamily; a null code also falls back because no null
     * key is stored.
     */
    static ChallengeAction fromErrorCode(String errCode) {
        if (actionsByError.containsKey(errCode)) {
            return (ChallengeAction)actionsByError.get(errCode);
        } else {
            return DestroyTokenFamily;
        }
    }
}
