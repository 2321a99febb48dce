/*
 * Covers the main screen apart from alarm writing: saving a typed address, finding a band address
 * at start, polling until Bluetooth is on, the language of the address hint and the FAQ, the "alt"
 * timestamp that limits interstitials, and the back button. Each case builds the phone state
 * through PhoneStart before launching, so the launch sees that state.
 */
package selnelix.xsmartalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import standin.MiBandStandIn;
import standin.PhoneStart;

public class MainScreenTest extends AppTest {
    @Test
    public void saveAddressStoresOnlyAValidOne() throws Exception {
        PhoneStart.phone();
        Activity main = PhoneStart.launch();
        EditText address = main.findViewById(R.id.address);

        // With only three octets the address is rejected and no address key is written.
        address.setText("C8:0F:10");
        click(main, R.id.set_address);
        assertEquals("Invalid address", ShadowToast.getTextOfLatestToast());
        assertFalse(settings().contains("address"));

        address.setText("C8:0F:10:00:00:09");
        click(main, R.id.set_address);
        assertEquals("Address saved", ShadowToast.getTextOfLatestToast());
        assertEquals("C8:0F:10:00:00:09", settings().getString("address", null));
    }

    @Test
    public void startFindsTheConnectedOrBondedMiDevice() throws Exception {
        MiBandStandIn.at("C8:0F:10:00:00:01", 1);
        PhoneStart.bond("C8:0F:10:00:00:01");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter.getRemoteDevice("11:22:33:44:55:66")).setName("Headset");
        shadowOf((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, adapter.getRemoteDevice("11:22:33:44:55:66"));
        PhoneStart.phone();
        Activity main = PhoneStart.launch();

        assertEquals("C8:0F:10:00:00:01", settings().getString("address", null));
        assertEquals("C8:0F:10:00:00:01", text(main, R.id.address));
        assertEquals("Mi Band address found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withBluetoothOffAtStartThePollFindsTheBandOnceItIsOn() throws Exception {
        // Without the phone() call used elsewhere, the launch asks for Bluetooth to be enabled and
        // stores no address.
        PhoneStart.bond(PhoneStart.BAND_ADDRESS);
        MiBandStandIn.at(PhoneStart.BAND_ADDRESS, 2);
        Activity main = PhoneStart.launch();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertFalse(settings().contains("address"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The poll runs on a timer thread, so the loop sleeps in real time and drains the main
        // looper between checks, giving up after about three seconds (30 × 100 ms).
        for (int i = 0; i < 30 && !settings().contains("address"); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(PhoneStart.BAND_ADDRESS, settings().getString("address", null));
        assertEquals(PhoneStart.BAND_ADDRESS, text(main, R.id.address));
    }

    @Test
    public void addressHintAndFaqFollowTheLanguage() throws Exception {
        PhoneStart.phone();
        Activity main = PhoneStart.launch();
        // The starting default is restored in finally, so a failed assertion cannot leave Russian
        // set for later tests.
        Locale english = Locale.getDefault();
        try {
            for (Locale locale : new Locale[]{english, new Locale("ru")}) {
                Locale.setDefault(locale);
                boolean ru = locale.getLanguage().equals("ru");
                click(main, R.id.mac_hint);
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                // The hint dialog's text is the first child of its content view.
                String hint = ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
                assertTrue(hint, hint.startsWith(ru ? "Если Bluetooth" : "With Bluetooth"));

                click(main, R.id.faq);
                Activity faq = next(main);
                String url = shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl();
                assertEquals(ru ? "file:///android_asset/FAQ_ru.html" : "file:///android_asset/FAQ.html", url);
                // Opening the asset by its file name proves that the loaded page exists and is not
                // empty.
                assertTrue(faq.getAssets().open(url.substring(url.lastIndexOf('/') + 1)).read() > 0);
            }
        } finally {
            Locale.setDefault(english);
        }
    }

    @Test
    public void interstitialAtMostEvery30SecondsAndNeverWithPro() throws Exception {
        PhoneStart.phone();
        // "alt" holds seconds since the epoch. A value 31 seconds back is past the 30-second gap,
        // so the launch shows the interstitial and stamps a value no earlier than now.
        int now = (int) (System.currentTimeMillis() / 1000L);
        settings().edit().putInt("alt", now - 31).commit();
        PhoneStart.launch();
        int shown = settings().getInt("alt", 0);
        assertTrue(shown >= now);

        // An immediate relaunch falls inside the gap, so the stamp stays unchanged.
        PhoneStart.launch();
        assertEquals(shown, settings().getInt("alt", 0));

        // vibration_frequency 2 is the Pro value, so even with "alt" at 0 the launch leaves it
        // untouched.
        settings().edit().putInt("alt", 0).putInt("vibration_frequency", 2).commit();
        PhoneStart.launch();
        assertEquals(0, settings().getInt("alt", -1));
    }

    @Test
    public void backMovesTheAppToTheBackground() throws Exception {
        PhoneStart.phone();
        Activity main = PhoneStart.launch();
        main.onBackPressed();
        // Back moves the task behind others without finishing the activity, and by then the app's
        // log file on external storage has a MainActivity SDK line.
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
        assertTrue(log().contains("[MainActivity] SDK="));
    }
}
