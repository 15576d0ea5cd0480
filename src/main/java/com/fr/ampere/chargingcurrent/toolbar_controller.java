/*
 * Wraps one activity to set its title. When the activity finishes while it is the root of its
 * task, it starts MainActivity, so backing out of a screen opened on its own returns to the app.
 */
package com.fr.ampere.chargingcurrent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Title and back handling for a screen with an up button. */
public class toolbar_controller {
    /**
     * Used for the title and for the task-root check.
     */
    private final Activity activity;
    /**
     * Used only to start MainActivity.
     */
    private final Context context;

    public toolbar_controller(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public void setTitle(String title) {
        activity.setTitle(title);
    }

    /**
     * Runs once the screen is finishing. A screen that was its task's root, opened from a
     * notification say, would leave the app: open the main screen instead.
     */
    public void onBack() {
        // When the screen is not the task root, nothing is started and the finish simply reveals
        // the screen below.
        if (activity.isTaskRoot()) {
            context.startActivity(new Intent(context, MainActivity.class));
        }
    }
}
