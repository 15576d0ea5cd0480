package com.fr.ampere.chargingcurrent;

/** R.layout under the name that the code reads layouts by. */
public final class LayoutRes {
    public static final int activity_main = R.layout.activity_main;
    public static final int activity_alert_setting = R.layout.activity_alert_setting;
    public static final int dialog_level_input = R.layout.dialog_level_input;
    public static final int notification_layout = R.layout.notification_layout;

    private LayoutRes() {
    }
}
