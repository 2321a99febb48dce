package selnelix.xsmartalarm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

import unnamed.Defaults;
import unnamed.Utils;
import unnamed.SyncManager;

public class XSmartService extends IntentService {
	public static Context mContext;
	public XSmartService() {
		super("XSmartService");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("XSmartLog","[XSmartService] onHandleIntent");
		Utils.logToFile("[XSmartService] onHandleIntent");
		mContext = this;
		// While a sync is busy this run ends here, so neither the boot re-arm nor the next
		// one-minute wake is scheduled.
		if(SyncManager.isBusy(null)) return;
		boolean onBoot = false;
		if(intent!=null){
			onBoot = intent.getBooleanExtra("onBoot", false);
		}
		if(onBoot){
			Log.d("XSmartLog","[XSmartService] onBoot = true");
			Utils.logToFile("[XSmartService] onBoot = true");
			SharedPreferences prefs = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
			Calendar calendar = Calendar.getInstance();
			long alarmTime = prefs.getLong("xsmart_alarmtime", Defaults.DEFAULT_ALARM_TIME);
			// Re-arms only for a stored alarm still ahead; the wake starts smart_time minutes
			// early, e.g. 30 gives alarmTime - 1,800,000 ms.
			if(alarmTime != Defaults.DEFAULT_ALARM_TIME && calendar.getTimeInMillis() < alarmTime){
				Log.d("XSmartLog","[XSmartService] EnableRepeating on boot");
				Utils.logToFile("[XSmartService] EnableRepeating on boot");
				int smartTime = prefs.getInt("smart_time", Defaults.DEFAULT_SMART_TIME);
				long startTime = alarmTime - smartTime*60*1000;
				Utils.enableComponent(mContext, XSmartBroadcastReceiver.class);
				Utils.enableRepeating(mContext, XSmartBroadcastReceiver.class, startTime);
			}
		}else{
			// The next wake is set one minute ahead before connecting, so polling continues even
			// if connect() throws.
			Utils.enableRepeating(mContext, XSmartBroadcastReceiver.class, System.currentTimeMillis()+60000L);
			Log.d("XSmartLog","[XSmartService] DoSync");
			Utils.logToFile("[XSmartService] DoSync");
			SyncManager.connect();
		}
	}
}
