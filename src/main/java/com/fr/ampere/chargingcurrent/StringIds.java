package com.fr.ampere.chargingcurrent;

/** R.string under the name that the code reads strings by. */
public final class StringIds {
    public static final int alert_setting_title = R.string.alert_setting_title;

    private StringIds() {
    }
}
