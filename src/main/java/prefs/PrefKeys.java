/*
 * Gathers the shared file name and key strings so that writers and readers agree on them.
 * BatteryReceiver writes the battery keys, the alert screen writes the alert keys, and the restart
 * path reads the last two.
 */
package prefs;

/**
 * The name of the app's one SharedPreferences file and the keys stored in it. The battery
 * temperature is the exception: it is read and written under the literal "batteryTemp".
 */
public final class PrefKeys {
    public static final String PREFS_NAME = "ampere_prefs";

    /**
     * Stored as an int percentage, 0 to 100 after scaling by BatteryReceiver.
     */
    public static final String BATTERY_LEVEL = "batteryLevel";
    public static final String BATTERY_STATUS = "batteryStatus";
    /**
     * Stored as text with a trailing "V", for example "4.2V".
     */
    public static final String CHARGE_VOLTAGE = "chargeVoltage";

    public static final String ALERT_ENABLED = "alertEnabled";
    public static final String LOW_ALERT = "lowAlert";
    public static final String HIGH_ALERT = "highAlert";
    /**
     * Low and high levels are stored as strings and parsed with Integer.parseInt when read.
     */
    public static final String LOW_LEVEL = "lowLevel";
    public static final String HIGH_LEVEL = "highLevel";
    public static final String LOW_SECTION_OPEN = "lowSectionOpen";
    public static final String HIGH_SECTION_OPEN = "highSectionOpen";
    /**
     * True or missing gives the short alert, and false gives the expanded one with voltage and
     * temperature.
     */
    public static final String NOTIFY_ENABLED = "notifyEnabled";

    /**
     * The worker starts MyService when this is true and stops it when it is false.
     */
    public static final String NOTIFICATION_ENABLED = "notificationEnabled";
    /**
     * Only an explicit false stops the boot broadcast from enqueuing the worker; a missing key
     * counts as on.
     */
    public static final String KEY_RESTART_ON_BOOT = "restartOnBoot";

    private PrefKeys() {
    }
}
