/*
 * Names each action on the alert settings screen, and Analytics logs each one by its constant
 * name.
 */
package analytics;

/** The events that the alert settings screen logs. */
public enum AnalyticsEvent {
    ALERT_SETTING_OPENED,
    LOW_LEVEL_EDIT,
    HIGH_LEVEL_EDIT,
    ALERT_ON,
    ALERT_OFF,
    HIGH_ALERT_ON,
    HIGH_ALERT_OFF,
    LOW_ALERT_ON,
    LOW_ALERT_OFF,
    LOW_SECTION_TOGGLE,
    HIGH_SECTION_TOGGLE,
    TEST_FULL_ALERT,
    TEST_LOW_ALERT,
    TEST_TEMP_ALERT
}
