/*
 * Checks the restart path through WorkManager. MainActivity and RestartService enqueue
 * CoutineWorker, which starts or stops MyService depending on NOTIFICATION_ENABLED and on whether
 * the service already runs. finishedWorkers polls WorkManager until the expected number of workers
 * have finished, and StartApp reuses it. Each scheduleWork adds one more finished worker to the
 * count, and the @After hook clears WorkManager's static instance so every test starts with none.
 */
package com.fr.ampere.chargingcurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.fr.ampere.chargingcurrent.Reciver.RestartService;
import com.fr.ampere.chargingcurrent.Services.MyService;
import com.fr.ampere.chargingcurrent.Workers.CoutineWorker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import prefs.PrefKeys;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** WorkManager keeps its instance, and so the previous test's database, in static fields. */
    @After
    public void resetWorkManager() throws Exception {
        // Clears both the delegate and the default instance, so the next getInstance builds a
        // fresh WorkManager through AmpereApplication's configuration.
        WorkManagerImpl.setDelegate(null);
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The workers enqueued so far, once there are as many as expected and all have finished. */
    static List<WorkInfo> finishedWorkers(Context context, int expected) throws Exception {
        for (int i = 0; i < 1000; i++) {
            // Runs pending main-looper tasks, such as the service start the worker posts.
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> workers = WorkManager.getInstance(context)
                    .getWorkInfosByTag(CoutineWorker.class.getName()).get();
            if (workers.size() == expected && workers.stream().allMatch(info -> info.getState().isFinished())) {
                return workers;
            }
            // The worker runs on a background thread, so the loop waits before checking again.
            Thread.sleep(10);
        }
        throw new AssertionError("the worker did not finish");
    }

    /**
     * The worker starts MyService when this flag is true and stops it when it is false.
     */
    private void setNotifications(boolean enabled) {
        app.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PrefKeys.NOTIFICATION_ENABLED, enabled).commit();
    }

    @Test
    public void launcherStartsTheMonitoringAndOpensTheAlertSettings() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // onCreate enqueues exactly one worker, and once it finishes, MyService has been started.
        finishedWorkers(app, 1);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        main.findViewById(R.id.alert_settings_button).performClick();
        assertEquals(AlertSettingScreen.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void workerStartsTheServiceWhenOnAndNotRunningAndStopsItWhenOff() throws Exception {
        setNotifications(true);
        RestartService.INSTANCE.scheduleWork(app);
        finishedWorkers(app, 1);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStoppedService());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MyService.class);
        // Reports MyService as already running, so the second worker starts nothing.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        RestartService.INSTANCE.scheduleWork(app);
        finishedWorkers(app, 2);
        assertNull(shadowOf(app).getNextStartedService());

        // With notifications off, the third worker stops MyService and starts nothing.
        setNotifications(false);
        RestartService.INSTANCE.scheduleWork(app);
        finishedWorkers(app, 3);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootSchedulesTheWorkerOnlyWhenRestartOnBootIsOn() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
        // A package-replaced broadcast enqueues nothing.
        new RestartService().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        prefs.edit().putBoolean(PrefKeys.KEY_RESTART_ON_BOOT, false).commit();
        // A boot broadcast with KEY_RESTART_ON_BOOT set to false enqueues nothing either.
        new RestartService().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Only this broadcast enqueues: one worker in all, and it runs.
        prefs.edit().remove(PrefKeys.KEY_RESTART_ON_BOOT).commit();
        new RestartService().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Exactly one worker exists, so neither earlier broadcast enqueued one.
        assertEquals(WorkInfo.State.SUCCEEDED, finishedWorkers(app, 1).get(0).getState());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
