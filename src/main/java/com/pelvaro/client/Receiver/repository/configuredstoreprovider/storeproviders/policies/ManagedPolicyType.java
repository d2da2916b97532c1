/*
 * Enumerates the three managed-policy kinds that this type can take.
 */
package com.pelvaro.client.Receiver.repository.configuredstoreprovider.storeproviders.policies;

public enum ManagedPolicyType
{
    ThirdPartyMDM,
    RebrandedApp,
    Unmanaged;
}
