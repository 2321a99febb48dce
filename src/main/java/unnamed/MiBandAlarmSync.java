/*
 * Computes the next alarm and the next xsmart alarm from three alarm slots kept in the "Settings"
 * preferences, shows them, and runs the smart-wake check over a BLE GATT connection to the band.
 * updateAlarms schedules the repeating XSmartBroadcastReceiver to start at the beginning of the
 * smart window. connect() then opens GATT with gattCallback, which discovers services, enables
 * notifications on one or two activity characteristics, requests a sync and passes each
 * notification to parseMiBand1Data or parseMiBand2Data. The last activity sample goes to
 * handleSyncData, which either ends the session or starts the notification, sound and vibration;
 * the vibration write's completion then calls onAlarmTimeOver. Session state lives in static
 * fields shared by these callbacks, and checkTimeOver ends the session at each step once the
 * stored xsmart time has passed.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import selnelix.xsmartalarm.MainActivity;
import selnelix.xsmartalarm.R;
import selnelix.xsmartalarm.XSmartBroadcastReceiver;
import selnelix.xsmartalarm.XSmartService;

public class MiBandAlarmSync {

	static BluetoothAdapter adapter;
	static BluetoothDevice device;
	static BluetoothGatt gatt;
	/**
	 * Set in onServicesDiscovered; mainService holds the control point and the activity
	 * characteristics for both band variants.
	 */
	static BluetoothGattService mainService;
	static BluetoothGattService alertService;
	static BluetoothGattService alertNotificationService;
	/**
	 * Written by startVibration; its write completion in onCharacteristicWrite waits 1 s and then
	 * calls onAlarmTimeOver.
	 */
	static BluetoothGattCharacteristic alertLevelCharacteristic;
	/**
	 * Assigned only on the isMiBand2 path and used for the icon alert; its write completion starts
	 * the plain vibration.
	 */
	static BluetoothGattCharacteristic alertLevel2Characteristic;
	static BluetoothGattCharacteristic controlPointCharacteristic;
	/**
	 * On the non-isMiBand2 path this is the activityDataUuid characteristic that carries headers
	 * and samples. On the isMiBand2 path it is the activityControlPoint2Uuid characteristic, which
	 * carries the 15-byte header and receives the {2} request.
	 */
	static BluetoothGattCharacteristic activityDataCharacteristic;
	/**
	 * Sample stream used only on the isMiBand2 path; parseMiBand2Data reads 4-byte records from
	 * it.
	 */
	static BluetoothGattCharacteristic activityData2Characteristic;
	/**
	 * Number of notification descriptor writes acknowledged so far; compared with
	 * needToWriteDescriptors (1 or 2) in onDescriptorWrite.
	 */
	static int writtenDescriptors;
	static int needToWriteDescriptors;
	/**
	 * Sample count announced by the first header; 0 means no header has arrived yet. requestSync
	 * resets it.
	 */
	static int syncTotal = 0;
	/**
	 * Counts bytes copied into syncData on the non-isMiBand2 path and samples seen on the
	 * isMiBand2 path.
	 */
	static int syncCurrent = 0;
	/**
	 * Sized syncTotal * 4 bytes, so it also holds samples of 3 bytes each; parseMiBand1Data ends
	 * the session if more bytes arrive than fit.
	 */
	static byte syncData[];
	/**
	 * Output slot of calculateNextAlarm, read by updateAlarms right after each call.
	 */
	static Calendar alarmCalendar;
	/**
	 * Set by connect when a session is started and not cleared in this class; with syncFinished
	 * and gotSyncData it tells connect and isBusy whether a session stalled.
	 */
	static boolean syncStarted;
	static boolean syncFinished;
	static boolean gotSyncData;
	/**
	 * Chosen in onServicesDiscovered by which control point characteristic the main service
	 * exposes.
	 */
	static boolean isMiBand2;
	/**
	 * Guards against a second onServicesDiscovered for the same connection; reset before each
	 * discoverServices call.
	 */
	static boolean servicesDiscovered;
	/**
	 * The stored vibration_icon setting minus 1, so a stored 0 becomes -1, meaning no icon alert.
	 */
	static int vibrationIcon;
	/**
	 * The xsmart time taken from preferences in onAlarmTimeOver; calculateNextAlarm treats xsmart
	 * occurrences at or before it as already handled. It stays 0 until the first onAlarmTimeOver.
	 */
	static long alarmTime;

	/**
	 * Hold what registerReceiver returned; registerScreenReceivers skips registering only when
	 * both are non-null.
	 */
	static Intent screenOnIntent;
	static Intent screenOffIntent;
	/**
	 * Looping alarm sound started by playAlarmSound; the screen receiver stops and releases it and
	 * sets it back to null.
	 */
	static MediaPlayer alarmPlayer;

	/**
	 * Scans slots 0-2 and keeps both the earliest plain alarm and the earliest xsmart alarm,
	 * updates the preferences and the UI texts, then either schedules the receiver at xsmartTime
	 * minus smart_time minutes or ends any open session. alarmNumber 1-3 selects a slot whose
	 * state is shown in a toast; 0 shows no toast.
	 */
	public static void updateAlarms(Context context, int alarmNumber)
	{
		Log.d("XSmartLog", "[XSmart] Stop");
		BleUtils.logToFile("[XSmart] Stop");

		// Scheduling is cleared first so that nothing stays scheduled when no xsmart alarm is
		// found; both are turned back on only in the foundXSmart branch.
		BleUtils.disableComponent(context, XSmartBroadcastReceiver.class);
		BleUtils.disableRepeating(context, XSmartBroadcastReceiver.class);
		boolean foundAlarm = false;
		boolean foundXSmart = false;
		String alarmType = "";
		Calendar nextTime = Calendar.getInstance();
		Calendar xsmartTime = Calendar.getInstance();
		String nowType = "";
		boolean nowEnabled = false;
		Calendar nowTime = Calendar.getInstance();
		SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);

		for (int i = 0; i < 3; ++i) {
			boolean enabled = settings.getBoolean("enabled_" + i, AlarmDefaults.DEFAULT_ENABLED);

			boolean monday = settings.getBoolean("monday_" + i, AlarmDefaults.DEFAULT_DAY);
			boolean tuesday = settings.getBoolean("tuesday_" + i, AlarmDefaults.DEFAULT_DAY);
			boolean wednesday = settings.getBoolean("wednesday_" + i, AlarmDefaults.DEFAULT_DAY);
			boolean thursday = settings.getBoolean("thursday_" + i, AlarmDefaults.DEFAULT_DAY);
			boolean friday = settings.getBoolean("friday_" + i, AlarmDefaults.DEFAULT_DAY);
			boolean saturday = settings.getBoolean("saturday_" + i, AlarmDefaults.DEFAULT_DAY);
			boolean sunday = settings.getBoolean("sunday_" + i, AlarmDefaults.DEFAULT_DAY);
			// Monday is bit 0 and Sunday bit 6; for example, Monday and Friday give 1 | 16 = 17.
			int days = 0;
			if (monday) days |= 1;
			if (tuesday) days |= 2;
			if (wednesday) days |= 4;
			if (thursday) days |= 8;
			if (friday) days |= 16;
			if (saturday) days |= 32;
			if (sunday) days |= 64;
			// A slot with no weekday selected counts as disabled, so calculateNextAlarm is never
			// given days 0.
			if (days == 0) enabled = false;

			boolean xsmart = settings.getBoolean("xsmart_" + i, AlarmDefaults.DEFAULT_XSMART);
			boolean smart = settings.getBoolean("smart_" + i, AlarmDefaults.DEFAULT_SMART);
			int hour = settings.getInt("hour_" + i, AlarmDefaults.DEFAULT_HOUR);
			int minute = settings.getInt("minute_" + i, AlarmDefaults.DEFAULT_MINUTE);

			if (enabled) {
				// smart_time is one global setting, not a per-slot value.
				int smartTime = settings.getInt("smart_time", AlarmDefaults.DEFAULT_SMART_TIME);

				// This first call passes the real xsmart flag, so an occurrence already handled by
				// the smart check is moved on by a day before the weekday search.
				boolean handled = calculateNextAlarm(days, hour, minute, xsmart, smartTime);
				if (xsmart) {
					// Keeps the earliest xsmart time across slots. Each new candidate also sets
					// xsmart_needtostart, which checkTimeOver requires before a session may run.
					if (!foundXSmart || (alarmCalendar.getTimeInMillis() < xsmartTime.getTimeInMillis())) {
						xsmartTime.setTimeInMillis(alarmCalendar.getTimeInMillis());
						foundXSmart = true;

						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("xsmart_needtostart", true);
						editor.commit();
					}
				}
				// An occurrence already handled by the smart check is labelled with its smart or
				// normal type instead of xsmart in the texts below.
				if (handled) {
					xsmart = false;
				}

				// The second call ignores alarmTime, so the displayed next alarm is the plain next
				// occurrence even when the xsmart one was pushed.
				calculateNextAlarm(days, hour, minute, false, smartTime);
				if ((!foundAlarm) || (alarmCalendar.getTimeInMillis() < nextTime.getTimeInMillis())) {
					nextTime.setTimeInMillis(alarmCalendar.getTimeInMillis());
					foundAlarm = true;
					alarmType = xsmart ? context.getResources().getString(R.string.type_xsmart) : (smart ? context.getResources().getString(R.string.type_smart) : context.getResources().getString(R.string.type_normal));
				}
			}
			// alarmNumber is 1-based while i is 0-based; alarmCalendar here still holds the result
			// of the call with xsmart false.
			if (alarmNumber == (i + 1)) {
				if (enabled) {
					nowTime.setTimeInMillis(alarmCalendar.getTimeInMillis());
					nowEnabled = true;
					nowType = xsmart ? context.getResources().getString(R.string.type_xsmart) : (smart ? context.getResources().getString(R.string.type_smart) : context.getResources().getString(R.string.type_normal));
				} else {
					nowEnabled = false;
				}
			}
		}

		if (alarmNumber != 0) {
			if (nowEnabled) {
				// Example: dif = 9,000,000 ms gives hours = 2 and minutes = (9,000,000 -
				// 7,200,000) / 60,000 = 30.
				long dif = nowTime.getTimeInMillis() - System.currentTimeMillis();
				int hours = (int)Math.floor(dif / (1000 * 60 * 60));
				int minutes = (int)((dif - (hours * 60 * 60 * 1000)) / (1000 * 60));
				BleUtils.showToast(context, String.format(context.getResources().getString(R.string.current_alarm_on), hours, minutes, nowType), Toast.LENGTH_SHORT);
			} else {
				BleUtils.showResToast(context, R.string.current_alarm_off, Toast.LENGTH_SHORT);
			}
		}

		if (foundXSmart) {
			int smartTime = settings.getInt("smart_time", AlarmDefaults.DEFAULT_SMART_TIME);
			int activityLevel = settings.getInt("activity_level", AlarmDefaults.DEFAULT_ACTIVITY_LEVEL);
			Log.d("XSmartLog", "[XSmart] Start (SmartTime=" + smartTime + ", ActivityLevel=" + activityLevel + ")");
			BleUtils.logToFile("[XSmart] Start (SmartTime=" + smartTime + ", ActivityLevel=" + activityLevel + ")");

			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("xsmart_alarmtime", xsmartTime.getTimeInMillis());
			editor.commit();

			// Start of the smart window; for example, an xsmart alarm at 07:00 with smartTime 30
			// gives 06:30.
			long nextSet = xsmartTime.getTimeInMillis() - (smartTime * 60 * 1000);
			if (MainActivity.xsmartSetText != null) {
				Calendar nextSetTime = Calendar.getInstance();
				nextSetTime.setTimeInMillis(nextSet);
				String time1 = null;
				// The short form prints one date when both times fall on the same day of the
				// month. A window from 23:40 before an alarm at 00:10 prints both dates.
				if (xsmartTime.get(Calendar.DAY_OF_MONTH) == nextSetTime.get(Calendar.DAY_OF_MONTH)) {
					time1 = String.format("%s %02d.%02d.%02d %02d:%02d → %02d:%02d", context.getResources().getString(R.string.xsmart_next),
							xsmartTime.get(Calendar.DAY_OF_MONTH),
							xsmartTime.get(Calendar.MONTH) + 1,
							xsmartTime.get(Calendar.YEAR),
							nextSetTime.get(Calendar.HOUR_OF_DAY),
							nextSetTime.get(Calendar.MINUTE),
							xsmartTime.get(Calendar.HOUR_OF_DAY),
							xsmartTime.get(Calendar.MINUTE));
				} else {
					time1 = String.format("%s %02d.%02d.%02d %02d:%02d → %02d.%02d.%02d %02d:%02d", context.getResources().getString(R.string.xsmart_next),
							nextSetTime.get(Calendar.DAY_OF_MONTH),
							nextSetTime.get(Calendar.MONTH) + 1,
							nextSetTime.get(Calendar.YEAR),
							nextSetTime.get(Calendar.HOUR_OF_DAY),
							nextSetTime.get(Calendar.MINUTE),
							xsmartTime.get(Calendar.DAY_OF_MONTH),
							xsmartTime.get(Calendar.MONTH) + 1,
							xsmartTime.get(Calendar.YEAR),
							xsmartTime.get(Calendar.HOUR_OF_DAY),
							xsmartTime.get(Calendar.MINUTE));
				}
				MainActivity.xsmartSetText.setText(time1);
			}

			// Marks no session as under way, so the next connect() starts a fresh one rather than
			// treating it as stalled.
			syncFinished = true;

			BleUtils.enableComponent(context, XSmartBroadcastReceiver.class);
			// The receiver repeats from the window start, and each run goes through connect() and
			// then checkTimeOver.
			BleUtils.enableRepeating(context, XSmartBroadcastReceiver.class, nextSet);
		} else {
			Log.d("XSmartLog", "[XSmart] XSmart is disabled.");
			BleUtils.logToFile("[XSmart] XSmart is disabled.");
			// The static gatt may already be null when no session is open.
			endSync(gatt);

			SharedPreferences.Editor editor = settings.edit();
			// Storing the default value marks "no xsmart alarm"; checkTimeOver treats that as time
			// over and ends any session.
			editor.putLong("xsmart_alarmtime", AlarmDefaults.DEFAULT_ALARM_TIME);
			editor.commit();

			if (MainActivity.xsmartSetText != null) {
				MainActivity.xsmartSetText.setText(context.getResources().getString(R.string.xsmart_disabled));
			}
		}

		if (foundAlarm) {
			if (MainActivity.alarmSetText != null) {
				String time = String.format("%s %02d.%02d.%02d %02d:%02d (%s)", context.getResources().getString(R.string.alarm_next),
						nextTime.get(Calendar.DAY_OF_MONTH),
						nextTime.get(Calendar.MONTH) + 1,
						nextTime.get(Calendar.YEAR),
						nextTime.get(Calendar.HOUR_OF_DAY),
						nextTime.get(Calendar.MINUTE),
						alarmType);
				MainActivity.alarmSetText.setText(time);
			}
		} else {
			Log.d("XSmartLog", "[XSmart] All alarms is disabled.");
			BleUtils.logToFile("[XSmart] All alarms is disabled.");
			if (MainActivity.alarmSetText != null) {
				MainActivity.alarmSetText.setText(context.getResources().getString(R.string.alarms_disabled));
			}
		}

		// Views are refreshed only while the activity has set its context.
		if (MainActivity.appContext != null) {
			MainActivity.refreshAlarmViews();
		}
	}

	/**
	 * Writes the result into the static alarmCalendar and returns whether the xsmart occurrence
	 * was already handled. Callers must read alarmCalendar before the next call, because each call
	 * replaces it.
	 */
	static boolean calculateNextAlarm(int days, int hour, int minute, boolean xsmart, int smartTime)
	{
		// Starts from the current time and moves to hour:minute today, with seconds and
		// milliseconds cleared, so results compare exactly with alarmTime.
		alarmCalendar = Calendar.getInstance();
		alarmCalendar.setTimeInMillis(System.currentTimeMillis());

		int hourNow = alarmCalendar.get(Calendar.HOUR_OF_DAY);
		int minuteNow = alarmCalendar.get(Calendar.MINUTE);
		alarmCalendar.set(Calendar.HOUR_OF_DAY, hour);
		alarmCalendar.set(Calendar.MINUTE, minute);
		alarmCalendar.set(Calendar.SECOND, 0);
		alarmCalendar.set(Calendar.MILLISECOND, 0);
		boolean handled = false;
		// handled is true only for an xsmart call whose candidate for today is at or before
		// alarmTime, which is the last xsmart time already processed by onAlarmTimeOver.
		if ((!xsmart) || (alarmCalendar.getTimeInMillis() > alarmTime)) {
			handled = false;
		} else {
			handled = true;
		}
		// A time in the current minute counts as already past. handled is OR'd in, so it adds at
		// most one day here.
		if ((handled) || (hour < hourNow) || ((hour == hourNow) && (minute <= minuteNow))) {
			alarmCalendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		// An alarm less than smartTime minutes after midnight has a window that starts the day
		// before. A handled one still at or before alarmTime, as when it was handled before
		// midnight, is pushed one more day. For example, 00:10 with smartTime 30 has a window from
		// 23:40.
		if ((handled) && (hour == 0) && (minute < smartTime) && (alarmCalendar.getTimeInMillis() <= alarmTime)) {
			alarmCalendar.add(Calendar.DAY_OF_YEAR, 1);
		}

		// Monday = 0 ... Sunday = 6, matching the bits of days
		int dayOfWeek = (alarmCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		int i = 0;
		// Finds the first selected weekday at or after the candidate date. Example: a Saturday
		// candidate gives dayOfWeek (7 + 5) % 7 = 5; with days = 1 (Monday), bits 5 and 6 fail and
		// bit 0 matches at i = 2, so two days are added.
		while (i < 7) {
			if (((1 << ((dayOfWeek + i) % 7)) & days) > 0) {
				break;
			}
			++i;
		}
		if (i > 0) {
			// Adding to DAY_OF_WEEK moves the date forward by i days, crossing week and month
			// ends.
			alarmCalendar.add(Calendar.DAY_OF_WEEK, i);
		}
		return handled;
	}

	/**
	 * One receiver handles both screen on and screen off, so any screen change stops a playing
	 * alarm sound. It is registered on the service instance and is not unregistered in this class.
	 */
	static void registerScreenReceivers()
	{
		if ((screenOnIntent != null) && (screenOffIntent != null))
			return;

		Log.d("XSmartLog", "[XSmart] RegisterScreenReceivers");
		BleUtils.logToFile("[XSmart] RegisterScreenReceivers");
		BroadcastReceiver receiver;
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("XSmartLog", "[ScreenReceiver] onReceive");
				BleUtils.logToFile("[ScreenReceiver] onReceive");
				// Setting the player to null lets a later playAlarmSound create a new one, and a
				// second screen event does nothing.
				if (alarmPlayer != null) {
					Log.d("XSmartLog", "[ScreenReceiver] MediaPlayer stop");
					BleUtils.logToFile("[ScreenReceiver] MediaPlayer stop");
					alarmPlayer.stop();
					alarmPlayer.release();
					alarmPlayer = null;
				}
			}
		};

		if (screenOnIntent == null)
		{
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			screenOnIntent = XSmartService.serviceInstance.registerReceiver(receiver, filter);
		}
		if (screenOffIntent == null)
		{
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			screenOffIntent = XSmartService.serviceInstance.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Duration, pause and repeat count come from preferences; the write's completion in
	 * onCharacteristicWrite leads to onAlarmTimeOver after 1 s.
	 */
	static void startVibration(final BluetoothGatt gatt) {
		SharedPreferences settings = XSmartService.serviceInstance.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		int vibrationDuration = settings.getInt("vibration_duration", AlarmDefaults.DEFAULT_VIBRATION_DURATION);
		int vibrationPause = settings.getInt("vibration_pause", AlarmDefaults.DEFAULT_VIBRATION_PAUSE);
		int vibrationTimes = settings.getInt("vibration_times", AlarmDefaults.DEFAULT_VIBRATION_TIMES);
		BleUtils.sendCustomAlert(gatt, alertLevelCharacteristic, vibrationDuration, vibrationPause, vibrationTimes);
	}

	static void vibrateWithIcon(final BluetoothGatt gatt) {
		SharedPreferences settings = XSmartService.serviceInstance.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		// On the isMiBand2 path with an icon set, the icon alert is sent first and its write
		// completion starts the plain vibration, so the band shows the icon and then vibrates.
		// Otherwise it vibrates at once.
		vibrationIcon = settings.getInt("vibration_icon", AlarmDefaults.DEFAULT_VIBRATION_ICON) - 1;
		if ((vibrationIcon != -1) && isMiBand2) {
			BleUtils.sendIconAlert(gatt, alertLevel2Characteristic, vibrationIcon);
		} else {
			startVibration(gatt);
		}
	}

	/**
	 * Ends the session and copies the stored xsmart time into alarmTime, so the recalculation
	 * counts that occurrence as handled and schedules the next one.
	 */
	static void onAlarmTimeOver(final BluetoothGatt gatt)
	{
		endSync(gatt);
		SharedPreferences settings = XSmartService.serviceInstance.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		long newAlarmTime = settings.getLong("xsmart_alarmtime", AlarmDefaults.DEFAULT_ALARM_TIME);
		boolean disableBluetooth = settings.getBoolean("disable_bt_wakeup", AlarmDefaults.DEFAULT_DISABLE_BT_WAKEUP);

		alarmTime = newAlarmTime;
		// updateAlarms changes views, so it is posted to the main thread rather than run on the
		// GATT callback thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				updateAlarms(XSmartService.serviceInstance, 0);
			}
		});
		// Waits 5 s on the calling thread before the adapter is turned off; connect() turns it
		// back on when it is next called.
		if (disableBluetooth) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {

			}
			Log.d("XSmartLog", "[XSmart] disable bt");
			BleUtils.logToFile("[XSmart] disable bt");
			if ((adapter != null) && adapter.isEnabled()) {
				adapter.disable();
			}
		}
	}

	/**
	 * The gatt argument may be the callback's own object or the static field; both paths then
	 * leave the static field null.
	 */
	static void endSync(final BluetoothGatt gatt) {
		Log.d("XSmartLog", "[XSmart] EndSync");
		BleUtils.logToFile("[XSmart] EndSync");

		syncFinished = true;
		BleUtils.closeGatt("XSmart", gatt);
		MiBandAlarmSync.gatt = null;
	}

	/**
	 * Plays the default alarm sound, or the default ringtone if there is none, looping on the
	 * alarm stream until a screen event stops it. Nothing plays when the alarm stream volume is 0.
	 */
	static void playAlarmSound()
	{
		SharedPreferences settings = XSmartService.serviceInstance.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		if (settings.getBoolean("use_alarm_sound", AlarmDefaults.DEFAULT_USE_ALARM_SOUND) && XSmartService.serviceInstance != null)
		{
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (alert == null)
			{
				alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
			if (alert == null)
			{
				Log.d("XSmartLog", "[XSmart] No alarm sound!");
				BleUtils.logToFile("[XSmart] No alarm sound!");
			}
			else
			{
				AudioManager aManager = (AudioManager)XSmartService.serviceInstance.getSystemService(Context.AUDIO_SERVICE);
				if (aManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0)
				{
					Log.d("XSmartLog", "[XSmart] MediaPlayer start");
					BleUtils.logToFile("[XSmart] MediaPlayer start");
					alarmPlayer = new MediaPlayer();
					try
					{
						alarmPlayer.setDataSource(XSmartService.serviceInstance, alert);
						alarmPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
						alarmPlayer.setLooping(true);
						alarmPlayer.prepare();
						alarmPlayer.start();
					}
					catch (IOException e)
					{
						Log.d("XSmartLog", "[XSmart] MediaPlayer error: " + e);
						BleUtils.logToFile("[XSmart] MediaPlayer error: " + e);
						// After a failed setup the player is released and cleared, but the screen
						// receivers are still registered below.
						alarmPlayer.release();
						alarmPlayer = null;
					}
					registerScreenReceivers();
				}
			}
		}
	}

	/**
	 * Shows a notification that opens MainActivity and carries the activation time formatted as
	 * HH:mm:ss.
	 */
	static void showNotification()
	{
		SharedPreferences settings = XSmartService.serviceInstance.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		if (settings.getBoolean("show_notification", AlarmDefaults.DEFAULT_SHOW_NOTIFICATION) && (XSmartService.serviceInstance != null)) {
			Intent intent = new Intent(XSmartService.serviceInstance, MainActivity.class);

			PendingIntent pendingIntent = PendingIntent.getActivity(XSmartService.serviceInstance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			String time = XSmartService.serviceInstance.getResources().getString(R.string.xsmart_activated) + " " + sdf.format(cal.getTime());

			Notification.Builder notificationBuilder = new Notification.Builder(XSmartService.serviceInstance)
					.setContentTitle("XSmart Alarm")
					.setContentIntent(pendingIntent)
					.setContentText(time)
					.setSmallIcon(R.mipmap.ic_launcher);

			NotificationManager notificationManager = (NotificationManager) XSmartService.serviceInstance.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 1001 makes each new notification replace the last one.
			notificationManager.notify(1001, notificationBuilder.build());
		}
	}

	/**
	 * Only the intensity value decides: for example, with activity_level 20, an intensity of 25
	 * wakes the user and 19 ends the session. On the wake path the session stays open until the
	 * vibration write reaches onAlarmTimeOver.
	 */
	static void handleSyncData(final BluetoothGatt gatt, int steps, int intensity, int activity)
	{
		boolean wakeUp = false;
		SharedPreferences settings = XSmartService.serviceInstance.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		int activityLevel = settings.getInt("activity_level", AlarmDefaults.DEFAULT_ACTIVITY_LEVEL);
		if (intensity >= activityLevel) {
			wakeUp = true;
		}
		Log.d("XSmartLog", "[XSmart] Sync data: " + steps + " " + intensity + " " + activity + ", Need wake up = " + wakeUp);
		BleUtils.logToFile("[XSmart] Sync data: " + steps + " " + intensity + " " + activity + ", Need wake up = " + wakeUp);
		if (wakeUp) {
			showNotification();
			playAlarmSound();
			vibrateWithIcon(gatt);
		} else {
			endSync(gatt);
		}
	}

	/**
	 * An 11-byte packet is a header; any other length is raw sample bytes appended to syncData.
	 * The end header is recognised by a count of zero in bytes 9-10, and the bytes per sample are
	 * inferred from how many arrived.
	 */
	static void parseMiBand1Data(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data)
	{
		if (characteristic.getUuid().equals(BandUuids.activityDataUuid)) {
			if (data.length == 11) {
				// Only the first header sets the total; later 11-byte packets with a non-zero
				// count in bytes 9-10 are ignored.
				if (syncTotal == 0) {
					// Little-endian 16-bit count: bytes 0x05, 0x00 give 5 samples and a 20-byte
					// buffer.
					syncTotal = (data[7] & 0xff) + (data[8] & 0xff) * 256;
					syncData = new byte[syncTotal * 4];
					syncCurrent = 0;
					String st = String.format("[XSmart] Activity data control point [Date: %02d.%02d.%02d Time: %02d:%02d:%02d] total=%d",
							data[3], data[2] + 1, data[1], data[4], data[5], data[6], syncTotal);
					Log.d("XSmartLog", st);
					BleUtils.logToFile(st);
				} else {
					int num = (data[9] & 0xff) + (data[10] & 0xff) * 256;
					if (num == 0) {
						// With syncTotal 5, 20 bytes received means 4-byte samples and the last
						// one starts at byte 16; 15 bytes means 3-byte samples starting at byte
						// 12. Steps, intensity and activity are read in that order.
						if (syncCurrent == syncTotal * 4) {
							Log.d("XSmartLog", "[XSmart] MiBand1 ChunkSize=4");
							BleUtils.logToFile("[XSmart] MiBand1 ChunkSize=4");
							handleSyncData(gatt,
									syncData[syncCurrent - 4] & 0xff,
									syncData[syncCurrent - 3] & 0xff,
									syncData[syncCurrent - 2] & 0xff);
						} else if (syncCurrent == syncTotal * 3) {
							Log.d("XSmartLog", "[XSmart] MiBand1 ChunkSize=3");
							BleUtils.logToFile("[XSmart] MiBand1 ChunkSize=3");
							handleSyncData(gatt,
									syncData[syncCurrent - 3] & 0xff,
									syncData[syncCurrent - 2] & 0xff,
									syncData[syncCurrent - 1] & 0xff);
						} else {
							Log.d("XSmartLog", "[XSmart] Error! Wrong mCurrent=" + syncCurrent);
							BleUtils.logToFile("[XSmart] Error! Wrong mCurrent=" + syncCurrent);
							endSync(gatt);
						}
					}
				}
			} else {
				// Sample bytes arriving before any header end the session, because syncData is not
				// allocated yet.
				if (syncTotal > 0) {
					for (int i = 0; i < data.length; ++i) {
						// Stops copying at the first byte that does not fit and ends the session.
						if (syncCurrent >= syncData.length) {
							Log.d("XSmartLog", "[XSmart] Error! mCurrent >= mData.length");
							BleUtils.logToFile("[XSmart] Error! mCurrent >= mData.length");
							endSync(gatt);
							break;
						} else {
							syncData[syncCurrent] = data[i];
							++syncCurrent;
						}
					}
				} else {
					Log.d("XSmartLog", "[XSmart] Error! mTotal = 0");
					BleUtils.logToFile("[XSmart] Error! mTotal = 0");
					endSync(gatt);
				}
			}
		}
	}

	/**
	 * A 15-byte notification on activityDataCharacteristic gives the sample count in bytes 3-4.
	 * Writing {2} back requests the samples, which then arrive on the activityData2Uuid
	 * characteristic.
	 */
	static void parseMiBand2Data(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data)
	{
		if (characteristic.getUuid().equals(BandUuids.activityControlPoint2Uuid)) {
			if (data.length == 15) {
				if (syncTotal == 0) {
					// Little-endian count: bytes 0x3C, 0x00 give 60 samples.
					syncTotal = (data[3] & 0xff) + (data[4] & 0xff) * 256;
					// The year is a 16-bit little-endian value printed minus 2000; day, month and
					// time come from single bytes.
					String st = String.format("[XSmart] Activity data control point [Date: %02d.%02d.%02d Time: %02d:%02d:%02d] total=%d",
							data[10], data[9], (data[7] & 0xff) + (data[8] & 0xff) * 256 - 2000, data[11], data[12], data[13], syncTotal);
					Log.d("XSmartLog", st);
					BleUtils.logToFile(st);
					// The request is written only with the first header, since syncTotal is then
					// non-zero; the answer arrives on activityData2Characteristic.
					activityDataCharacteristic.setValue(new byte[]{2});
					gatt.writeCharacteristic(activityDataCharacteristic);
				}
			}
		} else {
			if (characteristic.getUuid().equals(BandUuids.activityData2Uuid)) {
				if (syncTotal > 0) {
					// Records are 4 bytes long and start after byte 0, so a 17-byte packet holds
					// records at 1, 5, 9 and 13. Only the record that brings syncCurrent up to
					// syncTotal, which is the last sample, is passed on.
					for (int i = 1; i < data.length; i += 4) {
						++syncCurrent;
						if (syncCurrent == syncTotal) {
							handleSyncData(gatt, data[i] & 0xff, data[i + 1] & 0xff, data[i + 2] & 0xff);
						}
					}
				} else {
					Log.d("XSmartLog", "[XSmart] Error! mTotal = 0");
					BleUtils.logToFile("[XSmart] Error! mTotal = 0");
					endSync(gatt);
				}
			}
		}
	}

	/**
	 * Returns true, after finishing the session through onAlarmTimeOver, when no xsmart time is
	 * stored, no start is pending, or the current time has reached the xsmart time. Each callback
	 * step stops when it returns true.
	 */
	public static boolean checkTimeOver(final BluetoothGatt gatt)
	{
		Calendar nowTime = Calendar.getInstance();
		SharedPreferences settings = XSmartService.serviceInstance.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		long xsmartTime = settings.getLong("xsmart_alarmtime", AlarmDefaults.DEFAULT_ALARM_TIME);
		boolean xsmartNeedToStart = settings.getBoolean("xsmart_needtostart", AlarmDefaults.DEFAULT_XSMART_NEED_TO_START);

		if ((xsmartTime == AlarmDefaults.DEFAULT_ALARM_TIME) || (xsmartNeedToStart == false) || (nowTime.getTimeInMillis() >= xsmartTime)) {
			Log.d("XSmartLog", "[XSmart] Time is over");
			BleUtils.logToFile("[XSmart] Time is over");
			onAlarmTimeOver(gatt);
			return true;
		}

		return false;
	}

	/**
	 * Drives one session in order: connect, discover services, enable notifications, request a
	 * sync, parse notifications, then the alert writes that finish it.
	 */
	static BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			Log.d("XSmartLog", "[XSmart] onConnectionStateChange status=" + status + ", newState=" + newState);
			BleUtils.logToFile("[XSmart] onConnectionStateChange status=" + status + ", newState=" + newState);
			// Only a successful connect moves on; disconnects and failures are only logged.
			if ((newState == BluetoothProfile.STATE_CONNECTED) && (status == BluetoothGatt.GATT_SUCCESS)) {
				Log.d("XSmartLog", "[XSmart] Connected gatt: " + gatt.toString());
				BleUtils.logToFile("[XSmart] Connected gatt: " + gatt.toString());
				// Service discovery is skipped when the time is already over, since checkTimeOver
				// has then ended the session.
				if (checkTimeOver(gatt) == false) {
					servicesDiscovered = false;
					gatt.discoverServices();
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			Log.d("XSmartLog", "[XSmart] onServicesDiscovered");
			BleUtils.logToFile("[XSmart] onServicesDiscovered");
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.d("XSmartLog", "[XSmart] onServicesDiscovered failed with status: " + status);
				BleUtils.logToFile("[XSmart] onServicesDiscovered failed with status: " + status);
			} else if (servicesDiscovered) {
				Log.d("XSmartLog", "[XSmart] onServicesDiscovered x2");
				BleUtils.logToFile("[XSmart] onServicesDiscovered x2");
			} else {
				servicesDiscovered = true;
				if (checkTimeOver(gatt)) {
					return;
				}
				mainService = gatt.getService(BandUuids.mainServiceUuid);
				// controlPointUuid present means the non-isMiBand2 path; otherwise
				// controlPoint2Uuid selects isMiBand2.
				controlPointCharacteristic = mainService.getCharacteristic(BandUuids.controlPointUuid);
				isMiBand2 = false;
				if (controlPointCharacteristic == null) {
					controlPointCharacteristic = mainService.getCharacteristic(BandUuids.controlPoint2Uuid);
					if (controlPointCharacteristic == null) {
						Log.d("XSmartLog", "[XSmart] mCharControlPoint == null");
						BleUtils.logToFile("[XSmart] mCharControlPoint == null");
						return;
					} else {
						isMiBand2 = true;
					}
				}
				Log.d("XSmartLog", "[XSmart] IsMiBand2 = " + isMiBand2);
				BleUtils.logToFile("[XSmart] IsMiBand2 = " + isMiBand2);

				// The immediate-alert service is needed for vibration; without its characteristic
				// no notifications are enabled and no sync happens.
				alertService = gatt.getService(BandUuids.immediateAlertServiceUuid);
				alertLevelCharacteristic = alertService.getCharacteristic(BandUuids.alertLevelUuid);
				if (alertLevelCharacteristic == null) {
					Log.d("XSmartLog", "[XSmart] mCharAlertLevel == null");
					BleUtils.logToFile("[XSmart] mCharAlertLevel == null");
				} else {
					if (isMiBand2) {
						// The isMiBand2 path also needs the new-alert characteristic for icons and
						// the activityData2Uuid stream for samples, and it returns early if either
						// is missing.
						alertNotificationService = gatt.getService(BandUuids.alertNotificationServiceUuid);
						alertLevel2Characteristic = alertNotificationService.getCharacteristic(BandUuids.newAlertUuid);
						if (alertLevel2Characteristic == null) {
							Log.d("XSmartLog", "[XSmart] mCharAlertLevel2 == null");
							BleUtils.logToFile("[XSmart] mCharAlertLevel2 == null");
							return;
						}
						activityData2Characteristic = mainService.getCharacteristic(BandUuids.activityData2Uuid);
						if (activityData2Characteristic == null) {
							Log.d("XSmartLog", "[XSmart] mCharActivityData2 == null");
							BleUtils.logToFile("[XSmart] mCharActivityData2 == null");
							return;
						}
						activityDataCharacteristic = mainService.getCharacteristic(BandUuids.activityControlPoint2Uuid);
					} else {
						activityDataCharacteristic = mainService.getCharacteristic(BandUuids.activityDataUuid);
					}
					if (activityDataCharacteristic == null) {
						Log.d("XSmartLog", "[XSmart] mCharActivityData == null");
						BleUtils.logToFile("[XSmart] mCharActivityData == null");
					} else {
						// The isMiBand2 path enables two notifications, on the control point and
						// then the sample stream; the other path enables one.
						writtenDescriptors = 0;
						if (isMiBand2) {
							needToWriteDescriptors = 2;
						} else {
							needToWriteDescriptors = 1;
						}
						// The chain continues in onDescriptorWrite once the band acknowledges this
						// descriptor write.
						BleUtils.enableNotification(gatt, activityDataCharacteristic);
					}
				}
			}
		}

		@Override
		public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.d("XSmartLog", "[XSmart] Wrote descriptor " + (writtenDescriptors + 1));
			BleUtils.logToFile("[XSmart] Wrote descriptor " + (writtenDescriptors + 1));
			if (checkTimeOver(gatt)) {
				return;
			}
			synchronized (descriptor) {
				// Only writes to the descriptorUuid descriptor are counted toward
				// needToWriteDescriptors.
				if(descriptor.getUuid().equals(BandUuids.descriptorUuid)) {
					writtenDescriptors++;
					if(writtenDescriptors > needToWriteDescriptors) {
						Log.d("XSmartLog", "[XSmart] Error mWrittenDescriptors > mNeedToWriteDescriptors");
						BleUtils.logToFile("[XSmart] Error mWrittenDescriptors > mNeedToWriteDescriptors");
						endSync(gatt);
						return;
					}
					// On the isMiBand2 path the first acknowledgement enables the second
					// notification and the second starts the sync; on the other path the single
					// acknowledgement starts it.
					if (isMiBand2 && writtenDescriptors == 1) {
						if (activityData2Characteristic == null) {
							Log.d("XSmartLog", "[XSmart] mCharActivityData2 == null");
							BleUtils.logToFile("[XSmart] mCharActivityData2 == null");
							return;
						}
						BleUtils.enableNotification(gatt, activityData2Characteristic);
					} else if (writtenDescriptors == needToWriteDescriptors) {
						requestSync(gatt);
					}
				}
				// notify() needs the descriptor's monitor, which the synchronized block holds; it
				// wakes any thread waiting on this descriptor.
				descriptor.notify();
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			synchronized (characteristic) {
				// isMiBand2 is tested first because alertLevel2Characteristic is assigned only on
				// that path. An icon write leads to vibration after 1 s.
				if (isMiBand2 && characteristic.getUuid().equals(alertLevel2Characteristic.getUuid())) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {

					}
					startVibration(gatt);
				} else if (characteristic.getUuid().equals(alertLevelCharacteristic.getUuid())) {
					Log.d("XSmartLog", "[XSmart] mCharAlertLevel wrote with status " + status);
					BleUtils.logToFile("[XSmart] mCharAlertLevel wrote with status " + status);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {

					}
					// After the vibration write, the session ends and the alarms are recalculated.
					onAlarmTimeOver(gatt);
				}
				characteristic.notify();
			}
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			synchronized (characteristic) {
				// Every notification first goes through checkTimeOver, so a sample that arrives
				// after the xsmart time is not processed.
				byte[] data = characteristic.getValue();
				Log.d("XSmartLog", "[XSmart] onCharacteristicChanged {" + characteristic.getUuid().toString() + "} Data: " + BleUtils.toHex(data));
				BleUtils.logToFile("[XSmart] onCharacteristicChanged {" + characteristic.getUuid().toString() + "} Data: " + BleUtils.toHex(data));
				if (checkTimeOver(gatt)) {
					return;
				}
				// Records that data arrived, so connect() does not treat this session as stalled
				// and isBusy reports it as running.
				gotSyncData = true;
				if (isMiBand2) {
					parseMiBand2Data(gatt, characteristic, data);
				} else {
					parseMiBand1Data(gatt, characteristic, data);
				}
			}
		}
	};

	/**
	 * Resets the counters and asks the band for activity data; the replies come back as
	 * notifications handled in onCharacteristicChanged.
	 */
	static void requestSync(final BluetoothGatt gatt) {
		Log.d("XSmartLog", "[XSmart] Sync");
		BleUtils.logToFile("[XSmart] Sync");
		gotSyncData = false;
		syncTotal = 0;
		syncCurrent = 0;
		// The isMiBand2 path writes through BleUtils.syncTime to activityDataCharacteristic; the
		// other path writes an empty value to the control point.
		if (isMiBand2) {
			BleUtils.syncTime(gatt, activityDataCharacteristic);
		} else {
			BleUtils.writeEmptyValue(gatt, controlPointCharacteristic);
		}
	}

	/**
	 * A session is busy while it is under way and receiving data; one that started and got no
	 * data is not, so connect() still ends it as stalled.
	 */
	public static boolean isBusy(final BluetoothGatt gatt)
	{
		return syncStarted && !syncFinished && gotSyncData;
	}

	/**
	 * Reads the stored device address and either turns Bluetooth on, ends a stalled session, or
	 * starts a new GATT connection on the main thread.
	 */
	public static void connect()
	{
		SharedPreferences settings = XSmartService.serviceInstance.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		String address = settings.getString("address", AlarmDefaults.DEFAULT_ADDRESS);
		BluetoothManager manager = (BluetoothManager) XSmartService.serviceInstance.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager.getAdapter();
		Log.d("XSmartLog", "[XSmart] mSyncFinished = " + syncFinished);
		Log.d("XSmartLog", "[XSmart] mGotSyncData = " + gotSyncData);
		Log.d("XSmartLog", "[XSmart] Address = " + address);
		// When Bluetooth is off, the call only enables it and returns; a later call does the
		// connecting.
		if (!adapter.isEnabled()) {
			Log.d("XSmartLog", "[XSmart] Bluetooth is disabled, turning on...");
			BleUtils.logToFile("[XSmart] Bluetooth is disabled, turning on...");
			adapter.enable();
		} else {
			device = adapter.getRemoteDevice(address);
			if (device == null) {
				Log.d("XSmartLog", "[XSmart] mBluetoothDevice == null");
				BleUtils.logToFile("[XSmart] mBluetoothDevice == null");
			} else {
				// A session that started but did not finish and got no data counts as stalled and
				// is ended here instead of being restarted.
				if (syncStarted && (syncFinished == false) && (gotSyncData == false)) {
					Log.d("XSmartLog", "[XSmart] No sync data");
					BleUtils.logToFile("[XSmart] No sync data");
					endSync(gatt);
					// Looks up the launch intent of a fixed package and starts it if installed.
					Intent intent = XSmartService.serviceInstance.getPackageManager().getLaunchIntentForPackage("com.xiaomi.hm.health");
					if (intent != null) {
						Log.d("XSmartLog", "[XSmart] Run Mi Fit");
						BleUtils.logToFile("[XSmart] Run Mi Fit");
						XSmartService.serviceInstance.startActivity(intent);
					} else {
						Log.d("XSmartLog", "[XSmart] Mi Fit not installed!");
						BleUtils.logToFile("[XSmart] Mi Fit not installed!");
						// Without that package both flags are set, so isBusy is false and the next
						// connect() starts a new session.
						gotSyncData = true;
						syncFinished = true;
					}
				} else {
					syncStarted = true;
					// The old connection is closed and the new one opened on the main thread; gatt
					// inside the Runnable is the static field.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							BleUtils.closeGatt("XSmart", gatt);
							// Flags are cleared before connecting, so isBusy stays false until the
							// first notification arrives.
							syncFinished = false;
							gotSyncData = false;
							gatt = BleUtils.connectGatt("XSmart", device, XSmartService.serviceInstance, gattCallback);
						}
					});
				}
			}
		}
	}
}
