/*
 * Runs one pass of the smart-alarm cycle for each intent the receiver delivers. After boot it
 * reads the saved alarm time and smart window from the "Settings" preferences and, if an alarm is
 * still ahead, enables the receiver and hands BleUtils a start time earlier by the window. Any
 * other intent hands BleUtils a receiver start time one minute ahead and connects to the band
 * unless a sync is already busy. Every run finishes by releasing the wake lock that
 * startWakefulService took.
 */
package selnelix.xsmartalarm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

import unnamed.AlarmDefaults;
import unnamed.BleUtils;
import unnamed.MiBandAlarmSync;

public class XSmartService extends IntentService {
	/**
	 * Set at the start of each onHandleIntent and used as the Context for the preference and
	 * BleUtils calls below.
	 */
	public static Context serviceInstance;
	public XSmartService() {
		super("XSmartService");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("XSmartLog","[XSmartService] onHandleIntent");
		BleUtils.logToFile("[XSmartService] onHandleIntent");
		serviceInstance = this;
		boolean onBoot = false;
		if(intent!=null){
			onBoot = intent.getBooleanExtra("onBoot", false);
		}
		if(onBoot){
			Log.d("XSmartLog","[XSmartService] onBoot = true");
			BleUtils.logToFile("[XSmartService] onBoot = true");
			SharedPreferences prefs = serviceInstance.getSharedPreferences("Settings", Context.MODE_PRIVATE);
			Calendar calendar = Calendar.getInstance();
			long alarmTime = prefs.getLong("xsmart_alarmtime", AlarmDefaults.DEFAULT_ALARM_TIME);
			// A stored value equal to the default is treated as no alarm; an alarm time already
			// past is skipped too.
			if(alarmTime != AlarmDefaults.DEFAULT_ALARM_TIME && calendar.getTimeInMillis() < alarmTime){
				Log.d("XSmartLog","[XSmartService] EnableRepeating on boot");
				BleUtils.logToFile("[XSmartService] EnableRepeating on boot");
				int smartTime = prefs.getInt("smart_time", AlarmDefaults.DEFAULT_SMART_TIME);
				// Smart window in minutes to milliseconds: smart_time 30 gives 30*60*1000 =
				// 1,800,000, so startTime is half an hour before the alarm.
				long startTime = alarmTime - smartTime*60*1000;
				BleUtils.enableComponent(serviceInstance, XSmartBroadcastReceiver.class);
				BleUtils.enableRepeating(serviceInstance, XSmartBroadcastReceiver.class, startTime);
			}
		}else{
			// This comes before the busy check, so every non-boot run passes a start time 60,000
			// ms ahead even when it skips the connect.
			BleUtils.enableRepeating(serviceInstance, XSmartBroadcastReceiver.class, System.currentTimeMillis()+60000L);
			// While a sync is busy this run does not connect; the next wake is already set.
			if(!MiBandAlarmSync.isBusy(null)){
				Log.d("XSmartLog","[XSmartService] DoSync");
				BleUtils.logToFile("[XSmartService] DoSync");
				MiBandAlarmSync.connect();
			}
		}
		// Pairs with startWakefulService in the receiver so the wake lock is released on both
		// paths.
		XSmartBroadcastReceiver.completeWakefulIntent(intent);
	}
}
