/*
 * Runs the main screen for three band alarms, numbered 0 to 2, whose settings live in the shared
 * preferences file "Settings" under keys ending in the alarm index. The screen shows each alarm's
 * state, sends toggles to the band through MiBandAlarmWriter, and opens AlarmActivity for editing.
 * It also stores, checks and auto-detects the band's Bluetooth address. A connection test connects
 * over GATT, discovers services and reads a battery characteristic. It then shows the percentage
 * and closes; a 10-second timeout closes it if no reading arrives. Much state is static so other
 * classes can reach it, and onCreate must load preferences before views are bound or refreshed.
 */
package selnelix.xsmartalarm;

import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import unnamed.BillingHelper;
import unnamed.AlarmDefaults;
import unnamed.PollTask;
import unnamed.BandUuids;
import unnamed.BleUtils;
import unnamed.MiBandAlarmWriter;
import unnamed.MiBandAlarmSync;

public class MainActivity extends AppCompatActivity
{
	static EditText addressEdit;
	/**
	 * Set in loadPreferences; when true, bindViews hides the buy button and initAdverts loads no
	 * ad.
	 */
	public static boolean proUnlocked;
	static Intent addressIntent;
	public static Context appContext;
	/**
	 * Null until loadPreferences runs; every alarm helper below reads it without a null check.
	 */
	public static SharedPreferences prefs;
	public static BluetoothAdapter bluetoothAdapter;
	static BluetoothManager bluetoothManager;
	/**
	 * Connection of the current address test; set to null after a successful battery read or on
	 * timeout.
	 */
	static BluetoothGatt gatt;
	static BluetoothGattCharacteristic batteryCharacteristic;
	static BluetoothDevice device;
	static Handler timeoutHandler;
	/**
	 * Created once on the first test and reused; timeoutHandler is recreated on every test.
	 */
	static Runnable timeoutRunnable;

	/**
	 * Becomes true once a battery value is parsed; every GATT callback then returns at once, and
	 * the timeout uses it to tell success from a stall.
	 */
	static boolean batteryRead;
	/**
	 * Index of the alarm card last tapped, stored before AlarmActivity is started.
	 */
	static byte selectedAlarm;

	static CardView alarmCard0, alarmCard1, alarmCard2;
	static TextView timeText0, timeText1, timeText2;
	static TextView nameText0, nameText1, nameText2;
	static TextView typeText0, typeText1, typeText2;
	static TextView daysText0, daysText1, daysText2;
	static SilentSwitch alarmSwitch0, alarmSwitch1, alarmSwitch2;

	public static TextView alarmSetText, xsmartSetText;
	public static Button buyProButton;
	public static String address;

	/**
	 * True when the battery value came from battery2Uuid, where the level is byte 1 instead of
	 * byte 0.
	 */
	boolean useAltCharacteristic;

	/**
	 * Null views are skipped; enabled alarms get a green card and disabled ones a red card, and
	 * the time is zero-padded, so hour 7 minute 5 shows "07:05".
	 */
	static void updateAlarmCard(CardView alarmCard, TextView timeText, int id)
	{
		if(alarmCard != null && timeText != null)
		{
			if(prefs.getBoolean("enabled_" + id, AlarmDefaults.DEFAULT_ENABLED)) alarmCard.setCardBackgroundColor(Color.parseColor("#CCFFCC"));
			else alarmCard.setCardBackgroundColor(Color.parseColor("#FFCCCC"));

			timeText.setText(String.format("%02d:%02d", prefs.getInt("hour_" + id, AlarmDefaults.DEFAULT_HOUR), prefs.getInt("minute_" + id, AlarmDefaults.DEFAULT_MINUTE)));
		}
	}

	static void updateAlarmName(TextView nameText, int id)
	{
		if(nameText != null)
		{
			String text;
			// The default name comes from a per-index resource; any index other than 0 or 1 is
			// treated as alarm 2.
			if(id == 0) text = prefs.getString("name_0", appContext.getResources().getString(R.string.alarm1));
			else if(id == 1) text = prefs.getString("name_1", appContext.getResources().getString(R.string.alarm2));
			else text = prefs.getString("name_2", appContext.getResources().getString(R.string.alarm3));
			nameText.setText(text);
		}
	}

