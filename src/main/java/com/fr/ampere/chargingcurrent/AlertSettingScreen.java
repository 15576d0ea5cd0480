/*
 * Lets the user configure battery alerts and preview them. It stores everything in one private
 * SharedPreferences file. onCreate reads the stored thresholds, switch states and section open or
 * closed flags, and applies them to the views before any listener is attached. User actions then
 * write single keys back through apply(). The low and high thresholds are edited through two
 * dialogs that are built once from inflated layouts and re-created on each edit tap. Both
 * thresholds are checked against a battery level that is read once at startup. Taps on the three
 * alert labels route to onClick, which posts a sample notification through NotificationHelper.
 */
package com.fr.ampere.chargingcurrent;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import util.NotificationHelper;
import prefs.PrefKeys;

/**
 * Acts as its own click listener for the three alert labels, so onClick tells them apart by view
 * id.
 */
public class AlertSettingScreen extends AppCompatActivity implements View.OnClickListener {
    ImageView highArrow, lowArrow;
    TextView highLevelText, lowLevelText;
    TextView batteryFullText, batteryLowText, batteryTempText;
    SwitchCompat highSwitch, lowSwitch, alertSwitch;
    ImageView highEditIcon, lowEditIcon;
    LinearLayout highSection, lowSection;
    SharedPreferences prefs;
    /**
     * These fields stay null until the matching edit icon is first tapped. Each save button lives
     * inside its dialog, so it can only be pressed after that assignment.
     */
    AlertDialog lowDialog, highDialog;
    AlertDialog.Builder lowDialogBuilder, highDialogBuilder;
    SharedPreferences.Editor editor;
    String highLevel, lowLevel, batteryTemp, chargeVoltage;
    /**
     * Holds the stored battery level as a percentage, and 0 if none has been stored. If it is 0,
     * no low threshold passes the check below the current level, while every high value from 1 to
     * 100 passes.
     */
    int batteryLevel;
    /**
     * The two section flags are only startup values: the arrow handlers check the view's actual
     * visibility instead. lowAlertEnabled and highAlertEnabled are never updated when the switches
     * change.
     */
    boolean lowAlertEnabled, highAlertEnabled, alertEnabled, lowSectionOpen, highSectionOpen, notifyEnabled;
    EditText lowInput, highInput;
    Button lowSaveButton, highSaveButton;

    NotificationHelper notifier;
    toolbar_controller controller;

