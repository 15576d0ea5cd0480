/*
 * Walks the app end to end on a simulated phone and prints what a user would see. It sends a
 * sticky battery broadcast, launches MainActivity, waits for the worker it schedules, and then
 * runs the service that the worker asked to start. Next it opens the alert screen from the
 * button's intent, triggers the temperature test row, and lists every posted notification. show
 * prints each screen's visible text and saves a PNG drawn from the window's decor view.
 */
package com.fr.ampere.chargingcurrent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fr.ampere.chargingcurrent.Services.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: Robolectric plays the phone. It launches the app as the launcher does,
 * starts the service that the app asks for, and prints what a person would see, with a PNG of
 * each screen in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * The qualifiers fix the screen at 360 by 640 dp at xhdpi, which is 720 by 1280 pixels for the
     * saved PNGs.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // The phone's battery, as Android reports it to every receiver that registers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 305)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4120).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
        // Launches the activity the way the launcher does.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The worker scheduled in onCreate must finish before it has asked for the service.
        StartTest.finishedWorkers(app, 1);
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("Started: " + service.getComponent().getShortClassName());
        // Builds the service from the intent the worker sent, so the foreground notification
        // exists before the screens are shown.
        Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
        show(main, "main");

        main.findViewById(R.id.alert_settings_button).performClick();
        // Takes the intent the button click started and builds the screen from it, as the system
        // would.
        Intent settings = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(AlertSettingScreen.class, settings).setup().get();
        show(screen, "alert_settings");
        // Posts the temperature alert, so it is listed below next to the service's notification.
        screen.findViewById(R.id.battery_temp_text).performClick();

        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification on " + notification.getChannelId() + ":");
            // The service notification uses a custom RemoteViews and is printed as inflated text;
            // alerts have none and are printed as title and text.
            if (notification.contentView != null) {
                print(notification.contentView.apply(app, new FrameLayout(app)), "  ");
            } else {
                System.out.println("  " + notification.extras.get(Notification.EXTRA_TITLE) + ": "
                        + notification.extras.get(Notification.EXTRA_TEXT));
            }
        }
    }

    /**
     * Prints the title and visible texts, then draws the laid-out decor view into an ARGB bitmap
     * and writes it as a PNG under target/screens.
     */
    private void show(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getTitle() + ":");
        print(decor, "  ");
        // Uses the decor view's laid-out size; createBitmap throws if either dimension is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        // Creates target/screens the first time a screen is saved.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (saved " + file + ")");
    }

    /**
     * Walks the view tree depth first and prints each non-empty text on one flat list, with the
     * same indent at every depth.
     */
    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Switches and checkboxes get an [on] or [off] suffix from their checked state.
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
            System.out.println(indent + ((TextView) view).getText() + state);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