	static void updateAlarmDays(TextView daysText, int id)
	{
		if(daysText != null)
		{
			// Adds each selected day followed by ", " in order from Monday to Sunday; Sunday gets
			// no separator because it is always last.
			String text = "";

			if(prefs.getBoolean("monday_" + id, AlarmDefaults.DEFAULT_DAY)) text += appContext.getResources().getString(R.string.mon) + ", ";
			if(prefs.getBoolean("tuesday_" + id, AlarmDefaults.DEFAULT_DAY)) text += appContext.getResources().getString(R.string.tue) + ", ";
			if(prefs.getBoolean("wednesday_" + id, AlarmDefaults.DEFAULT_DAY)) text += appContext.getResources().getString(R.string.wed) + ", ";
			if(prefs.getBoolean("thursday_" + id, AlarmDefaults.DEFAULT_DAY)) text += appContext.getResources().getString(R.string.thu) + ", ";
			if(prefs.getBoolean("friday_" + id, AlarmDefaults.DEFAULT_DAY)) text += appContext.getResources().getString(R.string.fri) + ", ";
			if(prefs.getBoolean("saturday_" + id, AlarmDefaults.DEFAULT_DAY)) text += appContext.getResources().getString(R.string.sat) + ", ";
			if(prefs.getBoolean("sunday_" + id, AlarmDefaults.DEFAULT_DAY)) text += appContext.getResources().getString(R.string.sun);

			// Trims a trailing separator, so Monday plus Friday builds "Mon, Fri, " and ends as
			// "Mon, Fri"; with no days set, the "no" string is shown.
			if(text.endsWith(", ")) text = text.substring(0, text.length() - 2);
			if(text.isEmpty()) text = appContext.getResources().getString(R.string.no);

			daysText.setText(text);
		}
	}

	static void updateAlarmType(TextView typeText, int id)
	{
		if(typeText != null)
		{
			// The xsmart flag wins over smart, and smart wins over normal, so an alarm with both
			// flags set shows as xsmart.
			if(prefs.getBoolean("xsmart_" + id, AlarmDefaults.DEFAULT_XSMART)) typeText.setText(appContext.getResources().getString(R.string.type_xsmart));
			else if(prefs.getBoolean("smart_" + id, AlarmDefaults.DEFAULT_SMART)) typeText.setText(appContext.getResources().getString(R.string.type_smart));
			else typeText.setText(appContext.getResources().getString(R.string.type_normal));
		}
	}

	/**
	 * Repaints all three cards from preferences; it needs bindViews to have run first, because the
	 * switches are used without null checks.
	 */
	public static void refreshAlarmViews()
	{
		updateAlarmCard(alarmCard0, timeText0, 0);
		updateAlarmCard(alarmCard1, timeText1, 1);
		updateAlarmCard(alarmCard2, timeText2, 2);

		updateAlarmName(nameText0, 0);
		updateAlarmName(nameText1, 1);
		updateAlarmName(nameText2, 2);

		updateAlarmDays(daysText0, 0);
		updateAlarmDays(daysText1, 1);
		updateAlarmDays(daysText2, 2);

		updateAlarmType(typeText0, 0);
		updateAlarmType(typeText1, 1);
		updateAlarmType(typeText2, 2);

		// Switches are set silently so that repainting does not fire setAlarmEnabled and write to
		// the band again.
		alarmSwitch0.setCheckedSilently(prefs.getBoolean("enabled_0", AlarmDefaults.DEFAULT_ENABLED));
		alarmSwitch1.setCheckedSilently(prefs.getBoolean("enabled_1", AlarmDefaults.DEFAULT_ENABLED));
		alarmSwitch2.setCheckedSilently(prefs.getBoolean("enabled_2", AlarmDefaults.DEFAULT_ENABLED));
	}

