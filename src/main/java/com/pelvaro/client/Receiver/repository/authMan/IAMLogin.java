/*
 * Package-private marker interface adding nothing to AuthRequirementsFulfiller.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import com.pelvaro.auth.AuthRequirementsFulfiller;

interface IAMLogin extends AuthRequirementsFulfiller {
}
