/*
 * Runs as a WorkManager coroutine job that makes MyService's state follow the NOTIFICATION_ENABLED
 * preference, which defaults to true. When the flag is on and isServiceRunning finds no MyService,
 * doWork starts it; when off, doWork stops it. Every path returns success, even after a caught
 * exception, so WorkManager never retries a run.
 */
package com.fr.ampere.chargingcurrent.Workers

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fr.ampere.chargingcurrent.Services.MyService
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import prefs.PrefKeys

class CoutineWorker(private val appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    companion object {
        private val TAG = "service"
    }
    /**
     * Matches by MyService's fully qualified class name; if the lookup throws, false is returned
     * and doWork starts the service.
     */
    fun isServiceRunning(): Boolean {
        try {
            val manager =
                appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if (MyService::class.java.name == service.service.className) {
                    return true
                }
            }
        }catch (e: Exception)
        {
            e.printStackTrace()
        }
        return false
    }

    override suspend fun doWork(): Result {
        try {
            val prefs = appContext.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE)
            val isActive = prefs.getBoolean(PrefKeys.NOTIFICATION_ENABLED, true)
            if (isActive) {
                Log.d("notification", "" + true)

                if (isServiceRunning()) {
                    Log.i(TAG, "Service is running")
                    return Result.success()

                }else
                {
                    withContext(Dispatchers.IO) {

                        val intent = Intent(appContext, MyService::class.java)

                        Log.i(TAG, "Launching tracker")
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // From Android 8 this start needs the service to call startForeground
                            // soon after, which MyService does in onCreate.
                            appContext.startForegroundService(intent)
                        } else {
                            appContext.startService(intent)
                        }

                    }
                    return Result.success()
                }
            } else {
                Log.d("notification", "" + isActive)
                // Both branches stop the service the same way; stopping a service that is not
                // running just returns false.
                withContext(Dispatchers.IO) {
                    val intent = Intent(appContext, MyService::class.java)
                    Log.i(TAG, "Launching tracker")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        appContext.stopService(intent)
                    } else {
                        appContext.stopService(intent)
                    }

                }
                return Result.success()
            }


        }catch (e: Exception)
        {
            e.printStackTrace()
        }

        // Reached only after a caught exception, and the run still reports success.
        return Result.success()
    }
}
