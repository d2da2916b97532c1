package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;

import com.pelvaro.client.module.vd.mobilevc.IMrVcEventsCallback;

/**
 * The BatteryReceiver class is an extension of Broadcast Receiver,
 * whose purpose is to receive battery information for the receiver,
 * and to keep the battery state on the session in sync.
 *
 */
public class BatteryReceiver extends BroadcastReceiver {

    int batteryLevel;
    int batteryStatus;
    boolean hasBatteryInfo;
    private final IMrVcEventsCallback callback;
    private Handler handler;

    public BatteryReceiver(Handler handler, IMrVcEventsCallback callback) {
        this.handler = handler;
        this.callback = callback;
        this.hasBatteryInfo = false;
    }

    /**
     * Returns the current charge percentage of the battery.
     *
     * @return the current charge percentage of the battery. Returns -1 if the value is not available.
     */
    private int getBatteryPercent(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // A missing extra or a 0/0 reading gives -1; a level of 50 on a scale of 100 gives 50.
        if (level <= -1 || scale <= -1 || (level == 0 && scale == 0)) {
            return -1;
        }

        // Float division avoids integer truncation to 0; the cast then drops the fractional part,
        // so 2/3 gives 66.
        return (int) ((((float) level) / scale) * 100);
    }

    /**
     * Returns the battery status.
     *
     * @return 2 when charging or full, 3 when discharging or not charging, 1 otherwise.
     */
    private int getBatteryStatus(Intent intent) {
        int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        switch (batteryStatus) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
            case BatteryManager.BATTERY_STATUS_FULL:
                return 2;

            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return 3;

            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            default:
                return 1;
        }
    }

    private void updateBatteryState(Intent intent) {
        // The flag is set even when the percentage comes back as -1.
        this.hasBatteryInfo = true;

        this.batteryLevel = getBatteryPercent(intent);
        this.batteryStatus = getBatteryStatus(intent);

        if (this.callback != null) {
            this.callback.sendBatteryStateChangedEvent(this.batteryLevel, this.batteryStatus);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Updates run on the given handler's thread, so the fields and the callback are touched
        // only there.
        handler.post(() -> BatteryReceiver.this.updateBatteryState(intent));
    }

}
