/*
 * Reschedules background work after the device boots: the receiver checks the boot action and the
 * stored restart-on-boot preference (default true), then asks a nested scheduler to enqueue a
 * one-time CoutineWorker request with WorkManager.
 */
package com.fr.ampere.chargingcurrent.Reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.fr.ampere.chargingcurrent.Workers.CoutineWorker;

import prefs.PrefKeys;

/**
 * RestartService - Used to restart the running services after the device is
 * booted.
 *
 */
public final class RestartService extends BroadcastReceiver {
    /**
     * Shared scheduler used by onReceive; its private constructor keeps creation inside this
     * class.
     */
    public static final WorkScheduler INSTANCE = new WorkScheduler();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Only reschedule the worker when the user left restart-on-boot enabled
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                    && context.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(PrefKeys.KEY_RESTART_ON_BOOT, true)) {
                INSTANCE.scheduleWork(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final class WorkScheduler {
        private WorkScheduler() {
        }

        public final void scheduleWork(Context context) {
            try {
                // An empty builder adds no conditions, so the work may run whenever WorkManager
                // allows.
                Constraints constraints = new Constraints.Builder().build();
                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CoutineWorker.class).setConstraints(constraints).build();
               Log.d("TAG","starting!");
               // Each call enqueues a new unnamed request, so repeated calls can queue several
               // worker runs.
               WorkManager.getInstance(context).enqueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
