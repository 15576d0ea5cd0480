package com.fr.ampere.chargingcurrent;

/** R.drawable under the name that the code reads the alert screen's images by. */
public final class DrawableIds {
    public static final int arrow_expanded = R.drawable.arrow_expanded;
    public static final int arrow_collapsed = R.drawable.arrow_collapsed;
    public static final int edit_enabled = R.drawable.edit_enabled;
    public static final int edit_disabled = R.drawable.edit_disabled;

    private DrawableIds() {
    }
}
