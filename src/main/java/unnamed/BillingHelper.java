/*
 * Links in-app billing to the Pro unlock. The connection callback keeps the service stub in a
 * static field, getBuyIntent asks it for a purchase intent for the Pro item, and
 * handlePurchaseResult checks the returned purchase data. Both use MainActivity's static context,
 * preferences and button, so they need that activity set up first.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import selnelix.xsmartalarm.MainActivity;

// Покупка Pro через сервис встроенных покупок Google Play
public class BillingHelper {
    static final String PRO_ITEM = "pro";
    /**
     * This is null until the system reports a connection and null again after a disconnect, so
     * getBuyIntent checks it on every call.
     */
    static IInAppBillingService billingService;

    public static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    // Buy intent for the Pro item, or null when the service is not bound or refuses
    public static PendingIntent getBuyIntent() {
        if (billingService == null) return null;
        try {
            Bundle buyIntentBundle = billingService.getBuyIntent(3, MainActivity.appContext.getPackageName(), PRO_ITEM, "inapp", "");
            if (buyIntentBundle.getInt("RESPONSE_CODE") != 0) return null;
            return buyIntentBundle.getParcelable("BUY_INTENT");
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Only a completed purchase of the Pro item unlocks Pro
    public static void handlePurchaseResult(Intent data) {
        if (data == null || data.getIntExtra("RESPONSE_CODE", -1) != 0) return;
        try {
            // Purchase JSON that cannot be parsed, or the id of another product, ends the method
            // before anything is stored.
            if (!PRO_ITEM.equals(new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId"))) return;
        } catch (JSONException e) {
            return;
        }
        // Pro is persisted only through this preference, which is 2 with the current default. The
        // two lines after it update only the running screen.
        MainActivity.prefs.edit().putInt("vibration_frequency", AlarmDefaults.DEFAULT_VIBRATION_FREQUENCY * 2).commit();
        MainActivity.proUnlocked = true;
        MainActivity.buyProButton.setVisibility(View.GONE);
    }
}
