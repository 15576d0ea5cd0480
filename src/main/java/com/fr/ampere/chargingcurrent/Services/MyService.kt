/*
 * Runs a foreground service that shows a custom notification with a battery status string and an
 * estimated battery capacity, and keeps a BatteryReceiver registered for ACTION_BATTERY_CHANGED.
 * onCreate reads the status from shared preferences, enters the foreground with notification id 7
 * and registers the receiver. onStartCommand repeats the foreground call and starts a Handler loop
 * that re-registers the receiver every 2 seconds. buildNotification gets its capacity figure from
 * estimateCapacity, which tries three reflective PowerProfile lookups.
 */
package com.fr.ampere.chargingcurrent.Services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.fr.ampere.chargingcurrent.MainActivity
import com.fr.ampere.chargingcurrent.R
import prefs.PrefKeys
import receivers.BatteryReceiver
import java.security.AccessController

class MyService : Service() {

    private lateinit var prefs: SharedPreferences
    /**
     * Set in onCreate from PrefKeys.BATTERY_STATUS, or "Good" when the key is missing;
     * buildNotification writes it into the text, so the shown status changes only when this field
     * changes and a notification is rebuilt.
     */
    lateinit var status: String
    /**
     * Created in onCreate; while it is null, registerBatteryReceiver and the unregister calls do
     * nothing.
     */
    private var batteryReceiver: BatteryReceiver? = null
    private var handler: Handler? = null
    /**
     * Both this and remoteViews are replaced on every buildNotification call and hold the most
     * recently built notification's parts.
     */
    private var builder: NotificationCompat.Builder? = null
    private var remoteViews: RemoteViews? = null
    override fun onBind(intent: Intent): IBinder {
        // TODO: Return the communication channel to the service.
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onCreate() {
        super.onCreate()

        prefs = getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE)
        status = prefs.getString(PrefKeys.BATTERY_STATUS, "Good")!!

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the foreground type flags are passed too; onStartCommand uses
                // the same id 7, so its calls replace this notification instead of adding one.
                startForeground(
                    7,
                    buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            } else {
                startForeground(
                    7,
                    buildNotification()
                )
            }
        } catch (e: Exception) {
            // A failed foreground start is only logged; the receiver is still registered and
            // instance still set.
            e.printStackTrace()
        }

