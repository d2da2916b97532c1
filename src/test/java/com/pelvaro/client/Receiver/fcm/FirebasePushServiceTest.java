/*
 * Marks the device registered and sets the number separators in the default preferences obtained
 * through Koin. It then delivers one data message to the push service's onMessageReceived and
 * reads the posted notifications from the notification manager's shadow. Exactly one notification
 * must appear, with its number placeholders replaced.
 */
package com.pelvaro.client.Receiver.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelvaro.client.Receiver.common.AppPreferences;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.qualifier.QualifierKt;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A push message that reaches a registered device is shown as a notification, its values written with the number
 * format that the store handed over.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebasePushServiceTest {

    @Test
    public void pushToARegisteredDeviceIsShownInTheStoreNumberFormat() {
        AppPreferences preferences = (AppPreferences) KoinJavaComponent.get(AppPreferences.class, QualifierKt.named("defaultSharedPreference"));
        preferences.putBoolean("sharedPrefDeviceRegistered", true);
        // These set a decimal comma and a thousands dot. So {number:1234.50} must come out as
        // 1.234,50, where the dot inside the placeholder is the input's decimal point.
        preferences.putString("decimalSeparator", ",");
        preferences.putString("thousandSeparator", ".");
        Map<String, String> data = new HashMap<>();
        data.put("title", "Invoice of {number:1234.50}");
        // 12 has no fraction and fewer than four digits, so it gains neither separator and shows
        // as 12.
        data.put("messageBody", "Due {number:12}");
        data.put("eventId", "e1");
        data.put("serviceId", "s1");
        data.put("category", "INFO");
        data.put("silent", "false");

        // Robolectric creates the service, and the message is handed straight to
        // onMessageReceived.
        Robolectric.setupService(FirebasePushService.class).onMessageReceived(new RemoteMessage(data));

        // The notification builder helper from Koin is cast to a Context to reach the
        // NotificationManager whose posted notifications are read.
        Context notifier = (Context) KoinJavaComponent.get(NotificationBuilderHelper.class);
        List<Notification> posted = shadowOf(notifier.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Invoice of 1.234,50", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Due 12", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
