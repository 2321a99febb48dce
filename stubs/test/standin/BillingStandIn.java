// Stand-in for Google Play's in-app billing service, a host that is not served: it hands out a
// buy intent for the item asked and answers unpaid; only a test's own call to answerPaid() makes
// the purchase go through.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;

public class BillingStandIn extends IInAppBillingService.Stub {
    private boolean paid;
    private String item;

    /** Binds a new stand-in for the app's bind intent. */
    public static BillingStandIn bind() {
        BillingStandIn service = new BillingStandIn();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "InAppBillingService"), service);
        return service;
    }

    public void answerPaid() {
        paid = true;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Keeps only sku and ignores the other arguments, which Play's service checks.
        item = sku;
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending"), 0));
        return bundle;
    }

    /** What the store's purchase screen hands back: cancelled by the user unless paid. */
    public Intent purchaseResult() {
        if (!paid) return new Intent().putExtra("RESPONSE_CODE", 1);
        // Purchase data holds only productId and no INAPP_DATA_SIGNATURE extra comes along, unlike
        // Play's signed reply.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + item + "\"}");
    }
}
