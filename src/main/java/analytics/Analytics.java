/*
 * Provides one shared analytics object that writes events to the log. getInstance builds that
 * object the first time it is called, holding the class lock so two threads cannot both create it.
 * logEvent writes only the event's enum name at info level, which is the text the tests read back
 * under the same tag.
 */
package analytics;

import android.content.Context;
import android.util.Log;

/**
 * The app's analytics hook. There is no analytics service here: each event is written to the log
 * under the tag "Analytics".
 */
public final class Analytics {
    private static Analytics instance;

    private Analytics() {
    }

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void logEvent(AnalyticsEvent event) {
        // The message is the constant's name alone, so renaming an enum constant changes what the
        // tests compare.
        Log.i("Analytics", event.name());
    }
}