        batteryReceiver = BatteryReceiver()
        registerBatteryReceiver()
        instance = this

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the re-registration loop before the receiver is unregistered.
        handler?.removeCallbacksAndMessages(null)
        batteryReceiver?.let { unregisterReceiver(it) }
        instance = null

    }

    /**
     * Counts loop ticks for the debug log and is never reset, so after three ticks, about 6
     * seconds after the first start, the log shows 3.
     */
    private var tickCount = 0
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    7,
                    buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            } else {
                startForeground(7, buildNotification())
            }
        }catch (e: Exception)
        {
            // If the call with type flags throws, the untyped form is tried once before giving up.
            try {
                startForeground(7, buildNotification())
            }catch (e:Exception)
            {
                e.printStackTrace()
            }
        }

        // Re-checks the battery receiver registration every 2 seconds. A repeated start ends the
        // previous loop first, so only one loop runs.
        handler?.removeCallbacksAndMessages(null)
        // Handler() binds to the calling thread's Looper; onStartCommand runs on the main thread,
        // so every tick runs there.
        handler = Handler()
        val runnable: Runnable = object : Runnable {
            override fun run() {
                try {
                    registerBatteryReceiver()
                    tickCount = tickCount + 1
                    Log.d("batteryReceiver", "" + tickCount)
                    // Each run reschedules itself, so the loop lasts until
                    // removeCallbacksAndMessages clears it; an exception before this line skips
                    // the reschedule and ends the loop.
                    handler?.postDelayed(this, 2000L)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        handler!!.postDelayed(runnable, 2000L)
        // START_STICKY lets the system recreate the service after it is killed and call
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    /**
     * Unregisters the receiver and stops the loop before delegating to Context.stopService with
     * the given intent.
     */
    override fun stopService(name: Intent?): Boolean {
        try {
            batteryReceiver?.let { unregisterReceiver(it) }
            handler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return super.stopService(name)
    }

    private fun registerBatteryReceiver() {
        try {
            // Registers only when a receiver exists and reports itself unregistered, so the
            // 2-second loop does not register it twice; errors are logged and the next tick tries
            // again.
            if (batteryReceiver != null && !batteryReceiver!!.isRegistered()) {
                val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                // ACTION_BATTERY_CHANGED is sticky, so the receiver also gets the last battery
                // state right after registering.
                registerReceiver(batteryReceiver, filter)
            }
        } catch (error: Exception) {
            error.printStackTrace()
        }
    }

    fun buildNotification(): Notification {
        // Tapping the notification opens MainActivity in a new task, clearing any existing one.
        val notificationIntent = Intent(this, MainActivity::class.java)
        notificationIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // The capacity is a Double, so a value of 4000.0 shows as "4000.0mAh".
        val capacity = estimateCapacity(this)
        remoteViews = RemoteViews(packageName, R.layout.notification_layout)
        remoteViews?.setTextViewText(R.id.battery_status_text, "Battery Status : ${status}")
        remoteViews?.setTextViewText(R.id.battery_capacity_text, "${capacity}mAh")

        // setOnlyAlertOnce keeps each rebuilt id 7 notification from alerting again.
        builder = NotificationCompat.Builder(this, "AmpereMeterChannel")
            .setSmallIcon(R.drawable.notification_icon)

            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(remoteViews)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder?.setColor(resources.getColor(R.color.notification_color, null))
        }

        // Channels exist only from Android 8; creating the same channel id on every build does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel("AmpereMeterChannel", "Ampere Channel", importance)
            val notificationManager = getSystemService(NotificationManager::class.java)

            notificationManager.createNotificationChannel(channel)

            builder?.setChannelId("AmpereMeterChannel")
        }

        return builder!!.build()
    }

    // Tries each PowerProfile lookup in turn, falling back to 3500 mAh
    private fun estimateCapacity(context: Context): Double {
        // Each lookup is called again to return its value when positive; if getBatteryCapacity
        // fails with 0.0 and getAveragePowerCapacity gives 4000.0, the result is 4000.0.
        return when {
            getBatteryCapacity(context) > 0 -> getBatteryCapacity(context)

            getAveragePowerCapacity() > 0 -> getAveragePowerCapacity()

            getPowerProfileCapacity() > 0 -> getPowerProfileCapacity()

            else -> {
                3500.0
            }
        }
    }

    /**
     * Builds a PowerProfile only when AccessController.getContext() is non-null, then reads its
     * average power for "battery.capacity"; any failure in either step leaves 0.0.
     */
    fun getPowerProfileCapacity(): Double {
        var mPowerProfile: Any? = null
        try {
            if (AccessController.getContext() != null) {
                val powerProfileClass =
                    Class.forName("com.android.internal.os.PowerProfile")
                mPowerProfile = powerProfileClass.getConstructor(
                    Context::class.java
                ).newInstance(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var batteryCapacity = 0.0
        try {
            val m = Class.forName("com.android.internal.os.PowerProfile")
                .getMethod("getAveragePower", String::class.java)
            val value = m.invoke(mPowerProfile, "battery.capacity")
            // A null result keeps 0.0; a non-Double result throws ClassCastException, which the
            // catch turns into 0.0.
            if (value != null) batteryCapacity = value as Double
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return batteryCapacity
    }

     /**
      * Returns what the reflective getBatteryCapacity call gives, or 0.0 on any failure such as a
      * missing class or method.
      */
     fun getBatteryCapacity(context: Context?): Double {
        return try {
            val mPowerProfile =
                Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(
                        Context::class.java
                    ).newInstance(context)
            Class.forName("com.android.internal.os.PowerProfile")
                .getMethod("getBatteryCapacity").invoke(mPowerProfile) as Double
        } catch (e: Exception) {
            e.printStackTrace()
            0.0
        }
    }


    /**
     * Same lookup as getPowerProfileCapacity without the AccessController check; a null result
     * fails the Double cast and gives 0.0.
     */
    fun getAveragePowerCapacity(): Double {
        var mPowerProfile: Any? = null
        try {
            mPowerProfile = Class.forName("com.android.internal.os.PowerProfile")
                .getConstructor(
                    Context::class.java
                )
                .newInstance(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return try {
            val method = Class.forName("com.android.internal.os.PowerProfile")
                .getMethod(
                    "getAveragePower",
                    String::class.java
                )
            method.invoke(mPowerProfile, "battery.capacity") as Double
        } catch (e: Exception) {
            // Unlike the other lookups, this failure is not logged.
            0.0
        }
    }

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so it is non-null only while the service
         * exists.
         */
        var instance: MyService? = null
    }

}
