/*
 * Supplies WorkManager's configuration, so WorkManager sets itself up from the application the
 * first time getInstance is called.
 */
package com.fr.ampere.chargingcurrent;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/** Lets WorkManager start on first use, as there is no manifest merger to add its provider. */
public class AmpereApplication extends Application implements Configuration.Provider {

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Default settings throughout, with no custom executor or worker factory.
        return new Configuration.Builder().build();
    }
}
