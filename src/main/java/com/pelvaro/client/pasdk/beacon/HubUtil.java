/*
 * Static helpers for the beacon hub flow. They validate hosts against IPv4 and hostname patterns
 * that the static block compiles once, and turn a beacon's second and third ids into an IPv4
 * string. They also check for a running process, and build and send notifications on a channel
 * created on first use. Other helpers guide the user to a battery-optimization exemption and to
 * location permissions: foreground first, and background only after foreground is granted. The two
 * compiled patterns are the only state the methods share.
 */
package com.pelvaro.client.pasdk.beacon;

import app.resources4.DrawableIds;
import app.resources4.StringIds;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.altbeacon.beacon.Beacon;

/**
 * Useful util function to check beacon.
 */
public class HubUtil {
    /**
     * Compiled once in the static block below. If compiling fails, the error is logged and the
     * field stays null.
     */
    private static Pattern ipv4Pattern;
    private static Pattern fqdnPattern;

    static {
        final String ipv4 = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
        final String fqdn = "(?=^.{1,254}$)(^(?:(?!\\d+\\.|-)[a-zA-Z0-9_\\-]{1,63}(?<!-)\\.)+(?:[a-zA-Z]{2,})$)";
        try {
            ipv4Pattern = Pattern.compile(ipv4, Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            Log.e("BeaconRanger", "HubUtil.VALID_IPV4_PATTERN.PatternSyntaxException");
        }
        try {
            fqdnPattern = Pattern.compile(fqdn, Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            Log.e("BeaconRanger", "HubUtil.VALID_FQDN_PATTERN.PatternSyntaxException");
        }
    }

    /**
     * A beacon counts as near when its second id is 0.
     */
    static boolean isNearBeacon(final Beacon beacon) {
        return beacon.getId2().toInt() == 0;
    }

    private static void createNotificationChannel(final NotificationManager manager,
        final String id) {
        // Safe to call repeatedly: a channel that already exists with this id is left as it is.
        if (manager.getNotificationChannel(id) != null) {
            // already exists
            Log.i("BeaconRanger", "workspace Hub channel existing.");
            return;
        }
        // The id also serves as the channel's visible name.
        final NotificationChannel mChannel =
            new NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT);
        // Configure the notification channel.
        mChannel.setDescription("Acme Beacon Hub");
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mChannel.setSound(defaultRingtoneUri, new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build());
        manager.createNotificationChannel(mChannel);
    }

    /**
     * Build a beacon notification
     *
     * @param content body in notification
     * @param launchApp whether the notification is cancelled when tapped
     */
    public static Notification buildNotification(final Context context, final String content,
        boolean launchApp) {

        PackageManager pm = context.getPackageManager();
        // Copies the app's own launcher component into an explicit MAIN/LAUNCHER intent, so
        // tapping the notification opens the app's entry activity in a new task.
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        Intent notificationIntent = new Intent();
        notificationIntent.setComponent(launchIntent.getComponent());
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
            notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // The vibration pattern waits 0 ms, vibrates 1000 ms, pauses 1000 ms and vibrates 1000 ms.
        // Auto-cancel follows launchApp, so the notification clears on tap only when launchApp is
        // true.
        Notification.Builder builder = new Notification.Builder(context)
            .setContentTitle("Acme Beacon Hub")
            .setContentText(content)
            .setAutoCancel(launchApp)
            .setSmallIcon(DrawableIds.ic_hub_notification)
            .setPriority(Notification.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setVibrate(new long[]{0, 1000, 1000, 1000})
            .setTicker("here is ticker");

        NotificationManager manager = (NotificationManager) context.getSystemService(
            Context.NOTIFICATION_SERVICE);
        // The channel must exist before a notification is posted on it, so it is created on every
        // build. The same constant names both the channel and the builder's channel id.
        createNotificationChannel(manager, "Acme Beacon Hub");
        builder.setChannelId("Acme Beacon Hub");
        return builder.build();
    }

    static boolean isValidFqdn(final String host) {
        // matches() requires the whole host to fit the pattern, not just part of it.
        return fqdnPattern.matcher(host).matches();
    }

    static boolean isProcessRunning(Activity activity, String processName) {
        ActivityManager manager = (ActivityManager) activity.getBaseContext().getSystemService(
            Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procs =
            manager.getRunningAppProcesses();
        // A null process list counts as not running. Names are compared exactly, case included.
        if (procs == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : procs) {
            if (process.processName.equals(processName)) {
                return true;
            }
        }
        return false;
    }

    static boolean isValidIpv4(String ip) {
        return ipv4Pattern.matcher(ip).matches();
    }

    static String getBeaconIp(final Beacon beacon) {
        String ip;
        String major = beacon.getId2().toString();
        String minor = beacon.getId3().toString();
        try {
            int major1 = (Integer.parseInt(major) >> 8) & 0xFF;
            int major2 = Integer.parseInt(major) & 0xFF;
            int minor1 = (Integer.parseInt(minor) >> 8) & 0xFF;
            int minor2 = Integer.parseInt(minor) & 0xFF;
            ip = Integer.toString(major1) + "." + Integer.toString(major2)
                + "." + Integer.toString(minor1) + "." + Integer.toString(minor2);
        } catch (Exception e) {
            Log.e("BeaconRanger", e + "get ip error");
            ip = "";
        }
        return ip;
    }

    static String getSecondField(final String deviceName) {
        // Example: "a,b,c" returns "b". "a" returns null, and so does "a," because split drops
        // trailing empty strings.
        String[] strings = deviceName.split(",");
        if (strings.length <= 1) {
            return null;
        }
        return strings[1];
    }

    static void requestIgnoreBatteryOptimizations(final Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Does nothing when the app is already exempt.
        if (powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
            Log.i("BeaconRanger", "battery optimization is ignored.");
            return;
        }
        // With the permission, the system request for this package opens directly. Without it, a
        // custom dialog leads to the general optimization settings list.
        if (context.checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            == PackageManager.PERMISSION_GRANTED) {
            Log.i("BeaconRanger", "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.permission is granted.");
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } else {
            Log.i("BeaconRanger",
                "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.permission is not granted. Go to settings");
            new AlertDialog.Builder(context).setMessage(context.getString(StringIds.battery_optimization_message))
                .setPositiveButton(context.getString(StringIds.go_to_settings),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // launch to battery optimization settings
                            Intent intent = new Intent(
                                Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            // The dialog is dismissed whether or not a settings screen could be
                            // opened.
                            try {
                                context.startActivity(intent);
                                dialog.dismiss();
                            } catch (ActivityNotFoundException e) {
                                Log.w("BeaconRanger",
                                    "requestIgnoreBatteryOptimizations.ActivityNotFoundException");
                                dialog.dismiss();
                            }
                        }
                    })
                .setNegativeButton(context.getString(StringIds.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                .show();
        }
    }

    /**
     * Requests the foreground location permission, then the background one.
     */
    static void requestLocationPermission(final Activity activity) {
        // Coarse location is asked for first, with request code 1. The request fires when the
        // explanation dialog is dismissed in any way, not only through OK.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            Log.i("BeaconRanger", "permission need to be granted.");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(StringIds.location_permission_title);
            builder.setMessage(StringIds.location_permission_message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface dialog) {
                    activity.requestPermissions(new String[] {
                            Manifest.permission.ACCESS_COARSE_LOCATION },
                        1);
                }
            });
            builder.show();
        } else {
            Log.d("BeaconRanger", "permission is granted. Build version is" + Build.VERSION.SDK_INT);
            // background location is requested only once coarse location is granted
            Log.d("BeaconRanger", "permission is granted in android Q");

            // Reached only once coarse location is granted. Background location is then requested
            // with code 2, so each call asks for at most one permission.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
                Log.d("BeaconRanger", "permission is both in the foreground and background");
            } else {
                Log.d("BeaconRanger",
                    "permisssion is only foreground, request background permission");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(StringIds.location_permission_title);
                builder.setMessage(StringIds.location_permission_message);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialog) {
                        activity.requestPermissions(new String[] {
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                            2);
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * flag is the notification id, so posting again with the same flag replaces the earlier
     * notification. With a null manager nothing is posted, though the notification is still built.
     */
    public static void sendNotification(Context context, String body, int flag, boolean launchApp) {
        Notification notification = buildNotification(context, body, launchApp);
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(flag, notification);
        }
        Log.i("BeaconRanger", "sendNotification.done");
    }
}