    /**
     * Routes the toolbar up arrow through onBackPressed, so it takes the same path as the system
     * back key, including controller.onBack().
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * controller.onBack() runs after the superclass has handled back, so it runs while the
     * activity is already finishing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        controller.onBack();
    }

    /**
     * The home item also goes through onBackPressed rather than finishing directly. Any other item
     * falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * controller is created before setContentView, and the back handlers assume it is non-null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller = new toolbar_controller(this, this);
        controller.setTitle(getString(R.string.alert_setting_title));

        notifier = new NotificationHelper();
        setContentView(R.layout.activity_alert_setting);
        Analytics.getInstance(AlertSettingScreen.this).logEvent(AnalyticsEvent.ALERT_SETTING_OPENED);

        highArrow = findViewById(R.id.high_arrow);
        lowArrow = findViewById(R.id.low_arrow);
        highLevelText = findViewById(R.id.high_level_text);
        lowLevelText = findViewById(R.id.low_level_text);
        batteryFullText = findViewById(R.id.battery_full_text);
        batteryLowText = findViewById(R.id.battery_low_text);
        batteryTempText = findViewById(R.id.battery_temp_text);
        // The defaults apply when a key has never been written: level 0, both sections open,
        // notifications and alerts on, temperature "34" and voltage "4.5V".
        prefs = getSharedPreferences(PrefKeys.PREFS_NAME, MODE_PRIVATE);
        batteryLevel = prefs.getInt(PrefKeys.BATTERY_LEVEL, 0);
        lowSectionOpen = prefs.getBoolean(PrefKeys.LOW_SECTION_OPEN, true);
        highSectionOpen = prefs.getBoolean(PrefKeys.HIGH_SECTION_OPEN, true);
        notifyEnabled = prefs.getBoolean(PrefKeys.NOTIFY_ENABLED, true);
        alertEnabled = prefs.getBoolean(PrefKeys.ALERT_ENABLED, true);
        batteryTemp = prefs.getString("batteryTemp", "34");
        chargeVoltage = prefs.getString(PrefKeys.CHARGE_VOLTAGE, "4.5V");
        highSection = findViewById(R.id.high_section);
        lowSection = findViewById(R.id.low_section);
        highSwitch = findViewById(R.id.high_switch);
        lowSwitch = findViewById(R.id.low_switch);
        highEditIcon = findViewById(R.id.high_edit_icon);
        lowEditIcon = findViewById(R.id.low_edit_icon);
        alertSwitch = findViewById(R.id.alert_switch);
        lowDialogBuilder = new AlertDialog.Builder(AlertSettingScreen.this);
        highDialogBuilder = new AlertDialog.Builder(AlertSettingScreen.this);


        // Thresholds are kept as strings exactly as the user typed them (after trimming). They are
        // parsed only when validated, so the labels show the stored text unchanged.
        lowLevel = prefs.getString(PrefKeys.LOW_LEVEL, "15");
        highLevel = prefs.getString(PrefKeys.HIGH_LEVEL, "100");
        highLevelText.setText(highLevel);
        lowLevelText.setText(lowLevel);

        batteryFullText.setOnClickListener(this);
        batteryLowText.setOnClickListener(this);
        batteryTempText.setOnClickListener(this);

        Log.d("level", "" + lowSectionOpen);
        Log.d("level1", "" + highSectionOpen);

        // Expanded sections use the expanded arrow rotated 270 degrees, and collapsed ones use the
        // collapsed arrow at 90. The toggle handlers repeat this pairing.
        if (lowSectionOpen) {
            lowSection.setVisibility(View.VISIBLE);
            lowArrow.setImageResource(R.drawable.arrow_expanded);
            lowArrow.setRotation(270);

        } else {
            lowSection.setVisibility(View.GONE);
            lowArrow.setImageResource(R.drawable.arrow_collapsed);
            lowArrow.setRotation(90);
        }
        if (highSectionOpen) {
            highSection.setVisibility(View.VISIBLE);
            highArrow.setImageResource(R.drawable.arrow_expanded);
            highArrow.setRotation(270);
        } else {
            highSection.setVisibility(View.GONE);
            highArrow.setImageResource(R.drawable.arrow_collapsed);
            highArrow.setRotation(90);
        }


        // The view is inflated with no root, so it has no parent yet and this check does nothing
        // here. The same detach is needed again before each dialog is re-created.
        View lowview = LayoutInflater.from(AlertSettingScreen.this).inflate(R.layout.dialog_level_input, null);
        ViewGroup parent = (ViewGroup) lowview.getParent();
        if (parent != null) parent.removeView(lowview);

        // Each dialog gets its own inflated copy of the same layout. Both contain the ids
        // level_input and save_button, so each lookup below must go through its own root view.
        final View highView = LayoutInflater.from(AlertSettingScreen.this).inflate(R.layout.dialog_level_input, null);


        highDialogBuilder.setView(highView);
        lowDialogBuilder.setView(lowview);

        lowInput = lowview.findViewById(R.id.level_input);
        highInput = highView.findViewById(R.id.level_input);


        lowSaveButton = lowview.findViewById(R.id.save_button);
        highSaveButton = highView.findViewById(R.id.save_button);
        // Validates the low threshold in three stages: not empty, parses to an int, then 1 to 100
        // and strictly below batteryLevel. Each failure shows its own toast, and nothing is saved.
        // The dialog is dismissed in every case.
        lowSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String il = lowInput.getText().toString();
                il = il.trim();
                lowDialog.dismiss();
                if (il.length() > 0) {
                    try {
                        // Text that does not parse, such as "abc" or "12.5", throws
                        // NumberFormatException. The catch below turns that into the
                        // invalid-number toast. A leading plus sign, as in "+20", parses to 20.
                        int value = Integer.parseInt(il);
                        if (value > 0 && value <= 100) {
                            // Accepts only a value below batteryLevel. That value is read once
                            // in onCreate and does not change while the screen is open.
                            if (value < batteryLevel) {
                                // For batteryLevel 60, entering "20" is saved, while "60" or "70"
                                // is rejected. Input "020" passes as 20 but is stored and
                                // displayed as "020".
                                lowLevelText.setText(il);
                                editor = prefs.edit();
                                editor.putString(PrefKeys.LOW_LEVEL, il);
                                editor.apply();
                            } else {
                                Toast.makeText(AlertSettingScreen.this, "Entered value must be lower than current battery level", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(AlertSettingScreen.this, "Value must be greater than 0 and less than or equal to 100", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        Toast.makeText(AlertSettingScreen.this, "Please enter a valid number", Toast.LENGTH_SHORT).show();
                    }


                } else {
                    Toast.makeText(AlertSettingScreen.this, "Please enter a value", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Mirrors the low handler with the opposite bound: the value must be strictly greater than
        // batteryLevel. With level 60, "90" is saved and "60" is rejected.
        highSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highDialog.dismiss();
                String il = highInput.getText().toString();
                il = il.trim();
                if (il.length() > 0) {
                    try {
                        int value = Integer.parseInt(il);
                        if (value > 0 && value <= 100) {
                            if (value > batteryLevel) {
                                highLevelText.setText(il);
                                editor = prefs.edit();
                                editor.putString(PrefKeys.HIGH_LEVEL, il);
                                editor.apply();
                            } else {
                                Toast.makeText(AlertSettingScreen.this, "Entered value must be greater than current battery level", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(AlertSettingScreen.this, "Value must be greater than 0 and less than or equal to 100", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        Toast.makeText(AlertSettingScreen.this, "Please enter a valid number", Toast.LENGTH_SHORT).show();
                    }


                } else {
                    Toast.makeText(AlertSettingScreen.this, "Please Enter Value", Toast.LENGTH_SHORT).show();
                }


            }
        });


        // A fresh dialog is built from the same builder on every tap. The builder keeps pointing
        // at the same lowview.
        lowEditIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Analytics.getInstance(AlertSettingScreen.this).logEvent(AnalyticsEvent.LOW_LEVEL_EDIT);
                // After a previous dialog was shown, lowview is still attached to that dialog's
                // content. Adding a view that already has a parent throws IllegalStateException,
                // so it must be detached before create().
                ViewGroup parent = (ViewGroup) lowview.getParent();
                if (parent != null)
                    parent.removeView(lowview);


                lowDialog = lowDialogBuilder.create();

                lowDialog.show();

            }
        });


        // Same detach-then-create pattern as the low edit icon, using highView and the high
        // builder.
        highEditIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance(AlertSettingScreen.this).logEvent(AnalyticsEvent.HIGH_LEVEL_EDIT);
                ViewGroup parent = (ViewGroup) highView.getParent();
                if (parent != null)
                    parent.removeView(highView);
                highDialog = highDialogBuilder.create();

                highDialog.show();

            }
        });
        // This runs after the edit icon click listeners were attached, because setOnClickListener
        // marks a view clickable. Setting clickable here lets the saved switch state decide
        // whether a disabled icon reacts.
        highAlertEnabled = prefs.getBoolean(PrefKeys.HIGH_ALERT, false);
        lowAlertEnabled = prefs.getBoolean(PrefKeys.LOW_ALERT, false);

        // setChecked runs before the switch listeners exist, so restoring the state neither logs
        // analytics nor writes to preferences.
        if (!lowAlertEnabled) {
            lowSwitch.setChecked(false);
            lowEditIcon.setImageResource(R.drawable.edit_disabled);
            lowEditIcon.setClickable(false);
        } else {
            lowSwitch.setChecked(true);
            lowEditIcon.setImageResource(R.drawable.edit_enabled);
            lowEditIcon.setClickable(true);
        }
        if (!highAlertEnabled) {
            highSwitch.setChecked(false);
            highEditIcon.setImageResource(R.drawable.edit_disabled);
            highEditIcon.setClickable(false);
        } else {
            highSwitch.setChecked(true);
            highEditIcon.setImageResource(R.drawable.edit_enabled);
            highEditIcon.setClickable(true);
        }

        // Restored before its listener is attached, like the two other switches, so opening the
        // screen logs no ON or OFF event and writes nothing back.
        if (!alertEnabled) {
            alertSwitch.setChecked(false);


        } else {
            alertSwitch.setChecked(true);
        }
        // Writes the master alert flag and logs ON or OFF. Unlike the other two switches, it
        // changes no other view.
        alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (b) {
                    Analytics.getInstance(AlertSettingScreen.this).logEvent(AnalyticsEvent.ALERT_ON);
                    editor = prefs.edit();
                    editor.putBoolean(PrefKeys.ALERT_ENABLED, true);
                    editor.apply();
                } else {
                    Analytics.getInstance(AlertSettingScreen.this).logEvent(AnalyticsEvent.ALERT_OFF);
                    editor = prefs.edit();
                    editor.putBoolean(PrefKeys.ALERT_ENABLED, false);
                    editor.apply();
                }
            }
        });

        // Turning the switch on makes the high edit icon tappable again. Turning it off greys it
        // out and blocks clicks, so the threshold can only be edited while the alert is on.
        highSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (b) {
                    Analytics.getInstance(AlertSettingScreen.this).logEvent(AnalyticsEvent.HIGH_ALERT_ON);
                    editor = prefs.edit();
                    editor.putBoolean(PrefKeys.HIGH_ALERT, true);
                    editor.apply();
                    highEditIcon.setImageResource(R.drawable.edit_enabled);
                    highEditIcon.setClickable(true);
                } else {
                    Analytics.getInstance(AlertSettingScreen.this).logEvent(AnalyticsEvent.HIGH_ALERT_OFF);
                    editor = prefs.edit();
                    editor.putBoolean(PrefKeys.HIGH_ALERT, false);
                    editor.apply();
                    highEditIcon.setImageResource(R.drawable.edit_disabled);
                    highEditIcon.setClickable(false);
                }


            }
        });

        // Same contract as the high switch, applied to the low alert key and the low edit icon.
        lowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    Analytics.getInstance(AlertSettingScreen.this).logEvent(AnalyticsEvent.LOW_ALERT_ON);
                    editor = prefs.edit();
                    editor.putBoolean(PrefKeys.LOW_ALERT, true);
                    editor.apply();
                    lowEditIcon.setImageResource(R.drawable.edit_enabled);
                    lowEditIcon.setClickable(true);
                } else {
                    Analytics.getInstance(AlertSettingScreen.this).logEvent(AnalyticsEvent.LOW_ALERT_OFF);
                    editor = prefs.edit();
                    editor.putBoolean(PrefKeys.LOW_ALERT, false);
                    editor.apply();
                    lowEditIcon.setImageResource(R.drawable.edit_disabled);
                    lowEditIcon.setClickable(false);

                }

            }
        });

        // Toggles based on the section's current visibility and saves the new open state. The next
        // onCreate then restores it in the same form.
        lowArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance(AlertSettingScreen.this).logEvent(AnalyticsEvent.LOW_SECTION_TOGGLE);
                if (lowSection.getVisibility() == View.VISIBLE) {
                    lowSection.setVisibility(View.GONE);
                    prefs.edit().putBoolean(PrefKeys.LOW_SECTION_OPEN, false).apply();
                    lowArrow.setImageResource(R.drawable.arrow_collapsed);
                    lowArrow.setRotation(90);
                } else {
                    prefs.edit().putBoolean(PrefKeys.LOW_SECTION_OPEN, true).apply();
                    lowArrow.setImageResource(R.drawable.arrow_expanded);
                    lowSection.setVisibility(View.VISIBLE);
                    lowArrow.setRotation(270);
                }

            }
        });
        // Same toggle for the high section, with its own preference key and arrow.
        highArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance(AlertSettingScreen.this).logEvent(AnalyticsEvent.HIGH_SECTION_TOGGLE);
                if (highSection.getVisibility() == View.VISIBLE) {
                    highSection.setVisibility(View.GONE);
                    prefs.edit().putBoolean(PrefKeys.HIGH_SECTION_OPEN, false).apply();
                    highArrow.setImageResource(R.drawable.arrow_collapsed);
                    highArrow.setRotation(90);
                } else {
                    prefs.edit().putBoolean(PrefKeys.HIGH_SECTION_OPEN, true).apply();
                    highArrow.setImageResource(R.drawable.arrow_expanded);
                    highSection.setVisibility(View.VISIBLE);
                    highArrow.setRotation(270);
                }

            }
        });


        // The null check skips this block when there is no support action bar. When there is one,
        // the fixed title is set last.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setTitle("Alert Setting");
        }

    }

    // Shows a sample notification for the tapped alert type
    @Override
    public void onClick(View view) {
        // Each alert type uses its own notification id (41, 42 or 43) and channel tag. When
        // notifyEnabled is true, the short form is posted with just the value and title. Otherwise
        // the detailed form is posted, which also carries voltage, temperature and level.
        if (view.getId() == R.id.battery_full_text) {
            Analytics.getInstance(AlertSettingScreen.this).logEvent(AnalyticsEvent.TEST_FULL_ALERT);
            if (notifyEnabled) {
                notifier.showNotification(AlertSettingScreen.this, ((batteryLevel) + "%"), "Battery full", 41, "high");
            } else {
                notifier.showDetailedNotification(AlertSettingScreen.this, ((batteryLevel) + "%"), "Battery full", 41, "high", chargeVoltage, batteryTemp, batteryLevel + "%");
            }
        } else if (view.getId() == R.id.battery_low_text) {
            // The level text comes from batteryLevel as read in onCreate. With nothing stored, it
            // reads "0%".
            Analytics.getInstance(AlertSettingScreen.this).logEvent(AnalyticsEvent.TEST_LOW_ALERT);
            if (notifyEnabled) {
                notifier.showNotification(AlertSettingScreen.this, ((batteryLevel) + "%"), "Battery low", 42, "low");
            } else {
                notifier.showDetailedNotification(AlertSettingScreen.this, ((batteryLevel) + "%"), "Battery low ", 42, "low", chargeVoltage, batteryTemp, batteryLevel + "%");
            }
        } else if (view.getId() == R.id.battery_temp_text) {
            Analytics.getInstance(AlertSettingScreen.this).logEvent(AnalyticsEvent.TEST_TEMP_ALERT);
            if (notifyEnabled) {
                // The stored temperature is in degrees Celsius. With the default value, the text
                // reads "34°C".
                notifier.showNotification(AlertSettingScreen.this, batteryTemp + "\u00B0C", "Battery Temperature", 43, "temp");
            } else {
                // The detailed form gets the same level and temperature strings as the other two
                // types, so only the headline value and title differ.
                notifier.showDetailedNotification(AlertSettingScreen.this, batteryTemp + "\u00B0C", "Battery Temperature", 43, "temp", chargeVoltage, batteryTemp, batteryLevel + "%");

            }

        }

    }
}
