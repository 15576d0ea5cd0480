/*
 * Drives AlertSettingScreen under Robolectric through the shared preferences file, the logged
 * analytics names and the posted notifications. Each test seeds preferences, opens a fresh screen
 * with open, acts on the screen's fields, and checks the stored values, the views and the event
 * list. save walks the level edit dialog from icon to save button. text is shared with
 * BatteryMonitorTest for reading notification extras by id.
 */
package com.fr.ampere.chargingcurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import prefs.PrefKeys;

@RunWith(RobolectricTestRunner.class)
public class AlertSettingScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same file the screen and receiver use. Robolectric gives each test a fresh application,
     * so every test starts with no stored keys.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);

    /**
     * Returns the event names in the order they were logged.
     */
    static List<String> events() {
        return ShadowLog.getLogsForTag("Analytics").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private AlertSettingScreen open() {
        // setup runs create, start, resume and visible, so the views are laid out and listeners
        // are bound.
        return Robolectric.buildActivity(AlertSettingScreen.class).setup().get();
    }

    /**
     * Returns the drawable's source resource id, so icon states can be compared with R.drawable
     * constants.
     */
    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * The dialog read back is the one opened by this click, because it is the most recent one.
     */
    private void save(ImageView editIcon, String text) {
        editIcon.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.level_input)).setText(text);
        dialog.findViewById(R.id.save_button).performClick();
    }

    @Test
    public void opensWithDefaultsThenRestoresStoredState() {
        // The first open runs with empty preferences: levels 15 and 100, both alert switches off,
        // the low edit icon inert, the master switch on, and the low section open with its arrow
        // at 270 degrees.
        AlertSettingScreen screen = open();
        assertEquals("Alert Setting", screen.getSupportActionBar().getTitle());
        assertEquals("15", screen.lowLevelText.getText().toString());
        assertEquals("100", screen.highLevelText.getText().toString());
        assertFalse(screen.lowSwitch.isChecked() || screen.highSwitch.isChecked() || screen.lowEditIcon.isClickable());
        assertTrue(screen.alertSwitch.isChecked());
        assertEquals(View.VISIBLE, screen.lowSection.getVisibility());
        assertEquals(270f, screen.lowArrow.getRotation(), 0);

        // commit writes synchronously, so the next open reads these values.
        prefs.edit().putString(PrefKeys.LOW_LEVEL, "20").putString(PrefKeys.HIGH_LEVEL, "90")
                .putBoolean(PrefKeys.LOW_ALERT, true).putBoolean(PrefKeys.ALERT_ENABLED, false)
                .putBoolean(PrefKeys.HIGH_SECTION_OPEN, false).commit();
        screen = open();
        assertEquals("20", screen.lowLevelText.getText().toString());
        assertEquals("90", screen.highLevelText.getText().toString());
        assertTrue(screen.lowSwitch.isChecked() && screen.lowEditIcon.isClickable());
        assertEquals(R.drawable.edit_enabled, image(screen.lowEditIcon));
        assertFalse(screen.alertSwitch.isChecked());
        // HIGH_SECTION_OPEN false collapses the section, and the arrow shows the collapsed image
        // turned to 90 degrees.
        assertEquals(View.GONE, screen.highSection.getVisibility());
        assertEquals(R.drawable.arrow_collapsed, image(screen.highArrow));
        assertEquals(90f, screen.highArrow.getRotation(), 0);
        // Each open logs ALERT_SETTING_OPENED once, so two opens give two entries.
        assertEquals(List.of("ALERT_SETTING_OPENED", "ALERT_SETTING_OPENED"), events());
        // Opening the screen with alerts off leaves the stored flag untouched.
        assertFalse(prefs.getBoolean(PrefKeys.ALERT_ENABLED, true));
    }

    @Test
    public void lowSaveStoresOnlyAValidValueBelowTheBatteryLevel() {
        // With the battery at 50%, a low level must be above 0, at most 100 and below 50.
        prefs.edit().putInt(PrefKeys.BATTERY_LEVEL, 50).putBoolean(PrefKeys.LOW_ALERT, true).commit();
        AlertSettingScreen screen = open();
        String[][] refused = {
                {"", "Please enter a value"},
                {"abc", "Please enter a valid number"},
                {"101", "Value must be greater than 0 and less than or equal to 100"},
                {"60", "Entered value must be lower than current battery level"}};
        for (String[] entry : refused) {
            save(screen.lowEditIcon, entry[0]);
            assertEquals(entry[1], ShadowToast.getTextOfLatestToast());
            // A refusal shows a toast and stores nothing, so the key stays absent.
            assertFalse(prefs.contains(PrefKeys.LOW_LEVEL));
        }
        // The surrounding spaces are trimmed, and 20 is stored as the string "20".
        save(screen.lowEditIcon, " 20 ");
        assertEquals("20", prefs.getString(PrefKeys.LOW_LEVEL, null));
        assertEquals("20", screen.lowLevelText.getText().toString());
        assertTrue(events().contains("LOW_LEVEL_EDIT"));
    }

    @Test
    public void highSaveStoresOnlyAValueAboveTheBatteryLevel() {
        // A high level must be above the battery's 50%.
        prefs.edit().putInt(PrefKeys.BATTERY_LEVEL, 50).putBoolean(PrefKeys.HIGH_ALERT, true).commit();
        AlertSettingScreen screen = open();
        // 40 is refused with the high-side message and nothing is stored.
        save(screen.highEditIcon, "40");
        assertEquals("Entered value must be greater than current battery level", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains(PrefKeys.HIGH_LEVEL));
        save(screen.highEditIcon, "80");
        assertEquals("80", prefs.getString(PrefKeys.HIGH_LEVEL, null));
        assertEquals("80", screen.highLevelText.getText().toString());
        assertTrue(events().contains("HIGH_LEVEL_EDIT"));
    }

    @Test
    public void switchesStoreTheirFlagsAndEnableTheEditIcons() {
        // Each click flips one switch and stores its flag at once; the edit icon's clickability
        // and image follow the low switch.
        AlertSettingScreen screen = open();
        screen.lowSwitch.performClick();
        assertTrue(prefs.getBoolean(PrefKeys.LOW_ALERT, false) && screen.lowEditIcon.isClickable());
        assertEquals(R.drawable.edit_enabled, image(screen.lowEditIcon));
        screen.lowSwitch.performClick();
        assertFalse(prefs.getBoolean(PrefKeys.LOW_ALERT, true) || screen.lowEditIcon.isClickable());
        assertEquals(R.drawable.edit_disabled, image(screen.lowEditIcon));
        screen.highSwitch.performClick();
        assertTrue(prefs.getBoolean(PrefKeys.HIGH_ALERT, false) && screen.highEditIcon.isClickable());
        screen.alertSwitch.performClick();
        assertFalse(prefs.getBoolean(PrefKeys.ALERT_ENABLED, true));
        screen.alertSwitch.performClick();
        assertTrue(prefs.getBoolean(PrefKeys.ALERT_ENABLED, false));
        // The exact list also shows that the screen logs nothing else during these clicks.
        assertEquals(List.of("ALERT_SETTING_OPENED", "LOW_ALERT_ON", "LOW_ALERT_OFF", "HIGH_ALERT_ON",
                "ALERT_OFF", "ALERT_ON"), events());
    }

    @Test
    public void arrowsToggleTheirSectionsAndTheStateComesBack() {
        // Collapsing both sections stores their state; a second open restores it, and expanding
        // again stores true.
        AlertSettingScreen screen = open();
        screen.lowArrow.performClick();
        screen.highArrow.performClick();
        assertEquals(View.GONE, screen.lowSection.getVisibility());
        assertEquals(R.drawable.arrow_collapsed, image(screen.lowArrow));
        // A collapsed arrow sits at 90 degrees and an expanded one at 270.
        assertEquals(90f, screen.lowArrow.getRotation(), 0);

        screen = open();
        assertEquals(View.GONE, screen.lowSection.getVisibility());
        assertEquals(View.GONE, screen.highSection.getVisibility());
        screen.lowArrow.performClick();
        assertEquals(View.VISIBLE, screen.lowSection.getVisibility());
        assertEquals(R.drawable.arrow_expanded, image(screen.lowArrow));
        assertEquals(270f, screen.lowArrow.getRotation(), 0);
        assertTrue(prefs.getBoolean(PrefKeys.LOW_SECTION_OPEN, false));
        assertTrue(events().containsAll(List.of("LOW_SECTION_TOGGLE", "HIGH_SECTION_TOGGLE")));
    }

    @Test
    public void testRowsPostSimpleOrDetailedNotifications() {
        // Seeds the values the test rows read: level 57, temperature "31.5" and voltage "4.2V".
        prefs.edit().putInt(PrefKeys.BATTERY_LEVEL, 57).putString("batteryTemp", "31.5")
                .putString(PrefKeys.CHARGE_VOLTAGE, "4.2V").commit();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        AlertSettingScreen screen = open();
        // Rows post ids 41, 42 and 43 for full, low and temperature; the temperature text gains
        // the degree Celsius suffix.
        screen.batteryFullText.performClick();
        screen.batteryLowText.performClick();
        screen.batteryTempText.performClick();
        assertEquals("57%", text(manager, 41, Notification.EXTRA_TEXT));
        assertEquals("Battery low", text(manager, 42, Notification.EXTRA_TITLE));
        assertEquals("31.5\u00B0C", text(manager, 43, Notification.EXTRA_TEXT));
        assertTrue(events().containsAll(List.of("TEST_FULL_ALERT", "TEST_LOW_ALERT", "TEST_TEMP_ALERT")));

        // With NOTIFY_ENABLED false, the temperature row posts the expanded form, whose big text
        // holds voltage, temperature and level.
        prefs.edit().putBoolean(PrefKeys.NOTIFY_ENABLED, false).commit();
        open().batteryTempText.performClick();
        String details = text(manager, 43, Notification.EXTRA_BIG_TEXT);
        assertTrue(details, details.contains("4.2V") && details.contains("31.5") && details.contains("57%"));
    }

    static String text(NotificationManager manager, int id, String extra) {
        // String.valueOf turns a missing extra into "null", so a failed match shows the text that
        // was actually found.
        return String.valueOf(shadowOf(manager).getNotification(id).extras.getCharSequence(extra));
    }

    @Test
    public void backAndUpFinishTheScreen() {
        // A newly built screen is its task's root, so back finishes it and starts MainActivity.
        AlertSettingScreen screen = open();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen = open();
        // Once the screen is not the root, up finishes it and starts nothing.
        shadowOf(screen).setIsTaskRoot(false);
        screen.onSupportNavigateUp();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
