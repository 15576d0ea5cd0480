package com.fr.ampere.chargingcurrent;

/** R.color under the name that the code reads colours by. */
public final class ColorRes {
    public static final int notification_color = R.color.notification_color;

    private ColorRes() {
    }
}
