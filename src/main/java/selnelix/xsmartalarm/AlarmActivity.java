/*
 * Shows the editor for one alarm, chosen by the static MainActivity.selectedAlarm. onCreate reads
 * that alarm's values from SharedPreferences and fills the switches, the name field and two time
 * pickers. When the set button is tapped, the listener reads the widgets again, packs the weekday
 * switches into a bitmask and passes everything to a new MiBandAlarmWriter through connect(). The
 * screen relies on static fields of MainActivity (appContext, prefs, selectedAlarm,
 * bluetoothAdapter), which must be set before it opens.
 */
package selnelix.xsmartalarm;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;

import unnamed.AlarmDefaults;
import unnamed.BleUtils;
import unnamed.MiBandAlarmWriter;

public class AlarmActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_alarm);

        /* Устанавливаем Toolbar вместо обычного ActionBar */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Everything about the action bar is skipped when the layout has no toolbar, so the title
        // and back arrow appear only if the view exists.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setSubtitleTextColor(Color.LTGRAY);
            getSupportActionBar().setTitle(getResources().getString(R.string.alarm_set));
            toolbar.setSubtitle(getResources().getString(R.string.app_name));

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar arrow acts like the system back button and closes this screen.
                    onBackPressed();
                }
            });
        }

        // Without the stored context the prefs file cannot be reopened, so setup stops here. The
        // widgets then keep their layout defaults and the set button gets no listener.
        if (MainActivity.appContext == null) {
            Log.d("XSmartLog", "[AlarmActivity] MainActivity.mContext == null");
            BleUtils.logToFile("[AlarmActivity] MainActivity.mContext == null");
            return;
        }
        if (MainActivity.prefs == null) {
            Log.d("XSmartLog", "[AlarmActivity] MainActivity.mPrefs == null");
            BleUtils.logToFile("[AlarmActivity] MainActivity.mPrefs == null");
            // Reopens the private "Settings" file from the saved context so that the reads below
            // have a source.
            MainActivity.prefs = MainActivity.appContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            if (MainActivity.prefs == null) {
                Log.d("XSmartLog", "[AlarmActivity] MainActivity.mPrefs == null x2");
                BleUtils.logToFile("[AlarmActivity] MainActivity.mPrefs == null x2");
                return;
            }
        }
        // Every key below is a field name plus this index, so index 1 reads "enabled_1", "hour_1"
        // and so on.
        final byte alarmIndex = MainActivity.selectedAlarm;
        boolean enabled = MainActivity.prefs.getBoolean("enabled_" + alarmIndex, AlarmDefaults.DEFAULT_ENABLED);
        boolean smart = MainActivity.prefs.getBoolean("smart_" + alarmIndex, AlarmDefaults.DEFAULT_SMART);
        boolean xsmart = MainActivity.prefs.getBoolean("xsmart_" + alarmIndex, AlarmDefaults.DEFAULT_XSMART);

        boolean monday = MainActivity.prefs.getBoolean("monday_" + alarmIndex, AlarmDefaults.DEFAULT_DAY);
        boolean tuesday = MainActivity.prefs.getBoolean("tuesday_" + alarmIndex, AlarmDefaults.DEFAULT_DAY);
        boolean wednesday = MainActivity.prefs.getBoolean("wednesday_" + alarmIndex, AlarmDefaults.DEFAULT_DAY);
        boolean thursday = MainActivity.prefs.getBoolean("thursday_" + alarmIndex, AlarmDefaults.DEFAULT_DAY);
        boolean friday = MainActivity.prefs.getBoolean("friday_" + alarmIndex, AlarmDefaults.DEFAULT_DAY);
        boolean saturday = MainActivity.prefs.getBoolean("saturday_" + alarmIndex, AlarmDefaults.DEFAULT_DAY);
        boolean sunday = MainActivity.prefs.getBoolean("sunday_" + alarmIndex, AlarmDefaults.DEFAULT_DAY);

        // Stored ints are narrowed to byte. Hours 0–23 and minutes 0–59 fit without overflow.
        byte hour = (byte) MainActivity.prefs.getInt("hour_" + alarmIndex, AlarmDefaults.DEFAULT_HOUR);
        byte minute = (byte) MainActivity.prefs.getInt("minute_" + alarmIndex, AlarmDefaults.DEFAULT_MINUTE);

        SwitchCompat enabledSwitch = (SwitchCompat) findViewById(R.id.enabled);
        enabledSwitch.setChecked(enabled);

        final SwitchCompat smartSwitch = (SwitchCompat) findViewById(R.id.smart);
        smartSwitch.setChecked(smart);

        SwitchCompat xsmartSwitch = (SwitchCompat) findViewById(R.id.xsmart);
        xsmartSwitch.setChecked(xsmart);

        SwitchCompat mondaySwitch = (SwitchCompat) findViewById(R.id.monday);
        mondaySwitch.setChecked(monday);

        SwitchCompat tuesdaySwitch = (SwitchCompat) findViewById(R.id.tuesday);
        tuesdaySwitch.setChecked(tuesday);

        SwitchCompat wednesdaySwitch = (SwitchCompat) findViewById(R.id.wednesday);
        wednesdaySwitch.setChecked(wednesday);

        SwitchCompat thursdaySwitch = (SwitchCompat) findViewById(R.id.thursday);
        thursdaySwitch.setChecked(thursday);

        SwitchCompat fridaySwitch = (SwitchCompat) findViewById(R.id.friday);
        fridaySwitch.setChecked(friday);

        SwitchCompat saturdaySwitch = (SwitchCompat) findViewById(R.id.saturday);
        saturdaySwitch.setChecked(saturday);

        SwitchCompat sundaySwitch = (SwitchCompat) findViewById(R.id.sunday);
        sundaySwitch.setChecked(sunday);

        final EditText alarmName = (EditText) findViewById(R.id.alarm_name);

        // Indexes 0 and 1 have their own default names, and every other index reads "name_2". For
        // example, index 5 would show the third alarm's name.
        if (alarmIndex == 0) {
            alarmName.setText(MainActivity.prefs.getString("name_0", getResources().getString(R.string.alarm1)));
        } else if (alarmIndex == 1) {
            alarmName.setText(MainActivity.prefs.getString("name_1", getResources().getString(R.string.alarm2)));
        } else {
            alarmName.setText(MainActivity.prefs.getString("name_2", getResources().getString(R.string.alarm3)));
        }

        // Pads values to two digits, so 7 is shown as "07" in both pickers.
        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        };

        NumberPicker hoursPicker = (NumberPicker) findViewById(R.id.hours_picker);
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(23);
        hoursPicker.setValue(hour);
        hoursPicker.setFormatter(formatter);

        NumberPicker minutesPicker = (NumberPicker) findViewById(R.id.minutes_picker);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        minutesPicker.setValue(minute);
        minutesPicker.setFormatter(formatter);

        // Turning on xsmart clears and locks the smart switch. Turning it off only unlocks smart
        // and does not restore its earlier value.
        xsmartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    smartSwitch.setChecked(false);
                    smartSwitch.setEnabled(false);
                } else {
                    smartSwitch.setEnabled(true);
                }
            }
        });

        // xsmartSwitch was set before its listener was attached, so the listener never ran for the
        // loaded value, and the lock is applied by hand here. Unlike the listener, this keeps the
        // stored smart value instead of clearing it.
        if (xsmart) {
            smartSwitch.setChecked(smart);
            smartSwitch.setEnabled(false);
        }

        Button setButton = (Button) findViewById(R.id.set_alarm);
        if (setButton != null) {
            setButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With Bluetooth off, this tap only asks the system to turn it on (request
                    // code 1) and sends nothing. The user has to tap again afterwards.
                    if (!MainActivity.bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                    } else {
                        // These values come from the widgets at tap time, not from what onCreate
                        // loaded, so any edits the user made are included.
                        final boolean smart = ((SwitchCompat) findViewById(R.id.smart)).isChecked();
                        final boolean xsmart = ((SwitchCompat) findViewById(R.id.xsmart)).isChecked();
                        final boolean enabled = ((SwitchCompat) findViewById(R.id.enabled)).isChecked();

                        // Builds the day mask with Monday as bit 0 through Sunday as bit 6. For
                        // example, Monday + Wednesday + Sunday gives 1 + 4 + 64 = 69. All seven
                        // days give 127, which still fits in a signed byte.
                        byte days = 0;

                        if (((SwitchCompat) findViewById(R.id.monday)).isChecked()) {
                            // Plain assignment is enough here because days is still 0, so it gives
                            // the same result as OR-ing bit 0.
                            days = 1;
                        }
                        if (((SwitchCompat) findViewById(R.id.tuesday)).isChecked()) {
                            days |= 1 << 1;
                        }
                        if (((SwitchCompat) findViewById(R.id.wednesday)).isChecked()) {
                            days |= 1 << 2;
                        }
                        if (((SwitchCompat) findViewById(R.id.thursday)).isChecked()) {
                            days |= 1 << 3;
                        }
                        if (((SwitchCompat) findViewById(R.id.friday)).isChecked()) {
                            days |= 1 << 4;
                        }
                        if (((SwitchCompat) findViewById(R.id.saturday)).isChecked()) {
                            days |= 1 << 5;
                        }
                        if (((SwitchCompat) findViewById(R.id.sunday)).isChecked()) {
                            days |= 1 << 6;
                        }
                        // The index is read again at tap time rather than reusing alarmIndex, so
                        // it follows whatever selectedAlarm holds at that moment.
                        final byte index = MainActivity.selectedAlarm;
                        // The picker ranges set above (0–23 and 0–59) keep these byte casts in
                        // range.
                        final byte hours = (byte) ((NumberPicker) findViewById(R.id.hours_picker)).getValue();
                        final byte minutes = (byte) ((NumberPicker) findViewById(R.id.minutes_picker)).getValue();
                        final String name = alarmName.getText().toString();
                        // Each tap creates a fresh writer that carries every field. This method
                        // writes nothing to SharedPreferences itself; the work starts with
                        // connect().
                        new MiBandAlarmWriter(MainActivity.appContext,
                                index, enabled, smart, xsmart, hours, minutes, days, name)
                                .connect();
                    }
                }
            });
        }
    }
}
