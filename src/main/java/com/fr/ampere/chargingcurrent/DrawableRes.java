package com.fr.ampere.chargingcurrent;

/** R.drawable under the name that the code reads the notification icon by. */
public final class DrawableRes {
    public static final int notification_icon = R.drawable.notification_icon;

    private DrawableRes() {
    }
}
