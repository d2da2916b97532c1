/*
 * Holds the outcome of looking for configuration stores: either found, with a sign-in record and
 * the discovery records, or not found, with both null. Both accessors throw `NullPointerException`
 * on a not-found result, so callers must check `isFound` first.
 */
package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

class DetectionResult {

    final boolean isFound;
    private final ConfigurationRecord           signInRecord;
    private final List<ConfigurationRecord>     discoveryRecords;

    private DetectionResult(boolean found, ConfigurationRecord configurationRecord, List<ConfigurationRecord> configurationRecords) {
        isFound            = found;
        signInRecord       = configurationRecord;
        discoveryRecords   = configurationRecords;
    }

    /**
     * `signInRecord` and `discoveryRecords` must both be non-null, or the accessors later throw as
     * if the result were not found.
     */
    public static DetectionResult found(ConfigurationRecord signInRecord, List<ConfigurationRecord> discoveryRecords)
    {
        return new DetectionResult(true, signInRecord, discoveryRecords);
    }

    static DetectionResult notFound()
    {
        return new DetectionResult(false, null, null);
    }

    List<ConfigurationRecord> getDiscoveryRecords() {
        Objects.requireNonNull(discoveryRecords, "Shouldn't be called for not found!");
        Objects.requireNonNull(signInRecord, "Shouldn't be called for not found!");
        // Drops records with the sign-in record's id. For example, ids [a, b, c] with sign-in b
        // gives [a, c], and duplicates of b are removed as well.
        return discoveryRecords.stream().filter(r -> {
            return !r.getId().equals(signInRecord.getId());
        }).collect(Collectors.toList());
    }

    public ConfigurationRecord getSignInRecord() {
        Objects.requireNonNull(signInRecord, "Shouldn't be called for not found!");
        return signInRecord;
    }
}