	/**
	 * Does nothing when there is no adapter; the new enabled state is not saved here, only passed
	 * to MiBandAlarmWriter.
	 */
	void setAlarmEnabled(int id, boolean enabled)
	{
		if(bluetoothAdapter != null)
		{
			if(!bluetoothAdapter.isEnabled())
			{
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, requestEnableCode);

				// Repainting from preferences sets the switch back to its stored state, since the
				// toggle could not be sent while Bluetooth is off.
				refreshAlarmViews();
			}
			else
			{
				boolean smart = prefs.getBoolean("smart_" + id, AlarmDefaults.DEFAULT_SMART);
				boolean xsmart = prefs.getBoolean("xsmart_" + id, AlarmDefaults.DEFAULT_XSMART);

				boolean monday = prefs.getBoolean("monday_" + id, AlarmDefaults.DEFAULT_DAY);
				boolean tuesday = prefs.getBoolean("tuesday_" + id, AlarmDefaults.DEFAULT_DAY);
				boolean wednesday = prefs.getBoolean("wednesday_" + id, AlarmDefaults.DEFAULT_DAY);
				boolean thursday = prefs.getBoolean("thursday_" + id, AlarmDefaults.DEFAULT_DAY);
				boolean friday = prefs.getBoolean("friday_" + id, AlarmDefaults.DEFAULT_DAY);
				boolean saturday = prefs.getBoolean("saturday_" + id, AlarmDefaults.DEFAULT_DAY);
				boolean sunday = prefs.getBoolean("sunday_" + id, AlarmDefaults.DEFAULT_DAY);

				// Hour and minute are narrowed from int to byte for the writer.
				byte hour = (byte) prefs.getInt("hour_" + id, AlarmDefaults.DEFAULT_HOUR);
				byte minute = (byte) prefs.getInt("minute_" + id, AlarmDefaults.DEFAULT_MINUTE);

				String name;
				if(id == 0) name = prefs.getString("name_0", getResources().getString(R.string.alarm1));
				else if(id == 1) name = prefs.getString("name_1", getResources().getString(R.string.alarm2));
				else name = prefs.getString("name_2", getResources().getString(R.string.alarm3));

				// Day bits run from bit 0 for Monday to bit 6 for Sunday, so Monday, Wednesday and
				// Sunday give 0x01|0x04|0x40 = 0x45; bit 7 is never set.
				byte dowMask = 0;
				if(monday) dowMask |= 0x01;
				if(tuesday) dowMask |= 0x02;
				if(wednesday) dowMask |= 0x04;
				if(thursday) dowMask |= 0x08;
				if(friday) dowMask |= 0x10;
				if(saturday) dowMask |= 0x20;
				if(sunday) dowMask |= 0x40;

				new MiBandAlarmWriter(appContext, id, enabled, smart, xsmart, hour, minute, dowMask, name).connect();
			}
		}
	}

	/**
	 * Must run before refreshAlarmViews; it reads address and proUnlocked, so loadPreferences must
	 * come first.
	 */
	void bindViews()
	{
		// initialize address field
		addressEdit = (EditText) findViewById(R.id.address);
		if(addressEdit != null) addressEdit.setText(address);

		TextView macHint = (TextView) findViewById(R.id.mac_hint);
		SpannableString ss = new SpannableString(getResources().getString(R.string.set_address_hint));
		ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
		macHint.setText(ss);
		macHint.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Dialog dialog = new Dialog(MainActivity.this);
				// The title feature has to be requested before setContentView, or the window
				// rejects it.
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

				String language = Locale.getDefault().getLanguage();
				// A Russian locale gets its own hint layout; every other language gets the default
				// one.
				if(language.equals("ru")) dialog.setContentView(getLayoutInflater().inflate(R.layout.mac_hint_ru, null));
				else dialog.setContentView(getLayoutInflater().inflate(R.layout.mac_hint, null));

				dialog.show();
			}
		});

		// Each SilentSwitch wraps the switch inflated from the layout; listeners and checked state
		// go to that layout view.
		alarmSwitch0 = new SilentSwitch(appContext, (SwitchCompat) findViewById(R.id.switch_alarm0));
		alarmSwitch1 = new SilentSwitch(appContext, (SwitchCompat) findViewById(R.id.switch_alarm1));
		alarmSwitch2 = new SilentSwitch(appContext, (SwitchCompat) findViewById(R.id.switch_alarm2));

		alarmCard0 = (CardView) findViewById(R.id.set_alarm0);
		alarmCard1 = (CardView) findViewById(R.id.set_alarm1);
		alarmCard2 = (CardView) findViewById(R.id.set_alarm2);

		nameText0 = (TextView) findViewById(R.id.name_alarm0);
		nameText1 = (TextView) findViewById(R.id.name_alarm1);
		nameText2 = (TextView) findViewById(R.id.name_alarm2);

		timeText0 = (TextView) findViewById(R.id.time_alarm0);
		timeText1 = (TextView) findViewById(R.id.time_alarm1);
		timeText2 = (TextView) findViewById(R.id.time_alarm2);

		typeText0 = (TextView) findViewById(R.id.type_alarm0);
		typeText1 = (TextView) findViewById(R.id.type_alarm1);
		typeText2 = (TextView) findViewById(R.id.type_alarm2);

		daysText0 = (TextView) findViewById(R.id.days_alarm0);
		daysText1 = (TextView) findViewById(R.id.days_alarm1);
		daysText2 = (TextView) findViewById(R.id.days_alarm2);

		alarmSetText = (TextView) findViewById(R.id.alarm_set);
		xsmartSetText = (TextView) findViewById(R.id.xsmart_set);

		Button setAddressButton = (Button) findViewById(R.id.set_address);
		if(setAddressButton != null)
		{
			setAddressButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					saveAddress();
				}
			});
		}

		Button testAddressButton = (Button) findViewById(R.id.test_address);
		if(testAddressButton != null)
		{
			testAddressButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					testAddress();
				}
			});
		}

		buyProButton = (Button) findViewById(R.id.buy_pro);
		if(buyProButton != null)
		{
			if(proUnlocked) buyProButton.setVisibility(View.GONE);
			else
			{
				buyProButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						PendingIntent intent = BillingHelper.getBuyIntent();
						// A null buy intent makes the click do nothing.
						if(intent != null)
						{
							try
							{
								// Request code 1001 is the only one onActivityResult acts on, and
								// it hands the result to BillingHelper.
								MainActivity.this.startIntentSenderForResult(intent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
							}
							catch(IntentSender.SendIntentException e)
							{
								e.printStackTrace();
							}
						}
					}
				});
			}
		}

		// These fire on user toggles only; refreshAlarmViews detaches them while it sets the
		// state.
		alarmSwitch0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setAlarmEnabled(0, isChecked);
			}
		});

		alarmSwitch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setAlarmEnabled(1, isChecked);
			}
		});

		alarmSwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setAlarmEnabled(2, isChecked);
			}
		});

		alarmCard0.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The index is stored before the activity starts, so it is already set when
				// AlarmActivity opens.
				selectedAlarm = 0;
				startActivity(new Intent(MainActivity.this, AlarmActivity.class));
			}
		});

		alarmCard1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectedAlarm = 1;
				startActivity(new Intent(MainActivity.this, AlarmActivity.class));
			}
		});

		alarmCard2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectedAlarm = 2;
				startActivity(new Intent(MainActivity.this, AlarmActivity.class));
			}
		});

		Button settingsButton = (Button) findViewById(R.id.xsmart_settings);
		settingsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(MainActivity.this, XSmartSettingsActivity.class));
			}
		});

		Button faqButton = (Button) findViewById(R.id.faq);
		faqButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(MainActivity.this, FAQActivity.class));
			}
		});
	}

	/**
	 * Enable requests from here use code 1 and are not handled in onActivityResult; after
	 * Bluetooth is turned on, the user has to tap test again.
	 */
	void testAddress()
	{
		if(!bluetoothAdapter.isEnabled())
		{
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 1);
		}
		else
		{
			device = bluetoothAdapter.getRemoteDevice(address);

			// Closes any earlier test connection and clears batteryRead before reconnecting;
			// without the reset, every callback of the new session would be ignored.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					BleUtils.showResToast(appContext, R.string.connecting, Toast.LENGTH_SHORT);

					BleUtils.closeGatt("TestAddress", gatt);
					batteryRead = false;
					gatt = BleUtils.connectGatt("TestAddress", device, getApplicationContext(), gattCallback);
				}
			});

			if(timeoutRunnable == null)
			{
				timeoutRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						// Acts only if the connection is still open and no value arrived; a
						// successful read has already set gatt to null.
						if(gatt != null && !batteryRead)
						{
							BleUtils.showResToast(appContext, R.string.connect_timeout, Toast.LENGTH_LONG);

							Log.d("XSmartLog", "[TestAddress] ConnectTimeout");
							BleUtils.logToFile("[TestAddress] ConnectTimeout");

							BleUtils.closeGatt("TestAddress", gatt);
							gatt = null;
						}
					}
				};
			}
			// Removes a pending timeout from an earlier test, so only one 10-second countdown is
			// live at a time.
			if(timeoutHandler != null) timeoutHandler.removeCallbacks(timeoutRunnable);

			runOnUiThread(new Runnable()
			{
				public void run()
				{
					// The handler is created inside the UI-thread runnable, so the timeout is
					// posted to the main looper after 10000 ms.
					timeoutHandler = new Handler();
					timeoutHandler.postDelayed(timeoutRunnable, 10000);
				}
			});
		}
	}

	/**
	 * The text must be a valid Bluetooth address, with letters in upper case, as
	 * checkBluetoothAddress requires; otherwise nothing is saved.
	 */
	void saveAddress()
	{
		if(addressEdit != null)
		{
			String savedAddress = addressEdit.getText().toString();

			if(!BluetoothAdapter.checkBluetoothAddress(savedAddress)) BleUtils.showResToast(appContext, R.string.invalid_address, Toast.LENGTH_SHORT);
			else
			{
				MainActivity.address = savedAddress;

				SharedPreferences.Editor ed = prefs.edit();
				ed.putString("address", address);
				// commit writes synchronously, so the address is on disk before the toast appears.
				ed.commit();

				BleUtils.showResToast(appContext, R.string.address_updated, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Runs only while the address is still the default. It gathers connected GATT and GATT-server
	 * devices, then bonded ones, and takes the first whose name starts with "mi" in any case and
	 * whose address is valid.
	 */
	void autoDetectAddress()
	{
		if(address.equals(AlarmDefaults.DEFAULT_ADDRESS))
		{
			List<BluetoothDevice> deviceList = new ArrayList<>();
			deviceList.addAll(bluetoothManager.getConnectedDevices(BluetoothProfile.GATT));
			deviceList.addAll(bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER));

			deviceList.addAll(bluetoothAdapter.getBondedDevices());

			for(BluetoothDevice connectedDevice : deviceList)
			{
				if(connectedDevice != null && connectedDevice.getName() != null && !connectedDevice.getName().isEmpty() && connectedDevice.getName().toLowerCase().startsWith("mi") && BluetoothAdapter.checkBluetoothAddress(connectedDevice.getAddress()))
				{
					address = connectedDevice.getAddress();

					SharedPreferences.Editor ed = prefs.edit();
					ed.putString("address", address);
					ed.commit();

					if(addressEdit != null) addressEdit.setText(address);

					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							BleUtils.showResToast(appContext, R.string.address_found, Toast.LENGTH_SHORT);
						}
					});

					// The first match wins, so a device listed twice or several bands cause only
					// one save and one toast.
					break;
				}
			}
		}
	}

	/**
	 * When Bluetooth is off, it asks to enable it and starts the poll timer instead of detecting;
	 * auto-detect runs at once only if Bluetooth is already on.
	 */
	void initBluetooth()
	{
		bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		if(!bluetoothAdapter.isEnabled())
		{
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, requestEnableCode);

			startPollTimer();
		}
		else autoDetectAddress();
	}

	void initAdverts()
	{
		if(!proUnlocked)
		{
			if(prefs == null)
			{
				Log.d("XSmartLog", "[MainActivity] InitAdvert mPrefs == null");
				BleUtils.logToFile("[MainActivity] InitAdvert mPrefs == null");
			}
			else
			{
				// "alt" holds the time of the last ad request in epoch seconds, and 0 when never
				// set. An ad loads only if more than 30 seconds have passed: with alt 1000, now
				// 1031 loads and 1030 does not.
				int alt = prefs.getInt("alt", 0);
				int now = (int) (System.currentTimeMillis() / 1000L);
				if(now > alt + 30)
				{
					final InterstitialAd interstitial = new InterstitialAd(appContext);
					interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

					interstitial.setAdListener(new AdListener()
					{
						@Override
						public void onAdLoaded()
						{
							// The ad is shown as soon as it finishes loading.
							interstitial.show();
						}
					});

					AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
					interstitial.loadAd(adRequest);

					// The timestamp is saved when the load is requested, whether or not the ad
					// ever shows.
					SharedPreferences.Editor ed = prefs.edit();
					ed.putInt("alt", now);
					ed.commit();
				}
			}
		}
	}

	void loadPreferences()
	{
		prefs = appContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		if(prefs == null)
		{
			Log.d("XSmartLog", "[MainActivity] InitPrefs mPrefs == null");
			BleUtils.logToFile("[MainActivity] InitPrefs mPrefs == null");
		}
		else
		{
			// Missing preferences return the default, so proUnlocked is true only when the stored
			// vibration_frequency is exactly twice the default.
			proUnlocked = (prefs.getInt("vibration_frequency", AlarmDefaults.DEFAULT_VIBRATION_FREQUENCY) == AlarmDefaults.DEFAULT_VIBRATION_FREQUENCY * 2);
			address = prefs.getString("address", AlarmDefaults.DEFAULT_ADDRESS);
		}
	}

	void bindBillingService()
	{
		// The explicit package limits the bind to the Play Store billing service;
		// BillingHelper.serviceConnection receives the binder.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, BillingHelper.serviceConnection, Context.BIND_AUTO_CREATE);
	}

	void logAppVersion()
	{
		// Stays empty if the package lookup fails, so the log line still prints.
		String version = "";
		try
		{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch(PackageManager.NameNotFoundException ignored)
		{
		}

		Log.d("XSmartLog", "[MainActivity] " + "SDK=" + Build.VERSION.SDK_INT + ", " + "Version=" + version);
		BleUtils.logToFile("[MainActivity] " + "SDK=" + Build.VERSION.SDK_INT + ", " + "Version=" + version);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed results are ignored, as are all request codes except 1001.
		if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
				case 1001:
					BillingHelper.handlePurchaseResult(data);
					break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Sends the task to the background instead of finishing, so the activity and its static
		// state stay alive.
		moveTaskToBack(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Set first because the helpers, the toasts and the preference loading all read
		// appContext.
		appContext = getApplicationContext();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(toolbar != null)
		{
			setSupportActionBar(toolbar);
			toolbar.setTitleTextColor(Color.WHITE);
		}

		logAppVersion();

		registerAddressReceiver();

		bindBillingService();

		// Has to come before bindViews and refreshAlarmViews, which read prefs, address and
		// proUnlocked.
		loadPreferences();

		bindViews();
		refreshAlarmViews();

		// Runs after bindViews so that autoDetectAddress can fill in the address field.
		initBluetooth();

		MiBandAlarmSync.updateAlarms(appContext, 0);

		initAdverts();
	}

	void registerAddressReceiver()
	{
		if(addressIntent == null)
		{
			// Any broadcast of the GetAddress action reruns autoDetectAddress.
			addressIntent = registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					autoDetectAddress();
				}
			}, new IntentFilter("selnelix.xsmartalarm.GetAddress"));
		}
	}

	/**
	 * The timer is shared, and each call adds another PollTask on it that starts at once and
	 * repeats every 1000 ms.
	 */
	void startPollTimer()
	{
		if(pollTimer == null) pollTimer = new Timer();
		pollTimer.scheduleAtFixedRate(new PollTask(), 0, 1000);
	}

	/**
	 * Request code for enable-Bluetooth prompts; onActivityResult does not handle it.
	 */
	static int requestEnableCode = 9;

	static Timer pollTimer;

	static BluetoothGattService mainService;

	// bluetooth callback
	BluetoothGattCallback gattCallback = new BluetoothGattCallback()
	{
		// Only a successful connect starts service discovery; disconnects and failures are
		// ignored, and the timeout handles them.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			if(batteryRead) return;
			super.onConnectionStateChange(gatt, status, newState);
			if(newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS)
			{
				Log.d("XSmartLog", "[TestAddress] Connected");
				BleUtils.logToFile("[TestAddress] Connected");

				gatt.discoverServices();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			if(batteryRead) return;
			super.onServicesDiscovered(gatt, status);

			Log.d("XSmartLog", "[TestAddress] onServicesDiscovered");
			BleUtils.logToFile("[TestAddress] onServicesDiscovered");

			if(status != BluetoothGatt.GATT_SUCCESS)
			{
				Log.d("XSmartLog", "[TestAddress] onServicesDiscovered failed with status: " + status);
				BleUtils.logToFile("[TestAddress] onServicesDiscovered failed with status: " + status);
			}
			else
			{
				// If the main service or both battery characteristics are missing, the method
				// returns without a message, and the timeout later reports failure.
				mainService = gatt.getService(BandUuids.mainServiceUuid);
				if(mainService == null) return;

				batteryCharacteristic = mainService.getCharacteristic(BandUuids.batteryUuid);
				if(batteryCharacteristic == null)
				{
					batteryCharacteristic = mainService.getCharacteristic(BandUuids.battery2Uuid);
					if(batteryCharacteristic == null) return;
					// Records the fallback, so onCharacteristicRead reads the level from the
					// second byte.
					useAltCharacteristic = true;
				}

				gatt.readCharacteristic(batteryCharacteristic);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status)
		{
			if(batteryRead) return;
			synchronized(characteristic)
			{
				// Only a read of the characteristic picked in onServicesDiscovered is handled;
				// others fall through to the superclass.
				if(characteristic.getUuid().equals(batteryCharacteristic.getUuid()))
				{
					byte[] batteryArray = characteristic.getValue();
					// The alternate layout needs at least 2 bytes and the standard one at least 1;
					// a shorter value is ignored.
					if(batteryArray == null || batteryArray.length < (useAltCharacteristic ? 2 : 1)) return;

					int battery;
					// Masking with 0xff reads the byte as unsigned, so 0x55 gives 85 and 0xC8
					// gives 200, not -56.
					if(useAltCharacteristic) battery = (batteryArray[1] & 0xff);
					else battery = (batteryArray[0] & 0xff);

					// Set before closing, so any callback or timeout that runs later sees the test
					// as done.
					batteryRead = true;

					final String batteryText = getResources().getString(R.string.battery) + " " + (battery) + "%";

					Log.d("XSmartLog", "[TestAddress] battery=" + battery);
					BleUtils.logToFile("[TestAddress] battery=" + battery);

					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							BleUtils.showToast(appContext, batteryText, Toast.LENGTH_LONG);
						}
					});

					// Closes the static connection, not the callback's parameter, and clears it so
					// the timeout will not act.
					BleUtils.closeGatt("TestAddress", MainActivity.gatt);
					MainActivity.gatt = null;
				}
			}

			super.onCharacteristicRead(gatt, characteristic, status);
		}
	};
}
