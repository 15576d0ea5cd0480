/*
 * Exercises the monitoring path: MyService's foreground notification and receiver lifetime,
 * BatteryReceiver's stored values, and the alerts that follow from the alert settings. battery
 * builds broadcasts at scale 50, so every level doubles into the stored percentage. The tests read
 * back preferences, the notification manager's posted notifications, and log entries under the
 * "batteryReceiver" tag.
 */
package com.fr.ampere.chargingcurrent;

import static com.fr.ampere.chargingcurrent.AlertSettingScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fr.ampere.chargingcurrent.Services.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import prefs.PrefKeys;
import receivers.BatteryReceiver;

@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /**
     * Scale 50 doubles the level, so 45 becomes 90% and 7 becomes 14%. Temperature 315 gives
     * "31.5" and voltage 4200 gives "4.2V".
     */
    private static Intent battery(int level, int health) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200).putExtra(BatteryManager.EXTRA_HEALTH, health);
    }

    /**
     * Counts only the BatteryReceiver registrations, ignoring any other receivers the app holds.
     */
    private long batteryReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof BatteryReceiver).count();
    }

    @Test
    public void serviceShowsOngoingNotificationAndKeepsItsReceiver() {
        // The foreground notification shows the stored status "Cold" rather than the broadcast's
        // Good.
        prefs.edit().putString(PrefKeys.BATTERY_STATUS, "Cold").commit();
        // Sent before the service starts, so the sticky broadcast is waiting when the service
        // registers its receiver.
        app.sendStickyBroadcast(battery(40, BatteryManager.BATTERY_HEALTH_GOOD));
        ServiceController<MyService> controller = Robolectric.buildService(MyService.class).create().startCommand(0, 1);

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // Foreground id 7 on channel "AmpereMeterChannel".
        assertEquals(7, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals("AmpereMeterChannel", notification.getChannelId());
        FrameLayout parent = new FrameLayout(app);
        // Inflates the custom RemoteViews into a parent so its text views can be read.
        View view = notification.contentView.apply(app, parent);
        assertEquals("Battery Status : Cold", ((TextView) view.findViewById(R.id.battery_status_text)).getText());
        String capacity = ((TextView) view.findViewById(R.id.battery_capacity_text)).getText().toString();
        // Capacity is a whole or decimal number followed by "mAh", for example "3000mAh".
        assertTrue(capacity, capacity.matches("\\d+(\\.\\d+)?mAh"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Six seconds of main-looper time produce three "batteryReceiver" log entries, while the
        // receiver stays registered exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(3, ShadowLog.getLogsForTag("batteryReceiver").size());
        assertEquals(1, batteryReceivers());
        controller.destroy();
        // After destroy, six more seconds add no log entries, and no BatteryReceiver remains
        // registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(3, ShadowLog.getLogsForTag("batteryReceiver").size());
        assertEquals(0, batteryReceivers());
    }

    @Test
    public void broadcastStoresTheBatteryStateThatTheScreenShows() {
        prefs.edit().putBoolean(PrefKeys.NOTIFY_ENABLED, false).commit();
        // Level 45 at scale 50 is stored as 90, and the overheat health is stored as "Overheat".
        new BatteryReceiver().onReceive(app, battery(45, BatteryManager.BATTERY_HEALTH_OVERHEAT));
        assertEquals(90, prefs.getInt(PrefKeys.BATTERY_LEVEL, 0));
        assertEquals("Overheat", prefs.getString(PrefKeys.BATTERY_STATUS, null));

        // The screen's temperature row reads what the receiver stored, and the detailed form shows
        // "4.2V" and "90%".
        Robolectric.buildActivity(AlertSettingScreen.class).setup().get().batteryTempText.performClick();
        assertEquals("31.5\u00B0C", text(manager, 43, Notification.EXTRA_TEXT));
        String details = text(manager, 43, Notification.EXTRA_BIG_TEXT);
        assertTrue(details, details.contains("4.2V") && details.contains("90%"));
    }

    @Test
    public void alertsFollowTheAlertSettings() {
        // The high threshold is "90" and the low one stays at its default of 15.
        prefs.edit().putBoolean(PrefKeys.HIGH_ALERT, true).putString(PrefKeys.HIGH_LEVEL, "90")
                .putBoolean(PrefKeys.LOW_ALERT, true).commit();
        // 90% reaches the high level of 90, so id 41 is posted.
        new BatteryReceiver().onReceive(app, battery(45, BatteryManager.BATTERY_HEALTH_GOOD));
        assertEquals("Battery full", text(manager, 41, Notification.EXTRA_TITLE));
        assertEquals("90%", text(manager, 41, Notification.EXTRA_TEXT));
        // 14% is at or below 15, so id 42 is posted.
        new BatteryReceiver().onReceive(app, battery(7, BatteryManager.BATTERY_HEALTH_GOOD));
        assertEquals("Battery low", text(manager, 42, Notification.EXTRA_TITLE));
        assertEquals("14%", text(manager, 42, Notification.EXTRA_TEXT));

        manager.cancelAll();
        // 60% lies between 15 and 90, so no alert is posted.
        new BatteryReceiver().onReceive(app, battery(30, BatteryManager.BATTERY_HEALTH_GOOD));
        prefs.edit().putBoolean(PrefKeys.ALERT_ENABLED, false).commit();
        // With ALERT_ENABLED false, 90% posts nothing; the count of zero covers both broadcasts.
        new BatteryReceiver().onReceive(app, battery(45, BatteryManager.BATTERY_HEALTH_GOOD));
        assertEquals(0, shadowOf(manager).size());
    }
}
