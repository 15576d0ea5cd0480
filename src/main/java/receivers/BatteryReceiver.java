/*
 * Turns each battery broadcast into stored values and then into optional alerts. onReceive
 * normalises level, temperature and voltage into strings and numbers, writes them together with a
 * health label in one edit, and then reads back the alert settings from the same preferences. High
 * and low checks are independent, and each one posts through NotificationHelper under a fixed id,
 * so a repeat replaces the earlier alert instead of adding another.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import prefs.PrefKeys;
import util.NotificationHelper;

/**
 * Registered by MyService for ACTION_BATTERY_CHANGED. Stores the battery level, temperature,
 * voltage and health that the alert screen and the service read, then raises the high and low
 * alerts that the alert settings ask for.
 */
public class BatteryReceiver extends BroadcastReceiver {
    /**
     * Set on the first broadcast and never cleared afterwards.
     */
    private boolean registered;

    /** True once a broadcast has come in; the sticky battery broadcast arrives on registering. */
    public boolean isRegistered() {
        return registered;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        registered = true;
        // Converts level and scale to a percentage with integer arithmetic, truncating the result:
        // level 45 at scale 50 gives 4500 / 50 = 90.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // The extra is in tenths of a degree Celsius, so 315 becomes "31.5".
        String temperature = String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f);
        // The extra is in millivolts, so 4200 becomes "4.2V".
        String voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000f + "V";
        SharedPreferences prefs = context.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once, so the reads just below already see
        // this broadcast's values.
        prefs.edit()
                .putInt(PrefKeys.BATTERY_LEVEL, level)
                .putString("batteryTemp", temperature)
                .putString(PrefKeys.CHARGE_VOLTAGE, voltage)
                .putString(PrefKeys.BATTERY_STATUS, health(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)))
                .apply();

        // A missing key counts as enabled; false skips both alerts, while the values above are
        // still stored.
        if (!prefs.getBoolean(PrefKeys.ALERT_ENABLED, true)) {
            return;
        }
        // With no stored level the threshold is "100", so the high alert fires only at a full
        // battery. With the level set to "90", a reading of 90% fires it.
        if (prefs.getBoolean(PrefKeys.HIGH_ALERT, false)
                && level >= Integer.parseInt(prefs.getString(PrefKeys.HIGH_LEVEL, "100"))) {
            // The level text, such as "90%", becomes the notification's content text. Id 41 is
            // shared with the alert screen's full-battery test row.
            alert(context, prefs, "Battery full", 41, "high", level + "%", voltage, temperature);
        }
        // Uses <= with a default threshold of 15, so 14% fires and 16% does not. Both alerts can
        // fire on one broadcast if the low threshold is at or above the high one.
        if (prefs.getBoolean(PrefKeys.LOW_ALERT, false)
                && level <= Integer.parseInt(prefs.getString(PrefKeys.LOW_LEVEL, "15"))) {
            alert(context, prefs, "Battery low", 42, "low", level + "%", voltage, temperature);
        }
    }

    // The same two forms as the alert screen's test rows.
    private void alert(Context context, SharedPreferences prefs, String title, int id, String type,
                       String level, String voltage, String temperature) {
        NotificationHelper notifier = new NotificationHelper();
        // A missing key counts as true, which gives the short form; the detailed form passes the
        // level twice, as the content text and in the details.
        if (prefs.getBoolean(PrefKeys.NOTIFY_ENABLED, true)) {
            notifier.showNotification(context, level, title, id, type);
        } else {
            notifier.showDetailedNotification(context, level, title, id, type, voltage, temperature, level);
        }
    }

    /**
     * Maps the health extra to the label stored under BATTERY_STATUS. Any other value, including
     * the default 0, becomes "Unknown".
     */
    private static String health(int health) {
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_GOOD:
                return "Good";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                return "Overheat";
            case BatteryManager.BATTERY_HEALTH_DEAD:
                return "Dead";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                return "Over voltage";
            case BatteryManager.BATTERY_HEALTH_COLD:
                return "Cold";
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                return "Failure";
            default:
                return "Unknown";
        }
    }
}
