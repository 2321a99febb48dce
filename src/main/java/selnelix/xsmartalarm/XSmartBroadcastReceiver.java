/*
 * Starts XSmartService under a wake lock for every broadcast it receives. A boot-completed
 * broadcast also sets the "onBoot" extra, so the service rearms the alarm instead of syncing.
 */
package selnelix.xsmartalarm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import unnamed.BleUtils;

public class XSmartBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("XSmartLog","[XSmartBroadcastReceiver] onReceive");
		BleUtils.logToFile("[XSmartBroadcastReceiver] onReceive");
		Intent service = new Intent(context.getApplicationContext(), XSmartService.class);
		if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
			Log.d("XSmartLog","[XSmartBroadcastReceiver] ACTION_BOOT_COMPLETED");
			BleUtils.logToFile("[XSmartBroadcastReceiver] ACTION_BOOT_COMPLETED");
			// XSmartService reads this flag to choose between rearming after boot and the regular
			// sync path.
			service.putExtra("onBoot", true);
		}
		startWakefulService(context, service);
	}
}
