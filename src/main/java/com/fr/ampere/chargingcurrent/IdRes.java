package com.fr.ampere.chargingcurrent;

/** R.id under the name that the code reads view ids by. */
public final class IdRes {
    public static final int alert_switch = R.id.alert_switch;
    public static final int low_arrow = R.id.low_arrow;
    public static final int low_switch = R.id.low_switch;
    public static final int low_section = R.id.low_section;
    public static final int low_level_text = R.id.low_level_text;
    public static final int low_edit_icon = R.id.low_edit_icon;
    public static final int high_arrow = R.id.high_arrow;
    public static final int high_switch = R.id.high_switch;
    public static final int high_section = R.id.high_section;
    public static final int high_level_text = R.id.high_level_text;
    public static final int high_edit_icon = R.id.high_edit_icon;
    public static final int battery_full_text = R.id.battery_full_text;
    public static final int battery_low_text = R.id.battery_low_text;
    public static final int battery_temp_text = R.id.battery_temp_text;
    public static final int level_input = R.id.level_input;
    public static final int save_button = R.id.save_button;
    public static final int battery_status_text = R.id.battery_status_text;
    public static final int battery_capacity_text = R.id.battery_capacity_text;
    public static final int alert_settings_button = R.id.alert_settings_button;

    private IdRes() {
    }
}
