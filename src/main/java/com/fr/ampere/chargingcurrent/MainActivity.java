/*
 * Shows the launcher screen and schedules the work that starts the battery service. The settings
 * button opens AlertSettingScreen.
 */
package com.fr.ampere.chargingcurrent;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fr.ampere.chargingcurrent.Reciver.RestartService;

/** The launcher screen: starts the battery monitoring and opens the alert settings. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before findViewById below, or the button lookup returns
        // null.
        setContentView(R.layout.activity_main);
        // The same path as after a boot: CoutineWorker starts MyService.
        RestartService.INSTANCE.scheduleWork(this);
        // Starts AlertSettingScreen with an explicit intent; StartTest checks that this component
        // is the one launched.
        findViewById(R.id.alert_settings_button).setOnClickListener(
                view -> startActivity(new Intent(this, AlertSettingScreen.class)));
    }
}
