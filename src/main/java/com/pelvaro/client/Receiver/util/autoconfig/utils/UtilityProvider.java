/*
 * Declares the platform services the auto-configuration code calls, together with CanSchedule, the
 * value a scheduling check returns. CanSchedule pairs a yes/no flag with either the accepted user
 * input or a reason for refusal.
 */
package com.pelvaro.client.Receiver.util.autoconfig.utils;

import android.content.Context;

import com.pelvaro.client.Receiver.util.autoconfig.payload.Configuration;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationUrl;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * What the auto-configuration code needs from the platform: encoding, input checks, fetching a
 * configuration and scheduling its periodic refresh (DefaultUtilityProvider).
 */
public interface UtilityProvider {

    /** Whether the periodic refresh can be scheduled, and for which user input, or why not. */
    final class CanSchedule {
        /**
         * True only for instances made by yes(). In that case userInput is set and reason is null.
         * Both refusal factories leave userInput null and carry a reason instead.
         */
        public final boolean canScheduleVar;
        public final String userInput;
        public final String reason;

        /**
         * The constructor is private, so the three factories are the only way to create an
         * instance. This keeps the flag consistent with whichever of userInput or reason is
         * filled.
         */
        private CanSchedule(boolean canScheduleVar, String userInput, String reason) {
            this.canScheduleVar = canScheduleVar;
            this.userInput = userInput;
            this.reason = reason;
        }

        public static CanSchedule yes(String userInput) {
            return new CanSchedule(true, userInput, null);
        }

        public static CanSchedule sorryCantSchedule(String reason) {
            return new CanSchedule(false, null, reason);
        }

        /**
         * This is a refusal like sorryCantSchedule, told apart only by its fixed reason text. A
         * caller that checks only canScheduleVar sees both refusals the same way.
         */
        public static CanSchedule alreadyScheduled() {
            return new CanSchedule(false, null, "Already scheduled");
        }
    }

    String b64encode(String string);

    CanSchedule canSchedulePeriodicConfig(Context context, String storeName);

    void cancelPeriodicConfiguration();

    Optional<Configuration> fetchConfiguration(String storeName);

    Optional<ConfigurationRecord> fetchConfigurationRecord(String configurationUrl);

    Set<String> getNonOverridableSettingKeys(Context context);

    boolean isDomainName(String userInput);

    boolean isEmail(String userInput);

    boolean markAsModified(Context context, String name);

    List<ConfigurationUrl> parseInputForConfigurationReference(String userInput);

    void schedulePeriodicConfiguration(String userInput);

    void updatePeriodicConfigScheduleStatus(Context context, boolean isScheduled);
}
