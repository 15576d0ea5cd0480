/*
 * Builds and posts the alert notifications for both the receiver and the alert screen's test rows.
 * Both public methods share one builder setup and one posting step. The type string is used as the
 * channel id and as the channel name, and the channel is registered before every notify, so a
 * caller never has to create it first. The caller's id decides which earlier notification a new
 * one replaces.
 */
package util;

import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fr.ampere.chargingcurrent.R;

/**
 * Posts the battery alerts. Each alert type ("high", "low", "temp") has a channel of its own,
 * named by the type and created on first use.
 */
public class NotificationHelper {

    /**
     * The text becomes the single content line, for example "57%".
     */
    public void showNotification(Context context, String text, String title, int id, String type) {
        post(context, id, type, builder(context, text, title, type));
    }

    /** The same alert, expanded with the voltage, temperature and level it is given. */
    public void showDetailedNotification(Context context, String text, String title, int id, String type,
                                         String voltage, String temperature, String level) {
        // Collapsed, the notification shows the plain text; expanded, it shows the text followed
        // by the three detail lines.
        NotificationCompat.Builder builder = builder(context, text, title, type);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(
                text + "\nVoltage: " + voltage + "\nTemperature: " + temperature + "\nLevel: " + level));
        post(context, id, type, builder);
    }

    private NotificationCompat.Builder builder(Context context, String text, String title, String type) {
        // The channel id passed here must match the id that post registers, which it does because
        // both use type.
        return new NotificationCompat.Builder(context, type)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
    }

    private void post(Context context, int id, String type, NotificationCompat.Builder builder) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Registering an existing channel id again keeps its importance, so calling this on every
        // post is harmless. Below Android 8.0 the compat call does nothing.
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(
                type, NotificationManagerCompat.IMPORTANCE_HIGH).setName(type).build());
        // Notifying with an id already shown replaces that notification rather than adding a
        // second one.
        manager.notify(id, builder.build());
    }
}
