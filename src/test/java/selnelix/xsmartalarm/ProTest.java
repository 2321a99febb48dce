/*
 * Checks the Pro gate. Without Pro, the XSmart settings screen shows stored values within the
 * picker limits but refuses to save. Buying through BillingStandIn unlocks Pro only after a paid
 * answer. Pro status is read back through the vibration_frequency preference and MainActivity's
 * static flag.
 */
package selnelix.xsmartalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.BillingStandIn;
import standin.PhoneStart;

public class ProTest extends AppTest {
    @Test
    public void settingsShowStoredValuesClampedAndStoreNothingWithoutPro() throws Exception {
        settings().edit().putInt("smart_time", 60).putInt("activity_level", 2).putInt("vibration_duration", 750)
                .putInt("vibration_times", 4).putInt("vibration_icon", 3).putBoolean("disable_bt_wakeup", true).commit();
        PhoneStart.phone();
        Activity main = PhoneStart.launch();
        click(main, R.id.xsmart_settings);
        Activity xsmart = next(main);

        // The order is smart time, activity level, duration, pause, times and icon. A stored 60
        // shows as 45, 2 as 5 and 750 as 7, while the default pause of 300 shows as 3.
        assertEquals("45 5 7 3 4 3", pickers(xsmart));
        assertTrue(((SwitchCompat) xsmart.findViewById(R.id.disable_bt_wakeup)).isChecked());

        click(xsmart, R.id.save);
        assertEquals("Saving settings needs Pro", ShadowToast.getTextOfLatestToast());
        // Restore resets the pickers to the defaults, with 500 and 300 shown as 5 and 3, yet the
        // stored 60 and 750 remain because saving needs Pro.
        click(xsmart, R.id.restore_default);
        assertEquals("Saving settings needs Pro", ShadowToast.getTextOfLatestToast());
        assertEquals("30 10 5 3 10 0", pickers(xsmart));
        assertEquals(60, settings().getInt("smart_time", 0));
        assertEquals(750, settings().getInt("vibration_duration", 0));
    }

    @Test
    public void buyProUnlocksOnlyOnAPaidPurchase() throws Exception {
        BillingStandIn billing = PhoneStart.phone();
        Activity main = PhoneStart.launch();

        click(main, R.id.buy_pro);
        assertEquals(1001, shadowOf(main).getLastIntentSenderRequest().requestCode);
        // This result arrives before answerPaid, so nothing is unlocked or stored and the button
        // stays visible.
        shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK, billing.purchaseResult());
        assertFalse(MainActivity.proUnlocked);
        assertFalse(settings().contains("vibration_frequency"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.buy_pro).getVisibility());

        billing.answerPaid();
        click(main, R.id.buy_pro);
        shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK, billing.purchaseResult());
        // 2 is twice the default vibration frequency, the value BillingHelper writes on a
        // completed purchase.
        assertEquals(2, settings().getInt("vibration_frequency", 0));
        assertEquals(View.GONE, main.findViewById(R.id.buy_pro).getVisibility());

        // A fresh launch must read Pro from preferences, after which saving works.
        main = PhoneStart.launch();
        assertTrue(MainActivity.proUnlocked);
        assertEquals(View.GONE, main.findViewById(R.id.buy_pro).getVisibility());
        click(main, R.id.xsmart_settings);
        Activity xsmart = next(main);
        ((NumberPicker) xsmart.findViewById(R.id.smart_time)).setValue(20);
        click(xsmart, R.id.save);
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertEquals(20, settings().getInt("smart_time", 0));
    }

    /**
     * Joins the six picker values with spaces, in screen order.
     */
    private static String pickers(Activity xsmart) {
        StringBuilder values = new StringBuilder();
        for (int id : new int[]{R.id.smart_time, R.id.activity_level, R.id.vibration_duration, R.id.vibration_pause, R.id.vibration_times, R.id.vibration_icon}) {
            values.append(values.length() > 0 ? " " : "").append(((NumberPicker) xsmart.findViewById(id)).getValue());
        }
        return values.toString();
    }
}
