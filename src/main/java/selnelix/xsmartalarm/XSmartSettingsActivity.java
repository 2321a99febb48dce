/*
 * Settings screen for the smart alarm and a live vibration test against the band. onCreate copies
 * the values from the "Settings" preferences into bounded pickers and switches, and the save and
 * restore buttons write them back through saveSettings. That works only when
 * MainActivity.proUnlocked is set, and it ends by calling MiBandAlarmSync.updateAlarms. The test
 * button opens a GATT connection whose callback chain runs connect, then service discovery, then
 * an optional icon alert, then a custom vibration, then close, with a 10-second timeout task. The
 * callback, the timeout and the buttons share state only through static fields, and testFinished
 * stops work once a test is done.
 */
package selnelix.xsmartalarm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import unnamed.AlarmDefaults;
import unnamed.BandUuids;
import unnamed.BleUtils;
import unnamed.MiBandAlarmSync;

public class XSmartSettingsActivity extends AppCompatActivity {
	/**
	 * Static so that gattCallback, running on a Bluetooth thread, can read the current picker
	 * values; the test therefore vibrates with on-screen values even if they were never saved.
	 */
	static NumberPicker smartTimePicker, activityLevelPicker, vibrationDurationPicker, vibrationPausePicker, vibrationTimesPicker, vibrationIconPicker;
	static SwitchCompat disableBtWakeupSwitch, useAlarmSoundSwitch, showNotificationSwitch;
	/**
	 * Replaced by each test click, and set to null after the final write or on timeout.
	 */
	static BluetoothGatt gatt;
	static BluetoothDevice targetDevice;
	static BluetoothGattCharacteristic controlPointCharacteristic, alertLevelCharacteristic, alertLevel2Characteristic;
	static Handler timeoutHandler;
	static Runnable timeoutTask;
	/**
	 * testFinished is false from the start of a test until the custom-alert write completes; every
	 * callback and the timeout task do nothing while it is true.
	 */
	static boolean usingAltControlPoint, testFinished;
	//steps the picker by one via its internal method, then blocks keyboard editing of its text field
	void suppressPickerEditing(NumberPicker picker) {
		try {
			// getDeclaredMethod only searches the picker's exact runtime class; if the method is
			// not there the exception is printed and the focus block below still runs.
			Method method = picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
			method.setAccessible(true);
			method.invoke(picker, true);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// Blocking descendant focus keeps the inner text field from taking focus, so the value
		// changes only by scrolling.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	}
	/**
	 * Each step here starts the next one: a successful connection starts discovery, discovery
	 * sends the first write, and each completed write either sends the vibration or closes the
	 * connection.
	 */
	BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if(testFinished) return;
			super.onConnectionStateChange(gatt, status, newState);
			// Failed connections and disconnects are ignored here; the timeout task is what closes
			// a connection attempt that never reaches discovery.
			if (newState == BluetoothGatt.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				Log.d("XSmartLog","[VibrationTest] Connected");
				BleUtils.logToFile("[VibrationTest] Connected");
				gatt.discoverServices();
			}
		}
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if(testFinished) return;
			super.onServicesDiscovered(gatt, status);
			Log.d("XSmartLog","[VibrationTest] onServicesDiscovered");
			BleUtils.logToFile("[VibrationTest] onServicesDiscovered");
			if( status != BluetoothGatt.GATT_SUCCESS ) {
				Log.d("XSmartLog","[VibrationTest] onServicesDiscovered failed with status: " + status);
				BleUtils.logToFile("[VibrationTest] onServicesDiscovered failed with status: " + status);
				return;
			}
			BluetoothGattService mainService = gatt.getService(BandUuids.mainServiceUuid);
			// The controlPointUuid characteristic is preferred; usingAltControlPoint is true only on
			// fallback to controlPoint2Uuid, and only that path can send an icon.
			controlPointCharacteristic = mainService.getCharacteristic(BandUuids.controlPointUuid);
			usingAltControlPoint = false;
			if(controlPointCharacteristic == null){
				controlPointCharacteristic = mainService.getCharacteristic(BandUuids.controlPoint2Uuid);
				if(controlPointCharacteristic == null) {
					Log.d("XSmartLog","[VibrationTest] No control point characteristic");
					BleUtils.logToFile("[VibrationTest] Error! No control point characteristic");
					return;
				}
				usingAltControlPoint = true;
			}
			BluetoothGattService alertService = gatt.getService(BandUuids.immediateAlertServiceUuid);
			alertLevelCharacteristic = alertService.getCharacteristic(BandUuids.alertLevelUuid);
			if(alertLevelCharacteristic == null) {
				Log.d("XSmartLog","[VibrationTest] mCharAlertLevel == null");
				BleUtils.logToFile("[VibrationTest] mCharAlertLevel == null");
				return;
			}
			// Only the alternate path needs the new-alert characteristic, because only that path
			// can send an icon before the vibration.
			if(usingAltControlPoint){
				BluetoothGattService alertNotificationService = gatt.getService(BandUuids.alertNotificationServiceUuid);
				alertLevel2Characteristic = alertNotificationService.getCharacteristic(BandUuids.newAlertUuid);
				if(alertLevel2Characteristic == null) {
					Log.d("XSmartLog", "[VibrationTest] mCharAlertLevel2 == null");
					BleUtils.logToFile("[VibrationTest] mCharAlertLevel2 == null");
					return;
				}
			}
			// Picker index 0 is "No", so -1 means no icon; indexes 1 to 11 send 0 to 10, for
			// example WHATSAPP at index 8 sends 7.
			int appIcon = vibrationIconPicker.getValue() - 1;
			if( appIcon != -1 && usingAltControlPoint) {
				BleUtils.sendIconAlert(gatt, alertLevel2Characteristic, appIcon);
			}
			else {
				// Pickers hold 100 ms steps: duration 5 and pause 3 send 500 and 300, and the
				// repeat count is sent as is.
				BleUtils.sendCustomAlert(gatt, alertLevelCharacteristic, vibrationDurationPicker.getValue() * 100, vibrationPausePicker.getValue() * 100, vibrationTimesPicker.getValue());
			}
		}
		// Runs after each write; completion of the icon write sends the vibration, and completion
		// of the vibration write ends the test.
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if(testFinished) return;
			super.onCharacteristicWrite(gatt, characteristic, status);
			// Holding the characteristic's monitor allows the notify() below, which wakes any
			// thread waiting on this same characteristic object for the write to complete.
			synchronized (characteristic) {
				// The icon write finished, so the vibration is sent as a second write after a
				// one-second pause.
				if(usingAltControlPoint && characteristic.getUuid().equals(alertLevel2Characteristic.getUuid())) {
					try {
						Thread.sleep(1000);
					}catch(InterruptedException ignored){
					}
					BleUtils.sendCustomAlert(gatt, alertLevelCharacteristic, vibrationDurationPicker.getValue() * 100, vibrationPausePicker.getValue() * 100, vibrationTimesPicker.getValue());
				}
				else if(characteristic.getUuid().equals(alertLevelCharacteristic.getUuid())) {
					// Set before the pause and close, so the timeout task and any later callbacks
					// see the test as done.
					testFinished = true;
					try {
						Thread.sleep(1000);
					}catch(InterruptedException ignored){
					}
					BleUtils.closeGatt( "VibrationTest", XSmartSettingsActivity.gatt);
					XSmartSettingsActivity.gatt = null;
				}
				characteristic.notify();
			}
		}
	};
	/**
	 * Reverses the loading in onCreate: duration and pause indexes are multiplied by 100 back to
	 * milliseconds, for example 15 becomes 1500, and the icon index is stored unchanged.
	 */
	void saveSettings(){
		if(MainActivity.proUnlocked) {
			int smartTime = smartTimePicker.getValue();
			int activityLevel = activityLevelPicker.getValue();
			int vibrationDuration = vibrationDurationPicker.getValue() * 100;
			int vibrationPause = vibrationPausePicker.getValue() * 100;
			int vibrationTimes = vibrationTimesPicker.getValue();
			int vibrationIcon = vibrationIconPicker.getValue();
			boolean useAlarmSound = useAlarmSoundSwitch.isChecked();
			boolean showNotification = showNotificationSwitch.isChecked();
			boolean disableBtWakeup = disableBtWakeupSwitch.isChecked();
			SharedPreferences.Editor editor = MainActivity.prefs.edit();
			editor.putInt("smart_time", smartTime);
			editor.putInt("activity_level", activityLevel);
			editor.putInt("vibration_duration", vibrationDuration);
			editor.putInt("vibration_pause", vibrationPause);
			editor.putInt("vibration_times", vibrationTimes);
			editor.putInt("vibration_icon", vibrationIcon);
			editor.putBoolean("use_alarm_sound", useAlarmSound);
			editor.putBoolean("show_notification", showNotification);
			editor.putBoolean("disable_bt_wakeup", disableBtWakeup);
			// commit() writes synchronously, so the new values are stored before updateAlarms
			// runs.
			editor.commit();
			MiBandAlarmSync.updateAlarms(MainActivity.appContext,0);
		}else{
			// Without pro nothing is written; callers show their success toast only when pro is
			// unlocked, so this toast is the only feedback.
			BleUtils.showResToast(getApplicationContext(), R.string.no_pro, Toast.LENGTH_LONG);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xsmart_settings);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if( toolbar != null ) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setTitleTextColor(Color.WHITE);
			toolbar.setSubtitleTextColor(Color.LTGRAY);
			getSupportActionBar().setTitle(getResources().getString(R.string.xsmart_settings));
			toolbar.setSubtitle(getResources().getString(R.string.app_name));
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					XSmartSettingsActivity.this.onBackPressed();
				}
			});
		}
		// Returning here leaves the layout shown with no pickers set up and no button listeners
		// attached.
		if(MainActivity.appContext == null){
			Log.d("XSmartLog","[AlarmActivity] MainActivity.mContext == null");
			BleUtils.logToFile("[AlarmActivity] MainActivity.mContext == null");
			return;
		}
		if(MainActivity.prefs == null) {
			Log.d("XSmartLog","[XSmartSettingsActivity] MainActivity.mPrefs == null");
			BleUtils.logToFile("[XSmartSettingsActivity] MainActivity.mPrefs == null");
			// Reopens the same "Settings" file that XSmartService reads after boot.
			MainActivity.prefs = MainActivity.appContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
			if(MainActivity.prefs == null) {
				Log.d("XSmartLog", "[XSmartSettingsActivity] MainActivity.mPrefs == null x2");
				BleUtils.logToFile("[XSmartSettingsActivity] MainActivity.mPrefs == null x2");
				return;
			}
		}
		// Posted 10 s after each test click; it closes the connection only if one exists and the
		// test has not finished, and shows a timeout toast.
		timeoutTask = new Runnable() {
			@Override
			public void run() {
				if(gatt != null && !testFinished) {
					Log.d("XSmartLog", "[VibrationTest] ConnectTimeout");
					BleUtils.logToFile("[VibrationTest] ConnectTimeout");
					BleUtils.showResToast(getApplicationContext(), R.string.connect_timeout, Toast.LENGTH_LONG);
					BleUtils.closeGatt("VibrationTest", XSmartSettingsActivity.gatt);
					XSmartSettingsActivity.gatt = null;
				}
			}
		};
		// Stored values are clamped to the picker's 10 to 45 minute range; for example a stored 5
		// is shown as 10.
		int smartTime = MainActivity.prefs.getInt("smart_time", AlarmDefaults.DEFAULT_SMART_TIME);
		if(smartTime < 10) smartTime = 10;
		if(smartTime > 45) smartTime = 45;
		smartTimePicker = (NumberPicker) findViewById(R.id.smart_time);
		smartTimePicker.setMinValue(10);
		smartTimePicker.setMaxValue(45);
		smartTimePicker.setValue(smartTime);
		suppressPickerEditing(smartTimePicker);
		int activityLevel = MainActivity.prefs.getInt("activity_level", AlarmDefaults.DEFAULT_ACTIVITY_LEVEL);
		// Activity level is clamped the same way, to 5 to 15.
		if(activityLevel < 5) activityLevel = 5;
		if(activityLevel > 15) activityLevel = 15;
		activityLevelPicker = (NumberPicker) findViewById(R.id.activity_level);
		activityLevelPicker.setMinValue(5);
		activityLevelPicker.setMaxValue(15);
		activityLevelPicker.setValue(activityLevel);
		suppressPickerEditing(activityLevelPicker);
		int vibrationDuration = MainActivity.prefs.getInt("vibration_duration", AlarmDefaults.DEFAULT_VIBRATION_DURATION);
		// Shared by the duration and pause pickers: it shows the index times 100, so index 7 reads
		// "700".
		NumberPicker.Formatter vibrationFormatter = new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return String.valueOf(value*100);
			}
		};
		vibrationDurationPicker = (NumberPicker) findViewById(R.id.vibration_duration);
		vibrationDurationPicker.setMinValue(1);
		vibrationDurationPicker.setMaxValue(20);
		vibrationDurationPicker.setFormatter(vibrationFormatter);
		// Stored milliseconds become a picker index, for example 1500 gives 15; unlike the two
		// settings above, there is no explicit clamp here.
		vibrationDurationPicker.setValue(vibrationDuration/100);
		suppressPickerEditing(vibrationDurationPicker);
		int vibrationPause = MainActivity.prefs.getInt("vibration_pause", AlarmDefaults.DEFAULT_VIBRATION_PAUSE);
		vibrationPausePicker = (NumberPicker) findViewById(R.id.vibration_pause);
		vibrationPausePicker.setMinValue(1);
		vibrationPausePicker.setMaxValue(10);
		vibrationPausePicker.setFormatter(vibrationFormatter);
		// Pause uses indexes 1 to 10, displayed as 100 to 1000.
		vibrationPausePicker.setValue(vibrationPause/100);
		suppressPickerEditing(vibrationPausePicker);
		int vibrationTimes = MainActivity.prefs.getInt("vibration_times", AlarmDefaults.DEFAULT_VIBRATION_TIMES);
		vibrationTimesPicker = (NumberPicker) findViewById(R.id.vibration_times);
		vibrationTimesPicker.setMinValue(1);
		vibrationTimesPicker.setMaxValue(20);
		vibrationTimesPicker.setValue(vibrationTimes);
		suppressPickerEditing(vibrationTimesPicker);
		int vibrationIcon = MainActivity.prefs.getInt("vibration_icon", AlarmDefaults.DEFAULT_VIBRATION_ICON);
		// Indexes 0 to 11 map to these labels; any other index shows an empty string.
		NumberPicker.Formatter iconFormatter = new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return value == 0 ? "No" : value == 1 ? "WECHAT" : value == 2 ? "QQ" : value == 3 ? "MTALKING" : value == 4 ? "FACEBOOK" :
						value == 5 ? "TWITTER" : value == 6 ? "MSPORT" : value == 7 ? "SNAPCHAT" : value == 8 ? "WHATSAPP" : value == 9 ? "WEIBO" :
								value == 10 ? "TAOBAO" : value == 11 ? "ALARM" : "";
			}
		};
		vibrationIconPicker = (NumberPicker) findViewById(R.id.vibration_icon);
		vibrationIconPicker.setMinValue(0);
		vibrationIconPicker.setMaxValue(11);
		vibrationIconPicker.setFormatter(iconFormatter);
		// The stored value is the picker index itself, the same number saveSettings writes back.
		vibrationIconPicker.setValue(vibrationIcon);
		suppressPickerEditing(vibrationIconPicker);
		boolean useAlarmSound = MainActivity.prefs.getBoolean("use_alarm_sound", AlarmDefaults.DEFAULT_USE_ALARM_SOUND);
		useAlarmSoundSwitch = (SwitchCompat)findViewById(R.id.use_alarm_sound);
		useAlarmSoundSwitch.setChecked(useAlarmSound);
		boolean showNotification = MainActivity.prefs.getBoolean("show_notification", AlarmDefaults.DEFAULT_SHOW_NOTIFICATION);
		showNotificationSwitch = (SwitchCompat)findViewById(R.id.show_notification);
		showNotificationSwitch.setChecked(showNotification);
		boolean disableBtWakeup = MainActivity.prefs.getBoolean("disable_bt_wakeup", AlarmDefaults.DEFAULT_DISABLE_BT_WAKEUP);
		disableBtWakeupSwitch = (SwitchCompat)findViewById(R.id.disable_bt_wakeup);
		disableBtWakeupSwitch.setChecked(disableBtWakeup);
		((Button)findViewById(R.id.xsmart_vibration_test)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With Bluetooth off the click only asks to enable it, using request code 1; the
				// user has to tap again to run the test.
				if (!MainActivity.bluetoothAdapter.isEnabled()) {
					Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBluetoothIntent, 1);
				} else {
					targetDevice = MainActivity.bluetoothAdapter.getRemoteDevice(MainActivity.address);
					Handler handler = new Handler(Looper.getMainLooper());
					// Posted to the main looper: it closes any previous test connection, clears
					// testFinished and connects with gattCallback, in that order, so callbacks
					// from the new connection are not skipped.
					handler.post(new Runnable() {
						@Override
						public void run() {
							BleUtils.showResToast(getApplicationContext(), R.string.connecting, Toast.LENGTH_SHORT);
							BleUtils.closeGatt("VibrationTest", XSmartSettingsActivity.gatt);
							testFinished = false;
							gatt = BleUtils.connectGatt("VibrationTest", targetDevice, getApplicationContext(), gattCallback);
						}
					});
					// Cancels a timeout left over from an earlier click, so only the newest test
					// can be timed out.
					if (timeoutHandler != null) {
						timeoutHandler.removeCallbacks(timeoutTask);
					}
					runOnUiThread(new Runnable() {
						public void run() {
							// Created inside runOnUiThread because new Handler() binds to the
							// looper of the calling thread.
							timeoutHandler = new Handler();
							timeoutHandler.postDelayed(timeoutTask, 10000);
						}
					});
				}
			}
		});
		((Button)findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSettings();
				// The toast appears only with pro; without it saveSettings has already shown its
				// own message.
				if(MainActivity.proUnlocked) {
					BleUtils.showResToast(getApplicationContext(), R.string.settings_saved, Toast.LENGTH_LONG);
				}
			}
		});
		((Button)findViewById(R.id.restore_default)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Applies the defaults to the controls first, because saveSettings reads its
				// values from the controls, not from AlarmDefaults.
				smartTimePicker.setValue(AlarmDefaults.DEFAULT_SMART_TIME);
				activityLevelPicker.setValue(AlarmDefaults.DEFAULT_ACTIVITY_LEVEL);
				// Default milliseconds are divided by 100 to get picker indexes, as onCreate does
				// for stored values.
				vibrationDurationPicker.setValue(AlarmDefaults.DEFAULT_VIBRATION_DURATION/100);
				vibrationPausePicker.setValue(AlarmDefaults.DEFAULT_VIBRATION_PAUSE/100);
				vibrationTimesPicker.setValue(AlarmDefaults.DEFAULT_VIBRATION_TIMES);
				vibrationIconPicker.setValue(AlarmDefaults.DEFAULT_VIBRATION_ICON);
				useAlarmSoundSwitch.setChecked(AlarmDefaults.DEFAULT_USE_ALARM_SOUND);
				showNotificationSwitch.setChecked(AlarmDefaults.DEFAULT_SHOW_NOTIFICATION);
				disableBtWakeupSwitch.setChecked(AlarmDefaults.DEFAULT_DISABLE_BT_WAKEUP);
				saveSettings();
				if(MainActivity.proUnlocked) {
					BleUtils.showResToast(getApplicationContext(), R.string.settings_restored, Toast.LENGTH_LONG);
				}
			}
		});
	}
}
